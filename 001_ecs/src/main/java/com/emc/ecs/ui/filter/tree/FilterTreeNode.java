package com.emc.ecs.ui.filter.tree;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.model.IDataModel;
import com.google.common.collect.Maps;

import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Node used in the filter tree.
 */
public class FilterTreeNode extends DefaultMutableTreeNode {

    /**
     * State-enum for selection, either fully - partially- or not selected
     */
    public enum NodeSelection {

        NotSelected,
        Selected,
        SemiSelected
    };
    /**
     * Our handled object, cached and wrapped over UI
     */
    private Handled handled;
    /**
     * Selection state of this node
     */
    private NodeSelection selected = NodeSelection.NotSelected;
    /**
     * Map of children
     */
    private final Map<Handle, FilterTreeNode> childrenMap = Maps.newHashMap();
    /**
     * Data model
     */
    private final IDataModel model;

    /**
     * Constructor.
     *
     * @param handle UI wrapped object handle
     * @param model Data model (for data retrieval)
     */
    public FilterTreeNode(Handle handle, IDataModel model) {
        super(handle);
        this.model = model;
    }

    /**
     * @return Our handle
     */
    public Handle getHandle() {
        // The user object is always the Handle given to the constructor; replacing it with
        // anything else breaks this cast.
        return (Handle) this.getUserObject();
    }

    /**
     * @return The selection state of this node
     */
    public NodeSelection isSelected() {
        return selected;
    }

    /**
     * Set the selection state.
     *
     * @param selected The selection state of this node.
     */
    public void setSelected(NodeSelection selected) {
        this.selected = selected;
    }

    /**
     * Overrides MTN method: Inserts a new child at a given node. A bit of
     * elaboration: we need to hold an internal map between nodes and their
     * handle, so in this case we update the map.
     */
    @Override
    public void insert(MutableTreeNode newChild, int childIndex) {
        super.insert(newChild, childIndex);
        FilterTreeNode child = (FilterTreeNode) newChild;
        // Duplicate handles overwrite the map entry while both nodes stay in the child list.
        childrenMap.put(child.getHandle(), child);
    }

    /**
     * Override MTN method: Remove the child and update map.
     */
    @Override
    public void remove(int childIndex) {
        // remove from map
        FilterTreeNode childRemoved = (FilterTreeNode) getChildAt(childIndex);
        // The map is updated before the superclass removes the child. remove(MutableTreeNode),
        // removeAllChildren and removeFromParent all go through remove(int), so they keep
        // childrenMap in sync.
        childrenMap.remove(childRemoved.getHandle());
        super.remove(childIndex);
    }

    /**
     * Update the cached handled object by fetching a fresh one from the data model.
     */
    public void refreshHandled() {
        // This replaces the cached object even when a cached one exists. It is called on model
        // change events.
        handled = model.getObject(getHandle());
    }

    /**
     * @return The cached Handled object (fetched from the model if not yet cached), cast to T
     */
    @SuppressWarnings("unchecked")
    public <T extends Handled> T getHandled() {
        // Loaded lazily. If the model returns null, the lookup repeats on every call.
        if (handled == null) {
            handled = model.getObject(getHandle());
        }
        // The cast is unchecked; a wrong T fails with ClassCastException at the caller's
        // assignment.
        return (T) handled;
    }

    /**
     * Get an object from model.
     *
     * @param <T> Object type
     * @param handle Object handle
     * @return Object of type T
     */
    public <T extends Handled> T getObjectFromModel(Handle handle) {
        return model.getObject(handle);
    }

    /**
     * @return MAP of on-tree children
     */
    public Map<Handle, FilterTreeNode> getChildrenMap() {
        return childrenMap;
    }

    /**
     * Mouse-click hook; does nothing.
     *
     * @param e The event
     */
    public void mouseClicked(MouseEvent e) {
    }
}
