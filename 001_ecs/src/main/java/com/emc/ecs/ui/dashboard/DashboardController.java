/*
 * Drives the full storage dashboard: it turns model, matrix, alert, preference and connection
 * events into `post`ed bindings that set panel text, icons, tooltips and visibility. The current
 * context handle (system, protection domain or storage pool) picks the panels that are shown,
 * shown as not applicable, or filled with data, using two static lookup tables. Matrix rows for
 * the context feed the volume, background job, rebuild and workload panels. Workload samples are
 * kept newest first in time-stamped lists to compute running averages. `changeContext` resets
 * counters, filters, alerts and panel visibility in a set order and then asks for an immediate
 * poll.
 */
package com.emc.ecs.ui.dashboard;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.ClusterState;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.MdmConnectionState;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.PredefinedComputedProperty;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.Workload;
import com.emc.ecs.model.alerts.AlertReport;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.model.events.AlertAddedEvent;
import com.emc.ecs.model.events.AlertRemovedEvent;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.ui.TitleBinding;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.dashboard.IBound.IconBinding;
import com.emc.ecs.ui.dashboard.IBound.NotApplicableBinding;
import com.emc.ecs.ui.dashboard.IBound.TextBinding;
import com.emc.ecs.ui.dashboard.IBound.TooltipBinding;
import com.emc.ecs.ui.dashboard.IBound.VisibleBinding;
import com.emc.ecs.ui.dashboard.MiniDashboardPanel.DashboardPanelProperty;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.navigation.NavigationController;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.users.UsersService;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;
import javax.swing.ImageIcon;

import static com.emc.ecs.ui.dashboard.MiniDashboardPanel.DashboardPanelProperty.*;

public class DashboardController extends MiniDashboardController {

    /**
     * Toggles the navigation panel; its selected state becomes the `NavPanel` visibility in
     * `createNavAction`.
     */
    protected final ToggleAction navAction;

    /**
     * Swaps which workload figure, the current one or the running average, appears in the title;
     * its state is saved as the `AvgOnTitle` preference.
     */
    private final ToggleAction avgSwitchAction;
    /**
     * Swaps the title between IOPS and bandwidth; its state is saved as the `IopsOnTitle`
     * preference.
     */
    private final ToggleAction iopsSwitchAction;

    /**
     * Volume counts come from matrix counters, not from model sets; they are reset to zero, not
     * null, when the context changes.
     */
    private long numOfVolumes, numOfMappedVolumes;

    /**
     * Null means not loaded for the current context yet; the populate methods fill a count only
     * while it is still null, and `resetControllerValues` sets them back to null.
     */
    private Integer numOfDefinedClients, numOfConnectedClients, numOfServers, numOfDevices, numOfDomains, numOfPools;
    /**
     * Last known cluster state; null until the model or a change event supplies it, which leaves
     * the Mgmt legend empty and the icon null.
     */
    private ClusterState clusterState;

	/**
	 * Used only by `getRequiredSize` to pick the S, M or L icon set; it stays null until set, so
	 * icons default to S.
	 */
	private Dimension preferredSize;

    /**
     * Dashboard size class whose lower-case name is built into icon and resource keys, for example
     * `switch-btn-m-avg`.
     */
    public enum DialogSize {
        S, M, L;

        /**
         * Lower-cases the constant name so `M` becomes `m` inside `String.format` keys.
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }

        /**
         * Returns the enum's simple name, `DialogSize`, for use as a lookup key.
         */
        public static String asKey() {
            return DialogSize.class.getSimpleName();
        }
    }

    /**
     * Roles whose address lists go into the Mgmt tooltip; EnumMap iteration follows this
     * declaration order, so Management addresses are listed first.
     */
    private enum ActorRole {Management, Primary, Secondary, TieBreaker}

    /**
     * Filled by `populateMgmtFromModel` and read by `updateMgmtPanel`; a role with a null or empty
     * list is left out of the tooltip.
     */
    private final Map<ActorRole, List<String>> ips = Maps.newEnumMap(ActorRole.class);

    /**
     * Averaging window in seconds, used when no `AveragePeriod` preference exists.
     */
    public static final int DEFAULT_NUM_OF_SECONDS_TO_COMPUTE_AVERAGE_WORKLOAD = 10;

    /**
     * Current averaging window; a sample counts only while it is less than this value plus one
     * whole seconds old.
     */
    private int computeAvgWorkloadForHowManySeconds = DEFAULT_NUM_OF_SECONDS_TO_COMPUTE_AVERAGE_WORKLOAD;
	/**
	 * Second of the last read/write bandwidth average; starting at zero makes the first sample
	 * always compute an average, after which it is recomputed at most once every 5 seconds.
	 */
	private long previousReadAvgUpdateTimeInSeconds = 0L;
	private long previousWriteAvgUpdateTimeInSeconds = 0L;
	private long previousIopsUpdateTimeInSeconds = 0L;

    /**
     * IOPS of the latest workload cell written by `updateWorkload`; the Total column is processed
     * last, so between rows this holds the total IOPS.
     */
    private double workloadIOPS;

	/**
	 * Combined read and write average bandwidth, shown either in the title or in a legend
	 * depending on the two toggles.
	 */
	private ScaledValue avgWorkloadBandwidth = ScaledValue.ZERO_BINARY;
    private double avgIOps = 0;

	/**
	 * Sample histories kept newest first (`push` adds at the head), so iteration walks back in
	 * time and can stop at the first sample outside the window.
	 */
	private final LinkedList<WorkloadAndTimestamp> latestReadWorkloads = Lists.newLinkedList();
	private final LinkedList<WorkloadAndTimestamp> latestWriteWorkloads = Lists.newLinkedList();
    private final LinkedList<IOpsAndTimestamp> latestIops = Lists.newLinkedList();

    /**
     * Title display flags loaded from preferences in `initializeWorkloadOrder` and flipped by the
     * switch actions.
     */
    private boolean isIopsOnTitle = false;
    private boolean isAvgOnTitle = false;

    /**
     * Counts connected clients by keeping only Sdc elements whose MDM connection state is
     * `MDM_CONNECTED`; built by `initFilters` only in a system context.
     */
    private InterSetFilter<Sdc> connectedClientsFilter;
    private boolean filtersInited = false;

    /**
     * Panels whose legend reads "not applicable" in the listed context classes; membership is
     * checked by exact class.
     */
    private static EnumMap<DashboardPanelProperty, Set<Class<? extends Handled>>> panelsShowingNAInWhichContexts =
            Maps.newEnumMap(DashboardPanelProperty.class);

    /**
     * For each main panel, the context classes in which it is visible; every key of `mainPanels`
     * has an entry, so lookups from that array do not return null.
     */
    private static EnumMap<DashboardPanelProperty, Set<Class<? extends Handled>>> panelsShownInWhichContexts;

