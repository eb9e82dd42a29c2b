/*
 * Shows the navigation tree in a fixed-size panel with a rounded border, styles its rows and turns
 * user interaction into navigation. Selecting a node calls the controller's navigateTo and fires
 * the NAVIGATED property change. A mouse listener stores the hovered row in the tree's ROLL_OVER
 * client property, which both the custom tree UI and the renderer read to paint the rollover
 * colour. While the panel is visible, a toolkit-wide listener also fires NAVIGATED when the
 * pointer leaves the tree after having entered it.
 */
package com.emc.ecs.ui.navigation;

import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.ui.util.MouseUtils;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class NavigationPanel extends JPanel
{

   private final I18Ner i18n;

   private final NavigationController controller;

   private final JTree navTree;

   private final JScrollPane treeScrollPane;

   /**
    * Set once the pointer has been over the tree since the panel was last shown; cleared when the
    * panel becomes visible and when NAVIGATED fires on exit.
    */
   public boolean isMouseListenerArmed = false;

   public NavigationPanel(I18Ner i18n, NavigationController controller)
   {
      // Width and height come from i18n strings, and the trailing ! makes MigLayout treat them as
      // fixed sizes.
      super(new MigLayout("ins 3 3 0 3, w " + i18n.x("navigation-menu-width") + "!, h " + i18n.x("navigation-menu-height") + "!"));
      this.i18n = i18n;
      this.controller = controller;

      UIManager.put("Tree.showsRootHandles", true);
      // The controller may not have built its tree model yet; the setPanel call below hands the
      // model over once it exists.
      navTree = new JTree(controller.getTreeModel());
      navTree.setCellRenderer(new NavigationTreeRenderer(i18n, controller));
      navTree.setBackground(i18n.getColor("navigation-panel-bg-color"));
      navTree.setShowsRootHandles(true);

      MouseListener mouseListener = new MouseListener();
      navTree.addMouseMotionListener(mouseListener);
      navTree.addMouseListener(mouseListener);
      navTree.addTreeSelectionListener(new SelectionListener());

      // The minimum width is the menu width minus 10, and boundsBeforeIcon and boundsAfterIcon
      // measure from it, so the configured width must parse as an integer.
      navTree.setMinimumSize(new Dimension(Integer.valueOf(i18n.x("navigation-menu-width")) - 10, 100));
      navTree.setRowHeight(20);
      setTreeUi(navTree);

      controller.setPanel(this);
      treeScrollPane = new JScrollPane(navTree);
      GuiConfigurator.configScrollPane(treeScrollPane, i18n.getColor("navigation-panel-bg-color"));
      add(treeScrollPane, "span, wrap, growy, pushy");
      setBackground(i18n.getColor("navigation-panel-bg-color"));
      setBorder(new RoundedBorder(i18n.getColor("navigation-panel-border-color"), 2, 7, 0));
   }

   public void setTreeModel(NavigationTreeModel treeModel)
   {
      navTree.setModel(treeModel);
   }

   @Override
   public void setVisible(boolean isVisible)
   {
      super.setVisible(isVisible);
      if (isVisible)
      {
         // Each show registers the global listener and disarms it, so the pointer must enter the
         // tree again before leaving it counts as navigation.
         getToolkit().addAWTEventListener(globalListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
         isMouseListenerArmed = false;
      }
      else
         getToolkit().removeAWTEventListener(globalListener);
   }

   private void setTreeUi(JTree navTree)
   {
      BasicTreeUI ui = new BasicTreeUI()
      {
         @Override
         public Icon getExpandedIcon()
         {
            return i18n.getIcon("collapse-idle");
         }

         @Override
         public Icon getCollapsedIcon()
         {
            return i18n.getIcon("expand-idle");
         }

         // supress drawing of horizontal lines
         @Override
         protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right)
         {
         }

         @Override
         protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path)
         {
         }

         // Fills the row's background before the default painting: the rollover colour for the row
         // stored in ROLL_OVER, the panel colour for any other row. Leaf rows get a full-width
         // fill. Other rows get the area from the row's x onward and, except for the root (path
         // count 1), the area from the left edge.
         @Override
         protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded,
               boolean isLeaf)
         {
            if ( (tree.getClientProperty(NavigationTreeRenderer.ROLL_OVER) != null)
                  && (row == (Integer) tree.getClientProperty(NavigationTreeRenderer.ROLL_OVER)))
            {
               g.setColor(i18n.getColor("navigation-panel-rollover-color"));
            }
            else
            {
               g.setColor(i18n.getColor("navigation-panel-bg-color"));
            }
            if (!isLeaf)
            {
               if (path.getPathCount() > 1)
                  ( (Graphics2D) g).fill(boundsBeforeIcon(bounds));
               ( (Graphics2D) g).fill(boundsAfterIcon(bounds));
            }
            else
               ( (Graphics2D) g).fill(maximizeBoundsToFullWidth(bounds));

            super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
         }
      };
      navTree.setUI(ui);
   }

   /** navigates to the selected node */
   class SelectionListener implements TreeSelectionListener
   {
      public void valueChanged(TreeSelectionEvent e)
      {
         // Only a newly added selection navigates; removals from the selection are ignored.
         if (!e.isAddedPath())
            return;
         NavigationTreeNode node = (NavigationTreeNode) e.getPath().getLastPathComponent();
         controller.navigateTo(node.getHandle());
         // After navigation the exit-to-navigate listener stays removed until the panel is shown
         // again.
         getToolkit().removeAWTEventListener(globalListener);
         firePropertyChange(NavigationController.NAVIGATED, null, null);
      }
   }

   /** highlights the row under the mouse and sets the cursor */
   class MouseListener extends MouseAdapter
   {

      private static final int NOT_ON_ROW = -1;
      /**
       * Row currently highlighted, or -1 when the pointer is over no row.
       */
      int lastSelection = -1;

      public void mouseMoved(MouseEvent e)
      {
         super.mouseMoved(e);

         // Probes at a fixed x of 100 instead of the pointer's x, so the pointer's height decides
         // the row.
         int mouseOverRow = navTree.getRowForLocation(100, e.getY());
         if (lastSelection != mouseOverRow)
         {
            navTree.putClientProperty(NavigationTreeRenderer.ROLL_OVER, mouseOverRow);
            // Only the old and new rows are repainted, each over a full-width strip, so the
            // highlight moves without repainting the whole tree.
            if (lastSelection != NOT_ON_ROW)
               navTree.repaint(maximizeBoundsToFullWidth(navTree.getRowBounds(lastSelection)));
            if (mouseOverRow != NOT_ON_ROW)
               navTree.repaint(maximizeBoundsToFullWidth(navTree.getRowBounds(mouseOverRow)));

            lastSelection = mouseOverRow;
         }

         // The hand cursor shows only over a visible row that is not the lead selection row; for
         // example, hovering the row that is already selected keeps the default cursor.
         if ( (mouseOverRow != NOT_ON_ROW) && navTree.isVisible(navTree.getPathForRow(mouseOverRow))
               && (mouseOverRow != (navTree.getSelectionModel().getLeadSelectionRow())))
            setCursor(new Cursor(Cursor.HAND_CURSOR));
         else
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

      }

      @Override
      public void mouseExited(MouseEvent e)
      {
         super.mouseExited(e);
         // Setting ROLL_OVER to -1 matches no row, so paintRow and the renderer fall back to the
         // panel colour.
         navTree.putClientProperty(NavigationTreeRenderer.ROLL_OVER, NOT_ON_ROW);

         if (lastSelection != NOT_ON_ROW)
            navTree.repaint(maximizeBoundsToFullWidth(navTree.getRowBounds(lastSelection)));
         lastSelection = NOT_ON_ROW;

         setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
   }

   final AWTEventListener globalListener = new AWTEventListener()
   {
      public void eventDispatched(AWTEvent event)
      {
         if (event instanceof MouseEvent)
         {
            MouseEvent mouseEvent = (MouseEvent) event;
            if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED)
            {
               // the listener is armed once the mouse first hovers over the
               // tree; leaving it afterwards fires the navigated event
               boolean hovering = MouseUtils.mouseIsOverDisplayPanel(treeScrollPane, -15);
               if ( (isMouseListenerArmed == false) && (hovering == true))
                  isMouseListenerArmed = true;
               else if ( (isMouseListenerArmed == true) && (hovering == false))
               {
                  isMouseListenerArmed = false;
                  firePropertyChange(NavigationController.NAVIGATED, null, null);
               }
            }
         }
      }
   };

   private Rectangle boundsBeforeIcon(Rectangle bounds)
   {
      // Spans from x 0 to the minimum width less the row's x and 96; with a minimum width of 240
      // and a row at x 40 it is 104 pixels wide.
      return new Rectangle(0, (int) bounds.getY(), (int) (navTree.getMinimumSize().getWidth() - bounds.getX() - 96), navTree.getRowHeight()); // 96
                                                                                                                                              // is
                                                                                                                                              // magic
                                                                                                                                              // number
   }

   private Rectangle boundsAfterIcon(Rectangle bounds)
   {
      // Covers from the row's x to the tree's minimum width; a row at x 40 with a minimum width of
      // 240 gets a strip 200 pixels wide.
      return new Rectangle((int) bounds.getX(), (int) bounds.getY(), (int) (navTree.getMinimumSize().getWidth() - bounds.getX()), navTree.getRowHeight());
   }

   private Rectangle maximizeBoundsToFullWidth(Rectangle bounds)
   {
      // Keeps only the row's y, starting at x 0 with a fixed width of 1000 and the tree's row
      // height.
      Rectangle newBounds = new Rectangle(0, (int) bounds.getY(), 1000, navTree.getRowHeight());
      return newBounds;
   }
}
