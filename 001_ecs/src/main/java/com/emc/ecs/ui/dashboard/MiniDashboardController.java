/*
 * Feeds one bound dashboard panel and decides which of its four main panels are dimmed. The
 * constructor only prepares state. setPanel then attaches a panel, posts default and initial
 * values, subscribes to the event bus and polls once. After that, matrix rows for the current
 * context become donut, workload-text and background-job updates, and change events can replace
 * the system and context handles. Each row, change and inter-set event ends with a dimming pass.
 * That pass reads the shared lit-by-data and always-dimmed sets, the per-panel error states, the
 * dimming switch and the hovered panel. Every post is dropped while no panel is set.
 */
package com.emc.ecs.ui.dashboard;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.PredefinedComputedProperty;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.Workload;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.events.AlertAddedEvent;
import com.emc.ecs.model.events.AlertRemovedEvent;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.events.LoggedOnUserModifiedEvent;
import com.emc.ecs.model.events.SystemMismatchEvent;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.model.matrix.Subscription;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.ui.TitleBinding;
import com.emc.ecs.ui.components.DisconnectedGlassPane;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.dimming.DimmingController;
import com.emc.ecs.ui.dashboard.IBound.DonutBinding;
import com.emc.ecs.ui.dashboard.IBound.IconBinding;
import com.emc.ecs.ui.dashboard.IBound.NotApplicableBinding;
import com.emc.ecs.ui.dashboard.IBound.TextBinding;
import com.emc.ecs.ui.dashboard.IBound.TooltipBinding;
import com.emc.ecs.ui.dashboard.IBound.VisibleBinding;
import com.emc.ecs.ui.dashboard.MiniDashboardPanel.DashboardPanelProperty;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.frames.ExitAction;
import com.emc.ecs.ui.frames.ShowDashboardAction;
import com.emc.ecs.users.UserChangedEvent;
import com.emc.ecs.users.UsersService;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.Action;
import javax.swing.JPanel;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main class that knows how to bind information to the panel.
 *
 * As a DimmingController it decides which panels are dimmed and posts the requested dimming effect
 * using '''IBound.VisibleBinding'''.
 *
 * In addition it exposes all the actions relevant for the panel; they are created once, in the constructor.
 *
 */
// That's a huge class to handle a ton of different topics.
@SuppressWarnings({"PMD.GodClass", "PMD.TooManyMethods"})
public class MiniDashboardController implements DimmingController
{
    /**
     * all the error states a panel can be
     */
    public static enum PanelErrorState { Normal, Warning, Error, WarningAndError }

    // ==================== construction and initialization ============================

    /**
     * sets the services, creates the actions and initializes the dimming and default values state.
     */
    @Inject
    public MiniDashboardController(I18Ner i18n,
                                   @Core IEventBus bus,
                                   StructuralDataModel model,
                                   ExecutorService executor,
                                   FastChangingPropertyModel matrix,
                                   Handle context,
                                   ECSWindowManager manager,
                                   PreferencesService preferencesService,
                                   UsersService usersService,
                                   AlertServer alertServer)
    {
        // Field initializers have already run here, so context, prevContext and system hold the
        // System placeholder with a null id until this assignment replaces context.
        this.i18n = i18n;
        this.model = model;
        this.bus = bus;
        this.context = context;
        this.manager = manager;
        this.alertServer = alertServer;
        this.matrix = matrix;
        this.preferencesService = preferencesService;
        this.usersService = usersService;
        this.executor = executor;

        // Must run before createDimAction, because that action's initial state index is read from
        // dimmingOn.
        handleInitialPreferences();

        this.dimAction = createDimAction();
        this.donutLegendAction = createDonutLegendAction();
        this.maximizeAction = createMaximizeAction();
        this.exitAction = createExitAction();

        // Must precede setNoPanelsShouldBeLitAlways, which loops over mainPanels and would hit a
        // null array otherwise.
        initializeMainPanelKeys();

        setMatrixPropertiesToRequest();
        setDefaultValues();
        // context was already assigned above, so prevContext ends up as the same handle; the call
        // still updates system and, when the id is null, tries to resolve the system from the
        // model root.
        setContext(context);
        setNoPanelsShouldBeLitAlways();
    }

    protected void handleInitialPreferences()
    {
        // Only an explicit FALSE turns dimming off; a null or TRUE value keeps the default of
        // true.
        Boolean dimState = (Boolean) this.preferencesService.get(PreferenceKey.DimState).getValue();
        if (Boolean.FALSE.equals(dimState))
        {
            this.dimmingOn = false;
        }
    }

    public String getTitle() { return this.title; }

