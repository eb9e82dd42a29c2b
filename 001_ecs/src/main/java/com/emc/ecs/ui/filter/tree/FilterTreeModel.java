package com.emc.ecs.ui.filter.tree;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.HandledNameComparator;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Our filter-tree model. This tree model is linked with the view (JTree).
 */
public class FilterTreeModel extends DefaultTreeModel {

    // LOGGER
    private static final Logger log = LoggerFactory.getLogger(FilterTreeModel.class);

    // members
    private final Map<Handle, FilterTreeNode> handleToNodeMap = Maps.newHashMap();
    /**
     * Our data model.
     */
    private final IDataModel model;
    /**
     * Our controller.
     */
    private final FilterTreeController filterTreeController;
    /**
     * The UI.
     */
    private JTree tree;
    /**
     * Name-comparator.
     */
    private Comparator<Handled> comparator;
    /**
     * A map between collection types to the types of their elements. E.g: the
     * collection of SPs contains SP handles, so the map will map SPS to SP.
     */
    private final Map<Class<? extends Handled>, Class<? extends Handled>> nodeTypeChain;

    /**
     * Constructor.
     *
     * @param root The UI root
     * @param model The data model
     * @param nodeTypeChain Map of parent types to the types of their children
     * @param filterTreeController Controller
     */
    public FilterTreeModel(Handle root,
                           IDataModel model, Map<Class<? extends Handled>, Class<? extends Handled>> nodeTypeChain,
                           FilterTreeController filterTreeController) {
        // The root is built by the same factory as every other node. The constructor then maps it
        // so that get(root) resolves when top-level children are inserted under it.
        super(FilterTreeNodeFactory.createNode(root, model));
        this.model = model;
        this.nodeTypeChain = nodeTypeChain;
        this.filterTreeController = filterTreeController;

        // add the root to the map
        addToMap((FilterTreeNode) getRoot());
    }

    /**
     * Setter
     *
     * @param tree JTree
     */
    public void setTree(JTree tree) {
        this.tree = tree;
    }

    /**
     * Add node to handle->node map
     *
     * @param node node to add
     */
    private void addToMap(FilterTreeNode node) {
        // Keyed by handle, so a second node for the same handle replaces the first in the map.
        handleToNodeMap.put(node.getHandle(), node);
    }

    /**
     * Remove node from handle->node map
     *
     * @param node node to remove
     */
    private void removeFromMap(FilterTreeNode node) {
        handleToNodeMap.remove(node.getHandle());
    }

    /**
     * Insert node to tree
     *
     * @param handle node handle
     * @param parent node parent handle
     * @param index node index
     */
    public void insertNode(Handle handle, Handle parent, int index) {
        // Reuses the node already mapped for this handle, or creates and maps a new one. If that
        // node already has a parent, inserting it detaches it from the old parent first. The
        // parent handle must already be mapped; otherwise insertNodeInto receives null and throws.
        FilterTreeNode node = get(handle, true);
        insertNodeInto(node, get(parent), index);
        addToMap(node);
    }

    /**
     * Removes the specified node. recursive: if a node is a parent we'll remove
     * all of his offspring.
     * @param handle Handle of the node to remove
     * @param selected Set of selected nodes handles
     */
    public void removeNode(Handle handle, Set<Handle> selected) {
        FilterTreeNode node = get(handle);
        if (node != null) {
            Collection<Handle> children = node.getChildrenMap().keySet();
            // A copy is required because each recursive removal deletes from this node's live
            // childrenMap; iterating the live key set would fail with
            // ConcurrentModificationException.
            Set<Handle> childrenCopy = new HashSet<Handle>(children);
            for (Handle child : childrenCopy) {
                removeNode(child, selected);
            }
            // Children go first, so this node is a leaf by the time it is detached. The root has
            // no parent, so removing it throws IllegalArgumentException before it leaves the map.
            removeNodeFromParent(get(handle));

            // remove from map
            removeFromMap(node);

            // removeSelection runs once for every removed handle that is in the selected set,
            // including descendants.
            if (selected.contains(handle)) {
                filterTreeController.removeSelection();
            }
        }
    }

    /**
     * Return UI node for given handle, or NULL if doesn't exist.
     *
     * @param handle Handle.
     * @return The node
     */
    public FilterTreeNode get(Handle handle) {
        return get(handle, false);
    }

    /**
     * Return UI node for handle, create if required.
     *
     * @param handle Handle
     * @param createIfNotExists If true, the node is created and mapped if it
     * doesn't exist
     * @return The node;
     */
    public FilterTreeNode get(Handle handle, boolean createIfNotExists) {
        // With createIfNotExists false, an unknown handle yields null and the map is left
        // unchanged.
        if (!handleToNodeMap.containsKey(handle) && createIfNotExists) {
            handleToNodeMap.put(handle, FilterTreeNodeFactory.createNode(handle, model));
        }
        return handleToNodeMap.get(handle);
    }

