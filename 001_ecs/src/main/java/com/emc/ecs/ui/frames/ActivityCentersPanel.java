/*
 * Fills the main window with one activity center at a time (dashboard, backend or alerts) by
 * swapping the matching ECSMainPanel into a fixed-size MigLayout. The panels sit in an EnumMap.
 * setActivityCenter removes the current panel and adds the next, and the title customizer moves
 * with it, so only the panel on screen holds it. One property-change listener on the dashboard and
 * the footer switches to alerts when NAVIGATE_TO_ALERTS becomes true. After each resize the
 * dashboard is rebuilt from its provider when its dialog sizes are unknown or differ. Bus events
 * show glass panes for disconnection, login change and system mismatch, and a poison pill disposes
 * the panel.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.events.LoggedOnUserModifiedEvent;
import com.emc.ecs.model.events.SystemMismatchEvent;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.ui.alerts.AlertsPanel;
import com.emc.ecs.ui.backend.BackendPanel;
import com.emc.ecs.ui.components.DisconnectedGlassPane;
import com.emc.ecs.ui.dashboard.DashboardController;
import com.emc.ecs.ui.dashboard.DashboardPanel;
import com.emc.ecs.ui.events.PoisonPillEvent;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.engio.mbassy.listener.Handler;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityCentersPanel extends JPanel implements ECSMainPanel {

	private static final Logger log = LoggerFactory.getLogger(ActivityCentersPanel.class);

	/**
	 * Created once and shared, so it can be detached from a replaced dashboard before the new one
	 * is given it.
	 */
	private final PropertyChangeListener alertsNavListener;
	private final Map<ActivityCenter, ECSMainPanel> panels;
	private ECSWindowManager.ITitleCustomizer titleCustomizer;
	/**
	 * Null until the first setActivityCenter call; EnumMap.get(null) returns null, so there is no
	 * current panel to remove before then.
	 */
	private ActivityCenter activityCenter;
	private ECSHeaderController headerController;
	public static final String NAVIGATE_TO_ALERTS = "NAVIGATE_TO_ALERTS";
	private ECSFooterPanel footerPanel;
	private final ECSWindowManager manager;
	private final IEventBus bus;
	private JComponent injectedFooter;

	public enum ActivityCenter {
		Dashboard, Backend, Alerts;
	}

	@Inject
	public ActivityCentersPanel(final I18Ner i18n, final Provider<DashboardPanel> dashboards, BackendPanel backend,
			AlertsPanel alerts, @Core IEventBus bus, ECSWindowManager manager) {
		// Width and height are pinned with "!" to values from I18Ner, and a single cell fills and
		// grows in both directions.
		super(new MigLayout("insets 0, h " + i18n.x("ecs-main-panel-height") + "!, w "
				+ i18n.x("ecs-main-panel-width") + "!", "0![c, fill, grow]0!", "0![t, fill, grow]0!"));

		setBackground(i18n.getColor("ecs-bg-color"));

		this.manager = manager;
		this.bus = bus;
		bus.subscribe(this);

		alertsNavListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only a new value of Boolean.TRUE navigates; false or null values are ignored.
				if (Boolean.TRUE.equals(evt.getNewValue())) {
					setActivityCenter(ActivityCenter.Alerts);
					headerController.setAlertsClicked();
				}
			}
		};

		panels = new EnumMap<>(ActivityCenter.class);
		panels.put(ActivityCenter.Backend, backend);
		panels.put(ActivityCenter.Alerts, alerts);
		// The dashboard is added last. At this point createDashboard finds no earlier dashboard in
		// the map, so it has no listener to detach.
		panels.put(ActivityCenter.Dashboard, createDashboard(dashboards));

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The dashboard check is deferred with invokeLater so it runs after this layout
				// pass and reads dialog sizes that match the new bounds.
				revalidate();

				// Recreate the dashboard after layout when its dialog sizes
				// are unknown or differ
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						doLayout();

						DashboardPanel orig = (DashboardPanel) panels.get(ActivityCenter.Dashboard);

						boolean shouldCreate;

						if (orig != null) {
							DashboardController.DialogSize[] sizes = orig.getDialogSizes();
							// Rebuilds when the sizes are missing or when the first two entries
							// are different constants; equal entries keep the existing dashboard.
							shouldCreate = (sizes == null ? true : sizes[0] != sizes[1]);
						} else {
							shouldCreate = true;
						}

						if (shouldCreate) {
							// The current panel is removed and re-added around the replacement.
							// When the dashboard is showing, the new instance takes its place on
							// screen. When another center is showing, that same panel is simply
							// put back.
							ECSMainPanel currentPanel = panels.get(activityCenter);
							removeCurrentPanel(currentPanel);
							panels.put(ActivityCenter.Dashboard, createDashboard(dashboards));
							currentPanel = panels.get(activityCenter);
							addCurrentPanel(currentPanel);

							// The window repaint is deferred once more so it runs after the swap
							// has been revalidated.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									SwingUtilities.getWindowAncestor(ActivityCentersPanel.this).repaint();
								}
							});
						}
					}
				});
			}
		});
	}

	private DashboardPanel createDashboard(final Provider<DashboardPanel> dashboards) {
		// Detaches the shared listener from the old dashboard so the discarded instance can no
		// longer trigger alert navigation.
		DashboardPanel orig = (DashboardPanel) panels.get(ActivityCenter.Dashboard);

		if (orig != null)
			orig.removePropertyChangeListener(NAVIGATE_TO_ALERTS, alertsNavListener);

		DashboardPanel panel = dashboards.get();

		panel.addPropertyChangeListener(NAVIGATE_TO_ALERTS, alertsNavListener);

		return panel;
	}

	@Handler
	protected void handle(ConnectionEvent event) {
		// Passes true only for the Disconnected state and false for every other connection state.
		manager.showGlassPaneOnPanel(this, (event.getState() == ConnectionEvent.ConnectionState.Disconnected),
				DisconnectedGlassPane.GlassPaneType.Disconnected);
	}

	@Handler
	public void handle(LoggedOnUserModifiedEvent event) {
		manager.showGlassPaneOnPanel(this, true, DisconnectedGlassPane.GlassPaneType.Authentication);
	}

	public ECSFooterPanel getFooterPanel() {
		return footerPanel;
	}

	public void setActivityCenter(ActivityCenter activityCenter) {
		// The taskbar is revalidated on every call, even when the center is unchanged.
		if (this.footerPanel != null && this.footerPanel.getTaskbarPanel() != null) {
			this.footerPanel.getTaskbarPanel().revalidateTaskBar();
		}

		// Selecting the center already shown only logs and returns, so the panel is not removed
		// and re-added.
		if (this.activityCenter == activityCenter) {
			log.info("{}: is still {}", ActivityCenter.class.getSimpleName(), this.activityCenter);
			return;
		}

		log.info("{}: {} --> {}", ActivityCenter.class.getSimpleName(), this.activityCenter, activityCenter);

		ECSMainPanel currentPanel = panels.get(this.activityCenter);

		removeCurrentPanel(currentPanel);

		this.activityCenter = activityCenter;

		currentPanel = panels.get(this.activityCenter);

		if (footerPanel != null) {
			footerPanel.setMainPanel(this);
		}

		addCurrentPanel(currentPanel);
	}

	private void removeCurrentPanel(ECSMainPanel currentPanel) {
		if (currentPanel != null) {
			// Remove customizer so panels don't listen to changes while they
			// are hidden
			if (titleCustomizer != null)
				currentPanel.setTitleCustomizer(null);
			remove((Component) currentPanel);

			// injectedFooter is the component last returned by getFooterInjection, and it leaves
			// the footer together with its panel.
			if (injectedFooter != null) {
				this.footerPanel.remove(injectedFooter);
			}
		}
	}

	private void addCurrentPanel(ECSMainPanel currentPanel) {
		if (currentPanel != null) {
			if (titleCustomizer != null)
				currentPanel.setTitleCustomizer(titleCustomizer);
			add((Component) currentPanel);
		}

		// Revalidates and repaints even when no panel was added, so a removed panel disappears
		// from the screen.
		revalidate();
		repaint();
	}

	@Override
	public JComponent getFooterInjection() {
		if (activityCenter == null) {
			return null;
		}

		ECSMainPanel panel = panels.get(activityCenter);

		if (panel == null) {
			return null;
		}

		// Cached so removeCurrentPanel can later take this component back out of the footer.
		injectedFooter = panel.getFooterInjection();
		return injectedFooter;
	}

	@Override
	public void setTitleCustomizer(ECSWindowManager.ITitleCustomizer titleCustomizer) {
		this.titleCustomizer = titleCustomizer;

		// Only the visible panel receives the customizer now; a hidden panel gets it from
		// addCurrentPanel when it is next shown.
		if (this.activityCenter != null) {
			if (this.panels.containsKey(this.activityCenter)) {
				this.panels.get(this.activityCenter).setTitleCustomizer(titleCustomizer);
			}
		}
	}

	@Override
	public void customize(NavActionCustomizer customizer) {
		// Delegates to the visible panel, so an activity center must already be set.
		panels.get(this.activityCenter).customize(customizer);
	}

	public void setHeaderController(ECSHeaderController headerController) {
		this.headerController = headerController;

		if (this.activityCenter != null) {
			ECSMainPanel currentPanel = panels.get(this.activityCenter);

			if (currentPanel != null) {
				currentPanel.customize(this.headerController);
			}
		}
	}

	public void setFooterPanel(ECSFooterPanel footerPanel) {
		this.footerPanel = footerPanel;

		// Removing before adding keeps repeated calls with the same footer from registering the
		// listener twice.
		footerPanel.removePropertyChangeListener(NAVIGATE_TO_ALERTS, alertsNavListener);
		footerPanel.addPropertyChangeListener(NAVIGATE_TO_ALERTS, alertsNavListener);
	}

	@Override
	public void shutdown() {
		// Shuts down every panel in the map, hidden ones included.
		for (ECSMainPanel panel : this.panels.values()) {
			panel.shutdown();
		}
	}

	@Handler
	public void handle(PoisonPillEvent event) {
		log.debug(String.format("Got %s. Unsubscribing from bus and disposing %s", event,
				this.getClass().getSimpleName()));
		this.manager.dispose(this);
	}

	@Handler
	public void handle(SystemMismatchEvent event) {
		this.manager.showGlassPaneOnPanel(this, true, DisconnectedGlassPane.GlassPaneType.SystemMismatch);
	}

	public Map<ActivityCenter, ECSMainPanel> getPanels() {
		// Returns the live map, not a copy.
		return panels;
	}
}
