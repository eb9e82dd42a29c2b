package com.emc.ecs.ui.filter.tree;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.model.StructuralDataModel;

import java.util.Set;

/**
 * An initializer used to add handles to the filter tree.
 *
 */
public interface TreeInitializer {
	/**
	 * Initialize the tree.
	 * <p>
	 * Types which do not have a single root type should pass <code>null</code>
	 * to the rootName parameter
	 * 
	 * @param treeModel
	 *            - the model to fill
	 * @param dataModel
	 *            - the currently fetched data model
	 * @param selections
	 *            - handles which are currently selected
	 * @param rootName
	 *            - the derived name of the root from the rootType
	 * @param noRoot
	 *            - if true, a list is created rather than a single root
	 */
	void initTree(FilterTreeModel treeModel, StructuralDataModel dataModel, Set<Handle> selections, String rootName,
			boolean noRoot);
}