    /**
     *
     * @param handles Set of Handled objects to insert
     * @param parent Parent handle
     * @param selectedNodes If provided, only nodes from this set will be inserted
     * @param predicate String to filter by, or NULL
     * @param showSelectedOnly True to show only selected nodes.
     */
    public void insertNodes(Collection<? extends Handled> handles, Handle parent, Set<Handle> selectedNodes, String predicate, boolean showSelectedOnly) {
        // We want the elements in the set to be sorted, so we first copy them to an array
        if (comparator != null && handles.size() > 1) {
            ArrayList<Handled> handleList = Lists.newArrayList();
            for (Handled handled : handles) {
                handleList.add(handled);
            }
            // Each element below is inserted at index 0, so the list is sorted in reverse and the
            // tree shows it in comparator order. For example, A, B, C ends up displayed as A, B, C.
            Collections.sort(handleList, Collections.reverseOrder(comparator));

            for (Handled handled : handleList) {
                if (selectedNodes == null || selectedNodes.contains(handled.getHandle())) {
                    if (needToShow(handled, predicate, showSelectedOnly, selectedNodes)) {
                        insertNode(handled.getHandle(), parent, 0);
                    }
                }
            }
        } else {
            // Without a comparator, or with at most one element, the collection's own iteration
            // order is used, again reversed by the index-0 inserts.
            for (Handled handled : handles) {
                if (selectedNodes == null || selectedNodes.contains(handled.getHandle())) {
                    if (needToShow(handled, predicate, showSelectedOnly, selectedNodes)) {
                        insertNode(handled.getHandle(), parent, 0);
                    }
                }
            }
        }
    }

    /**
     * Determine if we need to show given Handled object. We need to show if the
     * virtual name of the Handled contains the predicate, and if 'showSelectedOn'
     * is false, or 'showSelectedOn' is true AND 'selectedNodes' contains the
     * handled.
     *
     * @param handled The node
     * @param predicate Predicate
     * @param showSelectedOn True to show only selected nodes, false otherwise
     * @param selectedNodes Selected nodes set
     * @return true/false as noted above
     */
    public static boolean needToShow(Handled handled, String predicate, boolean showSelectedOn, Set<Handle> selectedNodes) {
        // When showSelectedOn is true, selectedNodes must be non-null.
        if (showSelectedOn && !selectedNodes.contains(handled.getHandle())) {
            return false;
        }
        // A null predicate shows every object of any type. Otherwise matching is a case-sensitive
        // substring test on the virtual name, and the first assignable type in this chain decides.
        if (predicate == null) {
            return true;
        } else if (Sds.class.isAssignableFrom(handled.getClass())) {
            return NameHelper.getSdsName((Sds) handled, NameHelper.NameProperty.Virtual).contains(predicate);
        } else if (ProtectionDomain.class.isAssignableFrom(handled.getClass())) {
            return NameHelper.getPdName((ProtectionDomain) handled, NameHelper.NameProperty.Virtual).contains(predicate);
        } else if (StoragePool.class.isAssignableFrom(handled.getClass())) {
            return NameHelper.getSpName((StoragePool) handled, NameHelper.NameProperty.Virtual).contains(predicate);
        } else if (Volume.class.isAssignableFrom(handled.getClass())) {
            return NameHelper.getVolumeName((Volume) handled, NameHelper.NameProperty.Virtual).contains(predicate);
        } else if (Device.class.isAssignableFrom(handled.getClass())) {
            return NameHelper.getDeviceName((Device) handled, NameHelper.NameProperty.Virtual).contains(predicate);
        } else {
            // Every object reaching this method with a predicate must be one of these five types,
            // including any type listed in nodeTypeChain.
            throw new IllegalArgumentException("needToShow(): handled must be of type SDS/PD/SP/VOL/Device");
        }
    }