    /**
     * Sets the default values to be populated in the panel, until the app gets relevant data.
     */
    protected void setDefaultValues()
    {
        // The four workload labels start blank until the first total-workload update replaces
        // them.
        String defaultValue = "";
        DashboardPanelProperty labelKeys[] = { DashboardPanelProperty.Workload, DashboardPanelProperty.WorkloadScale,
                                               DashboardPanelProperty.WorkloadLegend, DashboardPanelProperty.WorkloadLegend2 };
        for (DashboardPanelProperty key : labelKeys)
        {
            this.defaultValues.put(key, defaultValue);
        }
    }

    protected void populatePanelWithDefaultValues()
    {
        // These keys come from setDefaultValues, so a subclass that adds entries there gets them
        // reset here as well.
        for (DashboardPanelProperty key : this.defaultValues.keySet())
        {
            post(new TextBinding(key, this.defaultValues.get(key)));
        }
        // the donut is not a text binding, so it is reset separately
        post(new DonutBinding(DashboardPanelProperty.Donut, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L));
    }

    protected void initializeMainPanelKeys()
    {
        this.mainPanels = new DashboardPanelProperty[] { DashboardPanelProperty.Workload, DashboardPanelProperty.Capacity,
                                                         DashboardPanelProperty.Rebalance, DashboardPanelProperty.Rebuild };
    }

    public FastChangingPropertyModel getMatrix() { return this.matrix;}

    public boolean isAdvancedShown()
    {

        // TRUE.equals makes a missing or null preference value count as the basic view.
        return Boolean.TRUE.equals(this.preferencesService.get(PreferenceKey.DashboardAdvancedView).getValue());
    }


    // ==================== event handling ============================

    protected void resetControllerValues() {}

    // MBassador delivers bus messages by parameter type, so each handle overload only receives its
    // own event class once subscribeToEvents has run.
    @Handler
    public void handle(Preference event)
    {
        handlePreferenceChangeEvent(event);
    }

    @Handler
    public void handle(AlertAddedEvent event)
    {
        handleAlertAddedEvent(event);
    }

    @Handler
    public void handle(AlertRemovedEvent event)
    {
        handleAlertRemovedEvent(event);
    }

    protected void handleAlertRemovedEvent(AlertRemovedEvent event)
    {
        // Requires the bound panel to be a MiniDashboardPanel; the cast is not guarded.
        MiniDashboardPanel miniDashboard = (MiniDashboardPanel) this.panel;
        miniDashboard.removeAlert(event.getRemovedAlert());
    }

    protected void handleAlertAddedEvent (AlertAddedEvent event)
    {
        MiniDashboardPanel miniDashboard = (MiniDashboardPanel) this.panel;
        miniDashboard.addAlert(event.getAddedAlert());
    }

    @Handler
    public void handle(UserChangedEvent event)
    {
        handleUserChangeEvent(event);
    }

    // Does nothing here; the empty protected hooks in this class are the override points for
    // subclasses.
    protected void handleUserChangeEvent(UserChangedEvent event)
    {}

    // perform initial logic of handling the preference that was changed.
    protected void handlePreferenceChangeEvent(Preference event)
    {}

    @Handler
    public void handle(LoggedOnUserModifiedEvent event)
    {
        // Compares the exact runtime class, so a subclass of MiniDashboardPanel never gets the
        // authentication glass pane from this handler.
        if (this.panel.getClass() == MiniDashboardPanel.class)
        {
            this.manager.showGlassPaneOnPanel((JPanel) this.panel, true, DisconnectedGlassPane.GlassPaneType.Authentication);
        }
    }

    @Handler
    public void handle (SystemMismatchEvent event)
    {
        if (this.panel.getClass() == MiniDashboardPanel.class)
        {
            this.manager.showGlassPaneOnPanel((JPanel) this.panel, true, DisconnectedGlassPane.GlassPaneType.SystemMismatch);
        }
    }

    @Handler
    public void handle(ConnectionEvent event)
    {
        handleConnectionEvent(event);
    }

    protected void handleConnectionEvent(ConnectionEvent event)
    {
        // Same exact-class check as above. Subclass panels ignore connection changes here, while
        // handleMatrixRow uses instanceof.
        if (this.panel.getClass() == MiniDashboardPanel.class)
        {
            if (event.getState() == ConnectionEvent.ConnectionState.Disconnected)
            {
                this.manager.showGlassPaneOnPanel((JPanel) this.panel, true, DisconnectedGlassPane.GlassPaneType.Disconnected);
                // On disconnect, the capacity legend is hidden and the toggle is unselected so
                // both agree. Maximize is also disabled until a non-disconnected state arrives.
                setLegendVisiblity(Boolean.FALSE);
                this.donutLegendAction.putValue(ToggleAction.SELECTED_KEY, Boolean.FALSE);
                this.maximizeAction.setEnabled(false);
            }
            else
            {
                this.manager.showGlassPaneOnPanel((JPanel) this.panel, false, DisconnectedGlassPane.GlassPaneType.Disconnected);
                this.maximizeAction.setEnabled(true);
            }
        }
    }

