/*
 * Shows a wrapped component in an undecorated, always-on-top dialog whose visibility follows the
 * component's "visible" property. Each time the component becomes visible, the dialog is placed at
 * the opening button's screen position plus a fixed offset. On the first show, listeners are added
 * to the top-level ancestor of the main panel: drags there move the dialog by the same offset the
 * ancestor moved, and, when hideOnMouseExit is set, mouse moves or entries there close the popup
 * once the pointer is no longer over the component. Closing goes through the opening button's
 * action, which must accept a null event.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.util.MouseUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * A popup dialog, specifically created to work with mouse movements so that it closes when the mouse exits.
 *
 */
public class PopupDialog extends JDialog {

  private final JComponent component;
  private final JButton buttonThatOpensMe;
  private final JComponent mainPanel;
  private final Dimension dimension;
  private boolean mouseMotionListenerSet = false;
  private final boolean hideOnMouseExit;
  private Container ancestor;
  private Point prevAncestorPoint;
  private final Point dialogLocationRelativeToButton;
  public PopupDialog(JComponent component, JButton buttonThatOpensMe, JComponent mainPanel, boolean hideOnMouseExit, Point dialogLocationRelativeToButton) {
    this(component, buttonThatOpensMe, mainPanel, hideOnMouseExit, null, dialogLocationRelativeToButton);
  }
  public PopupDialog(JComponent component, JButton buttonThatOpensMe, JComponent mainPanel, boolean hideOnMouseExit, Dimension dimension, Point dialogLocationRelativeToButton) {
    this.component = component;
    this.buttonThatOpensMe = buttonThatOpensMe;
    this.mainPanel = mainPanel;
    this.dimension = dimension;
    this.hideOnMouseExit = hideOnMouseExit;
    this.dialogLocationRelativeToButton = dialogLocationRelativeToButton;
    setAlwaysOnTop(true);
    setVisible(false);
    //the container's background shows as a one pixel frame around the component
    JPanel container = new JPanel(new MigLayout("ins 0", "0![]1!", "0![]1!"));
    if (component.getBorder() instanceof RoundedBorder) {
      container.setBackground(((RoundedBorder)component.getBorder()).getColor());
    } else {
      container.setBackground(component.getBackground());
    }
    container.add(component);
    setContentPane(container);
    setUndecorated(true);
    // Without a given dimension the dialog takes its packed preferred size.
    if (dimension == null) {
      pack();
    } else {
      setSize(dimension);
    }
    // Rounded corners.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        PopupDialog.this.setShape(
                new RoundRectangle2D.Double(0, 0, getWidth() + 5, getHeight() + 5, 3, 3));
      }
    });

    //we use these mouse listeners so that we can make the mouse close the dialog if it leaves the dialog
    MouseAdapter mouseMotionListener = new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        if (hideOnMouseExit) {
          hideIfMouseNotOnContainer();
        }
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);
        //move the dialog by the same offset the top level ancestor of the mainPanel has moved since the last drag
        Point curLocation = PopupDialog.this.getLocation();
        Point curAncestorLocation = PopupDialog.this.ancestor.getLocation();

        int curX = curLocation.x;
        int curY = curLocation.y;
        int curAncestorX = curAncestorLocation.x;
        int curAncestorY = curAncestorLocation.y;

        // ancestor and prevAncestorPoint are set before this listener is added, so they are
        // non-null here; e.g. a previous ancestor point of (10,10), a current one of (30,5) and
        // the dialog at (100,200) move the dialog to (120,195).
        int xDiff = curAncestorX - PopupDialog.this.prevAncestorPoint.x;
        int yDiff = curAncestorY - PopupDialog.this.prevAncestorPoint.y;

        setLocation(curX + xDiff, curY + yDiff);
        PopupDialog.this.prevAncestorPoint = curAncestorLocation;
      }
    };

    MouseAdapter mouseListener = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        super.mousePressed(e);
        if (hideOnMouseExit) {
          hideIfMouseNotOnContainer();
        }
      }
    };

    component.addPropertyChangeListener("visible", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // Boolean.TRUE.equals treats a null new value as hidden.
        PopupDialog.this.setVisible(Boolean.TRUE.equals(evt.getNewValue()));
        if (Boolean.TRUE.equals(evt.getNewValue())) {
          // E.g. a button at screen point (400,300) and an offset of (0,30) place the dialog's
          // top-left corner at (400,330).
          setLocation(
              buttonThatOpensMe.getLocationOnScreen().x + PopupDialog.this.dialogLocationRelativeToButton.x,
              buttonThatOpensMe.getLocationOnScreen().y + PopupDialog.this.dialogLocationRelativeToButton.y);

          // The flag makes the ancestor lookup and listener registration happen on the first show
          // only, so later shows reuse that ancestor.
          if (!mouseMotionListenerSet) {
            PopupDialog.this.ancestor = PopupDialog.this.mainPanel.getTopLevelAncestor();
            PopupDialog.this.prevAncestorPoint = PopupDialog.this.ancestor.getLocation();

            PopupDialog.this.ancestor.addMouseMotionListener(mouseMotionListener);
            PopupDialog.this.ancestor.addMouseListener(mouseListener);

            mouseMotionListenerSet = true;
          }
        }
      }
    });
  }

  /**
   * Hides the dialog only if the mouse is not visible over the dialog.
   */
  private void hideIfMouseNotOnContainer() {
    try {
      // A margin value of -15 is handed to MouseUtils; an IllegalComponentStateException from the
      // check is treated the same as the pointer being outside.
      if (!MouseUtils.mouseIsOverDisplayPanel(component, -15)) {
        hideIfVisible();
      }
    } catch (IllegalComponentStateException e) {
      hideIfVisible();
    }
  }

  /**
   * small helper method to hide the dialog IF it is visible.
   */
  private void hideIfVisible() {
    if (component.isVisible()) {
      // The dialog is not hidden directly: the button's action runs with a null event, and the
      // dialog then follows the component's visible property.
      buttonThatOpensMe.getAction().actionPerformed(null);
    }
  }


}