    static {
        // Clients are not applicable inside a domain or a pool, and Pools are not applicable
        // inside a pool.
        final Set<Class<? extends Handled>> panelsShownNAInDomainAndPoolsContexts = Sets.newHashSet();
        panelsShownNAInDomainAndPoolsContexts.add(ProtectionDomain.class);
        panelsShownNAInDomainAndPoolsContexts.add(StoragePool.class);

        final Set<Class<? extends Handled>> panelsShownNAInPoolsContexts = Sets.newHashSet();
        panelsShownNAInPoolsContexts.add(StoragePool.class);

        panelsShowingNAInWhichContexts.put(DashboardPanelProperty.Clients, panelsShownNAInDomainAndPoolsContexts);
        panelsShowingNAInWhichContexts.put(DashboardPanelProperty.Pools, panelsShownNAInPoolsContexts);

        panelsShownInWhichContexts = Maps.newEnumMap(DashboardPanelProperty.class);

        final Set<Class<? extends Handled>> panelsShownInAllContexts = Sets.newHashSet();
        final Set<Class<? extends Handled>> panelsShownInSystemContext = Sets.newHashSet();
        final Set<Class<? extends Handled>> panelsShownInDomainContext = Sets.newHashSet();
        final Set<Class<? extends Handled>> panelsShownInPoolContext = Sets.newHashSet();
        final Set<Class<? extends Handled>> panelsShownInDomainAndSystemContext = Sets.newHashSet();
        final Set<Class<? extends Handled>> panelsShownInDomainAndPoolsContext = Sets.newHashSet();

        panelsShownInAllContexts.add(com.emc.ecs.api.model.gen.System.class);
        panelsShownInAllContexts.add(ProtectionDomain.class);
        panelsShownInAllContexts.add(StoragePool.class);

        panelsShownInSystemContext.add(com.emc.ecs.api.model.gen.System.class);

        panelsShownInDomainContext.add(ProtectionDomain.class);

        panelsShownInPoolContext.add(StoragePool.class);

        panelsShownInDomainAndSystemContext.add(com.emc.ecs.api.model.gen.System.class);
        panelsShownInDomainAndSystemContext.add(ProtectionDomain.class);

        panelsShownInDomainAndPoolsContext.add(ProtectionDomain.class);
        panelsShownInDomainAndPoolsContext.add(StoragePool.class);

        // Capacity, Workload, Clients, Volumes, Rebuild, Rebalance and Mgmt appear in every
        // context. Domains appear only for the system, Pools for a domain or a pool, Devices only
        // for a pool, and Servers for the system or a domain.
        panelsShownInWhichContexts.put(DashboardPanelProperty.Capacity, panelsShownInAllContexts);

        panelsShownInWhichContexts.put(DashboardPanelProperty.Workload, panelsShownInAllContexts);
        panelsShownInWhichContexts.put(DashboardPanelProperty.Capacity, panelsShownInAllContexts);
        panelsShownInWhichContexts.put(DashboardPanelProperty.Clients, panelsShownInAllContexts);
        panelsShownInWhichContexts.put(DashboardPanelProperty.Domains, panelsShownInSystemContext);
        panelsShownInWhichContexts.put(DashboardPanelProperty.Volumes, panelsShownInAllContexts);

        panelsShownInWhichContexts.put(DashboardPanelProperty.Rebuild, panelsShownInAllContexts);
        panelsShownInWhichContexts.put(DashboardPanelProperty.Rebalance, panelsShownInAllContexts);

        panelsShownInWhichContexts.put(DashboardPanelProperty.Mgmt, panelsShownInAllContexts);
        panelsShownInWhichContexts.put(DashboardPanelProperty.Pools, panelsShownInDomainAndPoolsContext);
        panelsShownInWhichContexts.put(DashboardPanelProperty.Devices, panelsShownInPoolContext);
        panelsShownInWhichContexts.put(DashboardPanelProperty.Servers, panelsShownInDomainAndSystemContext);
    }

    /**
     * Creates the three toggle actions before the first panel pass. `preferredSize` is still null,
     * so their icon keys use size S. `addAndRemovePanelsAccordingToContext` returns at once while
     * no panel is attached.
     */
    @Inject
	public DashboardController(I18Ner i18n, @Core IEventBus bus, StructuralDataModel model, FastChangingPropertyModel matrix,
							   ExecutorService executor, Handle context, ECSWindowManager manager,
                               PreferencesService preferencesService, UsersService usersService, AlertServer alertServer) {
        super(i18n, bus, model, executor, matrix, context, manager, preferencesService, usersService, alertServer);
        this.avgSwitchAction = createAvgSwitchAction();
        this.iopsSwitchAction = createIopsSwitchAction();
        this.navAction = createNavAction();
        addAndRemovePanelsAccordingToContext();
	}

    /**
     * Reads both title toggles from preferences, where a missing or non-Boolean value counts as
     * false, then redraws the title figures and the matching icons and tooltips.
     */
    private void initializeWorkloadOrder() {
        this.isIopsOnTitle = Boolean.TRUE.equals(preferencesService.get(PreferenceKey.IopsOnTitle).getValue());
        this.isAvgOnTitle = Boolean.TRUE.equals(preferencesService.get(PreferenceKey.AvgOnTitle).getValue());
        updateTotalWorkload();
        updateWorkloadTooltipsAndSideLabels();
    }

    /**
     * The average is treated as on the title only when the advanced view is also shown. The right
     * icon and the legend always show the two opposite figures: when the average is on the title,
     * the right icon is "avg" and the legend is "norm", and the reverse otherwise. Both tooltips
     * receive the window length as an argument.
     */
    private void updateWorkloadTooltipsAndSideLabels() {
        final boolean avgOnTitle = isAvgOnTitle && isAdvancedShown();
        final DialogSize requiredSize = getRequiredSize();

        iopsSwitchAction.setToolTipPrefix("Workload-switch-iops-tooltip-" + (isIopsOnTitle ? "on" : "off"));
        avgSwitchAction.setToolTipPrefix(String.format("Workload-switch-avg-tooltip-%s", avgOnTitle ? "on" : "off"));
        avgSwitchAction.setIconPrefix(String.format("switch-btn-%s-%s", requiredSize, avgOnTitle ? "norm" : "avg"));
        post(new IconBinding(WorkloadRightIcon, i18n.getIcon(String.format("%s-%s-icon", avgOnTitle ? "avg" : "norm", requiredSize))));
        post(new IconBinding(WorkloadLegend, i18n.getIcon(String.format("%s-%s-icon-label", avgOnTitle ? "norm" : "avg", requiredSize))));

        post(new TooltipBinding(WorkloadRightIcon, i18n.x((avgOnTitle ? "avg" : "norm") + "Tooltip", computeAvgWorkloadForHowManySeconds)));
        post(new TooltipBinding(WorkloadLegend, i18n.x((avgOnTitle ? "norm" : "avg") + "Tooltip", computeAvgWorkloadForHowManySeconds)));
    }

    /**
     * Each click flips the IOPS flag, redraws the title and labels, and then stores the flag. A
     * failure to save is only logged, so the on-screen state can differ from the stored preference
     * until the next save.
     */
    private ToggleAction createIopsSwitchAction() {
        final ToggleAction action = new ToggleAction(i18n, null, "switch-btn-" + getRequiredSize() + "-iops", true, false, false) {
            @Override
            public void onActionPerformed(ActionEvent event) {
                isIopsOnTitle = !isIopsOnTitle;
                updateTotalWorkload();
                updateWorkloadTooltipsAndSideLabels();
                try {
                    preferencesService.set(new Preference(PreferenceKey.IopsOnTitle, isIopsOnTitle));
                } catch (Exception e) {
                    log.error("Couldn't save preference iopsOnTitle", e);
                }
            }
        };
        return action;
    }

    /**
     * Mirrors the IOPS switch for the average flag, with the same order: flip, redraw, then store,
     * and only log on a save failure.
     */
    private ToggleAction createAvgSwitchAction() {
        final ToggleAction action = new ToggleAction(i18n, null, "switch-btn-" + getRequiredSize() + "-avg", true, false, false) {
            @Override
            public void onActionPerformed(ActionEvent event) {
                isAvgOnTitle = !isAvgOnTitle;
                updateTotalWorkload();
                updateWorkloadTooltipsAndSideLabels();
                try {
                    preferencesService.set(new Preference(PreferenceKey.AvgOnTitle, isAvgOnTitle));
                } catch (Exception e) {
                    log.error("Couldn't save preference avgOnTitle", e);
                }
            }
        };
        return action;
    }

    /**
     * Falls back to 10 seconds when no `AveragePeriod` preference exists. Otherwise the stored
     * value is cast to Integer, so a stored 30 gives a 30-second window.
     */
    @Override
    protected void handleInitialPreferences() {
        super.handleInitialPreferences();
        computeAvgWorkloadForHowManySeconds =
                preferencesService.get(PreferenceKey.AveragePeriod) == null ?
                        DEFAULT_NUM_OF_SECONDS_TO_COMPUTE_AVERAGE_WORKLOAD :
                        (Integer) preferencesService.get(PreferenceKey.AveragePeriod).getValue();
    }

    /**
     * Builds a navigation controller over the same i18n, model and bus, with this controller
     * passed in as its last argument.
     */
    protected NavigationController createNavigationController() {
        NavigationController navigationController = new NavigationController(i18n, model, bus, this);
        return navigationController;
    }


    /**
     * Applies the current `dimmingOn` flag to the dim action without writing it back to
     * preferences.
     */
    private void setInitialDimming() {
        toggleDimActionWithoutSavingPreference(dimAction, dimmingOn);
    }

    /**
     * Fixes the set and order of panels that the population, alert-clearing and visibility loops
     * iterate over.
     */
    @Override
    protected void initializeMainPanelKeys() {
        mainPanels = new DashboardPanelProperty[]{
                DashboardPanelProperty.Workload,
                DashboardPanelProperty.Capacity,
                DashboardPanelProperty.Rebalance,
                DashboardPanelProperty.Rebuild,
                DashboardPanelProperty.Servers,
                DashboardPanelProperty.Domains,
                DashboardPanelProperty.Mgmt,
                DashboardPanelProperty.Volumes,
                DashboardPanelProperty.Clients,
                DashboardPanelProperty.Devices,
                DashboardPanelProperty.Pools,
        };
    }

