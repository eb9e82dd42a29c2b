/*
 * Drives one filter tree. It holds a FilterTreeModel rebuilt from the structural model's root and
 * keeps its three-state node selections (Selected, SemiSelected, NotSelected) consistent. It
 * reports changes to the FilterController and to the panel's counts. The controller subscribes to
 * the event bus on construction and unsubscribes on a PoisonPillEvent. A toggle in this tree is
 * published as a TreeSelectionEvent; every other subscribed controller mirrors it in
 * handleOtherTreeSelection. When the node has no counterpart in that tree, it uses the
 * FilteredModel to deselect related ancestors or descendants. Expanded handles are remembered and
 * re-expanded after each rebuild. setPanel must be called before any selection method, since those
 * use the panel without a null check.
 */
package com.emc.ecs.ui.filter.tree;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.filter.FilteredModel;
import com.emc.ecs.model.filter.nodes.FilterNode;
import com.emc.ecs.ui.events.PoisonPillEvent;
import com.emc.ecs.ui.events.TreeSelectionEvent;
import com.emc.ecs.ui.filter.FilterController;
import com.emc.ecs.ui.filter.tree.FilterTreeNode.NodeSelection;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.engio.mbassy.listener.Handler;

public class FilterTreeController {

	private FilterTreePanel panel;
	private final StructuralDataModel model;
	private final IEventBus bus;
	private final FilterController filterController;
	private final TreeInitializer treeInitializer;
	private com.emc.ecs.api.model.gen.System system;
	private FilterTreeModel treeModel;
	private final FilteredModel filteredModel;
	private final Map<Class<? extends Handled>, Class<? extends Handled>> nodeTypeChain;
	/**
	 * Passed to the tree model on inter-set events and changed only through setShowOnlySelected.
	 */
	private boolean showOnlySelected;
	
	/**
	 * Handles of expanded nodes. They outlive model rebuilds, so initTree can re-expand them in
	 * the new model.
	 */
	private Set<Handle> expansions = Sets.newHashSet();

	public FilterTreeController(I18Ner i18n, StructuralDataModel model, IEventBus bus, FilterController filterController, 
			TreeInitializer treeInitializer, Map<Class<? extends Handled>, Class<? extends Handled>> nodeTypeChain, FilteredModel filteredModel) {
		this.i18n = i18n;
		this.model = model;
		this.bus = bus;
		this.filterController = filterController;
		this.treeInitializer = treeInitializer;
		this.nodeTypeChain = nodeTypeChain;
		this.filteredModel = filteredModel;
		
		// Registers the @Handler methods with the bus before the first tree is built.
		bus.subscribe(this);
		
		// With no selections and force false, this build skips the panel branch, because no panel
		// is attached yet.
		initTree(false, null, null, false);
	}

	public void handleChangeEvent(ChangeEvent event) {
		treeModel.handle(event);
	}	
	
	public void handleInterSetChangeEvent(InterSetChangeEvent event, Set<Handle> selectedNodes, String filterText) {
		treeModel.handle(event, showOnlySelected, selectedNodes, filterText);
		// The panel may not be attached yet, so the total count is only pushed once setPanel has
		// run.
		if (panel != null) {
			panel.setTotalCount(treeModel.getSize());
		}
	}
	
	public void removeSelection() {
		panel.decrementSelectedCount();
	}
	
	public void addSelection() {
		panel.incrementSelectedCount();
	}
	
	@Handler
	public void handleOtherTreeSelection(TreeSelectionEvent event) {
		// The bus also delivers this controller's own events; the identity check leaves the
		// originating tree alone.
		if (event.getFilterTreeController() != this) {
			setSelection(event.getPath(), false);
			handleSelectionsForObjectsThatDontExistInOtherTree(event.getPath());
		}
	}
	
	public FilterTreeModel getTreeModel() {
		return treeModel;
	}