    // handles a row to update the values of a specific panel.
    @Handler
    public void handle(IMatrixRow row)
    {
        // Matrix data can change the lit-by-data and always-dimmed sets, so every main panel's
        // dimming is recomputed after the update.
        handleMatrixRow(row);
        toggleAllDimmings();
    }

    // calls update methods according to the matrix row depends on the current context.
    protected void handleMatrixRow(IMatrixRow row)
    {
        // Rows for any handle other than the current context are ignored, including rows that
        // arrive while the context still has a null id.
        if (row.getHandle().equals(this.context))
        {
            updateCapacity(row);
            updateBGJobs(row);

            if (this.panel instanceof MiniDashboardPanel)
            {
                // Uses instanceof, so subclasses of MiniDashboardPanel also get the workload text.
                updateTotalWorkload(row);
            }
        }
    }

    @Handler
    public void handle(ChangeEvent event)
    {
        handleChangeEvent(event);
        toggleAllDimmings();
    }

    // Sets the displayed cluster context.
    protected void setContext(Handle handle)
    {
        // prevContext keeps the handle being replaced, and system follows only when the new handle
        // is a System type.
        this.prevContext = this.context;
        this.context = handle;

        if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(handle.getType()))
        {
            this.system = handle;
        }

        // A null id means no concrete system is known yet. Example: the placeholder System/null
        // with a model root of id R resolves through setSystem to System/R, because the
        // placeholder context is itself a System.
        if (handle.getId() == null)
        {
            if (this.model.getRoot() != null)
            {
                setSystem(new Handle(com.emc.ecs.api.model.gen.System.class, this.model.getRoot().getId()));
            }
            else
            {
                log.debug("model.getRoot() returned null on setContext. Waiting for change event to discover system..");
            }
        }
    }

    // defines how to handle the discovery when getting a change event.
    protected void handleChangeEvent(ChangeEvent event)
    {
        // Every change event is checked, but only System-typed handles have any effect through
        // discoverCluster.
        discoverCluster(event.getHandle());
    }

    // Tries to set the system if the given handle indicates a system, and the context too.
    private void discoverCluster(Handle handle)
    {
        if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(handle.getType()))
        {
            setSystem(handle);
        }
    }

    // sets the system handle, and the context one too, if its root level.
    private void setSystem(Handle handle)
    {
        this.system = handle;

        // The context follows the system only while the context is itself System-typed, so a
        // context that points at a lower-level object is left alone.
        if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(this.context.getType()))
        {
            this.context = handle;
        }
    }


    @Handler
    public void handle(InterSetChangeEvent event)
    {
        handleInterSetChangeEvent(event);
        toggleAllDimmings();
    }

    // discovers the system from the handle of the changed set.
    protected void handleInterSetChangeEvent(InterSetChangeEvent event)
    {
        discoverCluster(event.getHandle());
    }

    protected void setNoPanelsShouldBeLitAlways()
    {
        // Workload and Capacity count as lit by data from the start, so toggleDimming never dims
        // them unless they join the always-dimmed set.
        this.panelsThatAreLitBecauseOfData.add(DashboardPanelProperty.Workload);
        this.panelsThatAreLitBecauseOfData.add(DashboardPanelProperty.Capacity);

        for (DashboardPanelProperty panel : this.mainPanels)
        {
            // Only the main panels get an error state. Any other key maps to null, which is not
            // Normal, so the non-forced dimming branch never dims it.
            this.panelsErrorStates.put(panel, PanelErrorState.Normal);
        }
    }


    // ==================== panel binding ============================

    public void setPanel(IBound panel)
    {
        // The order matters. Default values are posted before subscribing, so later bus updates
        // are not overwritten by them. Dimming is then applied to the new panel, and the poll runs
        // last.
        this.panel = panel;

        resetPanelValues();
        subscribeToEvents();
        toggleAllDimmings();
        post(new TitleBinding(this.title));

        tryToPollNow();
    }

    // poll AFTER the UI is initialized.
    protected void tryToPollNow()
    {
        // Any failure of either poll is logged at info level and swallowed, so binding the panel
        // still completes.
        try
        {
            MiniDashboardController.log.info("Trying to poll after context change");
            this.model.pollNow();
            this.matrix.pollNow();
            MiniDashboardController.log.info("Succeeded to poll after context change");
        }
        catch (Exception e)
        {
            MiniDashboardController.log.info("Failed to poll after context change", e);
        }
    }

    protected void subscribeToEvents()
    {
        this.bus.subscribe(this);
    }

    protected void resetPanelValues()
    {
        populatePanelWithDefaultValues();
        populateAlerts();
        // With no system id yet, only defaults and alerts are shown. The matrix subscription and
        // initial values wait for a later setPanel call.
        if (this.context.getId() != null)
        {
            setMatrixPropertiesRequest();
            populatePanelsWithInitialValuesFromModel();
            populatePanelsWithInitialValuesFromMatrix();
        }
    }

    private void populateAlerts()
    {
        // isAssignableFrom includes subclasses of MiniDashboardPanel, unlike the exact-class
        // checks in the connection and user handlers.
        if (MiniDashboardPanel.class.isAssignableFrom(this.panel.getClass()))
        {
            ((MiniDashboardPanel) this.panel).setAlerts(this.alertServer.getAlerts());
        }
    }

    protected void setMatrixPropertiesToRequest()
    {
        // Built once in the constructor. setMatrixPropertiesRequest depends on it being set before
        // any panel is bound.
        this.matrixPropertiesToRequest = new HashSet<>();
        this.matrixPropertiesToRequest.add(Property.NUM_OF_VOLUMES);
        this.matrixPropertiesToRequest.add(Property.NUM_OF_UNMAPPED_VOLUMES);
        this.matrixPropertiesToRequest.add(Property.MAX_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.PROTECTED_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.FAILED_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.SPARE_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.DEGRADED_FAILED_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.BCK_REBUILD_WRITE_BWC);
        this.matrixPropertiesToRequest.add(Property.FWD_REBUILD_WRITE_BWC);
        this.matrixPropertiesToRequest.add(Property.BCK_REBUILD_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.FWD_REBUILD_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.REBALANCE_WRITE_BWC);
        this.matrixPropertiesToRequest.add(Property.REBALANCE_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.PRIMARY_READ_BWC);
        this.matrixPropertiesToRequest.add(Property.PRIMARY_WRITE_BWC);
        this.matrixPropertiesToRequest.add(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB);
        this.matrixPropertiesToRequest.add(Property.CAPACITY_LIMIT_IN_KB);
        this.matrixPropertiesToRequest.add(Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB);
        this.matrixPropertiesToRequest.add(Property.AVAILABLE_FOR_THICK_ALLOCATION_IN_KB);
    }

    protected void setMatrixPropertiesRequest()
    {
        // Dropping this controller's earlier subscriptions first keeps a single subscription,
        // keyed to the current context, even when setPanel runs several times.
        this.matrix.removeAllSubscriptions(this);
        this.matrix.addSubscription(this, new Subscription(this.context, this.matrixPropertiesToRequest));
    }

    /**
     * Method used by setPanel on context change (i.e. on login) to takes values from the
     * object counters and populate the bound UI component.
     */
    protected void populatePanelsWithInitialValuesFromMatrix()
    {
        // The counters go through handle(IMatrixRow), the same path as bus rows, so the context
        // check and the dimming pass apply here too.
        if (this.matrix.getObjectCounters(this.context) != null)
        {
            handle(this.matrix.getObjectCounters(this.context));
        }
    }

    /**
     * does nothing because key components of the mini-dashboard are populated from the matrix properties in the setPanel method.
     */
    protected void populatePanelsWithInitialValuesFromModel()
    {}


    // ==================== helpers for data updates and view manipulation ============================

    protected void setPanelAlwaysLit(DashboardPanelProperty panel, boolean alwaysLit)
    {
        // A set, so marking a panel lit twice, or clearing one that was never lit, leaves it
        // unchanged.
        if (alwaysLit)
        {
            this.panelsThatAreLitBecauseOfData.add(panel);
        }
        else
        {
            this.panelsThatAreLitBecauseOfData.remove(panel);
        }
    }

    // Creates the exit action.
    private ToggleAction createExitAction()
    {
        // The anonymous override reads the controller's panel at call time. An action created in
        // the constructor, before any panel exists, therefore resolves the panel bound later. The
        // panel must be an ECSPanel for the cast.
        ToggleAction action = new ExitAction(this.i18n, this.manager,
                                             "mini-dashboard-close-tooltip",
                                             "mini-dashboard-close",
                                             true, false)
        {
            @Override
            public ECSPanel getPanel()
            {
                return (ECSPanel) MiniDashboardController.this.panel;
            }
        };
        return action;
    }

    private ToggleAction createMaximizeAction()
    {
        // Same late lookup of the bound panel as the exit action.
        ToggleAction action = new ShowDashboardAction(this.i18n, this.executor, this.manager,
                                                      "mini-dashboard-maximize-tooltip",
                                                      "mini-dashboard-maximize")
        {
            @Override
            public ECSPanel getPanel()
            {
                return (ECSPanel) MiniDashboardController.this.panel;
            }
        };
        return action;
    }

    // Creates the donut legend action
    private ToggleAction createDonutLegendAction()
    {
        ToggleAction action = new ToggleAction(this.i18n, "dashboard-Legend-tooltip",
                                               "dashboard-legend-icon", true, false,
                                               true)
        {
            @Override
            public void onActionPerformed(ActionEvent event)
            {
                // The legend is visible exactly when the toggle's SELECTED_KEY is TRUE; a null
                // value hides it.
                setLegendVisiblity(Boolean.TRUE.equals(getValue(ToggleAction.SELECTED_KEY)));
            }
        };

        return action;
    }

    private void setLegendVisiblity(Boolean visible)
    {
        post(new VisibleBinding(DashboardPanelProperty.CapacityLegend, visible,
                                VisibleBinding.InvisibilityType.SetPanelInvisible));
    }

    // Updates the dim action's tooltip and state and re-applies the dimming.
    protected void toggleDimActionWithoutSavingPreference(Action action, boolean dimmingOn)
    {
        // The tooltip describes the next click: with dimming on it offers the off tooltip, and
        // with dimming off it offers the on tooltip.
        action.putValue("tooltip", dimmingOn ? this.i18n.x("dimButtonOffTooltip") : this.i18n.x("dimButtonOnTooltip"));
        action.putValue("dimmingOn", dimmingOn);
        toggleAllDimmings();
    }

    // Creates the dim action.
    protected ToggleAction createDimAction()
    {
        // Passes a two-state count and a starting index of 0 when dimming is on and 1 when it is
        // off, taken from the preference that was already read.
        ToggleAction action = new ToggleAction(this.i18n, "dimButtonTooltip", "dashboard", true, false,
                                               true, 2,
                                               this.dimmingOn ? 0 : 1)
        {
            @Override
            public void onActionPerformed(ActionEvent event)
            {
                // The in-memory switch flips and is applied before saving. If saving the
                // preference fails, the switch stays flipped for this session and only a warning
                // is logged.
                MiniDashboardController.this.dimmingOn = !MiniDashboardController.this.dimmingOn;
                toggleDimActionWithoutSavingPreference(this, MiniDashboardController.this.dimmingOn);
                try
                {
                    MiniDashboardController.this.preferencesService.set(new Preference(PreferenceKey.DimState,
                                                                                      MiniDashboardController.this.dimmingOn));
                }
                catch (Exception e)
                {
                    MiniDashboardController.log.warn("couldn't save " + PreferenceKey.DimState + " preference.", e);
                }
            }
        };

        // Outside the anonymous class, this reads the controller's dimmingOn.
        action.putValue("dimmingOn", dimmingOn);
        return action;
    }

    // Toggles the dimming for all the dimming panels.
    protected void toggleAllDimmings()
    {
        // Covers only Workload, Capacity, Rebalance and Rebuild; other panel keys are dimmed only
        // by direct tryDimming calls.
        for (DashboardPanelProperty panel : this.mainPanels)
        {
            toggleDimming(panel);
        }
    }

    // Toggles the dimming for one panel, keeps the dimming constraints.
    public void toggleDimming(DashboardPanelProperty panel)
    {
        // Dimmed when always dimmed, or when the panel is Normal, not lit by data, dimming is on
        // and the panel is not hovered; always-dimmed panels force it. Example: idle Rebuild,
        // Normal, dimming on, hover None gives dimmed true, force true.
        tryDimming(panel,
                   this.panelsThatAreAlwaysDimmed.contains(panel) ||
                           (this.panelsErrorStates.get(panel) == PanelErrorState.Normal &&
                           !this.panelsThatAreLitBecauseOfData.contains(panel) &&
                           this.dimmingOn &&
                           this.hoveredPanel != panel),
                   this.panelsThatAreAlwaysDimmed.contains(panel),
                   false);
    }

    // define what are the case for a panel to be always dimmed.
    protected boolean isPanelAlwaysDimmed(DashboardPanelProperty panelKey)
    {
        // Workload, Capacity, Mgmt and any other key are never always dimmed; only Rebuild and
        // Rebalance depend on the stored job values.
        switch (panelKey)
        {
        case Workload:
            break;
        case Capacity:
            break;
        case Rebuild:
            // Exact zero comparison. Weight 0.0 with capacity 0 gives true; capacity 5 gives
            // false.
            return this.rebuildCapacity == 0 && this.rebuildWeight == 0;
        case Rebalance:
            return this.rebalanceCapacity == 0 && this.rebalanceWeight == 0;
        case Mgmt:
            return false;
        default:
            break;
        }

        return false;
    }

    // registers whether a panel should be always dimmed.
    protected void setPanelDimmedOrNot(DashboardPanelProperty panelKey)
    {
        // Reads the stored rebuild and rebalance values, so updateBGJobs stores them before
        // calling this.
        if (isPanelAlwaysDimmed(panelKey))
        {
            this.panelsThatAreAlwaysDimmed.add(panelKey);
        }
        else
        {
            this.panelsThatAreAlwaysDimmed.remove(panelKey);
        }
    }

    // dims or lights a single panel, keeping always dimmed, lit and error panels as they are; tracks the hovered panel.
    @Override
    public synchronized void tryDimming(final Object dimGroupKey, final boolean isDimmed, final boolean force,
                                        boolean dimmingBecauseOfMouseOver)
    {
        // Callers must pass a DashboardPanelProperty; any other key type fails the cast.
        DashboardPanelProperty dimGroupKeyCasted = (DashboardPanelProperty) dimGroupKey;
        // Lighting is skipped for always-dimmed panels, so hovering cannot light them. A dim
        // request goes through only when forced, or when dimming is on and the panel is neither
        // lit by data nor in a non-Normal error state.
        if (!isDimmed && !this.panelsThatAreAlwaysDimmed.contains(dimGroupKeyCasted)  ||
            isDimmed && (force || (this.dimmingOn && !this.panelsThatAreLitBecauseOfData.contains(dimGroupKey) &&
                         this.panelsErrorStates.get(dimGroupKey) == PanelErrorState.Normal)))
        {
            dim(dimGroupKeyCasted, isDimmed);
        }
        // The hovered panel is tracked even when no binding was posted, so toggleDimming later
        // keeps the hovered panel lit.
        if (dimmingBecauseOfMouseOver)
        {
            if (!isDimmed)
            {
                this.hoveredPanel = dimGroupKeyCasted;
            }
            else
            {
                this.hoveredPanel = DashboardPanelProperty.None;
            }
        }
    }

    // posts the dimming state of a single panel.
    protected void dim(DashboardPanelProperty dimGroupKey, boolean isDimmed)
    {
        // Dimming is sent as visibility with DimPanel, which affects the whole panel.
        // bindTextAndDimIfNeeded uses DimObject for a single element.
        post(new VisibleBinding(dimGroupKey,
                                !isDimmed,
                                VisibleBinding.InvisibilityType.DimPanel));
    }

    // posts the capacity values of the row to the donut.
    protected void updateCapacity(IMatrixRow row)
    {
        // Every listed cell and counter must be present. Otherwise the donut keeps its previous
        // values and an error is logged. The decreased-capacity cell is not part of this check and
        // falls back to zero below.
        if (row.get(Property.MAX_CAPACITY_IN_KB) != null &&
            row.get(Property.PROTECTED_CAPACITY_IN_KB) != null &&
            row.get(PredefinedComputedProperty.DegradedCapacityInKB.getInstance()) != null &&
            row.get(Property.FAILED_CAPACITY_IN_KB) != null &&
            row.get(Property.SPARE_CAPACITY_IN_KB) != null &&
            row.get(Property.MAX_CAPACITY_IN_KB).getCounter() != null &&
            row.get(Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB) != null &&
            row.get(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB) != null &&
            row.get(Property.CAPACITY_LIMIT_IN_KB) != null &&
            row.get(Property.PROTECTED_CAPACITY_IN_KB).getCounter() != null &&
            row.get(Property.FAILED_CAPACITY_IN_KB).getCounter() != null &&
            row.get(Property.SPARE_CAPACITY_IN_KB).getCounter() != null &&
            row.get(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB).getCounter() != null &&
            row.get(Property.CAPACITY_LIMIT_IN_KB).getCounter() != null &&
            row.get(Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB).getCounter() != null)
        {
            long totalValue = row.get(Property.MAX_CAPACITY_IN_KB).getCounter();
            long goodValue = row.get(Property.PROTECTED_CAPACITY_IN_KB).getCounter();
            CellValue<Long> cell = (CellValue<Long>)row.get(PredefinedComputedProperty.DegradedCapacityInKB.getInstance());
            long degradedValue = cell == null ? 0L : cell.getValue();
            long unavailableValue = row.get(Property.FAILED_CAPACITY_IN_KB).getCounter();
            long spareValue = row.get(Property.SPARE_CAPACITY_IN_KB).getCounter();
            long unavailableUnusedValue = row.get(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB).getCounter();
            cell = (CellValue<Long>)row.get(PredefinedComputedProperty.DecreasedCapacity.getInstance());
            Long decreasedValue = cell == null ? 0L : cell.getValue();

            Long snapCapInUse = row.get(Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB).getCounter();
            long snapshotValue = snapCapInUse == null ? 0L : snapCapInUse;

            // The argument order is total, protected, degraded, failed, spare, unreachable unused,
            // decreased, snapshot, matching the zero donut posted with the defaults.
            post(new DonutBinding(DashboardPanelProperty.Donut, totalValue, goodValue, degradedValue, unavailableValue,
                                      spareValue, unavailableUnusedValue,
                                      decreasedValue == null ? 0L : decreasedValue, snapshotValue));
        }
        else
        {
            MiniDashboardController.log.error("Tried to update capacity but one of the counters returned null.");
        }
    }

    // get the background tasks rates from the statistics model and update the view accordingly.
    protected void updateBGJobs(IMatrixRow row)
    {
        CellValue<Double> rebuildWeight = (CellValue<Double>)row.get(PredefinedComputedProperty.RebuildWeight.getInstance());
        CellValue<Long> rebuildCapacity = (CellValue<Long>)row.get(PredefinedComputedProperty.RebuildCapacity.getInstance());

        // A missing rebuild value makes the method return before rebalance is read, so the stored
        // job values and both panels' lit and dimmed state stay as they were.
        if (rebuildCapacity == null || rebuildCapacity.getValue() == null || rebuildWeight == null || rebuildWeight.getValue() == null)
        {
            MiniDashboardController.log.debug("Got rebuild null. Not updating BG job");
            return;
        }

        if (row.get(Property.REBALANCE_WRITE_BWC) == null || row.get(Property.REBALANCE_CAPACITY_IN_KB) == null)
        {
            MiniDashboardController.log.debug("Got rebalance null. Not updating BG job");
            return;
        }

        PollingResult.ImmutableBandwidthCounter rebalance = row.get(Property.REBALANCE_WRITE_BWC).getBwCounter();
        // The rebalance weight comes from the write bandwidth counter, reduced through
        // Workload.normalize with the Weight atom; a null result also stops the update.
        Double rebalanceWeight = Workload.normalize(rebalance, Workload.BWCAtom.Weight);
        Long rebalanceCapacity = row.get(Property.REBALANCE_CAPACITY_IN_KB).getCounter();

        if (rebalanceWeight == null || rebalanceCapacity == null)
        {
            MiniDashboardController.log.debug("Got rebuild null. Not updating BG job");
            return;
        }

        updateBGJobs(rebuildWeight.getValue(), rebuildCapacity.getValue(),
                     rebalanceWeight, rebalanceCapacity);
    }

    protected void updateBGJobs(double rebuildWeight, long rebuildCapacity, double rebalanceWeight, long rebalanceCapacity)
    {
        // Any positive value marks a panel lit by data. Example: weight 0.0 and capacity 0 clears
        // it; weight 0.5 and capacity 0 sets it. A negative value is neither lit nor always
        // dimmed.
        setPanelAlwaysLit(DashboardPanelProperty.Rebuild, (rebuildWeight > 0 || rebuildCapacity > 0));
        setPanelAlwaysLit(DashboardPanelProperty.Rebalance, (rebalanceWeight > 0 || rebalanceCapacity > 0));

        // Stored before the always-dimmed check below, because isPanelAlwaysDimmed reads these
        // fields rather than the arguments.
        this.rebuildWeight = rebuildWeight;
        this.rebuildCapacity = rebuildCapacity;
        this.rebalanceWeight = rebalanceWeight;
        this.rebalanceCapacity = rebalanceCapacity;

        setPanelDimmedOrNot(DashboardPanelProperty.Rebuild);
        setPanelDimmedOrNot(DashboardPanelProperty.Rebalance);
    }

    protected void updateTotalWorkload(IMatrixRow row)
    {
        CellValue<Workload> cell = (CellValue<Workload>)row.get(PredefinedComputedProperty.TotalPrimaryWorkload.getInstance());
        if (cell != null && cell.getValue() != null)
        {
            Workload w = cell.getValue();
            // The scaled value is kept in workloadBandwidth. Its number and its binary scale go to
            // two separate labels through the weight and per-sec messages.
            this.workloadBandwidth = ScaledValue.scaleBinary(w.getWeight());
            post(new TextBinding(DashboardPanelProperty.Workload, this.i18n.x("weight", this.workloadBandwidth.getValue())));
            post(new TextBinding(DashboardPanelProperty.WorkloadScale, this.i18n.x("per-sec", this.workloadBandwidth.getScaleBinary())));
        }
        else
        {
            MiniDashboardController.log.error("Got null for TotalPrimaryWorkload property");
        }
    }

    // ==================== accessor of actions to be used by the view components ============================

    public ToggleAction getDimAction() { return this.dimAction; }

    public ToggleAction getDonutLegendAction() { return this.donutLegendAction; }

    public ToggleAction getMaximizeAction() { return this.maximizeAction; }

    public ToggleAction getExitAction() { return this.exitAction; }

    // ==================== helper methods ============================

    // performs the logic of setting a panel's text and visibility accordingly
    protected void bindTextAndDimIfNeeded(DashboardPanelProperty key, String text, boolean isDimmed)
    {
        // Posts the text, then shows the element, or dims only that element when isDimmed is true.
        if (this.panel == null) return;
        post(new TextBinding(key, text));
        post(new VisibleBinding(key, !isDimmed,
                                VisibleBinding.InvisibilityType.DimObject));
    }

    // posts a binding to the panel, if one is set.
    protected void post(TextBinding textBinding)
    {
        // Every post overload returns silently while no panel is set, so anything sent before
        // setPanel is lost and is only restored by resetPanelValues.
        if (this.panel == null) return;
        this.panel.set(textBinding);
    }

    protected void post(TitleBinding titleBinding)
    {
        if (this.panel == null) return;
        this.panel.set(titleBinding);
    }

    protected void post(NotApplicableBinding naBinding)
    {
        if (this.panel == null) return;
        this.panel.set(naBinding);
    }

    protected void post(IconBinding iconBinding)
    {
        if (this.panel == null) return;
        this.panel.set(iconBinding);
    }

    protected void post(TooltipBinding tooltipBinding)
    {
        if (this.panel == null) return;
        this.panel.set(tooltipBinding);
    }

    protected void post(DonutBinding donutBinding)
    {
        if (this.panel == null) return;
        this.panel.set(donutBinding);
    }

    protected void post(VisibleBinding visibleBinding)
    {
        if (this.panel == null) return;
        this.panel.set(visibleBinding);
    }

    // ==================== fields ============================

    protected final StructuralDataModel model;
    protected final FastChangingPropertyModel matrix;
    protected final ECSWindowManager manager;
    protected final I18Ner i18n;
    protected final ToggleAction dimAction;
    protected final ToggleAction donutLegendAction;
    protected final ToggleAction maximizeAction;
    protected final ToggleAction exitAction;
    protected final com.emc.ecs.util.pref.PreferencesService preferencesService;
    protected final UsersService usersService;

    // A System-typed placeholder with a null id. prevContext and context start as this same
    // object, which the null-id checks in setContext and resetPanelValues rely on.
    protected com.emc.ecs.api.model.Handle system = new Handle(com.emc.ecs.api.model.gen.System.class, null);
    protected com.emc.ecs.api.model.Handle prevContext = this.system;
    protected com.emc.ecs.api.model.Handle context = this.system;

    // The last values taken from a matrix row; isPanelAlwaysDimmed decides the Rebuild and
    // Rebalance always-dimmed state from them.
    protected double rebalanceWeight;
    protected long rebalanceCapacity;
    protected double rebuildWeight;
    protected long rebuildCapacity;

    protected String title;
    protected ScaledValue definedVolumeCapacity = ScaledValue.ZERO_BINARY;
    protected ScaledValue freeVolumeCapacity = ScaledValue.ZERO_BINARY;
    protected ScaledValue workloadBandwidth = ScaledValue.ZERO_BINARY;
    // Panels with current data activity; toggleDimming and tryDimming never dim them unless
    // forced.
    protected Set<DashboardPanelProperty> panelsThatAreLitBecauseOfData = Sets.newHashSet();
    // Panels with no background-job activity; they are forced dim and cannot be lit by hovering.
    protected Set<DashboardPanelProperty> panelsThatAreAlwaysDimmed = Sets.newHashSet();
    // Holds only the main panels, all Normal in the shown code. Any other state would keep a panel
    // lit against the dimming switch.
    protected Map<DashboardPanelProperty, PanelErrorState> panelsErrorStates = Maps.newEnumMap(DashboardPanelProperty.class);
    protected Map<DashboardPanelProperty, String> defaultValues = Maps.newEnumMap(DashboardPanelProperty.class);
    // Boxed, but always assigned a non-null value in the shown code, so the unboxing in the
    // dimming checks does not fail.
    protected Boolean dimmingOn = true;
    // None means no panel is hovered; tryDimming updates it only for mouse-over calls.
    protected DashboardPanelProperty hoveredPanel = DashboardPanelProperty.None;
    protected DashboardPanelProperty[] mainPanels; // populated internally, no need to inject.


    // Stays null until setPanel. The handlers that cast or call getClass on it assume a panel has
    // been bound first.
    protected IBound panel;
    protected IEventBus bus;

    // Filled by setMatrixPropertiesToRequest and sent with the context whenever the subscription
    // is renewed.
    protected Set<com.emc.ecs.api.net.gen.Property> matrixPropertiesToRequest;

    protected final AlertServer alertServer;
    protected final ExecutorService executor;

    protected static final Logger log = LoggerFactory.getLogger(MiniDashboardController.class);

}
