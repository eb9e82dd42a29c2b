package com.emc.ecs.ui.filter.tree;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * This is the panel holding the filter-panel's JTree. It holds Ui related methods.
 */
public class FilterTreePanel extends JPanel {

    /**
     * Internationalization
     */
    private final I18Ner i18n;
    /**
     * Ui.
     */
    private FilterTreeUi treeUI;
    /**
     * Controller
     */
    private FilterTreeController controller;
    /**
     * This panel serves as the JTree's container.
     */
    private JTree filterTree;
    /**
     * Change property: "selected-count". See {@link FilterTreePanel#setSelectedCount}
     * for more information.
     */
    public static final String SELECTED_COUNT = "SELECTED_COUNT";

    /**
     * Constructor.
     *
     * @param i18n Internationalization
     */
    public FilterTreePanel(I18Ner i18n) {
        // The "!" fixes minimum, preferred and maximum size. Both i18n values must also parse as
        // integers below, or a NumberFormatException is thrown.
        super(new MigLayout("ins 0, w " + i18n.x("filter-panel-tree-width") + "!, h " + i18n.x("filter-panel-tree-height") + "!"));
        int width = Integer.valueOf(i18n.x("filter-panel-tree-width"));
        int height = Integer.valueOf(i18n.x("filter-panel-tree-height"));
        this.setMinimumSize(new Dimension(width, height));
        this.setPreferredSize(new Dimension(width, height));
        this.i18n = i18n;

        // remove JTree lines
        UIManager.put("Tree.paintLines", false);
        // UIManager defaults are application-wide. They affect every tree whose UI is installed
        // after this call, including this one at setUI.
        UIManager.put("Tree.showsRootHandles", null);

        // create the tree
        filterTree = new JTree();

        // disable click-count node-expand
        filterTree.setToggleClickCount(0);
        // Editing must be enabled for the cell editor installed in initTreePanel to receive
        // clicks.
        filterTree.setEditable(true);
        // The root is hidden but still counted in the model's getSize.
        filterTree.setRootVisible(false);
        filterTree.setBackground(i18n.getColor("filter-panel-bg-color"));
        filterTree.setShowsRootHandles(false);

        // mouse-move listener, for determining the rollover row
        MouseListener mouseListener = new MouseListener();
        // The same instance is registered twice: mouseMoved needs the motion listener, and
        // mouseExited needs the mouse listener.
        filterTree.addMouseMotionListener(mouseListener);
        filterTree.addMouseListener(mouseListener);

        // min size
        filterTree.setMinimumSize(new Dimension(width - 40, 100));
        // maximizeBoundsToFullWidth uses this row height for repaint and background rectangles.
        filterTree.setRowHeight(20);
        treeUI = new FilterTreeUi();
        filterTree.setUI(treeUI);

        // placeholder model; the real model is set later
        filterTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));

        // create scroll-pane for the tree
        JScrollPane treeScrollPane = new JScrollPane(filterTree);
        GuiConfigurator.configScrollPane(treeScrollPane, i18n.getColor("filter-panel-bg-color"));
        add(treeScrollPane, "span, wrap, growy, pushy, top, w " + width + "!");
        setBackground(i18n.getColor("filter-panel-bg-color"));
    }

    /**
     * Binds the controller to this panel and installs the controller's tree model,
     * renderer and editor.
     *
     * @param controller The controller for this panel
     */
    public void initTreePanel(final FilterTreeController controller) {
        this.controller = controller;

        // bind controller and panel
        controller.setPanel(this);

        // cell renderer and editor for the tree
        filterTree.setCellRenderer(new FilterTreeRendererEditor(i18n, controller, false));
        // Renderer and editor are separate instances; the last argument marks the editing one.
        filterTree.setCellEditor(new FilterTreeRendererEditor(i18n, controller, true));
        filterTree.setModel(controller.getTreeModel());
        // The model is given its JTree only after the JTree holds that model.
        controller.getTreeModel().setTree(filterTree);
        filterTree.addTreeExpansionListener(new TreeExpansionListener() {

            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                // The cast assumes FilterTreeNode rows, which hold only once the controller's
                // model replaces the placeholder model.
                controller.addExpansion(((FilterTreeNode) event.getPath().getLastPathComponent()).getHandle());
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                controller.removeExpansion(((FilterTreeNode) event.getPath().getLastPathComponent()).getHandle());
            }
        });
        // set selected count to 0, total the tree size
        setSelectedCount(0, controller.getTreeModel().getSize());
    }

    /**
     * Repaint the tree.
     */
    public void repaintTree() {
        filterTree.repaint();
    }

    /**
     * Forward this call to the JTree UI. we have no access to this method otherwise
     * @param path Node path
     */
    protected void toggleExpandState(TreePath path) {
        treeUI.toggleExpandState(path);
    }

    /**
     * Clear all selections.
     * @param selected Set of selected nodes
     */
    public void clearSelections(Set<Handle> selected) {
        // getPath includes the node itself and the root, so every ancestor that may be
        // semi-selected is reset as well. Other nodes keep their state.
        for (Handle handle : selected) {
            // This cast throws ClassCastException while the placeholder DefaultTreeModel is still
            // installed.
            FilterTreeNode node = ((FilterTreeModel) filterTree.getModel()).get(handle);
            if (node != null) {
                node.setSelected(FilterTreeNode.NodeSelection.NotSelected);
                // clear selection from all the nodes on this node's path,
                // which may be semi-selected because of it.
                for (Object treeNode : node.getPath()) {
                    ((FilterTreeNode) treeNode).setSelected(FilterTreeNode.NodeSelection.NotSelected);
                }
            }
        }
        setSelectedCount(0, controller.getTreeModel().getSize());
        repaintTree();
    }

    /**
     * Reset the tree by asking the controller to re-initialize it.
     *
     * @param showSelectedOn True to show ONLY selected nodes
     * @param selected Set of selected nodes handles
     * @param predicate Predicate String
     */
    public void resetTree(boolean showSelectedOn, Set<Handle> selected, String predicate) {
        // The selected count is reset to 0 even when selected is non-empty; only selectNodes
        // counts again.
        controller.initTree(showSelectedOn, selected, predicate, true);
        setSelectedCount(0, controller.getTreeModel().getSize());
    }

    /**
     * Set our tree model with the given model.
     *
     * @param treeModel The new tree model
     */
    public void setTreeModel(FilterTreeModel treeModel) {
        filterTree.setModel(treeModel);
        treeModel.setTree(filterTree);
        // Only the JTree gets this model. Methods going through controller.getTreeModel() use
        // whatever the controller returns.
        setSelectedCount(0, treeModel.getSize());
    }

    /**
     * Select nodes: marks the corresponding UI nodes as selected.
     *
     * @param nodes The nodes to select
     */
    public void selectNodes(Set<Handle> nodes) {

        // The count restarts at 0 and rises once per handle that has a node in the tree. For
        // example, 3 handles with 2 in the tree gives 2. Nodes outside the set keep their current
        // state.
        setSelectedCount(0, controller.getTreeModel().getSize());
        for (Handle nodeHandle : nodes) {
            FilterTreeNode node = controller.getTreeModel().get(nodeHandle);

            if (node != null) {
                node.setSelected(FilterTreeNode.NodeSelection.Selected);
                incrementSelectedCount();
            }
        }
    }

    /**
     * Set 'selected-count' property. We are firePropertyChange-ing so external
     * class (e.g modal panel) can listen to this change and refresh their selected
     * count (text or other ui component).
     *
     * @param howMany How many nodes are selected
     * @param total Total number
     */
    public void setSelectedCount(int howMany, int total) {

        SelectedTotal selectedTotal = new SelectedTotal(howMany, total);
        this.putClientProperty(SELECTED_COUNT, selectedTotal);

        // A null old value, and a fresh SelectedTotal without equals, mean this change event
        // always fires.
        this.firePropertyChange(SELECTED_COUNT, null, selectedTotal);
    }

    /**
     * Set total number of nodes .
     * @param total Total number of nodes
     */
    public void setTotalCount(int total){
        SelectedTotal oldSelectedTotal = (SelectedTotal)this.getClientProperty(SELECTED_COUNT);
        // With no earlier value, the selected count starts at 0.
        int oldSelected = oldSelectedTotal == null ? 0 : oldSelectedTotal.selected;
        
        SelectedTotal selectedTotal = new SelectedTotal(oldSelected, total);
        this.putClientProperty(SELECTED_COUNT, selectedTotal);

        this.firePropertyChange(SELECTED_COUNT, oldSelectedTotal, selectedTotal);
    }
    
    /**
     * Change in selection count, update change property
     *
     * @param byHowMuch By how much do we advance the selected count
     * @param total If non-zero we also set the total (e.g if a new node was added to the tree)
     */
    public void changeSelectedCount(int byHowMuch, int total) {

        SelectedTotal selectedTotal = (SelectedTotal) this.getClientProperty(SELECTED_COUNT);
        int oldSelected = selectedTotal == null ? 0 : selectedTotal.getSelected();
        int oldTotal = selectedTotal == null ? 0 : selectedTotal.getTotal();

        // A total of 0 keeps the old total, so this method cannot set it to 0. Starting from (3,
        // 10), (-1, 0) gives (2, 10) and (1, 12) gives (3, 12). Nothing stops the selected count
        // from going negative.
        SelectedTotal newSelectedTotal = new SelectedTotal(oldSelected + byHowMuch, total == 0 ? oldTotal : total);
        this.putClientProperty(SELECTED_COUNT, newSelectedTotal);

        this.firePropertyChange(SELECTED_COUNT, selectedTotal, newSelectedTotal);
    }
    
    public void decrementSelectedCount() {
        changeSelectedCount(-1, 0);
    }

    public void incrementSelectedCount() {
        changeSelectedCount(1, 0);
    }


    /**
     * Mouse listener, for determining the tree's rollover row
     */
    class MouseListener extends MouseAdapter {

        /**
         * Indicate that we are not on a row
         */
        private static final int NOT_ON_ROW = -1;
        /**
         * Last mouse selection.
         */
        int lastSelection = NOT_ON_ROW;

        @Override
        public void mouseMoved(MouseEvent e) {
            super.mouseMoved(e);
            // Only the Y coordinate matters. X is pinned at 50, so hovering anywhere across the
            // width maps to a row, as long as that row's bounds cover x = 50. getRowForLocation
            // returns -1 off any row, which equals NOT_ON_ROW.
            int mouseOverRow = filterTree.getRowForLocation(50, e.getY());
            if (lastSelection != mouseOverRow) {
                // map the hover row
                filterTree.putClientProperty("ROLL_OVER", mouseOverRow);

                // repaint both the old row (if on row) and the hover row
                if (lastSelection != NOT_ON_ROW) {
                    // getRowBounds returns null for a row index that no longer exists, and
                    // maximizeBoundsToFullWidth then dereferences it.
                    try {
                        filterTree.repaint(maximizeBoundsToFullWidth(filterTree.getRowBounds(lastSelection)));
                    } catch (NullPointerException npe) {
                        // if the rows changed the repaint will cause an NPE
                        lastSelection = NOT_ON_ROW;
                    }
                }
                if (mouseOverRow != NOT_ON_ROW) {
                    // The row comes from the current layout, so its bounds exist.
                    filterTree.repaint(maximizeBoundsToFullWidth(filterTree.getRowBounds(mouseOverRow)));
                }
                lastSelection = mouseOverRow;
            }

        }

        @Override
        public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
            filterTree.putClientProperty("ROLL_OVER", NOT_ON_ROW);

            if (lastSelection != NOT_ON_ROW) {
                try {
                    filterTree.repaint(maximizeBoundsToFullWidth(filterTree.getRowBounds(lastSelection)));
                } catch (NullPointerException npe) {
                    // if the rows changed the repaint will cause an NPE
                    lastSelection = NOT_ON_ROW;
                }
            }
            lastSelection = NOT_ON_ROW;
        }
    }

    /**
     * Return the input bounds, 'maximized' to include the entire tree (width).
     *
     * @param bounds Original bounds
     * @return Maximized bounds
     */
    private Rectangle maximizeBoundsToFullWidth(Rectangle bounds) {
        // Only the row's Y is kept; X is 0, width is a fixed 1000 pixels and height is the row
        // height. For bounds at y = 40, this gives (0, 40, 1000, 20).
        Rectangle newBounds = new Rectangle(0, (int) bounds.getY(), 1000, filterTree.getRowHeight());
        return newBounds;
    }

    /**
     * Our 'ui factory'. Facilitate ui interaction. This is the TreeUI
     * implementation for our UI.
     */
    class FilterTreeUi extends BasicTreeUI {

        // overridden methods ahead
        @Override
        public Icon getExpandedIcon() {
            // No expand or collapse icons are drawn; expansion goes through toggleExpandState
            // instead.
            return null;
        }

        @Override
        public Icon getCollapsedIcon() {
            return null;
        }

        @Override
        protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
        }

        /**
         * we are exposing this method so it can be called from outside the UI,
         * for expanding\collapsing the nodes.
         * @param path Node path
         */
        @Override
        public void toggleExpandState(TreePath path) {
            // Protected in BasicTreeUI, and widened to public so the panel can call it.
            super.toggleExpandState(path);
        }

        @Override
        protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
        }

        @Override
        protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {

            // paint the background of the row according to its rollover state
            // we know what's the hover row since we keep this info in the tree client properties
            if (tree.getClientProperty("ROLL_OVER") != null && row ==
                    (Integer) tree.getClientProperty("ROLL_OVER")) {
                // The stored Integer is -1 when off the tree, which never equals a row index. The
                // full-width fill below runs before the default row painting draws on top of it.
                g.setColor(i18n.getColor("filter-panel-rollover-color"));
            } else {
                g.setColor(i18n.getColor("filter-panel-bg-color"));
            }

            ((Graphics2D) g).fill(maximizeBoundsToFullWidth(bounds));

            super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
        }
    }

    /**
     * A small inner-class, composed of (and returning) two integers: how many
     * entities are selected, and how many are their total number. This pair is
     * sent as the new val of the setSelectedCount() method's change property.
     */
    public static class SelectedTotal {

        /**
         * How many are selected
         */
        private int selected = 0;
        /**
         * Total number
         */
        private int total = 0;

        /**
         * Constructor.
         *
         * @param selected How many are selected
         * @param total Total number
         */
        public SelectedTotal(int selected, int total) {
            // No range check is made, so negative counts are stored as given.
            this.selected = selected;
            this.total = total;
        }

        /**
         *
         * @return How many are selected
         */
        public int getSelected() {
            return selected;
        }

        /**
         *
         * @return Total number
         */
        public int getTotal() {
            return total;
        }
    }
}
