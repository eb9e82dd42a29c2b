/*
 * Keeps a Swing table of alerts in step with an AlertServer snapshot and with alert add and remove
 * events from the core event bus, applying optional severity and element-type filters. Each filter
 * change reloads the whole set from the server, while events patch the table in place. The inner
 * table model keeps alerts in a list that is sorted after changes. When that list is empty, it
 * holds one null row as a "no alerts" placeholder, which the first added alert replaces. A
 * single-selection model drives a property-sheet helper that shows the affected object of the
 * selected alert.
 */
package com.emc.ecs.ui.alerts;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.alerts.AlertReport;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.model.events.AlertAddedEvent;
import com.emc.ecs.model.events.AlertRemovedEvent;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.propsheet.PropSheetEmbedHelper;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nullable;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertsController {
    protected ToggleAction navAction;
    protected final I18Ner i18n;
    protected final IEventBus bus;
    protected final AlertServer alertServer;

    private AlertsTableModel alertsTableModel;
    private final StructuralDataModel model;
    protected AlertsPanel panel;
    /**
     * Filter flags are separate from the filter values, so clearing a filter keeps the last chosen
     * value.
     */
    private boolean isTypeFilterOn = false;
    private boolean isSeverityFilterOn = false;
    private PropSheetEmbedHelper propSheetEmbedHelper;
    private ListSelectionModel alertsSelectionModel;

    /**
     * Compared by identity with the affected handle's type, so only exact class matches pass.
     */
    private Class typeFilter;
    private IAlert.Severity severityFilter;
    private static final Logger log = LoggerFactory.getLogger(AlertsController.class);

    @Inject
    public AlertsController(I18Ner i18n, @Core IEventBus bus, StructuralDataModel model, FastChangingPropertyModel fastChangingModel, AlertServer alertServer) {
        this.i18n = i18n;
        this.bus = bus;
        this.model = model;
        this.alertServer = alertServer;
        navAction = createNavAction();
        alertsTableModel = createTableModel();
        alertsSelectionModel = new DefaultListSelectionModel();
        alertsSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The helper pulls the current selection through this function whenever it needs the
        // element to show.
        propSheetEmbedHelper = new PropSheetEmbedHelper(
                new Function<Void, Handle>() {
                    @Override
                    public @Nullable Handle apply(@Nullable Void input) {
                        return getSelectionHandle();
                    }
                }, i18n);
        // Intermediate events are skipped while the selection is still adjusting; the sheet shows
        // the element only when it is visible, and actions are enabled only when the selected row
        // has an alert.
        alertsSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (propSheetEmbedHelper != null && !e.getValueIsAdjusting()) {
                    propSheetEmbedHelper.setElement(propSheetEmbedHelper.isPropSheetVisible() ? getSelectionHandle() : null);
                    propSheetEmbedHelper.setActionsEnabled(getSelectionHandle() != null) ;
                }
            }
        });
    }

    private AlertsTableModel createTableModel() {
        Vector columnNames = new Vector(4);
        columnNames.add(i18n.x("alerts-header-row-num"));
        columnNames.add(i18n.x("alerts-header-severity"));
        columnNames.add(i18n.x("alerts-header-element-type"));
        columnNames.add(i18n.x("alerts-header-element-name"));
        columnNames.add(i18n.x("alerts-header-alert-type"));
        AlertsTableModel alertsTableModel = new AlertsTableModel(columnNames, 0);
        return alertsTableModel;
    }

    /**
     * The toggle does nothing itself when performed; it is only exposed through getNavAction.
     */
    private ToggleAction createNavAction() {
        ToggleAction action = new ToggleAction(i18n, null, "alerts-nav", true, false, false) {
            @Override
            public void onActionPerformed(ActionEvent event) {
            }
        };
        return action;
    }

    public ToggleAction getNavAction() {
        return navAction;
    }

    /**
     * Attaches the property sheet if the panel has one, loads the initial filtered alerts, and
     * only then subscribes, so bus events from this method arrive after the table is filled.
     */
    public void setPanel(AlertsPanel panel) {
        this.panel = panel;
        if (panel.getPropertySheetPanel() != null) {
            propSheetEmbedHelper.setPropertySheet(panel.getPropertySheetPanel());
        }
        log.info("Setting initial alerts");
        setAlerts(getAlertsFromServer());
        log.info("subscribing to events");
        bus.subscribe(this);
    }

    /**
     * The severity and type filters are each checked only while they are on.
     */
    private boolean shouldDisplayAlert(IAlert alert) {
        return (!isSeverityFilterOn || isAlertSevereEnough(alert)) && (!isTypeFilterOn || typeFilter == alert.getAffectedObject().getType());
    }

    /**
     * HIGH always passes, MEDIUM passes unless the filter is HIGH, and LOW passes only when the
     * filter is LOW; e.g. with filter MEDIUM, HIGH and MEDIUM alerts are kept.
     */
    private boolean isAlertSevereEnough(IAlert alert) {
        return alert.getSeverity() == IAlert.Severity.ALERT_HIGH ||
                (alert.getSeverity() == IAlert.Severity.ALERT_MEDIUM && severityFilter != IAlert.Severity.ALERT_HIGH) ||
                (alert.getSeverity() == IAlert.Severity.ALERT_LOW && severityFilter == IAlert.Severity.ALERT_LOW);
    }

    /**
     * Alerts passing the active filters are added, with duplicates skipped by the model, then the
     * list is resorted and the whole table is refreshed.
     */
    @Handler
    public void handle(AlertAddedEvent event) {
        if (shouldDisplayAlert(event.getAddedAlert())) {
            alertsTableModel.add(event.getAddedAlert(), UpdateMethod.Insert);
            alertsTableModel.sort();
            alertsTableModel.fireTableDataChanged();
            log.debug("ADDED ALERT " +  event.getAddedAlert());
        } else {
            log.debug("DIDN'T ADD ALERT" +  ": " + event.getAddedAlert());
        }
    }

    /**
     * Removal ignores the filters; an alert not in the table is ignored, and removing the last one
     * brings back the no-alerts placeholder.
     */
    @Handler
    public void handle(AlertRemovedEvent event) {
        IAlert removedAlert = event.getRemovedAlert();
        alertsTableModel.remove(removedAlert);
        log.debug("REMOVE ALERT" +  ": " + removedAlert);
        alertsTableModel.fireTableDataChanged();
    }

    /**
     * Returns null when nothing is selected or the selected row is the null placeholder; the model
     * ignores the column, so -1 still yields the row's alert.
     */
    private Handle getSelectionHandle() {
        int selectionIndex = alertsSelectionModel.getMinSelectionIndex();
        if (selectionIndex < 0) {
            return null;
        }
        IAlert alert = (IAlert) alertsTableModel.getValueAt(selectionIndex, -1);
        if (alert != null) {
            return alert.getAffectedObject();
        } else {
            return null;
        }
    }

    public List<ToggleAction> getPropertySheetActions(){
        return propSheetEmbedHelper.getPropertySheetActions();
    }

    public AlertsTableModel getAlertsTableModel() {
        return alertsTableModel;
    }

    public ListSelectionModel getAlertsSelectionModel() {
        return alertsSelectionModel;
    }

    public boolean isFilterOn() {
        return isSeverityFilterOn || isTypeFilterOn;
    }

    /**
     * The type filter narrows the set through the report's per-type lookup, then the severity
     * range runs from HIGH down to the chosen filter, or from HIGH to LOW when no severity filter
     * is on.
     */
    private Set<IAlert> getAlertsFromServer() {
        log.info("getAlertsFromServer called");
        AlertReport alertReport = alertServer.getAlerts();
        Set<IAlert> alerts = isTypeFilterOn ? alertReport.getAlertsForObjectType(typeFilter) : alertReport.getAllAlerts();
        if (isSeverityFilterOn) {
            alerts = AlertReport.filterAlerts(IAlert.Severity.ALERT_HIGH, severityFilter, alerts);     // High alerts will be included no matter what we filter by
        } else {
            alerts = AlertReport.filterAlerts(IAlert.Severity.ALERT_HIGH, IAlert.Severity.ALERT_LOW, alerts);
        }
        log.info("returning " + alerts.size() + " alerts ");
        return alerts;
    }

    /**
     * Each filter change refetches from the server rather than filtering the current rows.
     */
    public void setTypeFilter(Class selectedItem) {
        isTypeFilterOn = true;
        typeFilter = selectedItem;
        setAlerts(getAlertsFromServer());
    }

    /**
     * Before setPanel has run, this does nothing, so the type filter flag stays as it was.
     */
    public void clearTypeFilter() {
        if (panel != null) {
            isTypeFilterOn = false;
            setAlerts(getAlertsFromServer());
        }
    }

    public void setSeverityFilter(IAlert.Severity severity) {
        isSeverityFilterOn = true;
        severityFilter = severity;
        setAlerts(getAlertsFromServer());
    }

    public void clearSeverityFilter() {
        if (panel != null) {
            isSeverityFilterOn = false;
            setAlerts(getAlertsFromServer());
        }
    }

    /**
     * Rows come from the alerts list, not from the DefaultTableModel data vector, which is why the
     * row count and cell value are overridden; each row yields the IAlert itself whatever the
     * column.
     */
    class AlertsTableModel extends DefaultTableModel {
        private final ArrayList<IAlert> alerts = Lists.newArrayList();

        AlertsTableModel(Vector columnNames, int rowCount) {
            super(columnNames, rowCount);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        /**
         * Skips alerts already present (by equals); when the only row is the placeholder, the
         * alert takes its slot instead of being appended. No table event is fired here, so callers
         * must fire one themselves.
         */
        public synchronized void add(IAlert alert, UpdateMethod updateMethod) {
            if (!alerts.contains(alert)) {
                if (showingNoAlerts()) {
                    alerts.set(0, alert);
                } else {
                    alerts.add(alert);
                    if (updateMethod == UpdateMethod.Insert) {
                    }
                }
            }
        }

        private boolean showingNoAlerts() {
            return alerts.size() == 1 && alerts.get(0) == null;
        }

        /**
         * Uses IAlert's natural ordering; the null placeholder only ever appears as the sole row.
         */
        public synchronized void sort() {
            Collections.sort(alerts);
        }

        public synchronized void remove(IAlert removedAlert) {
            if (alerts.contains(removedAlert)) {
                int index = alerts.indexOf(removedAlert);
                alerts.remove(index);
                if (alerts.isEmpty()) {
                    setNoAlerts(UpdateMethod.Update);
                }
            }
        }

        /**
         * Fires a deletion event only when there were rows, as an empty list has no 0..-1 range to
         * report.
         */
        public synchronized void clear() {
            int rowCount = alerts.size();
            alerts.clear();
            if (rowCount > 0) {
                fireTableRowsDeleted(0, rowCount - 1);
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            return alerts.get(row);
        }

        @Override
        public int getRowCount() {
            // The null check matters because the DefaultTableModel constructor calls getRowCount
            // before the alerts field is initialized.
            return alerts != null ? alerts.size() : 0;
        }

        /**
         * Appends a null row as the "no alerts" marker and fires an insert or update event for row
         * 0, depending on the caller.
         */
        public synchronized void setNoAlerts(UpdateMethod updateMethod) {
            alerts.add(null);
            if (updateMethod == UpdateMethod.Insert) {
                fireTableRowsInserted(0, 0);
            } else if (updateMethod == UpdateMethod.Update) {
                fireTableRowsUpdated(0, 0);
            }
        }
    }

    /**
     * Rebuilds the table. It clears the rows, disables the property-sheet actions since the
     * selected alert may be gone, adds the placeholder for an empty set, and adds every alert
     * without per-row events. Finally it sorts and fires one full data change.
     */
    private void setAlerts(Set<IAlert> alerts) {
        alertsTableModel.clear();
        propSheetEmbedHelper.setActionsEnabled(false);
        if (alerts.isEmpty()) {
            alertsTableModel.setNoAlerts(UpdateMethod.Insert);
        }
        for (IAlert alert : alerts) {
            alertsTableModel.add(alert, UpdateMethod.None);
        }
        alertsTableModel.sort();
        alertsTableModel.fireTableDataChanged();
    }

    /**
     * Devices are named together with their SDS through a localized format; other objects use
     * their virtual name. Any NullPointerException during the lookup falls back to the handle's
     * string form.
     */
    public String getName(Handle handle) {
        try {
            if (Device.class.isAssignableFrom(handle.getType())) {
                Device device = (Device) model.getObject(handle);
                Sds sds = (Sds) model.getObject(new Handle(Sds.class, device.getSdsId()));
                return i18n.x("alerts-table-dev-format",
                        NameHelper.getDeviceName(device, NameHelper.NameProperty.Virtual),
                        NameHelper.getSdsName(sds, NameHelper.NameProperty.Virtual));
            } else {
                return NameHelper.getName(model.getObject(handle), NameHelper.NameProperty.Virtual);
            }
        } catch (NullPointerException e) { // because handle does not exist in datamodel
            log.error("Couldn't get name for handle " + handle, e);
            return handle.toString();
        }
    }

    /**
     * Returns the capacity days left unchanged, including the special unlimited and expired
     * values.
     */
    public long getLicenseExpireDays()
    {
        com.emc.ecs.api.model.gen.System root = model.getRoot();
        return root.getLicenseInfo().getCapacityTimeLeftInDays();
    }

    /**
     * Tells setNoAlerts which table event to fire; None and Delete fire nothing there.
     */
    enum UpdateMethod {None, Insert, Update, Delete};
}