	/**
	 * Rebuilds the model when a root exists. Only with
	 * selections or force is the panel given the new model and the selections re-marked: each
	 * selected node becomes Selected and each of its ancestors SemiSelected.
	 */
	protected void initTree(boolean showSelectedOn, Set<Handle> selectedNodes, String filterText, boolean force) {
		system = model.getRoot();
		
		if (system != null) {
			
			// The previous JTree is carried over, so the new model stays attached to the same
			// view.
			JTree tree = (treeModel != null ? treeModel.getTree() : null);
			treeModel = new FilterTreeModel(system.getHandle(), model, nodeTypeChain, this);
			if (tree != null) {
				treeModel.setTree(tree);
			}
			
			treeInitializer.initTree(treeModel, model, selectedNodes, filterText, showSelectedOn);
			
			if (selectedNodes != null || force) {
			
				panel.setTreeModel(treeModel);
			
				if (selectedNodes != null) {
					for (Handle selectedNode : selectedNodes) {
						FilterTreeNode node = treeModel.get(selectedNode);
						if (node != null) {
							node.setSelected(NodeSelection.Selected);
							// getPath runs from the root down to the node, so the root and every
							// intermediate node become SemiSelected.
							TreeNode [] path = node.getPath();
							for (TreeNode parentNode : path) {
								if (parentNode != node) {
									((FilterTreeNode)parentNode).setSelected(NodeSelection.SemiSelected);
								}
							}
						}
					}
				}
			}
			
			// Runs later on the event thread. The flag set around the loop makes addExpansion
			// ignore expansions caused by this restore, so they are not recorded twice. Handles
			// missing from the new model are skipped.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					expandingTree = true;
					for (Handle handle : expansions) {
						if (treeModel.get(handle) != null) {
							tree.expandPath(new TreePath(treeModel.get(handle).getPath()));
						}
					}
					expandingTree = false;
				}
			});
		}
	}
	
	protected void toggleExpandState(TreePath path) {
		panel.toggleExpandState(path);
	}

	public void setPanel(FilterTreePanel panel) {
		this.panel = panel;
		panel.setTotalCount(treeModel.getSize());
	}
	
	/**
	 * Only acts when the other tree's node has no counterpart here. It then looks through the
	 * FilteredModel for the nearest related types above and below. If the node is Selected, a
	 * Selected parent or grandparent here is deselected, and Selected children are deselected.
	 * When there are no direct children, it falls back to grandchildren. Each handle type reaching
	 * here must appear in typeLevels, since the looked-up level is unboxed to an int.
	 */
	private void handleSelectionsForObjectsThatDontExistInOtherTree(TreePath path) {
		boolean handleParent = true;
		boolean handleChild = true;
		
		FilterTreeNode origNode = (FilterTreeNode)path.getLastPathComponent();

		if (treeModel.get(origNode.getHandle()) != null) {
			return;
		}
		
		int typeLevel = typeLevels.get(origNode.getHandle().getType());
		Class<? extends Handled> firstTypeAboveLevel = getFirstTypeAboveLevel(typeLevel);
		Class<? extends Handled> firstTypeBelowLevel = getFirstTypeBelowLevel(typeLevel);
		
		if (firstTypeBelowLevel == null) {
			handleChild = false;
		}
		
		// With no type above, e.g. for a node at level 0, no parent is searched.
		FilterNode parentNode = (firstTypeAboveLevel == null ? null : filteredModel.getParent(origNode.getHandle(), firstTypeAboveLevel));
		
		if (parentNode != null) {
			Handle parent = parentNode.getHandle();
			if (origNode.isSelected() == NodeSelection.Selected) {
				FilterTreeNode parentTreeNode = treeModel.get(parent);
				if (parentTreeNode != null) {
					if (parentTreeNode.isSelected() == NodeSelection.Selected) {
						parentTreeNode.setSelected(NodeSelection.NotSelected);
						setSelection(new TreePath(parentTreeNode.getPath()), true);
					}
					else {
						FilterTreeNode grandParent = (FilterTreeNode)parentTreeNode.getParent();
						// When the parent found is not itself Selected, the next ancestor in this
						// tree is checked instead, because a Selected ancestor would conflict with
						// the newly selected descendant.
						if (grandParent.isSelected() == NodeSelection.Selected) {
							grandParent.setSelected(NodeSelection.NotSelected);
							setSelection(new TreePath(grandParent.getPath()), true);
						}
					}
				}
			}
		}
		
		if (handleChild) {
			Set<? extends FilterNode> children = filteredModel.getChildren(origNode.getHandle(), firstTypeBelowLevel);
			if (children != null) {
				deselectOffspringOfNodeInOtherTree(origNode, children);
			}
			else {
				// Example: from level 1, children are looked up at the level-2 type, and
				// grandchildren at the first type below level 2.
				Class<? extends Handled> secondTypeBelowLevel = getFirstTypeBelowLevel(typeLevel + 1);
				Set<? extends FilterNode> grandChildren = filteredModel.getGrandChildren(origNode.getHandle(), secondTypeBelowLevel);
				if (grandChildren != null) {
					deselectOffspringOfNodeInOtherTree(origNode, grandChildren);
				}
			}
		}
	}

	private void deselectOffspringOfNodeInOtherTree(FilterTreeNode origNode, Set<? extends FilterNode> offspring) {
		// Offspring are only cleared when the other tree's node became Selected; a deselection
		// leaves this tree's selections as they are.
		if (origNode.isSelected() == NodeSelection.Selected) {
			for (FilterNode childNode : offspring) {
				FilterTreeNode childTreeNode = treeModel.get(childNode.getHandle());
				if (childTreeNode == null) {
					continue;
				}
				if (childTreeNode.isSelected() == NodeSelection.Selected) {
					childTreeNode.setSelected(NodeSelection.NotSelected);
					// Deselections go through setSelection with justForView true, so the count,
					// semi-selected ancestors and FilterController are updated without publishing
					// a new bus event.
					setSelection(new TreePath(childTreeNode.getPath()), true);
				}
			}
		}
	}

	/**
	 * Scans both the keys and the values of nodeTypeChain and returns the type with the highest
	 * level that is still below typeLevel, i.e. the nearest type above; null if none. Example:
	 * with levels 0 to 3 present, typeLevel 2 yields the level-1 type. Comparisons are strict, so
	 * among types with equal levels the first one seen in HashMap order wins.
	 */
	private Class<? extends Handled> getFirstTypeAboveLevel(int typeLevel) {
		Class<? extends Handled> chosenType = null;
		for (Class<? extends Handled> currentType : nodeTypeChain.keySet()) {
			if (typeLevel > typeLevels.get(currentType)) {
				if (chosenType == null || 
						(typeLevels.get(chosenType) < typeLevels.get(currentType))) {
					chosenType = currentType;
				}
			}
			if (typeLevel > typeLevels.get(nodeTypeChain.get(currentType))) {
				if (chosenType == null || 
						(typeLevels.get(chosenType) < typeLevels.get(nodeTypeChain.get(currentType)))) {
					chosenType = nodeTypeChain.get(currentType);
				}
			}
		}
		return chosenType;
	}
	
	/**
	 * Mirror of getFirstTypeAboveLevel: it returns the type with the lowest level greater than
	 * typeLevel, i.e. the nearest type below, or null.
	 */
	private Class<? extends Handled> getFirstTypeBelowLevel(int typeLevel) {
		Class<? extends Handled> chosenType = null;
		for (Class<? extends Handled> currentType : nodeTypeChain.keySet()) {
			if (typeLevel < typeLevels.get(currentType)) {
				if (chosenType == null || 
						(typeLevels.get(chosenType) > typeLevels.get(currentType))) {
					chosenType = currentType;
				}
			}
			if (typeLevel < typeLevels.get(nodeTypeChain.get(currentType))) {
				if (chosenType == null || 
						(typeLevels.get(chosenType) > typeLevels.get(nodeTypeChain.get(currentType)))) {
					chosenType = nodeTypeChain.get(currentType);
				}
			}
		}
		return chosenType;
	}

	/**
	 * path may come from this tree or another one; orig == thisNode means it is this tree's own
	 * node. A local call toggles the node (unless justForView), publishes the change, and moves
	 * the count by +1 or -1. A mirrored call copies the other node's state only when it differs
	 * here. Example: clicking an unselected volume selects it, counts +1 and reports it to the
	 * FilterController. It also turns its ancestors SemiSelected and clears its descendants, so a
	 * node and its ancestor never stay Selected together.
	 */
	public void setSelection(TreePath path, boolean justForView) {
		FilterTreeNode orig = (FilterTreeNode)path.getLastPathComponent();
		FilterTreeNode thisNode = treeModel.get(orig.getHandle());
		TreePath thisPath = path;
		
		if (orig == thisNode) {
			if (!justForView) {
				thisNode.setSelected(thisNode.isSelected() == NodeSelection.Selected ? NodeSelection.NotSelected : NodeSelection.Selected);

				bus.publish(new TreeSelectionEvent(this, path, 
					thisNode.isSelected() == NodeSelection.Selected));
			}
			panel.changeSelectedCount(thisNode.isSelected() == NodeSelection.Selected ? 1 : -1, treeModel.getSize());
		}
		else {
			// For a mirrored selection, ancestors are adjusted only when this tree actually
			// changed; a null path skips that step.
			thisPath = null;
			if (thisNode != null && thisNode.isSelected() != orig.isSelected()) {
				thisPath = new TreePath(thisNode.getPath());
				thisNode.setSelected(orig.isSelected());
				panel.changeSelectedCount(thisNode.isSelected() == NodeSelection.Selected ? 1 : -1, treeModel.getSize());
				panel.repaintTree();
			}
		}

		if (orig.isSelected() == NodeSelection.Selected) {
			if (thisNode == orig) {
				// Only this tree's own selections are reported to the FilterController; mirrored
				// ones are not, so each selection is reported once.
				filterController.addSelection(thisNode.getHandle(), justForView);
			}
			if (thisPath != null) {
				setSemiSelectionsUpwards(thisPath);
			}
			if (thisNode != null) {
				clearOffspringSelections(thisNode);
			}
		}
		else {
			if (thisPath != null) {
				clearSemiSelectionsUpToNecessaryLevel(thisPath);
			}
			if (orig == thisNode) {
				filterController.removeSelection(thisNode.getHandle(), justForView);
			}
		}
	}
	
	private void setSemiSelectionsUpwards(TreePath path) {
		Object [] nodes = path.getPath();
		// The last element is the selected node itself and is excluded. Each ancestor is looked up
		// by handle in this model, and any that was Selected loses its count and its
		// FilterController entry before becoming SemiSelected.
		for (int i = 0; i < path.getPathCount() - 1; i++) {
			FilterTreeNode currentOrigNode = (FilterTreeNode)nodes[i];
			FilterTreeNode currentThisNode = treeModel.get(currentOrigNode.getHandle());
			if (currentThisNode != null) {
				if (currentThisNode.isSelected() == NodeSelection.Selected) {
					panel.decrementSelectedCount();
					filterController.removeSelection(currentThisNode.getHandle(), true);
				}
				currentThisNode.setSelected(NodeSelection.SemiSelected);
			}
		}
	}

	private void clearSemiSelectionsUpToNecessaryLevel(TreePath path) {
		Object [] nodes = path.getPath();
		
		// Starts at the parent and walks toward the root. It stops at the first node that still
		// has a child which is not NotSelected, so ancestors of remaining selections stay
		// SemiSelected. Example: for root, pool and two volumes, deselecting one volume leaves the
		// pool SemiSelected while the other volume is still marked.
		for (int i = nodes.length - 2; i >= 0; i--) {
			FilterTreeNode node = (FilterTreeNode)nodes[i];
			
			boolean hasSelectedSibling = false;
			for (FilterTreeNode sibling : node.getChildrenMap().values()) {
				if (sibling.isSelected() != NodeSelection.NotSelected) {
					hasSelectedSibling = true;
					break;
				}
			}
			
			//Don't cut off the whole branch...
			if (hasSelectedSibling) {
				return;
			}
			
			node.setSelected(NodeSelection.NotSelected);
		}
	}
	
	private void clearOffspringSelections(FilterTreeNode ancestor) {
		// Depth-first over the whole subtree. Only Selected descendants change the count and the
		// FilterController; SemiSelected ones are reset silently.
		for (FilterTreeNode child : ancestor.getChildrenMap().values()) {
			if (child.isSelected() == NodeSelection.Selected) {
				child.setSelected(NodeSelection.NotSelected);
				panel.decrementSelectedCount();
				filterController.removeSelection(child.getHandle(), true);
			}
			else if (child.isSelected() == NodeSelection.SemiSelected) {
				child.setSelected(NodeSelection.NotSelected);
			}
			clearOffspringSelections(child);
		}
	}

	public void repaintTree() {
		panel.repaintTree();
	}

	public void setShowOnlySelected(boolean showSelectedOn) {
		showOnlySelected = showSelectedOn;
	}

	public void removeNode(Handle handle, Set<Handle> selectedNodes) {
		treeModel.removeNode(handle, selectedNodes);
		
		// The handle is dropped from the expansions so a later rebuild does not try to expand it.
		expansions.remove(handle);
		
		if (panel != null) {
			panel.setTotalCount(treeModel.getSize());
		}
	}

	@Handler
	public void handle(PoisonPillEvent event) {
		bus.unsubscribe(this);
	}

	public void addExpansion(Handle handle) {
		// Ignored while initTree's deferred restore is running, so re-expanding does not add the
		// same handles again.
		if (!expandingTree && !expansions.contains(handle)) {
			expansions.add(handle);
		}
	}

	public void removeExpansion(Handle handle) {
		expansions.remove(handle);
	}
	
	private final I18Ner i18n;

	// Depth of each node type in the structural hierarchy
	private static final Map<Class<? extends Handled>, Integer> typeLevels = Maps.newHashMap();
	static {
		typeLevels.put(com.emc.ecs.api.model.gen.System.class, 0);
		typeLevels.put(ProtectionDomain.class, 1);
		// StoragePool and Sds share level 2, and Volume and Device share level 3, so the
		// above/below searches cannot tell types of equal depth apart.
		typeLevels.put(StoragePool.class, 2);
		typeLevels.put(Sds.class, 2);
		typeLevels.put(Volume.class, 3);
		typeLevels.put(Device.class, 3);
	}
	/**
	 * Set and cleared only inside the deferred expansion restore in initTree.
	 */
	private boolean expandingTree = false;
}
