/*
 * Requests dimming for a fixed enum key as the mouse enters or leaves a visible panel, passing
 * false as the second argument on enter and true on exit.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.ui.components.dimming.DimmingController;
import com.emc.ecs.ui.util.MouseUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Used to support dimming with mouse when a panel is hovered over
 */
public class PanelMouseListener <T extends Enum> extends MouseAdapter {

  private final DimmingController controller;
  private final T key;

  public PanelMouseListener(DimmingController controller, T key) {
    this.controller = controller;
    this.key = key;
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    if (((JPanel) e.getSource()).isVisible()) {
      controller.tryDimming(key, false, false, true);
    }
  }

  @Override
  public void mouseExited(MouseEvent e) {
    // The exit is ignored while MouseUtils still reports the pointer over the panel with a margin
    // value of 5, so exits that stay near the panel do not trigger dimming.
    if (((JPanel) e.getSource()).isVisible() && !MouseUtils.mouseIsOverDisplayPanel((JPanel) e.getSource(), 5)) {
      controller.tryDimming(key, true, false, true);
    }
  }
}
