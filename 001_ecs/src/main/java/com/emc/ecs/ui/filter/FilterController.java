/*
 * Keeps the user's filter selection and three filter trees (pool hierarchy, SDS, volumes) in step
 * with the structural model and the filtered model. Once the structural model is complete, it
 * builds the filtered model, creates one FilterTreeController per tree type and publishes a
 * FilterModelBuiltEvent; until then the change, inter-set and delete handlers do nothing.
 * Inter-set and delete events go first to the filtered model and then to every tree controller.
 * Selection changes update the filtered model unless they are only for view, edit the shared
 * selected set and fire a "filter" property change. The panel, which must be set before the
 * actions or the text filter run, rebuilds its trees from the selection, the filter text and the
 * show-only-selected toggle.
 */
package com.emc.ecs.ui.filter;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.DeleteEvent;
import com.emc.ecs.model.events.FilterEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.events.ModelUpdateCompleteEvent;
import com.emc.ecs.model.filter.FilteredModel;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.filter.tree.FilterTreeController;
import com.emc.ecs.ui.filter.tree.FilterTreeModel;
import com.emc.ecs.ui.filter.tree.FilterTreeNode;
import com.emc.ecs.ui.filter.tree.TreeInitializer;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.HandledNameComparator;
import com.emc.ecs.util.eventbus.EventsSynchronizer;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter controller encompasses all of the FilterTreeControllers.  It also maintains the
 * filtered model and the current filter selection, and publishes a {@see FilterModelBuiltEvent}
 * once the filtered model has been built.
 * 
 */
public class FilterController {
	/**
	 * Null until setPanel is called, and the two actions and the text-filter task call it without
	 * a null check.
	 */
	private FilterPanel panel;
	private final I18Ner i18n;
	private final IEventBus bus;
	private final StructuralDataModel model;
	private final EventsSynchronizer synchronizer;
	/**
	 * The same set object is passed to the tree controllers and to the panel on every rebuild, so
	 * they all see its current contents. isFiltering is true whenever it is non-empty.
	 */
	private Set<Handle> selected = Sets.newHashSet();
	private static final Logger log = LoggerFactory.getLogger(FilterController.class);
	/**
	 * An EnumMap iterates in the enum's declaration order: Hierarchy, Sds, Volumes. It stays empty
	 * until the first build, so the three tree getters return null before then.
	 */
	private EnumMap<TreeType, FilterTreeController> filterTreeControllers = Maps.newEnumMap(TreeType.class);
	private final FilteredModel filteredModel;
	/**
	 * Set in initData from the model root and read by the tree initializers each time a tree is
	 * built.
	 */
	private Handle systemHandle = null;
	private ToggleAction uncheckAction;
	private ToggleAction showAction;
	/**
	 * Current filter text; null until filterTextChanged is first called.
	 */
	private String predicate;
	/**
	 * Time of the latest text change in milliseconds, compared by the scheduled task to drop
	 * rebuilds made stale by a newer change.
	 */
	private volatile long lastTextChangeTime = 0;
	private TimerTask textChangeTimerTask;
	/**
	 * A daemon timer, so a pending rebuild does not keep the JVM alive; its single thread runs the
	 * scheduled tasks one after another.
	 */
	private final Timer textChangeTimer = new Timer(true);
	/**
	 * Guards the bus handlers, so events that arrive before the trees exist are ignored rather
	 * than applied to an empty map or an unbuilt filtered model.
	 */
	private boolean builtFilteredModel = false;
	/**
	 * Makes the build run at most once, however many ModelUpdateCompleteEvents arrive.
	 */
	private boolean modelCompleteCalled = false;

	/**
	 * Keys for the three filter trees; their order decides which tree addSelectionFromBackend
	 * tries first.
	 */
	private static enum TreeType {
		Hierarchy, Sds, Volumes
	}

	/**
	 * If the structural model is already complete, the build happens here rather than waiting for
	 * a ModelUpdateCompleteEvent. The synchronizer's playEvents comes after that check, and the
	 * actions are created last.
	 */
	@Inject
	public FilterController(I18Ner i18n, @Core IEventBus bus, StructuralDataModel model, FilteredModel filteredModel,
			ExecutorService executorService) {
		this.i18n = i18n;
		this.bus = bus;
		this.model = model;
		this.filteredModel = filteredModel;
		this.synchronizer = new EventsSynchronizer(bus, this, executorService);
		log.info("FilterController: is model initialized?..");

		if (model.isModelInitializationComplete()) {
			onModelComplete();
			log.info("yes");
		} else {
			log.info("no");
		}
		log.info("FilterController starting to listen to events...");
		synchronizer.playEvents();
		createActions();
	}