    /**
     * Order matters here. The panel must be attached by `super` before `initPanelDefaults`,
     * because the visibility pass returns early without a panel. Alerts are applied before dimming
     * so the dimming state can see them. The advanced view must be set before
     * `initializeWorkloadOrder`, which checks `isAdvancedShown`.
     */
    @Override
    public void setPanel(final IBound panel) {
        super.setPanel(panel);
        initPanelDefaults();
        getAllAlerts();
        setInitialDimming();
        toggleAdvancedVisible(Boolean.TRUE.equals(preferencesService.get(PreferenceKey.DashboardAdvancedView).getValue()));
        initializeWorkloadOrder();
    }

    /**
     * Maps panels to model classes and collects the alert set each panel should reflect from one
     * alert report snapshot.
     */
    private static class AlertsHelper {

        /**
         * Seven panels have alert indicators driven by an object type; `CLASS_PANELS` is the
         * inverse map, keyed by exact class.
         */
        public static final Map<DashboardPanelProperty, Class> PANEL_CLASSES = Maps.newEnumMap(DashboardPanelProperty.class);
        public static final Map<Class, DashboardPanelProperty> CLASS_PANELS;

        static {
            PANEL_CLASSES.put(Domains, ProtectionDomain.class);
            PANEL_CLASSES.put(Clients, Sdc.class);
            PANEL_CLASSES.put(Volumes, Volume.class);
            PANEL_CLASSES.put(Servers, Sds.class);
            PANEL_CLASSES.put(Devices, Device.class);
            PANEL_CLASSES.put(Pools, StoragePool.class);
            PANEL_CLASSES.put(Mgmt, com.emc.ecs.api.model.gen.System.class);

            CLASS_PANELS = Maps.newHashMap();
            for (Map.Entry<DashboardPanelProperty, Class> entry : PANEL_CLASSES.entrySet())
                CLASS_PANELS.put(entry.getValue(), entry.getKey());
        }

        private final AlertReport alerts;

        public AlertsHelper(AlertReport alerts) {
            this.alerts = alerts;
        }

        /**
         * Rejects panels without a mapped class with an IllegalArgumentException; `getAllAlerts`
         * iterates only mapped keys.
         */
        public Set<IAlert> getAlertsFor(DashboardPanelProperty panelKey) {
            if (PANEL_CLASSES.containsKey(panelKey))
                return getAlertsFor(PANEL_CLASSES.get(panelKey));

            throw new IllegalArgumentException("Panel " + panelKey + " unsupported");
        }

        /**
         * Starts from the report's alerts for the type and adjusts three cases. Domains get a
         * mutable copy. For the system, `SDC_MAX_COUNT` alerts are filtered out through a live
         * Guava view. For clients, every system `SDC_MAX_COUNT` alert is added. The net effect is
         * that an SDC max-count alert lights the Clients panel instead of Mgmt.
         */
        public Set<IAlert> getAlertsFor(Class type) {
            Set<IAlert> alertsForType;
            alertsForType = alerts.getAlertsForObjectType(type);

            // protection domain
            if (ProtectionDomain.class.isAssignableFrom(type)) {
                // The copy is a HashSet, so adding the same alerts again leaves its contents
                // unchanged.
                alertsForType = Sets.newHashSet(alertsForType); // so we can extend...
                alertsForType.addAll(alerts.getAlertsForObjectType(type));
            } else if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(type)) {
                // cluster
                alertsForType = Sets.filter(alertsForType, new Predicate<IAlert>() {
                    @Override
                    public boolean apply(@Nullable IAlert input) {
                        return !IAlert.AlertType.SDC_MAX_COUNT.equals(input.getAlertType());
                    }
                });
            } else if (Sdc.class.isAssignableFrom(type)) {
                // clients
                Set<IAlert> mgmtAlerts = alerts.getAlertsForObjectType(com.emc.ecs.api.model.gen.System.class);
                // The client set is copied only when a matching alert exists; with none, the
                // report's own set is returned unchanged.
                for (IAlert mgmtAlert : mgmtAlerts) {
                    if (IAlert.AlertType.SDC_MAX_COUNT.equals(mgmtAlert.getAlertType())) {
                        alertsForType = Sets.newHashSet(alertsForType); // so we can extend...
                        alertsForType.add(mgmtAlert);
                    }
                }
            }

