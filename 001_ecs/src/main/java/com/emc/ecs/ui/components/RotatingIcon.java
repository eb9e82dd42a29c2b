package com.emc.ecs.ui.components;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Paints an icon turned by an angle. While started, the angle advances on a Swing timer and the
 * component showing the icon is repainted.
 */
public class RotatingIcon implements Icon {

  private static final int STEP_DEGREES = 10;
  private static final int STEP_MS = 50;

  private final Icon icon;
  private final Timer timer;
  private int angle;

  public RotatingIcon(Icon icon, final JComponent component) {
    this.icon = icon;
    timer = new Timer(STEP_MS, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        rotate(angle + STEP_DEGREES);
        component.repaint();
      }
    });
  }

  /** Sets the angle, in degrees. */
  public void rotate(int degrees) {
    angle = degrees % 360;
  }

  public void start() {
    timer.start();
  }

  public void stop() {
    timer.stop();
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.rotate(Math.toRadians(angle), x + icon.getIconWidth() / 2.0, y + icon.getIconHeight() / 2.0);
    icon.paintIcon(c, g2, x, y);
    g2.dispose();
  }

  @Override
  public int getIconWidth() {
    return icon.getIconWidth();
  }

  @Override
  public int getIconHeight() {
    return icon.getIconHeight();
  }
}