	public FilteredModel getFilteredModel() {
		return filteredModel;
	}

	/**
	 * Change events go to every tree controller as they are; the filtered model sees only
	 * inter-set and delete events.
	 */
	@Handler
	public void handle(ChangeEvent event) {
		if (builtFilteredModel) {
			Collection<FilterTreeController> filterTreeControllers = this.filterTreeControllers.values();
			for (FilterTreeController treeController : filterTreeControllers) {
				treeController.handleChangeEvent(event);
			}
		}
	}

	@Handler
	public void handle(InterSetChangeEvent event) {
		if (builtFilteredModel) {
			filteredModel.handle(event); // forward it to the filteredModel for it to process it before the tree controllers.
			Collection<FilterTreeController> filterTreeControllers = this.filterTreeControllers.values();
			for (FilterTreeController treeController : filterTreeControllers) {
				// Each controller gets the current selection and text so it can decide whether
				// affected nodes still pass the filter.
				treeController.handleInterSetChangeEvent(event, selected, predicate);
			}
		}
	}

	@Handler
	public void handle(DeleteEvent event) {
		if (builtFilteredModel) {
			filteredModel.handle(event); // forward it to the filteredModel for it to process it before the tree controllers.
			Collection<FilterTreeController> filterTreeControllers = this.filterTreeControllers.values();
			Handle handle = event.getHandle();
			for (FilterTreeController treeController : filterTreeControllers) {
				// The deleted handle is removed from every tree and then from the selection, which
				// fires "filter" if that leaves the selection empty.
				treeController.removeNode(handle, selected);
			}
			internalRemove(handle);
		}
	}

	/**
	 * PropertyChangeSupport fires only when the old and new values differ, so listeners hear
	 * "filter" only when the selection switches between empty and non-empty. Removing one of two
	 * handles fires nothing.
	 */
	private void internalRemove(Handle handle) {
		boolean prev = isFiltering();
		selected.remove(handle);
		pcs.firePropertyChange("filter", prev, isFiltering());
	}
	
	@Handler
	public void handle(ModelUpdateCompleteEvent event) {
		if (!modelCompleteCalled) {
			onModelComplete();
		}
	}

	private void onModelComplete() {
		// The flag is set before building so a complete event handled later does not build again.
		// builtFilteredModel becomes true only once the trees exist.
		modelCompleteCalled = true;
		initData();
		this.builtFilteredModel = true;
		bus.publish(new FilterModelBuiltEvent(systemHandle));
	}

	public boolean isBuiltFilteredModel() {
		return builtFilteredModel;
	}

	/**
	 * Calling this again rebuilds the filtered model and replaces all three controllers in the
	 * map.
	 */
	public void initData() {
		systemHandle = model.getRoot().getHandle();
		filteredModel.build();
		createTreeControllers();
	}