            return alertsForType;
        }
    }

    /**
     * Takes one alert snapshot and recomputes the indicator state of all seven mapped panels from
     * it.
     */
    private void getAllAlerts() {
        AlertsHelper helper = new AlertsHelper(alertServer.getAlerts());
        for (DashboardPanelProperty panelKey : AlertsHelper.PANEL_CLASSES.keySet())
            toggleAlertsForPanel(panelKey, helper.getAlertsFor(panelKey));
    }

    /**
     * Refreshes one panel from a fresh alert snapshot. A type with no panel in the exact-class
     * map, such as a subclass, is only logged as a warning.
     */
    private void getAlertsForType(Class<? extends Handled> type) {
        AlertsHelper helper = new AlertsHelper(alertServer.getAlerts());
        final DashboardPanelProperty panelKey = AlertsHelper.CLASS_PANELS.get(type);
        if (panelKey != null)
            toggleAlertsForPanel(panelKey, helper.getAlertsFor(panelKey));
        else
            log.warn("No panel for type " + type);
    }

    /**
     * Scans the sets until both a warning and an error have been seen. MEDIUM and LOW count as
     * warnings, HIGH counts as an error, and other severities count as neither. For example, one
     * LOW and one HIGH alert give `WarningAndError`, while an empty set gives `Normal`.
     */
    private void toggleAlertsForPanel(DashboardPanelProperty panelKey, Set<IAlert>... alertSets) {
        boolean hasWarning = false;
        boolean hasError = false;

        for (Set<IAlert> alertSet : alertSets) {
            for (IAlert alert : alertSet) {
                if (alert.getSeverity() == IAlert.Severity.ALERT_MEDIUM || alert.getSeverity() == IAlert.Severity.ALERT_LOW) {
                    hasWarning = true;
                    if (hasError)
                        break;
                } else if (alert.getSeverity() == IAlert.Severity.ALERT_HIGH) {
                    hasError = true;
                    if (hasWarning)
                        break;
                }
            }

            if (hasError && hasWarning)
                break;
        }

        // Each result is passed to `handleAlert`, including `Normal`, so indicators from an
        // earlier state are hidden.
        if (hasWarning && hasError)
            handleAlert(panelKey, PanelErrorState.WarningAndError);
        else if (hasError)
            handleAlert(panelKey, PanelErrorState.Error);
        else if (hasWarning)
            handleAlert(panelKey, PanelErrorState.Warning);
        else
            handleAlert(panelKey, PanelErrorState.Normal);
    }

    /**
     * Currently limited to the context-based visibility pass.
     */
    private void initPanelDefaults() {
        addAndRemovePanelsAccordingToContext();
    }

    /**
     * Both alert events recompute the whole affected panel from the server's full alert list, not
     * only the added or removed alert.
     */
    @Override
    protected void handleAlertRemovedEvent(AlertRemovedEvent event) {
        getAlertsForType(event.getHandle().getType());
    }

    @Override
    protected void handleAlertAddedEvent(AlertAddedEvent event) {
        getAlertsForType(event.getHandle().getType());
    }

    /**
     * Hides both indicators on every main panel; each panel name plus `Warning` or `Error` must
     * name an existing enum constant, because `valueOf` throws for an unknown name.
     */
    private void clearAlertsFromPanels() {


        for (DashboardPanelProperty panelKey : mainPanels) {
            post(new VisibleBinding(DashboardPanelProperty.valueOf(panelKey.name() + "Warning"), false, VisibleBinding.InvisibilityType.SetInvisible));
            post(new VisibleBinding(DashboardPanelProperty.valueOf(panelKey.name() + "Error"), false, VisibleBinding.InvisibilityType.SetInvisible));
        }
    }

    /**
     * Records the state so dimming logic such as `mgmtIsDimmed` can read it. The panel's Warning
     * indicator is shown for `Warning` or `WarningAndError`, and its Error indicator for `Error`
     * or `WarningAndError`. Dimming is then re-evaluated for all panels, because alerts affect
     * whether a panel dims.
     */
    public void handleAlert(DashboardPanelProperty panelKey, PanelErrorState errorState) {
        panelsErrorStates.put(panelKey, errorState);
        post(new VisibleBinding(
                DashboardPanelProperty.valueOf(panelKey.name() + "Warning"),
                errorState == PanelErrorState.Warning || errorState == PanelErrorState.WarningAndError,
                VisibleBinding.InvisibilityType.SetInvisible));
        post(new VisibleBinding(
                DashboardPanelProperty.valueOf(panelKey.name() + "Error"),
                errorState == PanelErrorState.Error || errorState == PanelErrorState.WarningAndError,
                VisibleBinding.InvisibilityType.SetInvisible));

        toggleAllDimmings();
    }

    /**
     * A new averaging period only changes the window and the tooltips; stored samples stay, and
     * the next computation applies the new window. Switching the advanced view also redraws the
     * title, because the average only shows on the title in the advanced view.
     */
    @Override
    protected void handlePreferenceChangeEvent(Preference event) {
        if (event.getKey() == PreferenceKey.AveragePeriod) {
            computeAvgWorkloadForHowManySeconds = (Integer) event.getValue();
            updateWorkloadTooltipsAndSideLabels();
        } else if (event.getKey() == PreferenceKey.DashboardAdvancedView) {
            toggleAdvancedVisible(Boolean.TRUE.equals(event.getValue()));
            initializeWorkloadOrder();
        }
    }

    /**
     * The advanced view owns the workload legend, its button, the right icon, and the rebuild flow
     * arrows and panels; `updateInOutRebuild` may hide the rebuild parts again when there is no
     * flow.
     */
    private void toggleAdvancedVisible(boolean showAdvanced) {
        post(new VisibleBinding(WorkloadLegend, showAdvanced, VisibleBinding.InvisibilityType.SetInvisible));
        post(new VisibleBinding(WorkloadLegendButton0, showAdvanced, VisibleBinding.InvisibilityType.SetInvisible));
        post(new VisibleBinding(WorkloadRightIcon, showAdvanced, VisibleBinding.InvisibilityType.SetInvisible));

        post(new VisibleBinding(RebuildInArrow, showAdvanced, VisibleBinding.InvisibilityType.SetInvisible));
        post(new VisibleBinding(RebuildOutArrow, showAdvanced, VisibleBinding.InvisibilityType.SetInvisible));
        post(new VisibleBinding(RebuildInPanel, showAdvanced, VisibleBinding.InvisibilityType.SetPanelInvisible));
        post(new VisibleBinding(RebuildOutPanel, showAdvanced, VisibleBinding.InvisibilityType.SetPanelInvisible));
    }

    /**
     * On disconnect the Mgmt panel shows the invalid cluster icon and legend, but `clusterState`
     * is left as it is. Any other state redraws Mgmt from that field and reposts the title.
     */
    @Override
    protected void handleConnectionEvent(ConnectionEvent event) {
        super.handleConnectionEvent(event);
        if (event.getState() == ConnectionEvent.ConnectionState.Disconnected) {
            post(new IconBinding(Mgmt, i18n.getIcon(String.format("CLUSTER_STATE_INVALID-%s-icon", getRequiredSize()))));
            post(new TextBinding(MgmtLegend, i18n.x("CLUSTER_STATE_INVALID")));

        } else {
            updateMgmtPanel();
            post(new TitleBinding(title));
        }
    }

    /**
     * A System change reloads the Mgmt data from the model root first. The changed property's
     * index is then turned into a field name through the System schema. Only `mdmClusterState`
     * updates the stored state from the event and re-evaluates Mgmt dimming.
     */
    @Override
    protected void handleChangeEvent(ChangeEvent event) {
        super.handleChangeEvent(event);

        if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(event.getSourceType())) {
            populateMgmtFromModel();
            String propName = com.emc.ecs.api.model.gen.System.getSchema().getFieldName((Integer) event.getProperty());
            if ("mdmClusterState".equals(propName)) {
                clusterState = (ClusterState) event.getNewValue();
                setPanelDimmedOrNot(Mgmt);
                // Mgmt stays lit for every cluster state except `CLUSTERED_NORMAL` and
                // `NOT_CLUSTERED`, so an abnormal cluster state is never dimmed.
                setPanelAlwaysLit(Mgmt, !isSystemInDimmedState(clusterState));
                updateMgmtPanel();
                toggleAllDimmings();
            }
        } else if (Volume.class.isAssignableFrom(event.getSourceType())) {
            // volumes are updated from the matrix rows
        } else if (Sdc.class.isAssignableFrom(event.getSourceType())) {
            // Any Sdc change recounts defined and connected clients from the model.
            populateClientsWithInitialValuesFromModel();
        }
    }

    /**
     * True for the two states in which the Mgmt panel may dim: `CLUSTERED_NORMAL` and
     * `NOT_CLUSTERED`.
     */
    private boolean isSystemInDimmedState(ClusterState clusterState) {
        return clusterState == ClusterState.CLUSTERED_NORMAL || clusterState == ClusterState.NOT_CLUSTERED;
    }

    protected void updateMgmtPanel() {
        String legend = "";
        ImageIcon icon = null;
        if (clusterState != null) {
            legend = i18n.x("CLUSTER_STATE_" + clusterState);
            icon = getMgmtIcon();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        for (Map.Entry<ActorRole, List<String>> entry : ips.entrySet()) {
            List<String> ipList = entry.getValue();
            if (ipList == null || ipList.isEmpty())
                continue;
            ActorRole role = entry.getKey();
            sb.append("<u>").append(i18n.x(String.format("%s.%s", role.getClass().getSimpleName(), role))).append("</u><br>");

            for (String ip : ipList) {
                final String host = usersService.getHost();
                final boolean isHost = (ip != null && host != null && String.CASE_INSENSITIVE_ORDER.compare(host, ip) == 0);
                if (isHost)
                    sb.append("<b>");
                sb.append(ip);
                if (isHost)
                    sb.append("</b>");
                sb.append("<br>");
            }
        }
        sb.append("</html>");

        post(new TextBinding(MgmtLegend, legend));
        post(new IconBinding(Mgmt, icon));
        post(new TooltipBinding(Mgmt, sb.toString()));
    }

    /**
     * The icon key combines the state, the size class, and a `-dimmed` suffix when `mgmtIsDimmed`
     * holds.
     */
    protected ImageIcon getMgmtIcon() {
        return i18n.getIcon(String.format("CLUSTER_STATE_%s-%s-icon%s", clusterState, getRequiredSize(), mgmtIsDimmed(clusterState) ? "-dimmed" : ""));
    }

    /**
     * Mgmt dims only when all of these hold: it is not lit because of data, the cluster is in a
     * dimmable state, it has no alerts, dimming is on, and the mouse is not over it.
     */
    protected boolean mgmtIsDimmed(ClusterState clusterState) {
        return !panelsThatAreLitBecauseOfData.contains(Mgmt)
                && isSystemInDimmedState(clusterState)
                && panelsErrorStates.get(Mgmt) == PanelErrorState.Normal
                && dimmingOn
                && hoveredPanel != Mgmt;
    }

    /**
     * Stops at the first missing counter, so a row without free capacity leaves every volume value
     * unchanged, while one without volume counts still updates both capacities.
     */
    protected void updateVolumes(IMatrixRow row) {
        PollingResult freeCapacityPV = row.get(Property.AVAILABLE_FOR_THICK_ALLOCATION_IN_KB);
        if (freeCapacityPV == null || freeCapacityPV.getCounter() == null) {
            log.debug("got free capacity = null. Not updating volumes.");
            return;
        }

        freeVolumeCapacity = ScaledValue.scaleBinary(freeCapacityPV.getCounter().longValue());

        PollingResult totalCapacity = row.get(Property.MAX_CAPACITY_IN_KB);
        if (totalCapacity == null || totalCapacity.getCounter() == null) {
            log.debug("got total capacity = null. Not updating volumes.");
            return;
        }
        definedVolumeCapacity = ScaledValue.scaleBinary(totalCapacity.getCounter().longValue());

        PollingResult volumeResult = row.get(Property.NUM_OF_VOLUMES);
        PollingResult unmappedVolumeResult = row.get(Property.NUM_OF_UNMAPPED_VOLUMES);
        if (volumeResult == null || unmappedVolumeResult == null || volumeResult.getCounter() == null || unmappedVolumeResult.getCounter() == null)
            return;

        numOfVolumes = volumeResult.getCounter().longValue();
        // Mapped volumes equal total minus unmapped, clamped at zero; for example, 10 volumes with
        // 3 unmapped give 7.
        numOfMappedVolumes = Math.max(0L, numOfVolumes - unmappedVolumeResult.getCounter().longValue());

        post(new TextBinding(Volumes, i18n.x("volumes-number", numOfMappedVolumes)));
        post(new TextBinding(VolumesLegend, i18n.x("volumes-capacity", numOfVolumes,
                freeVolumeCapacity.getValue(), freeVolumeCapacity.getScaleBinary())));

        setPanelDimmedOrNot(Volumes);
        toggleAllDimmings();

        // The legend text is posted again through the dimming helper; its last argument dims the
        // legend only when both free and defined capacity scale to 0.0.
        bindTextAndDimIfNeeded(VolumesLegend, i18n.x("volumes-capacity", numOfVolumes, freeVolumeCapacity.getValue(),
                freeVolumeCapacity.getScaleBinary()), freeVolumeCapacity.getValue() == 0.0 &&
                definedVolumeCapacity.getValue() == 0.0);
    }

    /**
     * The base class handles every row first; this class uses only the row whose handle equals the
     * current context.
     */
    @Override
    protected void handleMatrixRow(IMatrixRow row) {
        super.handleMatrixRow(row);

        if (row.getHandle().equals(context)) {
            updateVolumes(row);
            updateBGJobs(row);
            updateInOutRebuild(row);
            updateWorkloads(row);
        }
    }

    /**
     * Each panel dims when its counts are zero. Servers dim only when both servers and devices are
     * zero, and Domains only when both pools and domains are zero. Rebuild, Rebalance and Mgmt
     * defer to the base rule, and every other panel never dims on its own.
     */
    @Override
    protected boolean isPanelAlwaysDimmed(DashboardPanelProperty panelKey) {
        switch (panelKey) {
            case Volumes:
                return numOfVolumes == 0 && numOfMappedVolumes == 0;

            case Clients:
                return numOfConnectedClients == 0 && numOfDefinedClients == 0;

            case Servers:
                return Integer.valueOf(0).equals(numOfServers) && Integer.valueOf(0).equals(numOfDevices);

            case Domains:
                return Integer.valueOf(0).equals(numOfPools) && Integer.valueOf(0).equals(numOfDomains);

            case Pools:
                return numOfPools == 0;

            case Devices:
                return numOfDevices == 0;

            case Rebuild:
            case Rebalance:
            case Mgmt:
                return super.isPanelAlwaysDimmed(panelKey);

            default:
                return false;
        }
    }

    /**
     * Filters are built lazily on the first set change, and only sets owned by the current context
     * update counts. A new pool count is shown on the Domains legend and also re-evaluates Pools
     * and Domains dimming. A new device count is shown on the Servers legend and re-evaluates
     * Devices and Servers.
     */
    @Override
    protected void handleInterSetChangeEvent(InterSetChangeEvent event) {
        super.handleInterSetChangeEvent(event);
        if (!filtersInited)
            initFilters();

        if (context.equals(event.getHandle())) {
            final Class elementType = event.getElementType();
            if (elementType == Volume.class) {
                // volume counts are taken from the matrix rows
            } else if (elementType == ProtectionDomain.class) {
                numOfDomains = event.getSetSize();
                post(new TextBinding(Domains, i18n.x("domains-number", numOfDomains)));
                setPanelDimmedOrNot(Domains);
                toggleAllDimmings();
            } else if (elementType == Sds.class) {
                numOfServers = event.getSetSize();
                post(new TextBinding(Servers, i18n.x("servers-number", numOfServers)));
                setPanelDimmedOrNot(Servers);
                toggleAllDimmings();
            } else if (elementType == StoragePool.class) {
                numOfPools = event.getSetSize();
                post(new TextBinding(DomainsLegend, i18n.x("pools-number", numOfPools)));
                setPanelDimmedOrNot(Pools);
                setPanelDimmedOrNot(Domains);
                toggleAllDimmings();
            } else if (elementType == Device.class) {
                numOfDevices = event.getSetSize();
                post(new TextBinding(ServersLegend, i18n.x("devices-number", numOfDevices)));
                setPanelDimmedOrNot(Devices);
                setPanelDimmedOrNot(Servers);
                toggleAllDimmings();
            } else if (elementType == Sdc.class && com.emc.ecs.api.model.gen.System.class.isAssignableFrom(context.getType())) {
                numOfDefinedClients = event.getSetSize();
                // Marking the filter stale before `get` makes it recompute the connected subset
                // against the new set.
                connectedClientsFilter.setIsUpdated(false);
                numOfConnectedClients = connectedClientsFilter.get().size();
                post(new TextBinding(ClientsLegend, i18n.x("defined-clients-number", numOfDefinedClients)));
                post(new TextBinding(Clients, i18n.x("connected-clients-number", numOfConnectedClients)));
                setPanelDimmedOrNot(Clients);
                toggleAllDimmings();
            }
        }
    }

    /**
     * Nulling the boxed counters makes the populate methods reload them from the model for the new
     * context.
     */
    @Override
    protected void resetControllerValues() {
        numOfVolumes = 0L;
        numOfMappedVolumes = 0L;
        numOfDefinedClients = null;
        numOfConnectedClients = null;
        numOfServers = null;
        numOfDevices = null;
        numOfDomains = null;
        numOfPools = null;
        clusterState = null;
    }

    /**
     * Skips panels hidden or not applicable in this context, fills each remaining panel, and then
     * sets its dimming from the new counts.
     */
    @Override
    protected void populatePanelsWithInitialValuesFromModel() {
        for (DashboardPanelProperty panelKey : mainPanels) {
            if (!shouldPostDataForPanel(panelKey))
                continue;
            populateSpecificPanel(panelKey);
            setPanelDimmedOrNot(panelKey);
        }
    }

    /**
     * After the base pass, seeds the workload panels from the matrix's current counters for the
     * context, when it has any.
     */
    @Override
    protected void populatePanelsWithInitialValuesFromMatrix() {
        super.populatePanelsWithInitialValuesFromMatrix();

        final IMatrixRow row = matrix.getObjectCounters(context);
        if (row != null) {
            updateWorkloads(row);
        }
    }

    /**
     * Domain and pool counts here are read from the sets keyed by the `system` handle, not the
     * context. Each count is filled only while still null, and a missing set leaves it null.
     */
    protected void populateDomainsWithInitialValuesFromModel() {
        if (numOfDomains == null) {
            InterSet<ProtectionDomain> domainsSet = model.getSet(ProtectionDomain.class,
                    StructuralDataModel.stringKey(system, ProtectionDomain.class));
            if (domainsSet != null) {
                numOfDomains = domainsSet.size();
                post(new TextBinding(Domains, i18n.x("domains-number", numOfDomains)));
            }
        }

        if (numOfPools == null) {
            InterSet<StoragePool> poolsSet = model.getSet(StoragePool.class,
                    StructuralDataModel.stringKey(system, StoragePool.class));
            if (poolsSet != null) {
                numOfPools = poolsSet.size();
                post(new TextBinding(DomainsLegend, i18n.x("pools-number", numOfPools)));
            }
        }
    }

    /**
     * Inside a domain, counts the pools under the current context and shows them in the Pools
     * title.
     */
    protected void populatePoolsWithInitialValuesFromModel() {
        if (numOfPools == null) {
            InterSet<StoragePool> poolsSet = model.getSet(StoragePool.class,
                    StructuralDataModel.stringKey(context, StoragePool.class));
            if (poolsSet != null) {
                numOfPools = poolsSet.size();
                post(new TextBinding(Pools, i18n.x("pools-number-title", numOfPools)));
            }
        }
    }

    /**
     * Inside a pool, counts its devices; filled only while the count is null and the set exists.
     */
    protected void populateDevicesWithInitialValuesFromModel() {
        if (numOfDevices == null) {
            InterSet<Device> devicesSet = model.getSet(Device.class,
                    StructuralDataModel.stringKey(context, Device.class));
            if (devicesSet != null) {
                numOfDevices = devicesSet.size();
                post(new TextBinding(Devices, i18n.x("devices-number-title", numOfDevices)));
            }
        }
    }

    /**
     * Counts defined clients under the cluster handle and connected ones through the filter. When
     * the cluster object is missing, the counts keep their earlier values and are posted anyway,
     * possibly null.
     */
    protected void populateClientsWithInitialValuesFromModel() {
        com.emc.ecs.api.model.gen.System cluster = (com.emc.ecs.api.model.gen.System) model.getObject(system);
        if (cluster != null) {
            InterSet<Sdc> clientsSet = model.getSet(Sdc.class,
                    StructuralDataModel.stringKey(cluster.getHandle(), Sdc.class));
            connectedClientsFilter.setIsUpdated(false);
            numOfConnectedClients = connectedClientsFilter.get().size();
            numOfDefinedClients = clientsSet.size();
        }
        post(new TextBinding(ClientsLegend, i18n.x("defined-clients-number", numOfDefinedClients)));
        post(new TextBinding(Clients, i18n.x("connected-clients-number", numOfConnectedClients)));
    }

    /**
     * Reads volume counts from the matrix, using the same clamped mapped count as `updateVolumes`.
     * The legend uses the initial message, which has no capacity, because capacity arrives with
     * later rows.
     */
    protected void populateVolumesWithInitialValuesFromModel() {
        PollingResult volCounter = matrix.getCounter(context, Property.NUM_OF_VOLUMES);
        PollingResult unmappedCounter = matrix.getCounter(context, Property.NUM_OF_UNMAPPED_VOLUMES);
        if (volCounter != null && unmappedCounter != null &&
                volCounter.getCounter() != null && unmappedCounter.getCounter() != null) {

            numOfVolumes = volCounter.getCounter();
            numOfMappedVolumes = Math.max(0L, numOfVolumes - unmappedCounter.getCounter());

            post(new TextBinding(Volumes, i18n.x("volumes-number", numOfMappedVolumes)));
            post(new TextBinding(VolumesLegend, i18n.x("volumes-capacity-initial", numOfVolumes)));
        }
    }

    /**
     * Loads servers and devices together, and only when both are still null, so a count already
     * set by a set-change event blocks this reload.
     */
    protected void populateServersWithInitialValuesFromModel() {
        if (numOfServers == null && numOfDevices == null) {
            InterSet<Sds> serversSet = model.getSet(Sds.class,
                    StructuralDataModel.stringKey(context, Sds.class));
            if (serversSet != null) {
                numOfServers = serversSet.size();
                post(new TextBinding(Servers, i18n.x("servers-number", numOfServers)));
            }

            InterSet<Device> devicesSet = model.getSet(Device.class,
                    StructuralDataModel.stringKey(context, Device.class));
            if (devicesSet != null) {
                numOfDevices = devicesSet.size();
                post(new TextBinding(ServersLegend, i18n.x("devices-number", numOfDevices)));
            }
        }
    }

    /**
     * Capacity, Rebuild, Workload and Rebalance are left to matrix-driven updates.
     */
    protected void populateSpecificPanel(DashboardPanelProperty panelKey) {
        switch (panelKey) {
            case Volumes:
                populateVolumesWithInitialValuesFromModel();
                break;
            case Clients:
                populateClientsWithInitialValuesFromModel();
                break;
            case Servers:
                populateServersWithInitialValuesFromModel();
                break;
            case Domains:
                populateDomainsWithInitialValuesFromModel();
                break;
            case Pools:
                populatePoolsWithInitialValuesFromModel();
                break;
            case Devices:
                populateDevicesWithInitialValuesFromModel();
                break;
            case Mgmt:
                populateMgmtFromModel();
                break;

            case Capacity:
            case Rebuild:
            default:
                break;

        }
    }

    /**
     * Takes the cluster state and the four role address lists from the model root, then redraws
     * Mgmt. Filters are initialized here as well because Mgmt may be populated before any
     * set-change event arrives.
     */
    protected void populateMgmtFromModel() {
        com.emc.ecs.api.model.gen.System cluster = model.getRoot();
        if (cluster != null) {
            clusterState = cluster.getMdmClusterState();
            ips.put(ActorRole.Primary, cluster.getPrimaryMdmActorIpsList());
            ips.put(ActorRole.Secondary, cluster.getSecondaryMdmActorIpsList());
            ips.put(ActorRole.TieBreaker, cluster.getTiebreakerMdmActorIpsList());
            ips.put(ActorRole.Management, cluster.getMdmManagementIpsList());
            updateMgmtPanel();
        }

        if (!filtersInited)
            initFilters();
    }

    /**
     * True only when the context's exact class is a visible context for the panel and not one
     * where it reads "not applicable". For example, Clients in a pool context is visible but gets
     * no data.
     */
    private boolean shouldPostDataForPanel(DashboardPanelProperty panel) {
        return panelsShownInWhichContexts.get(panel).contains(context.getType()) &&
                (!panelsShowingNAInWhichContexts.containsKey(panel) ||
                        !panelsShowingNAInWhichContexts.get(panel).contains(context.getType()));
    }

    /**
     * The averages are cleared so samples from the old context do not mix into the new one.
     * Counters are nulled before panel values are reset, and alerts are reapplied after indicators
     * are cleared. Visibility and dimming are applied last, and a poll is requested so the new
     * context fills without waiting for the next cycle.
     */
    public void changeContext(Handle handle) {
        setContext(handle);
        clearAverageWorkloads();
        initFilters();
        resetControllerValues();
        resetPanelValues();
        setAlerts();
        addAndRemovePanelsAccordingToContext();
        toggleAllDimmings();
        tryToPollNow();
    }

    /**
     * Recomputes the alert indicators of all seven mapped panels for the new context.
     */
    private void setAlerts() {
        getAlertsForType(com.emc.ecs.api.model.gen.System.class);
        getAlertsForType(ProtectionDomain.class);
        getAlertsForType(Device.class);
        getAlertsForType(Sdc.class);
        getAlertsForType(Volume.class);
        getAlertsForType(Sds.class);
        getAlertsForType(StoragePool.class);
    }

    /**
     * Switches the context in the base class and immediately reposts a title that matches the new
     * handle.
     */
    @Override
    protected void setContext(Handle handle) {
        super.setContext(handle);
        setTitle(handle);
        post(new TitleBinding(title));
    }

    /**
     * System contexts get the main title, while domains and pools get a title with their virtual
     * name. Any other handle type leaves the title null.
     */
    private void setTitle(Handle handle) {
        String title = null;
        if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(handle.getType())) {
            title = i18n.x("dashboard-main-title");
        } else if (ProtectionDomain.class.isAssignableFrom(handle.getType())) {
            ProtectionDomain domain = (ProtectionDomain) model.getObject(handle);
            title = i18n.x("dashboard-domain-title", NameHelper.getPdName(domain, NameHelper.NameProperty.Virtual));
        } else if (StoragePool.class.isAssignableFrom(handle.getType())) {
            StoragePool pool = (StoragePool) model.getObject(handle);
            title = i18n.x("dashboard-pool-title", NameHelper.getSpName(pool, NameHelper.NameProperty.Virtual));
        }
        this.title = title;
    }

    /**
     * Does nothing until a panel is attached. It first sets the visibility of each main panel,
     * then marks not-applicable panels by clearing their value, showing "not applicable" on their
     * legend and keeping them always dimmed. In other contexts it undoes that marking.
     */
    private void addAndRemovePanelsAccordingToContext() {
        if (panel == null)
            return;

        for (DashboardPanelProperty panelKey : mainPanels) {
            showPanelIfContextIsOneOfTypes(panelKey, panelsShownInWhichContexts.get(panelKey));
        }

        for (DashboardPanelProperty panelKey : panelsShowingNAInWhichContexts.keySet()) {
            if (panelsShowingNAInWhichContexts.get(panelKey).contains(context.getType())) {
                post(new TextBinding(panelKey, null));
                post(new NotApplicableBinding(DashboardPanelProperty.valueOf(panelKey + "Legend"),
                        true, i18n.x("not-applicable")));
                panelsThatAreAlwaysDimmed.add(panelKey);
            } else {
                post(new NotApplicableBinding(DashboardPanelProperty.valueOf(panelKey + "Legend"),
                        false, i18n.x("not-applicable")));
                panelsThatAreAlwaysDimmed.remove(panelKey);
            }
        }
    }

    /**
     * Unlike `shouldPostDataForPanel`, this accepts subclasses of the listed context classes.
     */
    private void showPanelIfContextIsOneOfTypes(DashboardPanelProperty panelKey, Set<Class<? extends Handled>> classes) {
        boolean toShowPanel = false;
        for (Class clazz : classes) {
            if (clazz.isAssignableFrom(context.getType())) {
                toShowPanel = true;
                break;
            }
        }

        post(new VisibleBinding(panelKey, toShowPanel, VisibleBinding.InvisibilityType.SetPanelInvisible));
    }

    /**
     * Alert indicators are hidden before the base class resets the panel values.
     */
    @Override
    protected void resetPanelValues() {
        clearAlertsFromPanels();
        super.resetPanelValues();
    }

    /**
     * The connected-client filter exists only for a system context. The flag is set in every case,
     * so other contexts do not retry on each event.
     */
    private void initFilters() {
        if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(context.getType())) {
            connectedClientsFilter = new InterSetFilter<>(model, StructuralDataModel.stringKey(context, Sdc.class));
            connectedClientsFilter.addPredicate(system, new Predicate<Sdc>() {
                @Override
                public boolean apply(@Nullable Sdc sdc) {
                    return MdmConnectionState.MDM_CONNECTED.equals(sdc.getMdmConnectionState());
                }
            });
        }
        filtersInited = true;
    }


    /**
     * Read and Write are processed before Total, so the shared IOPS and bandwidth fields end up
     * holding the total values that the title uses.
     */
    protected void updateWorkloads(IMatrixRow row) {
        updateWorkload(row, PredefinedComputedProperty.ReadPrimaryWorkload, DashboardPanelProperty.ReadWorkloadIOPS, DashboardPanelProperty.ReadWorkloadBandwidth, DashboardPanelProperty.ReadWorkloadIOSize);
        updateWorkload(row, PredefinedComputedProperty.WritePrimaryWorkload, DashboardPanelProperty.WriteWorkloadIOPS, DashboardPanelProperty.WriteWorkloadBandwidth, DashboardPanelProperty.WriteWorkloadIOSize);
        updateWorkload(row, PredefinedComputedProperty.TotalPrimaryWorkload, DashboardPanelProperty.TotalWorkloadIOPS, DashboardPanelProperty.TotalWorkloadBandwidth, DashboardPanelProperty.TotalWorkloadIOSize);
    }

    /**
     * A missing cell or workload is logged and skipped without touching the panels. Otherwise
     * IOPS, bandwidth and IO size are posted to the column's own labels, and the sample is added
     * to its history.
     */
    private void updateWorkload(IMatrixRow row, PredefinedComputedProperty column, DashboardPanelProperty iops,
                                DashboardPanelProperty bandwidth, DashboardPanelProperty iosize) {
        CellValue<Workload> cellValue = (CellValue) row.get(column.getInstance());
        if (cellValue == null) {
            log.error("Got null for property " + column.getInstance());
            return;
        }

        Workload w = cellValue.getValue();
        if (w == null) {
            log.error("Got null for property " + column.getInstance());
            return;
        }

        workloadIOPS = w.getNumber();
        String iopsText =  i18n.formatIops(workloadIOPS);
        post(new TextBinding(iops, iopsText));

        workloadBandwidth = ScaledValue.scaleBinary(w.getWeight());
        String bandwidthText = i18n.x("bandwidth", workloadBandwidth.getValue(), workloadBandwidth.getScaleBinary());
        post(new TextBinding(bandwidth, bandwidthText));

		// running average
		long currentTime = System.currentTimeMillis();
		// Samples are stamped in milliseconds, while the 5-second throttle compares whole seconds.
		long currentSeconds = currentTime / 1000;

        if (PredefinedComputedProperty.ReadPrimaryWorkload.equals(column)) {
			latestReadWorkloads.push(new WorkloadAndTimestamp(w, currentTime));

			// Read and write each recompute the combined average at most once every 5 seconds. For
			// example, with the last update at second 100, a sample at second 104 is stored but
			// not averaged, and one at second 105 recomputes.
			if(currentSeconds >= previousReadAvgUpdateTimeInSeconds + 5){
				avgWorkloadBandwidth = computeAvgWorkload();
				previousReadAvgUpdateTimeInSeconds = currentSeconds;
			}
        } else if (PredefinedComputedProperty.WritePrimaryWorkload.equals(column)) {
			latestWriteWorkloads.push(new WorkloadAndTimestamp(w, currentTime));

			if(currentSeconds >= previousWriteAvgUpdateTimeInSeconds + 5){
				avgWorkloadBandwidth = computeAvgWorkload();
				previousWriteAvgUpdateTimeInSeconds = currentSeconds;
			}
        } else {
            // The title is redrawn before the new IOPS sample is added, so it shows the IOPS
            // average from the previous total sample. IOPS averages are recomputed on every total
            // sample, with no throttle.
            updateTotalWorkload();
            latestIops.push(new IOpsAndTimestamp(w.getNumber(), currentTime));

            avgIOps = computeAvgIOps();
            previousIopsUpdateTimeInSeconds = currentSeconds;
        }

        ScaledValue scaled = ScaledValue.scaleBinary(w.getSize());
        post(new TextBinding(iosize, i18n.x("workload-iosize", scaled.getValue(), scaled.getScaleBinary())));
    }

	/**
	 * Empties all three histories and zeroes the bandwidth average. `avgIOps` keeps its last value
	 * until the next total sample.
	 */
	private void clearAverageWorkloads(){
		latestReadWorkloads.clear();
		latestWriteWorkloads.clear();
		latestIops.clear();
		avgWorkloadBandwidth = ScaledValue.ZERO_BINARY;
	}

    /**
     * Adds this dashboard's labels to the defaults, using an empty string for each.
     */
    @Override
    protected void setDefaultValues() {
        super.setDefaultValues();
		DashboardPanelProperty[] labelKeys = new DashboardPanelProperty[]{
				Rebuild,
				RebuildScale,
				RebuildLegend,

				Rebalance,
				RebalanceScale,
				RebalanceLegend,

				Workload,
                WorkloadLegend,
                WorkloadLegend2,

				Clients,
				ClientsLegend,

				Volumes,
				VolumesScale,
				VolumesLegend,

				Servers,
				ServersLegend,

				Domains,
				Pools,
				DomainsLegend,

				MgmtLegend,

                ReadWorkloadBandwidth,
                ReadWorkloadIOPS,
                ReadWorkloadIOSize,

                WriteWorkloadBandwidth,
                WriteWorkloadIOPS,
                WriteWorkloadIOSize,

                TotalWorkloadBandwidth,
                TotalWorkloadIOPS,
                TotalWorkloadIOSize,

                RebuildIn,
                RebuildOut,
		};

		String defaultValue = "";
		for (DashboardPanelProperty key : labelKeys)
			defaultValues.put(key, defaultValue);
	}

	/**
	 * Returns zero until both histories have at least one sample. Otherwise it adds the read and
	 * write average rates, each worked out against the same current time, and scales the sum as a
	 * binary value.
	 */
	@SuppressWarnings("Duplicates")
	private ScaledValue computeAvgWorkload() {
		if (latestWriteWorkloads.size() == 0 || latestReadWorkloads.size() == 0) {
			return ScaledValue.ZERO_BINARY;
		}

		final long startTime = System.currentTimeMillis();

		double readAvgWorkload = calculateSpecificWorkload(latestReadWorkloads, startTime);
		double writeAvgWorkload = calculateSpecificWorkload(latestWriteWorkloads, startTime);

		return ScaledValue.scaleBinary(readAvgWorkload + writeAvgWorkload);
	}

	/**
	 * Walks newest first and sums total weight and seconds until a sample falls outside the
	 * window. The rate is weight divided by seconds: samples of 100 over 1 s and 300 over 1 s give
	 * 200 per second. When the summed seconds are zero, it returns 0 and trims nothing.
	 */
	@SuppressWarnings("Duplicates")
	private double calculateSpecificWorkload(LinkedList<WorkloadAndTimestamp> workloadList, long startTime) {
		double avgWeight = 0;
		double sumWeight = 0;
		int sumSeconds = 0;
		int indexOfFirstWorkload = 0;

		for (WorkloadAndTimestamp currentWorkloadAndTimestamp : workloadList) {
			final Workload currentWorkload = currentWorkloadAndTimestamp.getWorkload();
			// The millisecond difference is divided as a long, so ages are whole seconds; 10 999
			// ms counts as 10 s, and with a 10-second window a sample stops counting at 11 s.
			final double timeDiffInSeconds = ((startTime - currentWorkloadAndTimestamp.getTimestamp())/1000);

			// stop at the first workload older than the averaging period
			if (timeDiffInSeconds >= computeAvgWorkloadForHowManySeconds + 1) {
				break;
			}

			sumWeight += currentWorkload.getTotalWeight();
			sumSeconds += currentWorkload.getNumOfSeconds();
			indexOfFirstWorkload++;
		}

		if (sumSeconds > 0) {
			avgWeight = sumWeight / sumSeconds;

			// After the walk, entries from position count+1 onward are removed. For example, with
			// 3 samples in the window and 6 stored, positions 4 and 5 are dropped, leaving the
			// first out-of-window sample in the list.
			int indexOfFirstRedundantWorkload = indexOfFirstWorkload + 1;

			if (indexOfFirstRedundantWorkload < workloadList.size()) {
				// drop the workloads that are older than the averaging period
				workloadList.subList(indexOfFirstRedundantWorkload, workloadList.size()).clear();
			}
		}

		return avgWeight;
	}

    /**
     * Averages the IOPS samples inside the window by count rather than by seconds, with the same
     * stop rule and trimming as the bandwidth history. For example, samples of 100 and 300 give
     * 200.
     */
    private double computeAvgIOps() {
        final long startTime = System.currentTimeMillis();
        double avgIOps = 0;
        double sumIOps = 0;
        int indexOfFirstIOps = 0;

        for (IOpsAndTimestamp currentIOpsAndTimestamp : latestIops) {
            final double currentIOps = currentIOpsAndTimestamp.getIops();
            final double timeDiffInSeconds = ((startTime - currentIOpsAndTimestamp.getTimestamp())/1000);

            // stop at the first sample older than the averaging period
            if (timeDiffInSeconds >= computeAvgWorkloadForHowManySeconds + 1) {
                break;
            }

            sumIOps += currentIOps;
            indexOfFirstIOps++;
        }

        avgIOps = sumIOps / indexOfFirstIOps;

        int indexOfFirstRedundantWorkload = indexOfFirstIOps + 1;
        if (indexOfFirstRedundantWorkload < latestIops.size()) {
            // drop the samples that are older than the averaging period
            latestIops.subList(indexOfFirstRedundantWorkload, latestIops.size()).clear();
        }

        return avgIOps;

    }

    /**
     * Four layouts are chosen by the two flags, and the average counts as on the title only in the
     * advanced view. With IOPS on the title, the title shows current or average IOPS, and the
     * legends show the other IOPS figure and a bandwidth. With bandwidth on the title, the title
     * shows current or average bandwidth with its per-second unit, and the legends show the other
     * bandwidth and an IOPS figure.
     */
    protected void updateTotalWorkload() {
        if (isIopsOnTitle) {
            if (isAvgOnTitle && isAdvancedShown()) {
                post(new TextBinding(DashboardPanelProperty.Workload,
                        i18n.formatIops(avgIOps)));
                post(new TextBinding(WorkloadScale, i18n.x("WorkloadIOPS")));
                post(new TextBinding(WorkloadLegend,
                        i18n.x("workload-iops", workloadIOPS)));
                post(new TextBinding(WorkloadLegend2,
                        i18n.x("bandwidth", avgWorkloadBandwidth.getValue(), avgWorkloadBandwidth.getScaleBinary())));
            } else {
                post(new TextBinding(DashboardPanelProperty.Workload,
                        i18n.formatIops(workloadIOPS)));
                post(new TextBinding(WorkloadScale, i18n.x("WorkloadIOPS")));
                post(new TextBinding(WorkloadLegend,
                        i18n.x("workload-iops", avgIOps)));
                post(new TextBinding(WorkloadLegend2,
                        i18n.x("bandwidth", workloadBandwidth.getValue(), workloadBandwidth.getScaleBinary())));
            }
        } else {
            if (isAvgOnTitle && isAdvancedShown()) {
                post(new TextBinding(DashboardPanelProperty.Workload,
                        i18n.x("weight", avgWorkloadBandwidth.getValue())));
                post(new TextBinding(WorkloadScale, i18n.x("per-sec", avgWorkloadBandwidth.getScaleBinary())));
                post(new TextBinding(WorkloadLegend,
                        i18n.x("bandwidth", workloadBandwidth.getValue(), workloadBandwidth.getScaleBinary())));
                post(new TextBinding(WorkloadLegend2, i18n.x("workload-iops", avgIOps)));
            } else {
                post(new TextBinding(DashboardPanelProperty.Workload,
                        i18n.x("weight", workloadBandwidth.getValue())));
                post(new TextBinding(WorkloadScale, i18n.x("per-sec", workloadBandwidth.getScaleBinary())));
                post(new TextBinding(WorkloadLegend,
                        i18n.x("bandwidth", avgWorkloadBandwidth.getValue(), avgWorkloadBandwidth.getScaleBinary())));
                post(new TextBinding(WorkloadLegend2, i18n.x("workload-iops", workloadIOPS)));
            }
        }
    }

    /**
     * Shows a background job's rate as a scaled value with its per-second unit, and its remaining
     * capacity scaled on the legend.
     */
    protected void updateBGJob(DashboardPanelProperty key, DashboardPanelProperty scale, double w, DashboardPanelProperty legend, long c) {
        ScaledValue weight = ScaledValue.scaleBinary(w);
        post(new TextBinding(key, i18n.x("weight", weight.getValue())));
        post(new TextBinding(scale, i18n.x("per-sec", weight.getScaleBinary())));

        ScaledValue capacity = ScaledValue.scaleBinary(c);
        post(new TextBinding(legend, i18n.x("capacity-left", capacity.getValue(), capacity.getScaleBinary())));
    }

    /**
     * If either rebuild counter is missing from the row, the resulting NullPointerException is
     * caught and reported on standard error, and the panels keep their previous values.
     */
    protected void updateInOutRebuild(IMatrixRow row) {

        double out, in;
        try {
            out = new Workload(row.get(Property.BCK_REBUILD_WRITE_BWC).getBwCounter()).getWeight();
            in = new Workload(row.get(Property.FWD_REBUILD_WRITE_BWC).getBwCounter()).getWeight();


            post(new TextBinding(RebuildIn, i18n.formatAmount((long) in)));
            post(new TextBinding(RebuildOut, i18n.formatAmount((long) out)));

            // The rebuild flow parts show only while data moves in at least one direction and the
            // advanced view is on.
            final boolean show = (in > 0 || out > 0) && isAdvancedShown();
            post(new VisibleBinding(RebuildInPanel, show, VisibleBinding.InvisibilityType.SetPanelInvisible));
            post(new VisibleBinding(RebuildOutPanel, show, VisibleBinding.InvisibilityType.SetPanelInvisible));
            post(new VisibleBinding(RebuildInArrow, show, VisibleBinding.InvisibilityType.SetInvisible));
            post(new VisibleBinding(RebuildOutArrow, show, VisibleBinding.InvisibilityType.SetInvisible));

        } catch (NullPointerException e) {
            System.err.println("Row data is null. Couldn't update rebuild flow");
        }
    }

    /**
     * After the base handling, both jobs are redrawn using the same weight and capacity layout.
     */
    @Override
    protected void updateBGJobs(double rebuildWeight, long rebuildCapacity, double rebalanceWeight, long rebalanceCapacity) {
        super.updateBGJobs(rebuildWeight, rebuildCapacity, rebalanceWeight, rebalanceCapacity);

        updateBGJob(Rebuild, RebuildScale, rebuildWeight, RebuildLegend, rebuildCapacity);
        updateBGJob(Rebalance, RebalanceScale, rebalanceWeight, RebalanceLegend, rebalanceCapacity);
    }

    public ToggleAction getAvgSwitchAction() {
        return avgSwitchAction;
    }

    public ToggleAction getIopsSwitchAction() {
        return iopsSwitchAction;
    }

    public ToggleAction getNavAction() {
        return navAction;
    }

    private void setNavigationPanelVisibility(boolean show) {
        post(new VisibleBinding(NavPanel, show, VisibleBinding.InvisibilityType.SetPanelInvisible));
    }

    /**
     * Reads the action's selected state after the toggle and shows or hides the navigation panel
     * to match.
     */
    private ToggleAction createNavAction() {
        final ToggleAction action = new ToggleAction(i18n, "navigation", "nav", true, false, true, 2, 0) {
            @Override
            public void onActionPerformed(ActionEvent event) {
                setNavigationPanelVisibility(Boolean.TRUE.equals(getValue(SELECTED_KEY)));
            }
        };
        return action;
    }

	/**
	 * One bandwidth sample with its millisecond timestamp; the averaging reads the sample's total
	 * weight and seconds.
	 */
	private class WorkloadAndTimestamp {
		private Workload workload;
		private long timestamp;

		public WorkloadAndTimestamp(Workload workload, long timestamp) {
			this.workload = workload;
			this.timestamp = timestamp;
		}

		public Workload getWorkload() {
			return workload;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

    /**
     * One total-IOPS sample with its millisecond timestamp, used by `computeAvgIOps`.
     */
    private class IOpsAndTimestamp {
        private double iops;
        private long timestamp;

        public IOpsAndTimestamp(double iops, long timestamp) {
            this.iops = iops;
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        private double getIops() {
            return iops;
        }
    }

	public void setPreferredSize(Dimension preferredSize) {
		this.preferredSize = preferredSize;
	}

	public Dimension getPreferredSize() {
		return preferredSize;
	}

	/**
	 * Compares only the width against thresholds read from resource strings. If those held 1200
	 * for L and 900 for M, a width of 1000 would give M. A null size gives S, and a threshold
	 * string that is not a number makes `parseInt` throw.
	 */
	public DialogSize getRequiredSize() {
		if (preferredSize == null)
			return DialogSize.S;

		final int newWidth = preferredSize.width;
		final int newHeight = preferredSize.height;

		final DialogSize result;
		if (newWidth >= Integer.parseInt(i18n.x("maximize-dashboard-width-l"))) {
			result = DialogSize.L;
		} else if (newWidth >= Integer.parseInt(i18n.x("maximize-dashboard-width-m"))) {
			result = DialogSize.M;
		} else {
			result = DialogSize.S;
		}

		return result;
	}

	/**
	 * Clears and then sets the panel's dim state, and lets `toggleDimming` decide its final look
	 * from the current conditions.
	 */
	public void resetDimming(DashboardPanelProperty key) {
		dim(key, false);
		dim(key, true);
		toggleDimming(key);
	}
}
