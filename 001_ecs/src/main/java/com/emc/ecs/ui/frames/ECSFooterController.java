/*
 * Feeds the footer panel with alerts, clock visibility and text or visibility bindings, and
 * supplies a minimize action. setPanel must run first: it loads the alerts the AlertServer already
 * holds, subscribes to the bus, and then applies the ShowClock preference. After that, alert added
 * or removed events go straight to the panel, and Preference events for ShowClock update the
 * clock. The minimize action shows the mini dashboard and hides the main panel given through
 * setMainPanel.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.events.AlertAddedEvent;
import com.emc.ecs.model.events.AlertRemovedEvent;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.dashboard.IBound;
import com.emc.ecs.users.UsersService;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECSFooterController {
	protected final I18Ner i18n;
	protected final ECSWindowManager manager;
	protected final StructuralDataModel model;
	protected final IEventBus bus;
	protected final UsersService usersService;
	protected final AlertServer alertServer;
	protected ECSMainPanel mainPanel;

	private final ToggleAction minimizeAction;

	protected ECSFooterPanel panel;

	private static final Logger log = LoggerFactory.getLogger(ECSFooterController.class);

	private Boolean showClock;
	private PreferencesService preferencesService;

	@Inject
	public ECSFooterController(I18Ner i18n, ECSWindowManager manager, StructuralDataModel model,
			UsersService usersService, @Core IEventBus bus, AlertServer alertServer,
			PreferencesService preferencesService) {
		this.i18n = i18n;
		this.manager = manager;
		this.model = model;
		this.bus = bus;
		this.alertServer = alertServer;
		this.usersService = usersService;
		this.preferencesService = preferencesService;

		// Built once, so getMinimizeAction always returns this same instance.
		minimizeAction = createMinimizeAction();
	}

	public void setPanel(ECSFooterPanel panel) {
		this.panel = panel;

		log.info("Setting initial alerts for footer:");

		// The current alerts are loaded before subscribing; alerts that change after this arrive
		// through the added and removed handlers.
		panel.setAlerts(alertServer.getAlerts());

		log.info("subscribing to events");

		bus.subscribe(this);

		setClockShown();
	}

	private void setClockShown() {
		// With no stored ShowClock preference the clock is shown; a stored value is cast to
		// Boolean.
		if (preferencesService.get(PreferenceKey.ShowClock) != null) {
			this.showClock = (Boolean) preferencesService.get(PreferenceKey.ShowClock).getValue();
		} else {
			this.showClock = true;
		}
		this.panel.setClockVisible(showClock);
	}

	public void setMainPanel(ECSMainPanel mainPanel) {
		this.mainPanel = mainPanel;
	}

	private ToggleAction createMinimizeAction() {
		ToggleAction action = new ToggleAction(i18n, "minimize-icon-tooltip", "minimize-icon", true, false, false) {
			// Hiding casts mainPanel to ActivityCentersPanel, so the panel passed to setMainPanel
			// must be of that type.
			@Override
			public void onActionPerformed(ActionEvent event) {
				// show other dashboard
				manager.showMiniDashboard();
				// hide current dashboard
				manager.hide((ActivityCentersPanel) mainPanel);
			}
		};

		return action;
	}

	@Handler
	protected void handle(Preference event) {
		// Preferences with any other key are ignored; the panel null check lets the flag update
		// even when no panel is set.
		if (event.getKey() == PreferenceKey.ShowClock) {
			this.showClock = (Boolean) event.getValue();
			if (panel != null)
				panel.setClockVisible(showClock);
		}
	}

	@Handler
	public void handle(AlertAddedEvent event) {
		log.debug("Alert added: " + event);
		// No null check is needed because the bus subscription only happens in setPanel, after the
		// panel is assigned.
		panel.addAlert(event.getAddedAlert());
	}

	@Handler
	public void handle(AlertRemovedEvent event) {
		log.debug("Alert removed: " + event);
		panel.removeAlert(event.getRemovedAlert());
	}

	public ToggleAction getMinimizeAction() {
		return minimizeAction;
	}

	protected void post(IBound.TextBinding textBinding) {
		// Bindings posted before setPanel are dropped, not queued.
		if (panel == null)
			return;

		panel.set(textBinding);
	}

	protected void post(IBound.VisibleBinding visibleBinding) {
		if (panel == null)
			return;

		panel.set(visibleBinding);
	}
}
