package com.emc.ecs.ui.frames;

import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.ProtoMetadata;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.events.ModelUpdateCompleteEvent;
import com.emc.ecs.ui.components.ECSPanelProperty;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.dashboard.DashboardController;
import com.emc.ecs.ui.dashboard.IBound;
import com.emc.ecs.ui.util.UIUtil;
import com.emc.ecs.users.User;
import com.emc.ecs.users.UserChangedEvent;
import com.emc.ecs.users.UsersService;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;

import net.engio.mbassy.listener.Handler;

/**
 * class ECSHeaderController
 *
 * This class controls the ECSHeaderPanel.
 * This controller also holds the ECSMainPanel that is set on it.
 */
public class ECSHeaderController implements ECSMainPanel.NavActionCustomizer {
    public static final ActivityCentersPanel.ActivityCenter DEFAULT_ACTIVITY_CENTER =
            ActivityCentersPanel.ActivityCenter.Dashboard;
    protected final I18Ner i18n;
    protected ToggleAction navAction;
    protected final ToggleAction logoutAction;
    protected final ToggleAction dropdownAction;
    protected final ToggleAction showPreferencesAction;
    protected final ToggleAction showAboutAction;
    protected final ECSWindowManager manager;
    protected final StructuralDataModel model;
    protected final ProtoMetadata meta;
    protected final IEventBus bus;
    protected final UsersService usersService;

    protected DashboardController dashboardController;
    protected ToggleAction alertsAction;

    protected ECSHeaderPanel panel;
    private ECSMainPanel mainPanel;
    private LinkedList<ToggleAction> list;
    private String userName;
    private Boolean readOnlyMode;

    /**
     * Constructor. Sets i18n, model, manager and services, initializes actions
     * and subscribes to the bus.
     *
     * @param i18n
     * @param manager
     * @param model
     * @param usersService -
     */
    @Inject
    public ECSHeaderController(I18Ner i18n, ECSWindowManager manager, StructuralDataModel model,
                               UsersService usersService, @Core IEventBus bus, ProtoMetadata meta) {
        this.i18n = i18n;
        this.manager = manager;
        this.model = model;
        this.bus = bus;
        this.usersService = usersService;
        this.meta = meta;
        logoutAction = createLogoutAction();
        dropdownAction = createDropdownAction();
        showPreferencesAction = createPreferencesAction();
        showAboutAction = createAboutAction();

        // Subscribed before any panel is set; post() drops bindings until setPanel runs.
        bus.subscribe(this);
    }

    /**
     * Sets the header panel and updates the user label.
     *
     * @param panel
     */
    public void setPanel(ECSHeaderPanel panel) {
        this.panel = panel;
        // The user label is posted only if a current user exists.
        updateUser();
    }

    /**
     * Sets the ecs main panel. The panel holds the center panel.
     * If it is an activity centers panel, the default activity center is shown.
     *
     * @param mainPanel    on which the central panel is displayed.
     */
    public void setMainPanel(ECSMainPanel mainPanel) {
        this.mainPanel = mainPanel;
        if (mainPanel instanceof ActivityCentersPanel) {
            ((ActivityCentersPanel) mainPanel).setActivityCenter(DEFAULT_ACTIVITY_CENTER);
        }
    }

    private void updateUser() {
        User user = usersService.getCurrentUser();
        if (user != null) {
            userName = i18n.x("user-and-role", user.getName(), i18n.x(user.getUserRole()));
            // readOnlyMode stays null until a current user is found here.
            readOnlyMode = this.model.getRoot().getRemoteReadOnlyLimitState();
            post(new IBound.TextBinding(
                    ECSPanelProperty.UserLabel,
                    getUserString()));
        }
    }

    @Handler
    public void handle(ModelUpdateCompleteEvent event) {
        // Re-posts the label only when the read-only state changes, not on every model update.
        if (readOnlyMode != model.getRoot().getRemoteReadOnlyLimitState()) {
            readOnlyMode = model.getRoot().getRemoteReadOnlyLimitState();
            post(new IBound.TextBinding(
                    ECSPanelProperty.UserLabel,
                    getUserString()));
        }
    }

    private String getUserString() {
        // Both null and false count as writable and show the plain user string.
        if (!Boolean.TRUE.equals(readOnlyMode)) {
            return userName;
        } else {
            return i18n.x("UserReadOnlyFormat", userName);
        }
    }

    @Handler
    public void handle(UserChangedEvent event) {
        // Caches the new user's name so later read-only changes keep this text. The role is not
        // known yet: the login sets the user before the server answers.
        userName = event.getUser().getName();
        post(new IBound.TextBinding(
                ECSPanelProperty.UserLabel,
                getUserString()));
    }


