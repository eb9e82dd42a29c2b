/*
 * Builds the remove-devices dialog and keeps its tables in step with the removal as it runs. The
 * dialog has a devices table and a storage pools table. Callers pass row indexes to the progress,
 * result, capacity and state setters, and the panel updates the matching row. Two parallel lists
 * of StatefulTextField share one index with the device table rows; addRowToDevTable fills both
 * lists. setDevicesToRemove hands the devices to the controller and registers this panel. Most
 * setters queue their UI work with SwingUtilities.invokeLater so that it runs on the Swing event
 * thread.
 */
package com.emc.ecs.ui.commands.removedevices;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.DeviceState;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.DevRowInfo;
import com.emc.ecs.ui.commands.common.SpRowInfo;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.components.StatefulTextField;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveDevPanel extends CommandPanel{
    private static final Logger log = LoggerFactory.getLogger( RemoveDevPanel.class);
    /**
     * The same controller passed to the constructor, stored through setSpecificController with its
     * specific type; it gives the abort and submit actions and per-device error text.
     */
    private RemoveDevController controller;
    private Dimension size;
    /**
     * Dialog width minus a 25 pixel margin and the scroll bar width, shared by both tables; for
     * example, a width of 800 with a 17 pixel scroll bar gives 758.
     */
    private int maxInnerWidth;
    private ECSTable<DevRowInfo> devsTable;
    private ECSTable<SpRowInfo> spTable;
    protected Color bgColor;
    /**
     * One field per device row in the device column, appended in row order so list index equals
     * table row; shows the progress and result of the removal step.
     */
    protected final ArrayList<StatefulTextField> devLeftStatefulTextFields = Lists.newArrayList();
    /**
     * One field per device row in the state column, indexed like the left list; shows the device
     * state, the deletion phase and error text.
     */
    protected final ArrayList<StatefulTextField> devRightStatefulTextFields = Lists.newArrayList();
    /**
     * Created disabled; setAllDevsProgress or setAbortEnabled turns it on.
     */
    private JButton abortButton;

    @Inject
    public RemoveDevPanel(I18Ner i18n, ECSWindowManager manager, RemoveDevController controller) {
        // Level0 is only the starting danger level; setIsOnVMWare can rebind submit at Level1.
        super(i18n, manager, "rem-dev-dialog", controller, true, false, null,
                CommonUiConfigurator.DangerousCommandLevel.Level0);
    }

    /**
     * Sets the devices selected for removal: subscribes the controller to them and
     * registers this panel with the controllers.
     *
     * @param devicesToRemove - the devices to remove
     */
    public void setDevicesToRemove(Set<Handle> devicesToRemove) {
        // The controller gets the device handles first and then a reference to this panel, so its
        // later row updates can reach the tables.
        controller.subscribe(devicesToRemove);
        controller.setSpecificPanel(this);
        commandController.setCommandPanel(this);
    }

    @Override
    protected void setSpecificController(CommandController controller){
        // Casts, so a controller of any other type fails here with ClassCastException.
        this.controller = (RemoveDevController)controller;
    }

    @Override
    protected void addForm(JPanel panel) {
        bgColor = getColor("bg");
        // Width and height come as localized strings and are parsed; text that is not a number
        // throws NumberFormatException.
        size = new Dimension(Integer.valueOf(getString("width")),
                Integer.valueOf(getString("height")));
        maxInnerWidth = size.width - 25 - UIManager.getInt("ScrollBar.width");
        addDevicesTableSection(panel);
        spTable = CommonUiConfigurator.addStoragePoolsTableSection(this, i18n, maxInnerWidth);
    }

    /**
     * adds a table which describes the removed devices
     */
    private void addDevicesTableSection(JPanel panel) {
        JLabel title = new JLabel(getString("removed-devs"));
        title.setForeground(getColor("fg"));
        abortButton = new JButton();
        GuiConfigurator.configIconButton(i18n, abortButton, controller.getAbortAllAction());
        // Stays disabled until removal actually starts, since there is nothing to abort before
        // that.
        abortButton.setEnabled(false);
        devsTable = new ECSTable<DevRowInfo>(i18n, maxInnerWidth, -1, false,
                new String[]{
                        getString("device"),
                        getString("sds"),
                        getString("capacity"),
                        getString("used"),
                        getString("dev-state")}
        );

        // Device, SDS and state columns get fixed widths; capacity and used are given -1.
        int[] columnWidths = new int[]{200, 200, -1, -1, 270};
        devsTable.setColumnWidths(columnWidths);
        devsTable.addHeader();
        // A placeholder row is shown until initDevTable removes it as the last row and adds the
        // real devices.
        CommonUiConfigurator.addLoadingRow(devsTable, i18n);
        JScrollPane scrollPane = new JScrollPane(devsTable);
        GuiConfigurator.configScrollPane(scrollPane, getColor("field-bg"));
        scrollPane.setBackground(getColor("field-bg"));
        scrollPane.setColumnHeaderView(devsTable.getHeader());
        scrollPane.setPreferredSize(new Dimension(maxInnerWidth, 124));
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // "split 2" puts the title and abort button on one line, and "gapbefore push" moves the
        // button to the right edge.
        panel.add(title, "gapbefore 16, gaptop 5, gapbottom 10, span, split 2");
        panel.add(abortButton, "gapbefore push, gapafter 12");
        panel.add(scrollPane, "gapbefore 16, wrap, gapbottom  15");
    }

    /**
     * Initializes the table of Storage Pools that will be affected by the operation
     *
     * @param spRows - the data for the table rows
     */
    public void initSpTable(Collection<SpRowInfo> spRows){
        CommonUiConfigurator.initSpTable(spRows, spTable, i18n);
    }

    /**
     * Replaces the loading row of the devices table with the given devices and updates the total label
     */
    public void initDevTable(final ArrayList<DevRowInfo> devRowsInfo) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Only the loading row is expected to exist here, so removing the last row clears
                // it and device rows then start at index 0.
                devsTable.removeLastRow();
                for (DevRowInfo devRowInfo : devRowsInfo) {
                    addRowToDevTable(devRowInfo);
                }
            }
        });
        // Set on the calling thread rather than in the queued task, so the total can show before
        // the rows are added.
        totalLabel.setText(getString("total", devRowsInfo.size()));
    }


    private void addSeparator(JPanel panel) {
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setForeground(getColor("separator"));
        panel.add(separator, "span, gapy 15, gapx 0, growx, pushx, h 1!, wrap, gapbottom 10");
    }


    /**
     * Adds a row describing a device to the devices table
     *  @param devRowInfo - the info on the device which should be in the row
     */
    protected void addRowToDevTable(DevRowInfo devRowInfo) {
        devsTable.addRow();
        // The new row is the last one, so its index is count minus one; after two devices, the
        // third lands at row 2.
        int rowNum = devsTable.getNumOfRows() - 1;
        ECSTable.TableRow<DevRowInfo> sdsRow = devsTable.getTableRow(rowNum);
        // The tag keeps the DevRowInfo so setDevCapacity and setDevUsedCapacity can update the
        // model along with the label.
        sdsRow.setTag(devRowInfo);

        JPanel devPanel = new JPanel(new MigLayout("ins 0"));
        devPanel.setOpaque(false);
        devPanel.add(new JLabel(i18n.getIcon("Device-icon")));
        StatefulTextField devTextField = new StatefulTextField(i18n, 40, false, true, false);
        // Appended in the same order as rows, which keeps devLeftStatefulTextFields.get(rowNum)
        // pointing at this row's field.
        devLeftStatefulTextFields.add(devTextField);
        devTextField.setText(devRowInfo.getDevice().getDeviceCurrentPathname());
        devPanel.add(devTextField);

        JLabel sdsLabel = new JLabel(NameHelper.getSdsName(devRowInfo.getSds(), NameHelper.NameProperty.Virtual));
        devTextField.setToolTipText(devRowInfo.getDevice().getDeviceCurrentPathname());
        JLabel capacityLabel = new JLabel(i18n.formatAmount(devRowInfo.getCapacity()));
        JLabel usedLabel = new JLabel(i18n.formatAmount(devRowInfo.getUsed()));
        StatefulTextField devStateLabel = new StatefulTextField(i18n, 32, false, true, false);
        // Shows the VMware warning icon only for devices whose SDS is on VMware.
        devStateLabel.toggleWarning(WarningUtil.WarningCause.SdsOnVmware, devRowInfo.isOnVmware());
        devRightStatefulTextFields.add(devStateLabel);
        DeviceState devState = devRowInfo.getDevice().getDeviceState();
        // A device already pending removal starts with a progress indicator in its state column.
        if (devState == DeviceState.DEVICE_REMOVE_PENDING){
            devStateLabel.setProgress();
        }
        devStateLabel.setText(getStateString(devState));

        capacityLabel.setForeground(getColor("fg"));
        usedLabel.setForeground(getColor("fg"));
        sdsLabel.setForeground(getColor("fg"));

        devsTable.setComponentAt(rowNum, 0, devPanel);
        devsTable.setComponentAt(rowNum, 1, sdsLabel);
        devsTable.setComponentAt(rowNum, 2, capacityLabel);
        devsTable.setComponentAt(rowNum, 3, usedLabel);
        devsTable.setComponentAt(rowNum, 4, devStateLabel);

    }

    /**
     * Maps NORMAL to normal, REMOVE_PENDING to remove-pending, the three test states to testing,
     * and any other value, null included, to invalid.
     */
    private String getStateString(DeviceState state){
        if (state == DeviceState.DEVICE_NORMAL){
            return getString("normal");
        }else if (state == DeviceState.DEVICE_REMOVE_PENDING){
            return getString("remove-pending");
        }else if (state == DeviceState.INITIAL_TEST || state == DeviceState.INITIAL_TEST_DONE ||
                state == DeviceState.NORMAL_TESTING){
            return getString("testing");
        }else{
            return getString("invalid");
        }
    }

    @Override
    public void setSubmitClicked() {
        CommonUiConfigurator.setSubmitWasClicked(submitButton, cancelButton, i18n);
    }

    @Override
    public void setEnabled(boolean enabled) {
        CommonUiConfigurator.toggleOkEnabled(enabled, submitButton);
    }
    
    /**
     * Marks every device row in progress, enables abort, and replaces the total label with the
     * progress bar, primed with the device count.
     */
    protected void setAllDevsProgress(){
         for (StatefulTextField statefulTextField : devLeftStatefulTextFields) {
            statefulTextField.setProgress();
        }
         abortButton.setEnabled(true);
        totalLabel.setVisible(false);
        triNumProgBar.setVisible(true);
        triNumProgBar.setInProg(devLeftStatefulTextFields.size());
    }

    protected void setDevProgress(final int rowNum){
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                devLeftStatefulTextFields.get(rowNum).setProgress();
            }
        });
    }

    protected void startAbortingDeviceRemove(final int rowNum) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Clears both icons so that any earlier result does not stay next to the new abort
                // progress.
                devRightStatefulTextFields.get(rowNum).clearIcon();
                devLeftStatefulTextFields.get(rowNum).clearIcon();
                devLeftStatefulTextFields.get(rowNum).setProgress();
            }
        });
    }

    /**
     * On a normal finish, the left field records the result and the progress bar counts it. A
     * success then sets the right field to progress while deletion runs, which
     * setFinishedDeletingDev later completes. On an abort, the right field takes the result
     * instead. Any failure marks the right field failed and shows the controller's error for that
     * row. Example: row 1 with success true and isAbort false ends with the left field finished,
     * the bar counting one success and the right field in progress.
     */
    public void setFinishedDevAction(final int row, final boolean success, final boolean isAbort) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                devLeftStatefulTextFields.get(row).setFinished(success);
                if (!isAbort){
                    triNumProgBar.finishOne(success);
                    if (success) {
                        devRightStatefulTextFields.get(row).setProgress();
                    }
                }else{
                    devRightStatefulTextFields.get(row).setFinished(success);
                }
                if (!success) {
                    devRightStatefulTextFields.get(row).setFinished(false);
                    devRightStatefulTextFields.get(row).setText(controller.getErrorForDev(row));
                }
            }
        });
    }

    /**
     * Ends the deletion phase started by setFinishedDevAction; unlike most setters it updates the
     * field directly instead of queuing the change.
     */
    public void setFinishedDeletingDev(int row){
        devRightStatefulTextFields.get(row).setFinished(true);
        devRightStatefulTextFields.get(row).setText(getString("removed"));
    }

    public void setDevCapacity(final int row, final long capacity){
        SwingUtilities.invokeLater(new Runnable() {
            @SuppressWarnings("unchecked")
			@Override
            public void run() {
                (devsTable.getTableRow(row).getTag()).setCapacity(capacity);
                // Column 2 was filled with a JLabel in addRowToDevTable, so this cast holds for
                // every device row.
                JLabel devLabel = (JLabel) devsTable.getTableRow(row).getComponent(2);
                devLabel.setText(i18n.formatAmount(capacity));
            }
        });
    }

    public void setDevUsedCapacity(final int row, final long capacity){
        SwingUtilities.invokeLater(new Runnable() {
            @SuppressWarnings("unchecked")
			@Override
            public void run() {
                (devsTable.getTableRow(row).getTag()).setUsed(capacity);
                // Column 3 holds the used-capacity JLabel created in addRowToDevTable.
                JLabel devLabel = (JLabel) devsTable.getTableRow(row).getComponent(3);
                devLabel.setText(i18n.formatAmount(capacity));
            }
        });
    }

    public void setDevState(final int row, final DeviceState state){
        SwingUtilities.invokeLater(new Runnable() {
            @SuppressWarnings("unchecked")
			@Override
            public void run() {
                ((StatefulTextField)devsTable.getTableRow(row).getComponent(4)).setText(getStateString(state));
            }
        });
    }

    public void setAbortEnabled(boolean enabled) {
        abortButton.setEnabled(enabled);
    }

    public void setIsOnVMWare(final boolean onVMWare) {
        log.debug("is on vmware? {}", onVMWare);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Rebinds submit at Level1 when the SDS is on VMware and at Level0 otherwise,
                // replacing the binding chosen in the constructor.
                CommonUiConfigurator.bindDangerousCommand(controller.getSubmitAction(), submitButton, cancelButton,
                        (onVMWare? CommonUiConfigurator.DangerousCommandLevel.Level1 : CommonUiConfigurator.DangerousCommandLevel.Level0),
                        i18n, RemoveDevPanel.this, commandPrefix);
            }
        });
    }
}