    /**
     * Update tree as a result of an 'inter-set-change' event.
     *
     * @param event The event
     * @param showOnlySelected True to show only selected nodes
     * @param selected Set of selected nodes handles
     * @param predicate Predicate String, if provided
     */
    public void handle(InterSetChangeEvent event, boolean showOnlySelected, Set<Handle> selected, String predicate) {

        FilterTreeNode node = get(event.getHandle());

        if (node == null) {
            // this is not our tree
            return;
        }
        try {

            // Only events whose element type equals the configured child type of the source type
            // are applied; all others are ignored.
            if (node != null && event.getElementType().equals(nodeTypeChain.get(event.getSourceType()))) {

                // get set of children. This is the authoritative data set for this node's children.
                InterSet<Handled> children = model.getObjectSet(event.getHandle(), event.getElementType());

                // children map
                Map<Handle, FilterTreeNode> childrenMap = node.getChildrenMap();

                // children contains Handled objects. Let's add the new elements, if we need to show them
                for (Handled child : children.values()) {
                    // insert the element if it doesn't exist and if we are not displaying only SELECTED nodes.
                    // if we display ONLY selected nodes then this node is obviously not selected by definition
                    // therefore shouldn't be inserted.
                    if (!childrenMap.containsKey(child.getHandle()) && !showOnlySelected) {
                        // This handler only adds children missing from the tree and never removes
                        // any. New children are placed at index 0.
                        insertNodeAndOffspring(child.getHandle(), node.getHandle(), 0, selected, predicate, showOnlySelected);
                    }
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere above is logged and swallowed, so the tree may be
            // left partly updated.
            log.error("NPE while handling ISCE "+event, e);
        }

    }

    /**
     * Insert 'handle' to given parent. Recursively insert the offspring of this
     * node as well. 'true' is returned if this node/offspring have nodes with
     * predicate. node is removed if doesn't need to be shown.
     *
     * @param handle The node Handle
     * @param parent Parent Handle
     * @param index Index, passed on to the offspring
     * @param selected Set of selected nodes handles
     * @param predicate Predicate
     * @param showOnlySelected True to show only selected nodes
     * @return True if this node or offspring have nodes that should be shown
     * False otherwise (in this case we remove handle from tree anyway)
     */
    private boolean insertNodeAndOffspring(Handle handle, Handle parent, int index, Set<Handle> selected, String predicate, boolean showOnlySelected) {
        // determine if we need to show the handle: if is doesn't match the predicate, or if
        // 'showOnlySelected' is TRUE but the handle is not selected- we don't need to show it.
        boolean needToShowNode = needToShow(model.getObject(handle), predicate, showOnlySelected, selected);

        // found any child to show?
        boolean foundChildToShow = false;

        // insert the node to the tree
        insertNode(handle, parent, 0);

        // insert node's offspring
        Class<? extends Handled> childType = nodeTypeChain.get(handle.getType());

        // node is leaf?
        if (childType != null) {
            // A type with no entry in nodeTypeChain is treated as a leaf.
            ArrayList<Handled> children = Lists.newArrayList(model.<Handled> getObjectSet(handle, childType).values());
            if (comparator != null) {
                // The loop below inserts each child at index 0 again, so it goes in reverse order
                // too, and the tree shows the comparator order.
                Collections.sort(children, Collections.reverseOrder(comparator));
            }

            // insert children nodes to the tree
            insertNodes(children, handle, selected, predicate, showOnlySelected);

            // Every child is visited here, including those insertNodes skipped. A child stays in
            // the tree only if it or one of its descendants passes needToShow.
            for (Handled child : children) {
                // insert child and offspring
                if (insertNodeAndOffspring(child.getHandle(), handle, index, selected, predicate, showOnlySelected)) {
                    foundChildToShow = true;
                }
            }
        }

        // The node was inserted before its subtree was known. It is now taken out again when
        // neither it nor any descendant is shown, and its selection is cleared if it was selected.
        if (!needToShowNode && !foundChildToShow) {
            // remove from model + the set of selected/nodes that we are required to show
            removeNode(handle, selected);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Set the node comparator. Subsequently nodes will be compared by this
     * comparator when inserted into the tree.
     *
     * @param comparator The comparator
     */
    public void setComparator(HandledNameComparator comparator) {
        this.comparator = comparator;
    }

    /**
     * @return the UI.
     */
    public JTree getTree() {
        return tree;
    }

    /**
     * @return number of nodes in the tree
     */
    public int getSize() {
        // Counts every mapped handle, including the root and any node created by get(handle, true)
        // that was never inserted.
        return handleToNodeMap.size();
    }

    /**
     * The model has changed. If the modified object is part of our tree we
     * should update the node's object and request UI refresh for this node.
     *
     * @param event The ChangeEvent
     */
    public void handle(ChangeEvent event) {
        // get the node for this object.
        FilterTreeNode node = get(event.getHandle());

        // The fully qualified name avoids java.lang.System. The identity comparison skips only
        // that exact class.
        if (node != null && node.getHandle().getType() != com.emc.ecs.api.model.gen.System.class ) {
            node.refreshHandled();
            // Null indices and children make the event refer to the node at the end of the path
            // itself, so only its row is refreshed.
            fireTreeNodesChanged(this, getPathToRoot(node), null, null);
        }
    }
}
