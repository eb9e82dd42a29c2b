/*
 * Drives a backend tree-table: it owns the table model, the selection model, the per-preset column
 * models and every row, add and preset action shown around the table. Bus events (changes,
 * deletes, alerts, aging ticks, filter-model completion) are sent to BackendTableModel, and the
 * action enablement is then recomputed for the current selection. Selection changes decide which
 * row actions are shown or enabled; state-dependent rules read the data model on the executor and
 * post their results back with SwingUtilities.invokeLater. Fast-changing property subscriptions
 * follow the visible viewport and the active preset, with properties cached per preset and row
 * class. setPanel and the filter-built event may arrive in either order, and both end in
 * initFilter once both have happened.
 */
package com.emc.ecs.ui.backend;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.DeviceState;
import com.emc.ecs.api.model.gen.ErrorState;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ProtectionDomainState;
import com.emc.ecs.api.model.gen.RemoveState;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.api.net.gen.ObjectType;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.ProtoMetadata;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.model.events.AlertAddedEvent;
import com.emc.ecs.model.events.AlertRemovedEvent;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.DeleteEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.events.InterSetFilterChangeEvent;
import com.emc.ecs.model.matrix.IFastChangingPropertyModel;
import com.emc.ecs.model.matrix.ImmutableMatrixRow;
import com.emc.ecs.model.matrix.Subscription;
import com.emc.ecs.ui.backend.rows.TableRow;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.events.BackendTableEvent;
import com.emc.ecs.ui.filter.FilterController;
import com.emc.ecs.ui.filter.FilterModelBuiltEvent;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.propsheet.PropSheetEmbedHelper;
import com.emc.ecs.users.UsersService;
import com.emc.ecs.util.AgingTickerEvent;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.inject.Inject;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendController {

	/**
	 * Shared empty path used as the "nothing stored" value of storedSelectionPath, both at
	 * construction and after restoreSelection.
	 */
	private static final LinkedList<Handle> EMPTY_LINKED_LIST = Lists.newLinkedList();

	/**
	 * Preset applied at startup, and again when advanced presets are hidden while an advanced one
	 * is active.
	 */
	private static final Preset DEFAULT_PRESET = Preset.Monitor;

	/**
	 * Groups row actions for menus; getOtherRowActions keys its result by these kinds.
	 */
	public static enum RowActionKind {
		Navigation,
		Creation,
		Modification,
		Removal,
		ObjectRelated,
		Options
	}
	/**
	 * Every row action the backend can offer, each tagged with its kind. The declaration order is
	 * also the sort order used by RowToggleAction.compareTo and the iteration order of
	 * getOtherRowActions.
	 */
	public static enum RowAction implements Comparable<RowAction> {
		Add(RowActionKind.Creation),
		Filter(RowActionKind.ObjectRelated),
		Rename(RowActionKind.Modification),
		Throttling(RowActionKind.Modification),
		IoPriority(RowActionKind.Modification),
		Activate(RowActionKind.Modification),
		ClearDeviceErrors(RowActionKind.Modification),
		EditIps(RowActionKind.Modification),
		EditRamCache(RowActionKind.Modification),
		ToggleDataIntegrityScanner(RowActionKind.Modification),
		ResetDataIntegerityScannerCounters(RowActionKind.Modification),
		ResizeDevice(RowActionKind.Modification),
		SetDrlMode(RowActionKind.Modification),
		SetCapacityThresholds(RowActionKind.Modification),
		ModZeroPadPolicy(RowActionKind.Modification),
		EditSpSpare(RowActionKind.Modification),
		StartNetworkTest(RowActionKind.Modification),
		ToggleRebuildRebalance(RowActionKind.Modification),
		Remove(RowActionKind.Removal),
		AbortRemoval(RowActionKind.Removal),
		ActivatePd(RowActionKind.Removal),
		ShutdownPd(RowActionKind.Removal)
		;

		private final RowActionKind kind;
		private RowAction(final RowActionKind kind) {
			this.kind = kind;
		}

		public RowActionKind getKind() {
			return kind;
		}
	}

	/**
	 * Preset categories. A preset's kind is read from i18n, and PREFIX is the last segment of that
	 * lookup key.
	 */
	public static enum PresetKind {
		Fast, Regular, Advanced;
		public static final String PREFIX = "kind";
	}

	/**
	 * Types that get a BackendAddAction; the array order is the order of the add actions in
	 * getAddActions.
	 */
	public static final Class[] ADD_SUPPORTED_TYPES = new Class[] {
			ProtectionDomain.class,
			StoragePool.class,
			Sds.class,
			Device.class,
			FaultSet.class
	};

	private static final Logger log = LoggerFactory.getLogger(BackendController.class);
	protected final IEventBus bus;
	private final ExecutorService executor;
	private final StructuralDataModel dataModel;
	private final IFastChangingPropertyModel fastChangingModel;
	private final I18Ner i18n;
	private final BackendTableModel model;
	/**
	 * One column model per preset, all built over the shared TableColumn objects in columns.
	 */
	private final Map<Preset, BackendTableColumnModel> presets;
	/**
	 * One TableColumn per Column, shared by every preset column model that lists that column.
	 */
	private final Map<Column, BackendTableColumn> columns;
	private final ECSWindowManager manager;
	private final BackendSelectionModel selectionModel;
	/**
	 * Built lazily by getAddActions; every entry is keyed by RowActionKind.Creation.
	 */
	private Multimap<Enum, ToggleAction> addActions;
	/**
	 * Row is the action, column is the object type it applies to. One RowToggleAction can fill
	 * several cells (Rename fills six), so per-type lookups may return the same instance.
	 */
	Table<RowAction, Class<? extends Handled>, RowToggleAction> actions = HashBasedTable
			.create(RowAction.values().length, ObjectType.values().length);
	private final UsersService usersService;
	private final AlertServer alertServer;

	/**
	 * Every preset; filteredPresetList holds all presets not marked advanced, and fastPresetList
	 * holds those marked fast.
	 */
	private final Set<Preset> fullPresetList;
	private final Set<Preset> filteredPresetList;
	private final Set<Preset> fastPresetList; // filtered for fast presets only
	/**
	 * Preset buttons keyed by PresetKind; built once in the constructor before the preference is
	 * applied, because setShowAdvancedPresets reads it.
	 */
	private Multimap<Enum, ToggleAction> presetActions = null;

	private Preset preset;
	private BackendTableColumnModel columnModel;
	private BackendPanel panel;
	/**
	 * Set once the filtered model is built; volatile because the bus handler and setPanel may run
	 * on different threads.
	 */
	private volatile boolean filterModelCompleted = false;
	private PropSheetEmbedHelper propSheetEmbedHelper;
	/**
	 * Bounds of the rows last reported visible. The starting pair 0 and -1 makes an empty range,
	 * so the first resubscribeAll subscribes nothing.
	 */
	private int first;
	private int last = -1;
	private ToggleAction navAction;
	private final FilterController filterController;
	/**
	 * Tree path of the first selected row, taken before the hierarchy order changes.
	 */
	private LinkedList<Handle> storedSelectionPath;
	/**
	 * Listeners added through addPropertyChangeListener receive the "filter" changes forwarded
	 * from the filter controller.
	 */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	

	/**
	 * Wires the controller in a fixed order. The columns must exist before the preset column
	 * models because their constructors fetch them, and the selection model must exist before
	 * setHierarchyOrder and setPreset. The listeners are replayed once the initial preset is set,
	 * and the preset actions are built before the advanced-preset preference is applied.
	 */
	@Inject
	public BackendController(final I18Ner i18n, @Core final IEventBus bus, final ProtoMetadata meta,
			final StructuralDataModel dataModel,
			final IFastChangingPropertyModel fastChangingModel,
			final ECSWindowManager manager,
			final ExecutorService executor,
			final FilterController filterController,
			final UsersService usersService,
			final AlertServer alertServer,
			final PreferencesService preferences
			) {
		this.i18n = i18n;
		this.bus = bus;
		this.dataModel = dataModel;
		this.manager = manager;
		this.fastChangingModel = fastChangingModel;
		this.filterController = filterController;
		this.usersService = usersService;
		this.alertServer = alertServer;
		this.executor = executor;
		fullPresetList = Sets.immutableEnumSet(Arrays.asList(Preset.values()));
		// Presets whose i18n kind is not "advanced": the regular and fast ones.
		filteredPresetList = Sets.complementOf(getPresetBuilder(i18n, PresetKind.PREFIX, PresetKind.Advanced).build());
		fastPresetList = getPresetBuilder(i18n, PresetKind.PREFIX, PresetKind.Fast).build();
		this.model = new BackendTableModel(meta, dataModel, fastChangingModel, this, filterController.getFilteredModel(), alertServer);
		// Re-fires filter changes from this controller so its own listeners see them under the
		// same property name.
		this.filterController.addPropertyChangeListener("filter", new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				pcs.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
			}
		});
		// Fills the actions table before any selection listener can look up an action in it.
		this.populateOtherRowActions();
		this.navAction = createNavAction();
		this.selectionModel = new BackendSelectionModel(model);
		this.selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.selectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// Only settled selections reach the property sheet. The sheet shows the one
				// selected handle when it is visible, and its actions are enabled only for a
				// single selection.
				if (propSheetEmbedHelper != null && !e.getValueIsAdjusting()) {
					propSheetEmbedHelper.setElement(propSheetEmbedHelper.isPropSheetVisible() ? getPropSheetHandle() : null);
					propSheetEmbedHelper.setActionsEnabled(getPropSheetHandle() != null);
				}
			}
		});
		this.selectionModel.addListSelectionListener(new ListSelectionListener() {
			// Type from the previous settled selection, so updateActionsEnabledState can hide the
			// old type's actions before showing the new ones.
			Class<? extends Handled> type;
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					final Class<? extends Handled> type = selectionModel.getType();
					int i = 0;
					// An add action is enabled only when exactly one row is selected and its type
					// is the parent of the action's type. For example, one Sds selected enables
					// only Add Device, and i counts the enabled ones to drive the panel's add
					// button.
					for (final ToggleAction action : getAddActions().values()) {
						final BackendAddAction addAction = (BackendAddAction) action;
						final boolean enabled = type != null && addAction.isParent(type)
								&& selectionModel.getSelection().size() == 1;
						i += enabled ? 1 : 0;
						action.putValue("SHOW_BUTTON", enabled);
						action.setEnabled(enabled);
					}
					// Before setPanel runs, only the add actions are updated here.
					if (panel != null) {
						panel.setAddActionEnabled(i > 0);
						updateActionsEnabledState(this.type, type);
						panel.setAllActionEnabled(!selectionModel.getSelection().isEmpty());
					}
					this.type = type;
				}
			}
		});

		// No path is stored until the first selection is saved.
		this.storedSelectionPath = EMPTY_LINKED_LIST;

		this.columns = Maps.newEnumMap(Column.class);
		for (final Column column : Column.values()) {
			final BackendTableColumn aColumn = new BackendTableColumn(column);
			aColumn.setHeaderValue(getColumnName(column));
			this.columns.put(column, aColumn);
		}
		// Sets the initial order before any preset exists; setHierarchyOrder clears the
		// still-empty selection.
		setHierarchyOrder(HierarchyOrder.SdsFirst);
		this.presets = Maps.newEnumMap(Preset.class);
		for (final Preset preset : Preset.values()) {
			this.presets.put(preset, new BackendTableColumnModel(this, preset.getColumns()));
		}
		// Installs the first column model and runs resubscribeAll; with no panel and an empty
		// viewport this only unsubscribes rows and polls.
		setPreset(DEFAULT_PRESET);
		// Registers the @Handler methods of this object on the core bus.
		this.bus.subscribe(this);
		// Replays both selection listeners with a settled empty event so the add actions start
		// disabled. At this point the property-sheet helper is still null and the panel unset, so
		// those branches are skipped.
		for (final ListSelectionListener listener : this.selectionModel.getListeners(ListSelectionListener.class)) {
			listener.valueChanged(new ListSelectionEvent(this.selectionModel, -1, 0, false));
		}
		// The helper pulls the handle to show through getPropSheetHandle: the single selected
		// handle, or null.
		this.propSheetEmbedHelper = new PropSheetEmbedHelper(new Function<Void, Handle>() {
			@Override
			@Nullable
			public Handle apply(@Nullable final Void input) {
				return getPropSheetHandle();
			}
		}, i18n);

		// Builds presetActions now, because handle(preference) below reaches
		// setShowAdvancedPresets, which reads it.
		getPresetsActions();

		final Preference<Boolean> preference = preferences.get(PreferenceKey.BackendAdvancedPresets);
		handle(preference);

		// Covers a filtered model that was built before this controller subscribed to the bus and
		// so missed FilterModelBuiltEvent.
		if (filterController.isBuiltFilteredModel()) {
			onFilterModelBuilt(dataModel.getRoot().getId());
		}
	}
	
	/**
	 * Runs work on the injected executor; used for the data-model scans that decide action
	 * enablement.
	 */
	public Future<?> execute(Runnable runnable) {
		Future<?> submit = executor.submit(runnable);
		return submit;
	}
	

	public void addPropertyChangeListener(final PropertyChangeListener listener) {
		this.pcs.addPropertyChangeListener(listener);
	}

	/**
	 * Collects the presets whose i18n value for "<class name>.<constant>.<key>" equals the
	 * lower-cased kind name. For Fast and the "kind" prefix, a preset is added when its key
	 * translates to "fast".
	 */
	private ImmutableSet.Builder<Preset> getPresetBuilder(I18Ner i18n, String key, PresetKind value) {
		ImmutableSet.Builder<Preset> builder = ImmutableSet.builder();
		String s = value.toString().toLowerCase();
		for (Preset p : Preset.values()) {
			if ((s.equals(i18n.x(String.format("%s.%s.%s", p.getClass().getName(), p.name(), key)))))
				builder.add(p);
		}
		return builder;
	}
	
	/**
	 * Shows or hides the advanced preset buttons on the event thread. If the active preset is
	 * advanced, it also falls back to DEFAULT_PRESET.
	 */
	private void setShowAdvancedPresets(final boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (ToggleAction action : presetActions.get(PresetKind.Advanced)) {
					action.putValue("SHOW_BUTTON", enabled);
				}				
			}
		});
		// Advanced means the preset is outside filteredPresetList; null is only possible before
		// the first setPreset.
		boolean isAdvanced = preset != null && !filteredPresetList.contains(preset);
		if (isAdvanced) {
			setPreset(DEFAULT_PRESET);
		}
	}
	
	public FilterController getFilterController() {
		return filterController;
	}

	@Handler
	public void handle(final FilterModelBuiltEvent event) {
		onFilterModelBuilt(event.getSystem().getId());
	}

	/**
	 * Marks the filter model built and, when the panel already exists, initialises its filter
	 * panel; setPanel covers the opposite order.
	 */
	private void onFilterModelBuilt(final Long systemId) {
		this.filterModelCompleted = true;
		if (this.panel != null) {
			initFilter();
		}
		// update the backend to show the currently selected system
		setSystem(systemId);
	}

	/**
	 * Hides every row action except Filter, which stays visible unless the new type is a System;
	 * then disables all add actions and the panel's all-action. The panel must be set.
	 */
	private void disableAllActions(final Class<? extends Handled> newType) {
		for (final RowToggleAction action : this.actions.values()) {
			if (action.getRowAction() != RowAction.Filter) {
				action.putValue("SHOW_BUTTON", false);
				continue;
			}
			// filter option support
			if (newType != null && com.emc.ecs.api.model.gen.System.class.isAssignableFrom(newType)) {
				action.putValue("SHOW_BUTTON", false);
				continue;
			}
			action.putValue("SHOW_BUTTON", true);
		}
		for (final ToggleAction action : getAddActions().values()) {
			action.setEnabled(false);
		}
		this.panel.getAllAction().setEnabled(false);
	}

	/**
	 * True only when at least one row is selected.
	 */
	public boolean showRightClickMenu() {
		if(this.selectionModel == null) return false;
		final Set<Handle> selections = this.selectionModel.getSelection();
		return selections != null && !selections.isEmpty();
	}

	/**
	 * Shows the actions for the selection's type and applies rules that depend on object state.
	 * Each rule scans the data model on the executor and sets enabled flags back on the event
	 * thread.
	 */
	private void updateActionsEnabledState(final Class<? extends Handled> oldType,
			final Class<? extends Handled> newType) {
		// Monitor users get every action hidden, whatever the selection.
		if (this.usersService.getCurrentUser().getUserRole().equals(UserRole.USER_ROLE_MONITOR)) {
			disableAllActions(newType);
			return;
		}
		// Hiding the old column runs before showing the new one. An action mapped to both types,
		// such as Rename when moving from Sds to Device, therefore ends up shown.
		final boolean isTypeUpdated = oldType != newType;
		if (oldType != null && isTypeUpdated) {
			for (final Action action : this.actions.column(oldType).values()) {
				action.putValue("SHOW_BUTTON", false);
			}
		}
		if (newType != null && isTypeUpdated) {
			for (final RowToggleAction action : this.actions.column(newType).values()) {
				action.putValue("SHOW_BUTTON", true);
			}
		}
		// check 'selections' and apply advanced enablement rules for device and pd
		if (this.selectionModel != null && this.selectionModel.getType() != null) {
			final boolean deviceSelected = Device.class.isAssignableFrom(this.selectionModel.getType());
			final boolean sdsSelected = Sds.class.isAssignableFrom(this.selectionModel.getType());
			final boolean pdSelected = ProtectionDomain.class.isAssignableFrom(this.selectionModel.getType());
			final boolean selectedOne = this.selectionModel.getSelection().size() == 1;
			if (deviceSelected) {
				// check if we should disable 'clear device errors' for device
				final Set<Handle> selections = Sets.newHashSet(this.selectionModel.getSelection());
				execute(new Runnable() {
					@Override
					public void run() {
						boolean disableClearErrorsAction = false;
						boolean disableActivateErrosAction = false;
						boolean showAbortAction = false;
						for (final Handle selected : selections) {
							final Device device = (Device) dataModel.getObject(selected);
							// Any device with no error disables Clear Errors, any normal device
							// disables Activate, and any pending removal enables Abort. For
							// example, one normal error-free device plus one remove-pending device
							// disables both of the first two and enables Abort.
							if (device.getErrorState() == ErrorState.NO_ERROR) {
								disableClearErrorsAction = true;
							}
							if (device.getDeviceState() == DeviceState.DEVICE_NORMAL) {
								disableActivateErrosAction = true;
							}
							if (device.getDeviceState() == DeviceState.DEVICE_REMOVE_PENDING) {
								showAbortAction = true;
							}
							// Stops early once all three flags are set, since further devices
							// cannot change them.
							if (disableActivateErrosAction && disableClearErrorsAction && showAbortAction)
								break;
						}
						// Copies the flags into final locals so the event-thread runnables can
						// capture them.
						final boolean showAbort = showAbortAction;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								actions.get(RowAction.AbortRemoval, Device.class).setEnabled(showAbort);
							}});
						final boolean enablePolicy = !disableClearErrorsAction;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								BackendController.this.actions.get(RowAction.ClearDeviceErrors, Device.class).setEnabled(enablePolicy);
							}});
						final boolean enableActivate = !disableActivateErrosAction;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								BackendController.this.actions.get(RowAction.Activate, Device.class).setEnabled(enableActivate);
							}});
					}});
			} else if (sdsSelected) {
				final Set<Handle> selections = Sets.newHashSet(this.selectionModel.getSelection());
				execute(new Runnable() {
					@Override
					public void run() {
						boolean showAbortAction = false;
						for (final Handle selected : selections) {
							final Sds sds = (Sds) dataModel.getObject(selected);
							// A single remove-pending SDS is enough to enable Abort Removal.
							if (sds.getSdsState() == RemoveState.REMOVE_PENDING) {
								showAbortAction = true;
								break;
							}
						}
						final boolean showAbort = showAbortAction;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Abort Removal is one action instance mapped to both Sds and
								// Device, so the Device lookup reaches the same action.
								actions.get(RowAction.AbortRemoval, Device.class).setEnabled(showAbort);
							}});
					}});
			} else if (pdSelected) {
				final Set<Handle> selection = Sets.newHashSet(this.selectionModel.getSelection());
				execute(new Runnable() {
					@Override
					public void run() {
						boolean foundInactive = false;
						boolean foundActive = false;
						for (final Handle handle : selection) {
							final ProtectionDomain domain = (ProtectionDomain) dataModel.getObject(handle);
							final ProtectionDomainState state = domain.getProtectionDomainState();
							// Activate is enabled if any domain is inactive or going inactive, and
							// Shutdown if any is active or going active. A mixed selection enables
							// both.
							if ( state == ProtectionDomainState.PROTECTION_DOMAIN_INACTIVE
									|| state == ProtectionDomainState.PROTECTION_DOMAIN_INACTIVE_PENDING) {
								foundInactive = true;
							}
							if (state == ProtectionDomainState.PROTECTION_DOMAIN_ACTIVE 
									|| state == ProtectionDomainState.PROTECTION_DOMAIN_ACTIVE_PENDING) {
								foundActive = true;
							}
							if (foundActive && foundInactive) {
								break;
							}
						}
						final boolean showShutdown = foundActive;
						final boolean showActivate = foundInactive;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								actions.get(RowAction.ActivatePd, ProtectionDomain.class).setEnabled(showActivate);
								actions.get(RowAction.ShutdownPd, ProtectionDomain.class).setEnabled(showShutdown);
							}
						});
					}});

			}
			// rename is only enabled for a single selection
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Rename is a single instance mapped to six types, so each call here sets the
					// same action's enabled state.
					actions.get(RowAction.Rename, Device.class).setEnabled(selectedOne);
					actions.get(RowAction.Rename, ProtectionDomain.class).setEnabled(selectedOne);
					actions.get(RowAction.Rename, com.emc.ecs.api.model.gen.System.class).setEnabled(selectedOne);
					actions.get(RowAction.Rename, StoragePool.class).setEnabled(selectedOne);
					actions.get(RowAction.Rename, Sds.class).setEnabled(selectedOne);
					actions.get(RowAction.Rename, FaultSet.class).setEnabled(selectedOne);
				}
			});
		}
	}

	/**
	 * The property sheet only follows single selections; zero or many rows give null.
	 */
	private Handle getPropSheetHandle() {
		return this.selectionModel.getSelection().size() == 1 ? this.selectionModel.getOneSelected() : null;
	}

	/**
	 * Attaches the panel, starts with all actions hidden, and initialises the filter if the
	 * filtered model is already built.
	 */
	public void setPanel(final BackendPanel panel) {
		this.panel = panel;
		this.propSheetEmbedHelper.setPropertySheet(panel.getPropertySheetPanel());
		disableAllActions(null);
		if (this.filterModelCompleted) {
			initFilter();
		}
	}

	/**
	 * Right-clicking a row inside the current selection keeps a multi-row selection for the menu;
	 * any other row replaces the selection with that row alone.
	 */
	public void rightClicked(final int row) {
		final Handle rightClickedOnHandle = this.selectionModel.getHandleFor(row);
		if (!this.selectionModel.getSelection().contains(rightClickedOnHandle)) {
			this.selectionModel.setSelectionInterval(row, row);
		}
	}

	public void initData() {
	}

	/**
	 * Forwards the change to the table model. If the changed object's type matches the selection
	 * type, it rechecks on the executor whether that object is selected and, if so, reruns the
	 * enablement rules on the event thread.
	 */
	@Handler
	public void handle(final ChangeEvent event) {
		this.model.handle(event);
		final Handle handle = event.getHandle();
		try {
			if (this.selectionModel != null && !this.selectionModel.isSelectionEmpty() && this.selectionModel.getType() != null
					&& this.selectionModel.getType().isAssignableFrom(event.getSourceType())) {
				final Set<Handle> selections = this.selectionModel.getSelection();
				final Class<? extends Handled> type = this.selectionModel.getType();
				execute(new Runnable() {
					@Override
					public void run() {
						for (final Handle selection : selections) {
							if (selection.equals(handle)) {
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										// Passing the same type twice skips the show or hide swap
										// and reruns only the state-dependent rules.
										updateActionsEnabledState(type, type);
									}
								});
								break;
							}
						}
					}
				});
			}
		} catch (NullPointerException e) {
			// A null-pointer failure during this check is logged and the change event is otherwise
			// dropped.
			log.error("error: ", e);
		}
	}

	@Handler
	public void handle(final InterSetFilterChangeEvent event) {
		this.model.handle(event);
	}

	@Handler
	public void handle(final InterSetChangeEvent event) {
		this.model.handle(event);
	}

	@Handler
	public void handle(final DeleteEvent event) {
		// we need to remove the object from selection in case it is not a multi select
		if(this.selectionModel.getSelection().size() == 1 && this.selectionModel.getSelection().contains(event.getHandle())) {
			// Only a single selection holding the deleted handle is cleared; a multi-selection
			// that includes it is left as is.
			this.selectionModel.removeSelectionInterval(this.selectionModel.getMinSelectionIndex(), this.selectionModel.getMaxSelectionIndex());
		}
		// Drops the deleted row's fast-changing subscriptions if the table still holds the row.
		final TableRow row = this.model.get(event.getHandle());
		if(row != null) {
			unsubscribe(row);
		}
	}

	@Handler
	public void handle(final Preference event) {
		// Only the advanced-presets preference matters here; a null or false value hides the
		// advanced presets.
		if (event.getKey() == PreferenceKey.BackendAdvancedPresets) {
			setShowAdvancedPresets(Boolean.TRUE.equals(event.getValue()));
		}
	}

	private void initFilter() {
		final BackendPanel panel = this.panel;
		panel.initFilterPanel();
	}

	/**
	 * A click toggles that row in the model and then repaints the visible area; other kinds are
	 * ignored.
	 */
	public void handle(final BackendTableEvent e) {
		switch (e.getKind()) {
		case Click:
			this.model.toggle(e.getRow());
			refreshVisible();
			break;
		default:
			break;
		}
	}

	public void refreshVisible() {
		if (this.panel != null) {
			this.panel.refreshVisible();
		}
	}

	@Handler
	public void handle(final ImmutableMatrixRow row) {
		this.model.handle(row);
	}

	protected void setSystem(final Long id) {
		this.model.setSystem(id);
	}

	public TableModel getModel() {
		return this.model;
	}

	/**
	 * Collects each row action once, grouped by kind in RowAction order, even when it is mapped
	 * under several types. The add actions are appended under Creation.
	 */
	public Multimap<Enum, ToggleAction> getOtherRowActions() {
		// Identity set, because the same instance appears in several table cells.
		final Set<RowToggleAction> enforceDistinct = Sets.newIdentityHashSet();
		final Multimap<Enum, ToggleAction> result = LinkedListMultimap.create();
		for (final RowAction key : RowAction.values()) {
			final Collection<RowToggleAction> row = this.actions.row(key).values();
			if (!row.isEmpty()) {
				for (final RowToggleAction action : row) {
					if (!enforceDistinct.contains(action)) {
						result.put(action.getRowAction().getKind(), action);
						enforceDistinct.add(action);
					}
				}
			}
		}
		result.putAll(getAddActions());
		return result;
	}

	/**
	 * For example, Remove gives "backend-RowAction-Remove", the i18n key for the action name.
	 */
	private static String computePrefix(final RowAction rowAction) {
		return String.format("backend-%s-%s", RowAction.class.getSimpleName(), rowAction.name());
	}

	/**
	 * For example, Remove gives "backend-RowAction-Remove-tooltip".
	 */
	private static String computeTooltipPrefix(final RowAction rowAction) {
		return String.format("backend-%s-%s-tooltip", RowAction.class.getSimpleName(), rowAction.name());
	}

	/**
	 * Base for the row actions. preActionPerformed stores the current selection and type in
	 * fields, and each subclass's onActionPerformed reads this.selections from them.
	 */
	private abstract class RowToggleAction
			extends ToggleAction
			implements Comparable<RowToggleAction> {

		protected final RowAction rowAction;
		/**
		 * Object types the action applies to; populate registers the action under each of them.
		 */
		protected final Class<? extends Handled>[] types;
		protected Set<Handle> selections;
		protected Class<? extends Handled> selectionType;

		private RowToggleAction(final I18Ner i18n, final RowAction rowAction, final Class<? extends Handled>... types) {
			super(i18n, computeTooltipPrefix(rowAction), computePrefix(rowAction), true, true, false);
			this.rowAction = rowAction;
			this.types = types;
			// The first listed type is the default until an action run sets the real selection
			// type.
			this.selectionType = types[0];
			putValue(Action.NAME, i18n.x(getActionPrefix()));
			putValue(Action.SHORT_DESCRIPTION, i18n.x(getTooltipPrefix()));
		}

		/**
		 * Sorts by RowAction declaration order; a null argument sorts before this action.
		 */
		@Override
		public int compareTo(final RowToggleAction o) {
			if (o == null)
				return 1;
			return getRowAction().compareTo(o.getRowAction());
		}

		private void setSelections(final Set<Handle> selections) {
			this.selections = selections;
		}

		private void setSelectionType(final Class<? extends Handled> selectionType) {
			this.selectionType = selectionType;
		}

		private Class<? extends Handled> getSelectionType() {
			return this.selectionType;
		}

		private RowAction getRowAction() {
			return this.rowAction;
		}

		private Class<? extends Handled>[] getTypes() {
			return this.types;
		}

		/**
		 * Returns the first handle in the set's order; an empty set throws NoSuchElementException.
		 */
		protected Handle getFirst(final Set<Handle> selections) {
			return selections.iterator().next();
		}

		@Override
		protected void preActionPerformed(final ActionEvent e) {
			super.preActionPerformed(e);
			setSelections(selectionModel.getSelection());
			setSelectionType(selectionModel.getType());
		}

		/**
		 * Resets the stored selection to an empty set and the type to null once the action has
		 * run.
		 */
		@Override
		protected void postActionPerformed(final ActionEvent e) {
			super.postActionPerformed(e);
			final Set<Handle> handles = Collections.emptySet();
			setSelections(handles);
			setSelectionType(null);
		}
	}

	/**
	 * Registers the action in every cell for its row action and types. A duplicate cell is logged
	 * and then overwritten, so calling populateOtherRowActions again replaces every entry.
	 */
	private void populate(final RowToggleAction action) {
		if (action.getTypes() == null || action.getTypes().length == 0) {
			log.error("no type info for {}", action.getRowAction());
		}
		for (final Class<? extends Handled> type : action.getTypes()) {
			if (this.actions.contains(action.getRowAction(), type)) {
				log.error("double mapping of {}", action.getRowAction());
			}
			this.actions.put(action.getRowAction(), type, action);
		}
		// At trace level, logs property changes of actions whose i18n prefix contains "Remove".
		if(log.isTraceEnabled()) {
			action.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					if (action.getActionPrefix().contains("Remove")) {
						log.trace("[{}] {} ===> {} {}", Arrays.toString(action.getTypes()), evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
					}
				}});
		}
	}

	/**
	 * Creates every row action. Most pass the whole selection to the window manager, while Rename,
	 * EditIps and SetCapacityThresholds use only the first selected handle.
	 */
	public void populateOtherRowActions() {
		populate(new RowToggleAction(this.i18n, RowAction.Remove, Sds.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showRemoveSdsPanel(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.Remove, ProtectionDomain.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showRemoveDomainPanel(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.Remove, Device.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showRemoveDevPanel(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.Remove, StoragePool.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showRemoveSpPanel(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.Remove, FaultSet.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showRemoveFsPanel(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.ClearDeviceErrors, Device.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showClearDevErrorsPanel(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.Activate, Device.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showActivateDevsPanel(this.selections); 
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.Rename, com.emc.ecs.api.model.gen.System.class,
				ProtectionDomain.class, StoragePool.class, Sds.class, Device.class, FaultSet.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showRenamePanel(getFirst(this.selections));
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.IoPriority, StoragePool.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showSetSpIoPriorityPanel(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.Throttling, ProtectionDomain.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showEditPdThrottling(this.selections);
			}
		});
		// Registered for both Sds and Device, so the enablement rules for either type set the same
		// instance.
		populate(new RowToggleAction(this.i18n, RowAction.AbortRemoval, Sds.class, Device.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showAbortRemovePanel(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.EditIps, Sds.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showEditIps(getFirst(this.selections));
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.ResetDataIntegerityScannerCounters, StoragePool.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showResetDiCountersPanel(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.ToggleDataIntegrityScanner, StoragePool.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showToggleDiScannerMode(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.EditRamCache, Sds.class, StoragePool.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showEditRamCache(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.ResizeDevice, Device.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showResizeDevice(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.SetDrlMode, Sds.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showSetDrlMode(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.SetCapacityThresholds, com.emc.ecs.api.model.gen.System.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showSetCapacityThresholds(getFirst(this.selections));
			}
		});
		// ActivatePd and ShutdownPd open the same panel, with true for activate and false for
		// shutdown.
		populate(new RowToggleAction(this.i18n, RowAction.ActivatePd, ProtectionDomain.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showTogglePdEnabledPanel(this.selections, true);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.ShutdownPd, ProtectionDomain.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showTogglePdEnabledPanel(this.selections, false);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.ModZeroPadPolicy, StoragePool.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showModZeroPaddingPolicy(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.EditSpSpare, StoragePool.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showEditSpSpare(this.selections);
			}
		});
		populate(new RowToggleAction(this.i18n, RowAction.StartNetworkTest, Sds.class, Device.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showStartNetworkTestPanel(this.selections);
			}
		});

		// Filter sends the selection to the filter controller instead of opening a panel; it is
		// the one action disableAllActions may keep shown.
		populate(new RowToggleAction(this.i18n, RowAction.Filter,
				ProtectionDomain.class, StoragePool.class, Sds.class, Device.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				filterController.addSelectionFromBackend(this.selections);
			}
		});
		
		populate(new RowToggleAction(this.i18n, RowAction.ToggleRebuildRebalance, StoragePool.class) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				manager.showToggleRebuildRebalancePanel(this.selections);
			}
		});
	}

	/**
	 * Adds a child object of a fixed type under the single selected row, or under the parent of a
	 * selected sibling.
	 */
	protected static class BackendAddAction
			extends ToggleAction {
		private final I18Ner i18n;
		private final Class<? extends Handled> type;
		private final BackendSelectionModel selectionModel;
		private final ECSWindowManager manager;
		private final StructuralDataModel dataModel;

		protected BackendAddAction(final I18Ner i18n, final Class<? extends Handled> type,
				final BackendSelectionModel selectionModel,
				final ECSWindowManager manager, final StructuralDataModel dataModel) {
			super(i18n, null, "backend-RowAction-Add", true, true, false);
			this.i18n = i18n;
			this.type = type;
			this.selectionModel = selectionModel;
			this.manager = manager;
			this.dataModel = dataModel;
			putValue(Action.NAME, computeDisplayText());
			putValue(Action.SHORT_DESCRIPTION, computeDisplayText());
		}

		public Class<? extends Handled> getType() {
			return this.type;
		}

		/**
		 * Builds "backend-RowAction-Add-<simple type name>", for example
		 * "backend-RowAction-Add-Sds", and translates it.
		 */
		private String computeDisplayText() {
			final String msg = String.format("backend-%s-%s-%s", RowAction.class.getSimpleName(),
					RowAction.Add.name(),
					this.type.getSimpleName());
			return this.i18n.x(msg);
		}

		@Override
		public void onActionPerformed(final ActionEvent event) {
			final Set<Handle> selections = this.selectionModel.getSelection();
			final Class<? extends Handled> selectionType = this.selectionModel.getType();
			// Only a selection of exactly one row opens a dialog; other sizes do nothing.
			if (selections.size() == 1) {
				final Handle handle = selections.iterator().next();
				onActionPerformed(handle, selectionType);
			}
		}

		/**
		 * For Add Device, a selected Sds is the parent and is used directly. A selected Device is
		 * a sibling, so its Sds is found and used. Any other type beeps.
		 */
		protected void onActionPerformed(final Handle handle, final Class<? extends Handled> selectionType) {
			if (isParent(selectionType)) {
				showAddDialog(handle);
			} else if (isSibling(selectionType)) {
				final Handle parent = getParentHandle(handle);
				if (parent != null) {
					showAddDialog(parent);
				}
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}

		private void showAddDialog(final Handle handle) {
			this.manager.showAddPanel(this.type, handle);
		}

		/**
		 * Reads the sibling object to get its parent id. It returns null when the object is
		 * missing or has no parent id, and the caller then opens no dialog.
		 */
		private Handle getParentHandle(final Handle sibling) {
			final Handled handled = this.dataModel.getObject(sibling);
			if (handled != null) {
				final Long parentId = getParentId(handled);
				if (parentId != null) {
					return new Handle(getParentType(sibling), parentId);
				}
			}
			return null;
		}

		/**
		 * Maps a child handle type to its parent type; only the four listed types have one, and
		 * any other type throws.
		 */
		private Class<? extends Handled> getParentType(final Handle handle) {
			if (handle.getType().isAssignableFrom(ProtectionDomain.class)) {
				return com.emc.ecs.api.model.gen.System.class;
			}
			if (handle.getType().isAssignableFrom(Sds.class)) {
				return ProtectionDomain.class;
			}
			if (handle.getType().isAssignableFrom(StoragePool.class)) {
				return ProtectionDomain.class;
			}
			if (handle.getType().isAssignableFrom(Device.class)) {
				return Sds.class;
			}
			throw new IllegalArgumentException(String.format("Should have a parent type for %s.", handle));
		}

		/**
		 * Branches on this action's type, not the handle's. That matches the handled object only
		 * because siblings share the action's type.
		 */
		private Long getParentId(final Handled handled) {
			if (ProtectionDomain.class.isAssignableFrom(this.type)) {
				return ((ProtectionDomain) handled).getSystemId();
			}
			if (StoragePool.class.isAssignableFrom(this.type)) {
				return ((StoragePool) handled).getProtectionDomainId();
			}
			if (Sds.class.isAssignableFrom(this.type)) {
				return ((Sds) handled).getProtectionDomainId();
			}
			if (Device.class.isAssignableFrom(this.type)) {
				return ((Device) handled).getSdsId();
			}
			throw new IllegalArgumentException(String.format("Should have defined parent Id getter for %s.", handled));
		}

		/**
		 * A selection of this action's own type (or a subtype) counts as a sibling.
		 */
		private boolean isSibling(final Class<? extends Handled> selectionType) {
			return this.type.isAssignableFrom(selectionType);
		}

		/**
		 * Parent relations: System above ProtectionDomain; ProtectionDomain above Sds, StoragePool
		 * and FaultSet; Sds above Device. Everything else is false.
		 */
		private boolean isParent(final Class<? extends Handled> selectionType) {
			if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(selectionType)) {
				if (ProtectionDomain.class.isAssignableFrom(this.type)) {
					return true;
				}
			} else if (ProtectionDomain.class.isAssignableFrom(selectionType)) {
				if (Sds.class.isAssignableFrom(this.type)
						|| StoragePool.class.isAssignableFrom(this.type)
						|| FaultSet.class.isAssignableFrom(this.type)) {
					return true;
				}
			} else if (Sds.class.isAssignableFrom(selectionType)) {
				if (Device.class.isAssignableFrom(this.type)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Created on first use and reused, so the selection listener and the menus share the same
	 * instances.
	 */
	public Multimap<Enum, ToggleAction> getAddActions() {
		if (this.addActions == null) {
			this.addActions = createAddActions();
		}
		return this.addActions;
	}

	private Multimap<Enum, ToggleAction> createAddActions() {
		final Multimap<Enum, ToggleAction> map = LinkedListMultimap.create();
		for (@SuppressWarnings("rawtypes")
		Class type : ADD_SUPPORTED_TYPES) {
			final BackendAddAction action = new BackendAddAction(this.i18n, type, this.selectionModel, this.manager,
					this.dataModel);
			map.put(RowActionKind.Creation, action);
		}
		return map;
	}

	public List<ToggleAction> getPropertySheetActions() {
		return this.propSheetEmbedHelper.getPropertySheetActions();
	}

	/**
	 * Returns a new list of order actions on each call; each action holds that list so it can
	 * clear the others' selected state.
	 */
	public List<Action> getHierarchyOrderActions() {
		final List<Action> list = Lists.newLinkedList();
		for (final HierarchyOrder item : HierarchyOrder.values()) {
			list.add(new HierarchyOrderAction(item, list));
		}
		return list;
	}

	private class HierarchyOrderAction extends AbstractEnumAction<HierarchyOrder> {
		public HierarchyOrderAction(final HierarchyOrder item, final List<Action> list) {
			super(item, list, false);
		}

		@Override
		protected void setItem(final HierarchyOrder item) {
			setHierarchyOrder(item);
		}
	}

	/**
	 * The selection is saved and cleared before the model reorders, because row indices change
	 * with the order.
	 */
	private void setHierarchyOrder(final HierarchyOrder item) {
		saveSelection();
		this.model.setHierarchyOrder(item);
		restoreSelection();
	}

	/**
	 * Resets the stored path to the empty list.
	 */
	private void restoreSelection() {
		this.storedSelectionPath = EMPTY_LINKED_LIST;
	}

	/**
	 * Stores the path of the first selected handle, if any, and always clears the selection.
	 */
	private void saveSelection() {
		final Set<Handle> selection = this.selectionModel.getSelection();
		if (!selection.isEmpty()) {
			this.storedSelectionPath = this.model.getPath(selection.iterator().next());
		}
		this.selectionModel.clearSelection();
	}
	
	/**
	 * Builds the preset buttons once, keyed by kind. Fast wins over Regular, and a preset that is
	 * in neither set is Advanced.
	 */
	public Multimap<Enum, ToggleAction> getPresetsActions() {
		if (this.presetActions == null) {
			this.presetActions = LinkedListMultimap.create();
			final List<Action> list = Lists.newArrayList();
			for (final Preset item : fullPresetList) {
				PresetKind kind = fastPresetList.contains(item) ? PresetKind.Fast : filteredPresetList.contains(item) ? PresetKind.Regular : PresetKind.Advanced;
				final PresetAction value = new PresetAction(item, list);
				// Monitor starts with button mode 1; all the others keep the default.
				if (item == Preset.Monitor) {
					value.setButtonMode(1);
				}
				this.presetActions.put(kind, value);
				list.add(value);
			}			
		}
		return this.presetActions;
	}

	public Preset getPreset() {
		return this.preset;
	}

	private class PresetAction extends AbstractEnumAction<Preset> {
		public PresetAction(final Preset item, final List<Action> list) {
			super(item, list, true);
		}

		@Override
		protected void setItem(final Preset item) {
			setPreset(item);
		}

		/**
		 * Besides updating the selected flag, this sets button mode 0 on every other preset
		 * action; the chosen one keeps its mode.
		 */
		@Override
		protected void apply(final Action other) {
			super.apply(other);
			if (other != this) {
				((PresetAction) other).setButtonMode(0);
			}
		}
	}

	/**
	 * Base for one-of-many enum choices. Running one action marks it selected and unselects the
	 * others in the shared list, then applies its item.
	 */
	private abstract class AbstractEnumAction<E extends Enum> extends ToggleAction {
		private final E item;
		private final List<Action> list;

		public AbstractEnumAction(final E item, final List<Action> list, final boolean isToggle) {
			// i18n keys follow "<enum class name>.<constant>" with a "-tooltip" variant.
			super(BackendController.this.i18n, String.format("%s.%s-tooltip", item.getClass().getName(), item), String.format("%s.%s", item.getClass().getName(), item),
					true, true, isToggle, 2);
			this.item = item;
			this.list = list;
			// Stores the item under the enum's simple name, for example "Preset".
			putValue(item.getClass().getSimpleName(), item);
			putValue(NAME, BackendController.this.i18n.x(getActionPrefix()));
		}

		@Override
		public void onActionPerformed(final ActionEvent event) {
			for (final Action other : this.list) {
				apply(other);
			}
			setItem(this.item);
		}

		protected void apply(final Action other) {
			other.putValue(SELECTED_KEY, other == this);
		}

		protected abstract void setItem(E item);
	}

	/**
	 * Removes every fast-changing subscription held for the row.
	 */
	public void unsubscribe(final TableRow row) {
		log.debug("fast changing un-subscription: [{}]", row.getHandle());
		this.fastChangingModel.removeAllSubscriptions(row);
	}

	/**
	 * Subscribes the row to the properties of the active preset for its row class; a row with no
	 * such properties gets no subscription.
	 */
	public void subscribe(final TableRow row) {
		Set<Property> set = getPropertiesFor(row);
		if (!set.isEmpty()) {
			Subscription subscription = new Subscription(row.getHandle(), set);
			log.debug("fast changing subscription: {}", subscription);
			this.fastChangingModel.addSubscription(row, subscription);
		}
	}

	/**
	 * Unsubscribes first, so a row never keeps subscriptions from an earlier preset.
	 */
	public void resubscribe(final TableRow row) {
		unsubscribe(row);
		subscribe(row);
	}
	
	/**
	 * After a preset change, rows inside first..last get fresh subscriptions, an immediate poll
	 * fills them, and every other row is unsubscribed. The limit guards against a viewport longer
	 * than the row list.
	 */
	public void resubscribeAll() {
		this.refreshVisible();
		final List<TableRow> rows = this.model.getRows();
		final int first = this.first;
		final int last = this.last;
		final int limit = rows.size();
		for (int i = first; i <= last && i < limit; i++) {
			resubscribe(rows.get(i));
		}
		// Polls once after resubscribing, before the unsubscribe loops.
		this.pollNow();
		for (int i = 0; i < first; i++) {
			unsubscribe(rows.get(i));
		}
		for (int i = last + 1; i < limit; i++) {
			unsubscribe(rows.get(i));
		}
	}
	
	/**
	 * Any failure of the immediate poll is logged and not rethrown.
	 */
	public void pollNow() {
		try {
			this.fastChangingModel.pollNow();
		} catch (Exception e) {
			log.error("Could not poll now", e);
		}
	}


	/**
	 * Loads the base property set for a preset from Preset.getProperties.
	 */
	LoadingCache<Preset, Set<Property>> presetSubscriptions = CacheBuilder.newBuilder().build(
			new CacheLoader<Preset, Set<Property>>() {
				@Override
				public Set<Property> load(final Preset key) {
					return preset.getProperties();
				}
			});

	/**
	 * Final property sets keyed by preset and row class, so each row class is computed once per
	 * preset.
	 */
	Table<Preset, Class<? extends TableRow>, Set<Property>> cache = HashBasedTable.<Preset, Class<? extends TableRow>, Set<Property>> create();

	/**
	 * On a miss, copies the preset's base set, lets the row narrow or extend it, and stores the
	 * result. The copy keeps the cached base set apart from the one handed to the row.
	 */
	private Set<Property> getPropertiesFor(final TableRow row) {
		Set<Property> set = cache.get(this.preset, row.getClass());
		if(set == null) {
			try {
				set = Sets.newHashSet(this.presetSubscriptions.get(this.preset));
			} catch (final ExecutionException e) {
				String msg = String.format("Cache exception: presets subscriptions failed on <%s, %s>.", this.preset, row);
				log.error(msg , e);
				// Rethrows the loader failure as an unchecked exception after logging it.
				Throwables.propagate(e);
			}		
			set = row.getPropertiesFor(this.preset, set);
			cache.put(this.preset, row.getClass(), set);
		}
		return set;
	}

	/**
	 * Does nothing if the preset is unchanged. Otherwise it stores the preset before
	 * resubscribeAll so subscriptions use the new properties, then installs and reindexes the
	 * preset's column model.
	 */
	protected void setPreset(final Preset preset) {
		if (preset == this.preset)
			return;
		final List<Column> presetColumns = Lists.newArrayList(preset.getColumns());
		log.info("Changed {} <{}> to <{}>", Preset.class.getSimpleName(), this.preset, preset);
		this.preset = preset;
		presetColumns.removeAll(preset.getColumns());
		resubscribeAll();
		this.columnModel = this.presets.get(preset);
		// Model indices must be reassigned on every switch, because shared TableColumn objects
		// carry the index of whichever preset last reset them.
		this.columnModel.reset();
		if(this.panel != null) {
			this.panel.setColumnModel(this.columnModel);
		}
	}

	public TableColumn getTableColumn(final Column column) {
		return this.columns.get(column);
	}

	/**
	 * Maps a view column index to its Column through the active preset's column model.
	 */
	public Column getColumnAt(final int columnIndex) {
		return getColumnModel().getColumnAt(columnIndex);
	}

	public int getColumnCount() {
		return getColumnModel().getColumnCount();
	}

	public String getColumnName(final int columnIndex) {
		final Column column = getColumnAt(columnIndex);
		return getColumnName(column);
	}

	/**
	 * Translates "<Column class name>.<constant>".
	 */
	public String getColumnName(final Column column) {
		return this.i18n.x(String.format("%s.%s", Column.class.getName(), column));
	}

	public BackendTableColumnModel getColumnModel() {
		return this.columnModel;
	}

	/**
	 * Runs the initialiser on each column of every preset; a column listed in several presets is
	 * the same object and is passed more than once.
	 */
	public void setColumnInitiator(final Function<TableColumn, Void> initator) {
		for (final Preset preset : Preset.values()) {
			final TableColumnModel tableColumnModel = this.presets.get(preset);
			final Enumeration<TableColumn> it = tableColumnModel.getColumns();
			while (it.hasMoreElements()) {
				initator.apply(it.nextElement());
			}
		}
	}

	public ListSelectionModel getSelectionModel() {
		return this.selectionModel;
	}

	/**
	 * Column model holding a preset's ordered columns; these are the shared objects from the
	 * controller, not copies.
	 */
	public static class BackendTableColumnModel
			extends DefaultTableColumnModel {

		private final List<Column> columns;
		private final BackendController controller;

		public BackendTableColumnModel(final BackendController controller, final List<Column> columns) {
			this.controller = controller;
			this.columns = Lists.newArrayList(columns);
			setColumnMargin(0);
			for (final Column column : columns) {
				final TableColumn tableColumn = controller.getTableColumn(column);
				// New columns start with model index -1 until reset assigns one.
				tableColumn.setModelIndex(-1);
				addColumn(tableColumn);
			}
		}

		public Column getColumnAt(final int columnIndex) {
			return this.columns.get(columnIndex);
		}

		/**
		 * Sets each column's model index to its position in this preset. For example, the third
		 * listed column gets index 2.
		 */
		public void reset() {
			int i = 0;
			for (final Column column : this.columns) {
				final TableColumn tableColumn = this.controller.getTableColumn(column);
				tableColumn.setModelIndex(i);
				i++;
			}
		}
	}

	/**
	 * TableColumn tagged with its Column; its model index is -1 until a preset column model resets
	 * it.
	 */
	public static class BackendTableColumn extends TableColumn {

		private final Column column;

		public BackendTableColumn(final Column column) {
			super(-1);
			this.column = column;
		}

		public Column getColumn() {
			return this.column;
		}
	}

	public ToggleAction getNavAction() {
		return this.navAction;
	}

	/**
	 * Selection model that exposes the selected rows as a cached set of handles of a single type.
	 */
	public static class BackendSelectionModel extends DefaultListSelectionModel {

		private final TableModel tableModel;
		/**
		 * Cleared on every settled selection event, so getSelection recomputes lazily once per
		 * change.
		 */
		private boolean cacheValid;
		private Set<Handle> selection;
		private Class<? extends Handled> type;

		private BackendSelectionModel(final TableModel tableModel) {
			this.tableModel = tableModel;
			// Runs a first computation, which for an empty selection yields an empty set, so
			// getOneSelected never sees a null set.
			getSelection();
		}

		@Override
		protected void fireValueChanged(final int firstIndex, final int lastIndex, final boolean isAdjusting) {
			if (!isAdjusting) {
				if (isSelectionEmpty()) {
					this.type = null;
				} else if (getMaxSelectionIndex() == getMinSelectionIndex() || this.type == null) {
					this.type = getHandleFor(getMinSelectionIndex()).getType();
				}
				this.cacheValid = false;
			}
			super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
		}

		/**
		 * Returns the first cached handle; the cache may be stale until getSelection is called
		 * after a change.
		 */
		public Handle getOneSelected() {
			return this.selection.isEmpty() ? null : this.selection.iterator().next();
		}

		public Set<Handle> getSelection() {
			if (!this.cacheValid) {
				this.selection = computeSelection();
				this.cacheValid = true;
			}
			return this.selection;
		}

		/**
		 * Walks min..max and keeps only selected rows of the current type. For rows 2 (Sds) and 5
		 * (Device) with type Sds, only row 2's handle is kept.
		 */
		private Set<Handle> computeSelection() {
			if (isSelectionEmpty()) {
				return Collections.<Handle> emptySet();
			}
			final Set<Handle> result = Sets.newLinkedHashSet();
			for (int i = getMinSelectionIndex(); i <= getMaxSelectionIndex(); i++) {
				if (isSelectedIndex(i)) {
					final Handle handle = getHandleFor(i);
					if (this.type.isAssignableFrom(handle.getType())) {
						result.add(handle);
					}
				}
			}
			return result;
		}

		/**
		 * Column -1 of the table model is cast to TableRow here, so that column must return the
		 * row object itself.
		 */
		private Handle getHandleFor(final int i) {
			return ((TableRow) this.tableModel.getValueAt(i, -1)).getHandle();
		}

		public Class<? extends Handled> getType() {
			return this.type;
		}
	}

	/**
	 * Resubscribes the new visible rows, polls once if the range is not empty, and unsubscribes
	 * rows that left at either end. For example, going from 10..30 to 15..35 resubscribes 15..35
	 * and unsubscribes 10..14, while the lower loop covers 36..30 and so does nothing.
	 */
	public void setVisibleRows(final int first, final int last) {
		for (int i = first; i <= last; i++) {
			TableRow row = (TableRow) this.model.getValueAt(i, -1);
			if (row != null) {
				resubscribe(row);
			}
		}
		if (first <= last) {
			pollNow();
		}
		// Old rows above the new range: from the old first up to one before the new first, capped
		// at the old last.
		for (int i = this.first; i <= Math.min(this.last, first - 1); i++) {
			TableRow row = (TableRow) this.model.getValueAt(i, -1);
			if (row != null) {
				unsubscribe(row);
			}
		}
		// Old rows below the new range: from after the new last up to the old last.
		for (int i = last + 1; i <= this.last; i++) {
			TableRow row = (TableRow) this.model.getValueAt(i, -1);
			if (row != null) {
				unsubscribe(row);
			}
		}
		this.first = first;
		this.last = last;
		// remove the rows outside the viewport
		for (int i = 0; i < this.model.getRowCount(); i++) {
			if (i >= first && i <= last) {
				continue;
			}
			this.model.purge(i, (TableRow) this.model.getValueAt(i, -1));
		}
	}

	/**
	 * Navigation toggle; it shows the panel's filter area while selected, so it needs the panel to
	 * be set.
	 */
	private ToggleAction createNavAction() {
		final ToggleAction action = new ToggleAction(this.i18n, "filter", "filter", true, false, true,
				2, 0) {
			@Override
			public void onActionPerformed(final ActionEvent event) {
				BackendController.this.panel.setFilterVisible(Boolean.TRUE.equals(getValue(SELECTED_KEY)));
			}

		};
		return action;
	}

	public HierarchyOrder getHierarchyOrder() {
		return this.model.getHierarchyOrder();
	}

	@Handler
	public void handle(final AlertAddedEvent event) {
		final Handle handle = event.getHandle();
		log.debug("Alert added: {}", event);
		updateAlerts(handle);
	}

	/**
	 * Fetches the current alerts for the single object and hands the whole set to the model; both
	 * alert added and alert removed events end here.
	 */
	public void updateAlerts(final Handle handle) {
		log.debug("updating alerts for {}", handle);
		final Set<IAlert> s = this.alertServer.getAlerts().getAlertsForSingleObject(handle);
		this.model.handle(handle, s);
	}
	
	@Handler
	public void handle(final AlertRemovedEvent event) {
		final Handle handle = event.getHandle();
		log.debug("Alert removed: {}", event);
		updateAlerts(handle);
	}

	/**
	 * Passes the current viewport bounds with each aging tick to the model.
	 */
	@Handler
	public void handle(final AgingTickerEvent event) {
		this.model.handle(event, this.first, this.last);
	}

	

}