	private void createTreeControllers() {
		final HandledNameComparator comparator = new HandledNameComparator();

		// Each chain maps a node type to its child type below the system. For example, in the SDS
		// tree a ProtectionDomain maps to Sds and an Sds maps to Device.
		Map<Class<? extends Handled>, Class<? extends Handled>> hierarchyNodeTypeChain = Maps.newHashMap();
		Map<Class<? extends Handled>, Class<? extends Handled>> sdsNodeTypeChain = Maps.newHashMap();
		Map<Class<? extends Handled>, Class<? extends Handled>> volumeNodeTypeChain = Maps.newHashMap();

		hierarchyNodeTypeChain.put(com.emc.ecs.api.model.gen.System.class, ProtectionDomain.class);
		hierarchyNodeTypeChain.put(ProtectionDomain.class, StoragePool.class);
		hierarchyNodeTypeChain.put(StoragePool.class, Device.class);

		sdsNodeTypeChain.put(com.emc.ecs.api.model.gen.System.class, ProtectionDomain.class);
		sdsNodeTypeChain.put(ProtectionDomain.class, Sds.class);
		sdsNodeTypeChain.put(Sds.class, Device.class);

		volumeNodeTypeChain.put(com.emc.ecs.api.model.gen.System.class, ProtectionDomain.class);
		volumeNodeTypeChain.put(ProtectionDomain.class, StoragePool.class);
		volumeNodeTypeChain.put(StoragePool.class, Volume.class);

		filterTreeControllers.put(TreeType.Hierarchy,
			new FilterTreeController(i18n, model, bus, this, new TreeInitializer() {
				// Reads the systemHandle field when the tree is initialized, not when the
				// controller is created.
				public void initTree(FilterTreeModel treeModel, StructuralDataModel model, Set<Handle> selectedNodes,
						String predicate, boolean showSelectedOn) {
					initHierarchyTree(treeModel, model, selectedNodes, comparator, systemHandle, predicate, showSelectedOn,
							ProtectionDomain.class, StoragePool.class, Device.class);
				}
			}, hierarchyNodeTypeChain, filteredModel));

		filterTreeControllers.put(TreeType.Volumes,
			new FilterTreeController(i18n, model, bus, this, new TreeInitializer() {
				public void initTree(FilterTreeModel treeModel, StructuralDataModel model, Set<Handle> selectedNodes,
						String predicate, boolean showSelectedOn) {
					initHierarchyTree(treeModel, model, selectedNodes, comparator, systemHandle, predicate, showSelectedOn,
							ProtectionDomain.class, StoragePool.class, Volume.class);
				}
			}, volumeNodeTypeChain, filteredModel));

		filterTreeControllers.put(TreeType.Sds,
			new FilterTreeController(i18n, model, bus, this, new TreeInitializer() {
				public void initTree(FilterTreeModel treeModel, StructuralDataModel model, Set<Handle> selectedNodes,
						String predicate, boolean showSelectedOn) {
					initHierarchyTree(treeModel, model, selectedNodes, comparator, systemHandle, predicate, showSelectedOn,
							ProtectionDomain.class, Sds.class, Device.class);
				}
			}, sdsNodeTypeChain, filteredModel));
	}

	//TODO: generalize the three level loops to N-levels.
	private void initHierarchyTree(FilterTreeModel treeModel, StructuralDataModel model,
						   Set<Handle> selectedNodes, final HandledNameComparator comparator, Handle systemHandle, String predicate,
						   boolean showSelectedOn, Class<? extends Handled> level1Type, Class<? extends Handled> level2Type,
						   Class<? extends Handled> level3Type) {
		// Sets the shared name comparator on the tree model before any node is inserted.
		initTreeProperties(treeModel, selectedNodes, comparator, systemHandle);
		// insert level-1 objects
		InterSet level1Interset = model.getObjectSet(systemHandle, level1Type);
		Collection<Handled> level1Objects = level1Interset.values();
		// The TreeSet orders the objects with the comparator and keeps only one of any objects it
		// ranks equal.
		TreeSet<Handled> level1Set = new TreeSet<Handled>(new HandledNameComparator(!HandledNameComparator.ALLOW_EQUAL));
		level1Set.addAll(level1Objects);
		for (Handled level1Object : level1Set) {
			boolean showLevel1Object = FilterTreeModel.needToShow(level1Object, predicate, showSelectedOn, selectedNodes);
			// Level-1 nodes are always inserted, appended after the root's current children, and
			// removed below if neither they nor anything under them passes the filter.
			treeModel.insertNode(level1Object.getHandle(), systemHandle, treeModel.getChildCount(treeModel.getRoot())); // system -> level1Object

			// insert level-2 objects
			InterSet<? extends Handled> level2Interset = model.getObjectSet(level1Object.getHandle(), level2Type);
			Collection<? extends Handled> level2Objects = level2Interset.values();
			TreeSet<Handled> level2Set = new TreeSet<Handled>(new HandledNameComparator(!HandledNameComparator.ALLOW_EQUAL));
			level2Set.addAll(level2Objects);
			boolean level2ObjectShown = false;
			for (Handled level2Object : level2Set) {
				boolean showLevel2Object = FilterTreeModel.needToShow(level2Object, predicate, showSelectedOn, selectedNodes);
				treeModel.insertNode(level2Object.getHandle(), level1Object.getHandle(), treeModel.get(level1Object.getHandle()).getChildCount()); // level1 -> level2

				// insert level-3 objects
				InterSet<? extends Handled> level3Interset = model.getObjectSet(level2Object.getHandle(), level3Type);
				Collection<? extends Handled> level3Objects = level3Interset.values();
				TreeSet<Handled> level3Set = new TreeSet<Handled>(new HandledNameComparator(!HandledNameComparator.ALLOW_EQUAL));
				level3Set.addAll(level3Objects);
				boolean level3ObjectShown = false;
				for (Handled level3Object : level3Set) {
					boolean showLevel3Object = FilterTreeModel.needToShow(level3Object, predicate, showSelectedOn, selectedNodes);
					// show as long as any is true
					if (showLevel1Object || showLevel2Object || showLevel3Object) {
						treeModel.insertNode(level3Object.getHandle(), level2Object.getHandle(), treeModel.get(level2Object.getHandle()).getChildCount()); // level2 -> level3
					}
					if (showLevel3Object) {
						level3ObjectShown = true;
					}
				}

				if (level3ObjectShown) {
					showLevel2Object = true;
				}

				// Here neither this node nor its parent passes and no level-3 child passed, so no
				// child was inserted and only the bare node is removed. The tree controller's
				// selection set is passed for the removal.
				if (!showLevel2Object && !showLevel1Object) {
					treeModel.removeNode(level2Object.getHandle(), selected);
				} else {
					level2ObjectShown = true;
				}
			}

			// A level-1 node is kept when it passes or when any level-2 node under it was kept.
			if (level2ObjectShown) {
				showLevel1Object = true;
			}

			if (!showLevel1Object) {
				treeModel.removeNode(level1Object.getHandle(), selected);
			}
		}
	}