    private ToggleAction createLogoutAction() {
        final LogoutAction action = new LogoutAction(i18n, manager, model, false);
        return action;
    }

    private ToggleAction createPreferencesAction() {
        final ToggleAction action = new ShowPreferencesAction(i18n, manager, false);
        return action;
    }

    private ToggleAction createAboutAction() {
        final ToggleAction action = new ShowAboutAction(i18n, manager, false);
        return action;
    }

    /**
     * creates the dropdown button action.
     *
     * @return the toggle action of the dropdown button.
     */
    private ToggleAction createDropdownAction() {
        final ToggleAction action =
                new ToggleAction(i18n, "dashboard-dropdown-tooltip",
                                 "dashboard-dropdown",
                                 true,
                                 false,
                                 true,
                                 2,
                                 0) {
                    public void onActionPerformed(ActionEvent event) {
                        // Button mode 1 shows the menu; any other mode hides it.
                        setDropdownMenuVisibility(buttonMode == 1);
                    }
                };
        return action;
    }

    private void setDropdownMenuVisibility(boolean show) {
        // Requires setPanel to have run first.
        panel.showMenu(show);
    }

    public ToggleAction getNavAction() {
        // With no nav action set, each call returns a new action that does nothing.
        return navAction != null ? navAction : new ToggleAction(i18n, null, "nav", true, false, true, 2, 0) {
            public void onActionPerformed(ActionEvent event) {

            }
        };
    }

    public ToggleAction getLogoutAction() {
        return logoutAction;
    }

    public ToggleAction getDropdownAction() {
        return dropdownAction;
    }

    public ToggleAction getShowPreferencesAction() {
        return showPreferencesAction;
    }

    public ToggleAction getShowAboutAction() {
        return showAboutAction;
    }

    /**
     * Sets the property on the panel, if one is set.
     *
     * @param textBinding property to set.
     */
    protected void post(IBound.TextBinding textBinding) {
        if (panel == null) return;
        panel.set(textBinding);
    }

    /**
     * Sets the property on the panel, if one is set.
     *
     * @param visibleBinding property to set.
     */

    protected void post(IBound.VisibleBinding visibleBinding) {
        if (panel == null) return;
        panel.set(visibleBinding);
    }

    /**
     * Create a list of toggle actions that will set the corresponding activity center.
     */
    public List<ToggleAction> getActivityActions() {
        // Each call rebuilds the list and replaces the one setButtonClicked dims, so actions from
        // earlier calls are no longer dimmed.
        list = Lists.newLinkedList();
        for (final ActivityCentersPanel.ActivityCenter activity : ActivityCentersPanel.ActivityCenter.values()) {
            final ToggleAction action = new ToggleAction(i18n, null, "button", false, true, false) {
                @Override
                public void onActionPerformed(ActionEvent event) {
                    // Clicks are ignored unless the main panel is an activity centers panel.
                    // Popups close first, buttons are dimmed, the center switches, and then the
                    // panel customizes this controller for the new center.
                    if (mainPanel instanceof ActivityCentersPanel) {
                        UIUtil.dismissPopups();
                        setButtonClicked(this);
                        ((ActivityCentersPanel) mainPanel).setActivityCenter(activity);
                        mainPanel.customize(ECSHeaderController.this);
                    }
                }
            };
            // The key is the simple class name, "ActivityCenter".
            action.putValue(ActivityCentersPanel.ActivityCenter.class.getSimpleName(), activity);
            // Only the default center starts undimmed, matching the center setMainPanel shows.
            action.putValue("isDimmed", activity != DEFAULT_ACTIVITY_CENTER);
            if (activity == ActivityCentersPanel.ActivityCenter.Alerts) {
                alertsAction = action;
            }
            list.add(action);
        }
        return list;
    }

    /**
     * Dims all the buttons besides the one that was clicked.
     *
     * @param toggleAction to set as enabled.
        */
    public void setButtonClicked(ToggleAction toggleAction) {
        // Requires getActivityActions to have run; list is null before that.
        for (final Action other : list) {
            other.putValue("isDimmed", other != toggleAction);
        }
    }

    public void set(ToggleAction navAction) {
        this.navAction = navAction;
        // Requires setPanel to have run first.
        panel.setMenuAction(navAction);
    }

    public void setAlertsClicked() {
        // alertsAction is null until getActivityActions has run.
        setButtonClicked(alertsAction);
    }

}
