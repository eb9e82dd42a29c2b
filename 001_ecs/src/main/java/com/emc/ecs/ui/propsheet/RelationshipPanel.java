/*
 * Displays a RelationshipController's tree as a list of expandable groups with custom icons and no
 * connecting lines. A click on a row toggles its expansion, and a double click on an enabled node
 * that allows no children asks the controller to follow the link. A listener copies expansion
 * state into each ParentNode so TreeRenderer can choose the open or closed icon, and each row is
 * painted over a background band before its normal content.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class RelationshipPanel extends JPanel {
    private final I18Ner i18n;
    private final RelationshipController controller;
    private final JTree tree;

    public RelationshipPanel(final I18Ner i18n, final RelationshipController controller) {
        setLayout(new MigLayout(""));
        this.i18n = i18n;
        this.controller = controller;
        this.tree = new JTree(controller.getTreeModel());
        // Hiding the root leaves the group nodes as the top rows.
        tree.setRootVisible(false);
        add(tree, "wrap");
        this.setBackground(i18n.getColor("sheet-bg"));
        tree.setBackground(i18n.getColor("sheet-bg"));

        tree.setShowsRootHandles(false);
        tree.setCellRenderer(new TreeRenderer(i18n));
        // A toggle click count of 0 turns off the tree's own click expansion; the mouse listener
        // below does the toggling instead.
        tree.setToggleClickCount(0);
        // The casts expect every expanded or collapsed node to be a ParentNode, as the root and
        // group nodes made by the controller are.
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                ((RelationshipController.ParentNode) event.getPath().getLastPathComponent()).setExpended(true);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                ((RelationshipController.ParentNode) event.getPath().getLastPathComponent()).setExpended(false);
            }
        });

        // The empty overrides drop the connecting lines; paintRow fills a band in the sheet
        // background before the normal row paint.
        BasicTreeUI ui = new BasicTreeUI() {
            @Override
            protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
            }

            @Override
            protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
            }

            @Override
            protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
                g.setColor(i18n.getColor("sheet-bg"));
                ((Graphics2D) g).fill(maximizeBoundsToFullWidth(bounds));
                super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
            }
        };

        tree.setUI(ui);

        // Removes the mouse listeners installed by the tree and its UI so their default click
        // handling, such as selection, does not run alongside the handler below.
        for (final MouseListener l : tree.getMouseListeners()) {
            tree.removeMouseListener(l);
        }
        tree.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = tree.getRowForLocation(e.getX(), e.getY());
                // click outside any row
                if (row < 0) {
                    return;
                }
                // Every click toggles, and a double click delivers two clicks, so a group expands
                // and collapses back; for leaves expanding or collapsing has no effect.
                if (tree.isCollapsed(row)) {
                    tree.expandRow(row);
                } else {
                    tree.collapseRow(row);
                }
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent();
                // Group nodes count as enabled; only ChildNode carries an enabled flag.
                boolean enableLink = true;
                if (node instanceof RelationshipController.ChildNode)
                    enableLink = ((RelationshipController.ChildNode) node).isEnabled();


                // Follows a link only on the second click, only for nodes that allow no children
                // (leaves and empty groups), and only if enabled; linkPressed then ignores empty
                // groups.
                if (!node.getAllowsChildren() && e.getClickCount() == 2 && enableLink) {
                    controller.linkPressed(node);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
    }

    private Rectangle maximizeBoundsToFullWidth(Rectangle bounds) {
        // The band starts at x 0 and spans the tree's minimum width instead of the row's own
        // bounds, with the tree's row height.
        Rectangle newBounds = new Rectangle(0, (int) bounds.getY(), (int) tree.getMinimumSize().getWidth(),
                tree.getRowHeight());
        return newBounds;
    }

    public static class TreeRenderer extends DefaultTreeCellRenderer {

        private final I18Ner i18n;
        public static final String ROLL_OVER = "ROLL_OVER";
        public static final String CLICKED = "CLICKED";

        public TreeRenderer(I18Ner i18n) {
            this.i18n = i18n;
        }


        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                      int row, boolean hasFocus) {

            if (value != null && value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode val = (DefaultMutableTreeNode) value;
                // A null user object gives empty text.
                setText(val.getUserObject() != null ? val.getUserObject().toString() : "");
                setForeground(i18n.getColor("sheet-text-color"));
                // A disabled leaf overrides the normal text colour with the gray-out colour.
                if (value instanceof RelationshipController.ChildNode && ! ((RelationshipController.ChildNode) value).isEnabled())
                    setForeground(i18n.getColor("gray-out-color"));


                setBackground(i18n.getColor("sheet-bg"));
                setOpaque(true);
                // Nodes that allow children get the open or closed button by their expanded flag,
                // others the empty button; the cast expects any node allowing children to be a
                // ParentNode, which holds because updateRelations sets allowsChildren false on
                // every ChildNode.
                setIcon(val.getAllowsChildren() ? ((RelationshipController.ParentNode)val).isExpended()? i18n.getIcon("sheet-relations-button-1-idle"):i18n.getIcon("sheet-relations-button-0-idle") :i18n.getIcon("sheet-relations-empty-button") );
            }
            return this;
        }

    }


}