	/**
	 * Returns null for a null selection; otherwise returns a new set with the system handle added,
	 * leaving the caller's set unchanged.
	 */
	private Set<Handle> initTreeProperties(FilterTreeModel treeModel, Set<Handle> selectedNodes, final HandledNameComparator comparator, Handle systemHandle) {
		Set<Handle> copiedList;

		if (selectedNodes == null) {
			copiedList = null;
		} else {
			copiedList = new HashSet<Handle>(selectedNodes);
			copiedList.add(systemHandle);
		}

		treeModel.setComparator(comparator);

		return copiedList;
	}

	public FilterTreeController getHierarchyTreeController() {
		return filterTreeControllers.get(TreeType.Hierarchy);
	}

	public FilterTreeController getSdsTreeController() {
		return filterTreeControllers.get(TreeType.Sds);
	}

	public FilterTreeController getVolumesTreeController() {
		return filterTreeControllers.get(TreeType.Volumes);
	}

	private void createActions() {
		uncheckAction = new ToggleAction(i18n, "filter-panel-uncheck-tooltip", "filter-panel-uncheck-icon", true, false, false) {
			@Override
			public void onActionPerformed(ActionEvent event) {
				// Removal events go to the filtered model, and the panel clears its tree checks,
				// while the selection still holds the handles. internalClear then empties it and
				// fires "filter" if it was non-empty.
				for (Handle selectedHandle : selected) {
					filteredModel.handle(new FilterEvent(FilterEvent.Operation.Remove, 0, selectedHandle));
				}
				panel.clearTreeSelections(selected);
				internalClear();
			}
		};

		showAction = new ToggleAction(i18n, "filter-panel-show-tooltip", "filter-panel-show-icon", true, false, true, 2) {
			@Override
			public void onActionPerformed(ActionEvent event) {
				// A null toggle value counts as off.
				boolean showSelectedOn = Boolean.TRUE.equals(showAction.getValue(Action.SELECTED_KEY));
				panel.setFilterSelected(showSelectedOn);
				for (FilterTreeController controller : filterTreeControllers.values()) {
					controller.setShowOnlySelected(showSelectedOn);
				}
				// The trees are rebuilt from the current selection and text, then the selected
				// handles are checked again in the new trees.
				panel.initTrees(showSelectedOn, selected, predicate);
				panel.selectNodes(selected);
			}
		};
	}

	private void internalClear() {
		boolean prev = isFiltering();
		selected.clear();
		pcs.firePropertyChange("filter", prev, isFiltering());
	}

