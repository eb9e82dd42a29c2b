/*
 * Creates filter-tree nodes, each bound to a handle and the data model it reads objects from.
 */
package com.emc.ecs.ui.filter.tree;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.model.IDataModel;

/**
 * Factory for node creation
 */
public class FilterTreeNodeFactory {

	/**
	 * The tree model calls this for its root and for handles not yet in its map.
	 */
	public static FilterTreeNode createNode(Handle handle, IDataModel model) {
		return new FilterTreeNode(handle, model);
	}
}
