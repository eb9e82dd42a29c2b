package com.emc.ecs.ui.events;

import com.emc.ecs.ui.filter.tree.FilterTreeController;

import javax.swing.tree.TreePath;

/**
 * A tree selection event carries the path of a node whose selection has been toggled,
 * its new selection state and the {@see FilterTreeController} it came from.
 *
 */
public class TreeSelectionEvent {
    private final TreePath path; 
    private final boolean isSelected;
    private final FilterTreeController filterTreeController;

    /**
     * The argument order differs from the field order: controller first, then the path and its new
     * selection state.
     */
    public TreeSelectionEvent(FilterTreeController filterTreeController, TreePath path, boolean selected) {
        this.path = path;
        this.isSelected = selected;
        this.filterTreeController = filterTreeController;
    }

    public TreePath getPath() {
        return path;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public FilterTreeController getFilterTreeController() {
        return filterTreeController;
    }
}
