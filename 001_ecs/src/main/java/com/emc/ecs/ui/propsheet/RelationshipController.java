/*
 * Keeps a Swing tree model of an element's relationships: one hidden root with a group node for
 * each requested element kind, each holding the related elements as leaves. Groups are created in
 * the constructor in the order of the given list, labelled with a translated name and a count
 * starting at zero. updateRelations replaces one group's children with a sorted list and refreshes
 * its count, and linkPressed forwards the element behind a leaf to the PropSheetController.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.util.i18n.I18Ner;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class RelationshipController {
    private DefaultTreeModel treeModel;
    private final I18Ner i18n;
    private final PropSheetController propSheetController;
    /**
     * Only kinds passed to the constructor have an entry; for any other kind updateRelations gets
     * a null group.
     */
    private HashMap<ElementsByOrder, DefaultMutableTreeNode> rootNodes;

    enum ElementsByOrder {
        SYSTEM, PD, SP, SDS, DEVICE, VOLUME, SDC, FaultSet
    }

    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    public RelationshipController(final I18Ner i18n, List<ElementsByOrder> elements, PropSheetController propSheetController) {
        this.i18n = i18n;
        this.propSheetController = propSheetController;
        DefaultMutableTreeNode root = new ParentNode(null);
        rootNodes = new HashMap<>();
        treeModel = new DefaultTreeModel(root);

        int i = 0;
        for (ElementsByOrder element : elements) {
            DefaultMutableTreeNode node = new ParentNode(i18n.x("sheet-relation-" + element.toString()) + " (0)");
            treeModel.insertNodeInto(node, root, i++);
            rootNodes.put(element, node);
        }
    }

    public void updateRelations(ElementsByOrder element, List<NodeValuePair> names) {
        updateRelations(element, names, true);
    }

    public void updateRelations(ElementsByOrder element, List<NodeValuePair> names, boolean enable) {
        DefaultMutableTreeNode rootNode = rootNodes.get(element);
        // Sorts the caller's list in place by display name, ignoring case, e.g. "sds2" comes
        // before "SDS3".
        Collections.sort(names, new Comparator<NodeValuePair>() {
            @Override
            public int compare(NodeValuePair o1, NodeValuePair o2) {
                return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
            }
        });

        rootNode.removeAllChildren();
        // An empty group does not allow children; linkPressed still ignores it because its user
        // object is a String, not a NodeValuePair.
        rootNode.setAllowsChildren(names.size() > 0);
        int i = 0;
        for (NodeValuePair name : names) {
            ChildNode node = new ChildNode(name);
            node.setAllowsChildren(false);
            node.setEnabled(enable);
            rootNode.insert(node, i++);
        }
        rootNode.setAllowsChildren(names.size() > 0);
        // Relabels the group with the new count, e.g. three names give the translated label
        // followed by " (3)".
        rootNode.setUserObject(i18n.x("sheet-relation-" + element.toString()) + " (" + names.size() + ")");
        // Reloading only this node tells listening trees that just this subtree changed.
        treeModel.reload(rootNode);
    }

    public void linkPressed(DefaultMutableTreeNode node) {
        // Only leaves carry a NodeValuePair; group nodes hold a String and are ignored.
        if (NodeValuePair.class.isAssignableFrom(node.getUserObject().getClass()))
            propSheetController.relationSelected(((NodeValuePair) node.getUserObject()).getElement());
    }

    /**
     * toString returns the name, which serves as both the tree label and the sort key.
     */
    public static class NodeValuePair {
        private String name;
        private Handled element;

        public NodeValuePair(String name, Handled element) {
            this.name = name;
            this.element = element;
        }

        public Handled getElement() {
            return element;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class ChildNode extends DefaultMutableTreeNode {
        /**
         * Set by updateRelations; a disabled leaf is drawn grayed and does not follow its link on
         * double click.
         */
        private boolean enabled = true;

        public ChildNode(Object userObject) {
            super(userObject);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class ParentNode extends DefaultMutableTreeNode {
        /**
         * Written by the panel's expansion listener and read by the renderer to pick the open or
         * closed icon.
         */
        private boolean expended = false;

        public ParentNode(Object userObject) {
            super(userObject);
        }

        public boolean isExpended() {
            return expended;
        }

        public void setExpended(boolean expended) {
            this.expended = expended;
        }
    }
}
