/*
 * Shows only a RotatingIcon built from the given icon and controls its rotation through start and
 * stop. Rotation is stopped when the window holding the given parent begins closing. If the parent
 * has no window yet, a hierarchy listener waits until one appears and then registers the window
 * listener.
 */
package com.emc.ecs.ui.components;

import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class RotatingIconLabel extends JLabel {

  private final RotatingIcon rotatingIcon;

  /**
   * Used to find the window, so that rotation can be stopped when that window is closed.
   */
  private final JComponent parent;
  /**
   * Client property key prefix stored on the parent to record that a window listener has already
   * been registered.
   */
  private static final String SIGNED_UP_FOR_CLOSE_EVENT_PREFIX = "SIGNED_UP_FOR_CLOSE_EVENT:";

  public RotatingIconLabel(Icon icon, final JComponent parent, boolean startSpinningAutomatically) {
    rotatingIcon = new RotatingIcon(icon, RotatingIconLabel.this);
    this.parent = parent;
    setIcon(rotatingIcon);
    setText(null);
    setHorizontalAlignment(SwingConstants.LEFT);

    if (startSpinningAutomatically) {
      rotatingIcon.start();
    }

    //Stop the icon when the window holding the parent closes; if there is no window yet, sign up once one appears.
    Window ancestor = SwingUtilities.getWindowAncestor(parent);
    if (ancestor != null) {
      signupForClosingWindowEvent(ancestor);
    } else {
      addHierarchyListener(new HierarchyListener() {
        @Override
        public void hierarchyChanged(HierarchyEvent e) {
          // Unqualified hashCode() here is the anonymous listener's own, so the key stays the same
          // for this listener and it registers a window listener at most once, however many
          // hierarchy events follow.
          if (!Boolean.TRUE.equals(parent.getClientProperty(SIGNED_UP_FOR_CLOSE_EVENT_PREFIX + hashCode()))) {
            Window ancestor = SwingUtilities.getWindowAncestor(parent);
            if (ancestor != null) {
              parent.putClientProperty(SIGNED_UP_FOR_CLOSE_EVENT_PREFIX + hashCode(), true);
              signupForClosingWindowEvent(ancestor);
            }
          }
        }
      });
    }
  }

  private void signupForClosingWindowEvent(Window ancestor) {
    ancestor.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        super.windowClosing(e);
        // Stops on windowClosing, while the window is still open, not after it has closed.
        stop();
      }
    });
  }

  public void stop() {
    rotatingIcon.stop();
  }

  public void start() {
    rotatingIcon.start();
  }
}