	public void filterTextChanged(String text) {
		this.predicate = text;
		// The toggle state is captured at call time, whereas the task reads predicate when it
		// runs.
		final boolean showSelectedOn = Boolean.TRUE.equals(showAction.getValue(Action.SELECTED_KEY));
		// The rebuild is debounced. Each change cancels the pending task and schedules a new one
		// 180 ms later. Changes at 0, 100 and 250 ms give a single rebuild at about 430 ms. The
		// task compares the field on the event thread, where it is set.
		lastTextChangeTime = new Date().getTime();
		if (textChangeTimerTask != null) { // cancel the previous timer task
			textChangeTimerTask.cancel();
		}
		// This copy lets the delayed task tell whether a newer change has happened since it was
		// scheduled.
		final long curChangeTime = lastTextChangeTime;
		textChangeTimerTask = new TextChangeTimerTask(curChangeTime) {
			public void run() {
				// The task runs on the timer's background thread and hands the rebuild to the event
				// thread, where the selection changes too. It reads predicate when it runs, so it
				// always uses the latest text.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (lastTextChangeTime == curChangeTime) { // other text change event did not occur since
							panel.initTrees(showSelectedOn, selected, predicate);
							panel.selectNodes(selected);
						}
					}
				});
			}
		};
		textChangeTimer.schedule(textChangeTimerTask, 180); // postpone the task execution for 180 milliseconds.
	}

	/**
	 * A TimerTask cannot be scheduled again once scheduled or cancelled, so each text change
	 * builds a new one.
	 */
	private abstract static class TextChangeTimerTask extends TimerTask {
		protected long changeTime;

		private TextChangeTimerTask(long changeTime) {
			this.changeTime = changeTime;
		}
	}

	public ToggleAction getUncheckAction() {
		return uncheckAction;
	}

	public ToggleAction getShowAction() {
		return showAction;
	}

	public void addSelectionFromBackend(Set<Handle> selection) {
		log.info("Adding filter selection from backend table. selections: ");
		for (Handle handle : selection) {
			log.info(handle + " (" + NameHelper.getName(model.getObject(handle), NameHelper.NameProperty.Virtual) + ")");
		}
		
		Collection<FilterTreeController> controllers = filterTreeControllers.values();
		// For each handle, only the first tree that holds it, in Hierarchy, Sds, Volumes order,
		// gets the selection. A device in both the Hierarchy and Sds trees is selected through the
		// Hierarchy controller only.
		for (Handle handle : selection) {
			boolean foundNode = false;
			for (FilterTreeController controller : controllers) {
				FilterTreeNode filterTreeNode = controller.getTreeModel().get(handle);
				if (filterTreeNode == null) continue;
				
				foundNode = true;
				// A node already fully selected is left as it is.
				if (filterTreeNode.isSelected() != FilterTreeNode.NodeSelection.Selected) {
					controller.setSelection(new TreePath(filterTreeNode.getPath()), false);
				}
				break;
			}
			
			// A handle found in no tree still joins the selection and the filtered model unless it
			// is already selected, so the selection can hold handles that no tree shows.
			if (foundNode == false && !selected.contains(handle)) {
				addSelection(handle, false);
			}
		}
	}


	/**
	 * With onlyForView true, only the local selection changes and the filtered model gets no Add
	 * event.
	 */
	public void addSelection(Handle handle, boolean onlyForView) {
		if (!onlyForView) {
			filteredModel.handle(new FilterEvent(FilterEvent.Operation.Add, 0, handle));
		}
		internalAdd(handle);
	}

	private void internalAdd(Handle handle) {
		boolean prev = isFiltering();
		selected.add(handle);
		pcs.firePropertyChange("filter", prev, isFiltering());
	}

	/**
	 * Mirrors addSelection; "filter" fires only if this removal empties the selection.
	 */
	public void removeSelection(Handle handle, boolean onlyForView) {
		if (!onlyForView) {
			filteredModel.handle(new FilterEvent(FilterEvent.Operation.Remove, 0, handle));
		}

		internalRemove(handle);
	}

	public void setPanel(FilterPanel panel) {
		this.panel = panel;
	}

	/**
	 * Although declared here, it is initialized before the constructor body runs, so it is ready
	 * when the constructor builds.
	 */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	public boolean isFiltering() {
		// Also true or false independently of the trees: it counts handles that no tree currently
		// shows.
		return selected != null && !selected.isEmpty();
	}
}
