/*
 * Abstract dialog panel that lists the SDS and device pairs a device command will act on, and
 * shows the progress and outcome for each device. addForm builds a table that holds a loading row.
 * initDevTable later replaces that row with one row per DevRowInfo. Each row's StatefulTextField
 * is appended to devStatefulTextFields, so a list index always equals its table row number.
 * setAllDevsProgress puts every field into progress and starts the progress bar.
 * setFinishedDevAction then reports each row's result and makes the row clickable to show the
 * controller's error for it. Table and field updates are posted to the Swing event thread.
 */
package com.emc.ecs.ui.commands.changedevices;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.commands.common.DevRowInfo;
import com.emc.ecs.ui.components.ECSTable;
import com.emc.ecs.ui.components.StatefulTextField;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public abstract class ChangeDevicesPanel
        extends CommandPanel {

    private ChangeDevicesController controller;
    private int maxInnerWidth;
    private Dimension size;
    private final String title;
    private ECSTable<DevRowInfo> devsTable;
    private JTextArea errorLabel;
    private JLabel errorIcon;
    /**
     * Holds one field per table row, in row order. setFinishedDevAction indexes it and
     * setAllDevsProgress iterates it, so it should grow only through addRowToDevTable.
     */
    protected final ArrayList<StatefulTextField> devStatefulTextFields = Lists.newArrayList();

    public ChangeDevicesPanel(I18Ner i18n, ECSWindowManager manager, String title, ChangeDevicesController controller) {
        super(i18n, manager, "change-devs-dialog", controller, true, false, null, CommonUiConfigurator
                .DangerousCommandLevel.Level0);
        this.title = title;
        // Submit is enabled as soon as the panel is built.
        submitButton.setEnabled(true);
    }

    @Override
    protected void setSpecificController(CommandController controller){
        // Narrows the controller from the superclass to ChangeDevicesController, which the per-row
        // error lookup and setDevicesToChange call.
        this.controller = (ChangeDevicesController) controller;
    }

    @Override
    protected void addForm(JPanel panel) {
        errorIcon = new JLabel(i18n.getIcon("x-icon"));
        errorLabel = new JTextArea();
        size = new Dimension(Integer.valueOf(getString("width")), Integer.valueOf(getString("height")));
        // The inner width leaves room for a vertical scroll bar and a 7 pixel margin: a width of
        // 500 with a 17 pixel scroll bar gives 476.
        maxInnerWidth = size.width - 7 - UIManager.getInt("ScrollBar.width");
        addDevicesTableSection(panel);
        // The error label is added after the table section, so it sits below the table.
        CommonUiConfigurator.addErrorLabel(errorLabel, errorIcon, panel, i18n);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Do nothing
    }

    public void setFinishedDevAction(final int row, final boolean success){

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The row index is also the index into devStatefulTextFields, because
                // addRowToDevTable fills both in the same step.
                devStatefulTextFields.get(row).setFinished(success);
                triNumProgBar.finishOne(success);
                // Once every counted device has finished, the total label is hidden.
                if (triNumProgBar.isFinished()) {
                    totalLabel.setVisible(false);
                }
                // From now on a click on the row shows its result. showError gets !success as its
                // flag, the controller's error text for that row, and the SDS and device names
                // read from the row's tag.
                devsTable.getTableRow(row).addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        super.mouseClicked(e);
                        DevRowInfo tag = devsTable.getTableRow(row).getTag();
                        CommonUiConfigurator.showError(errorIcon, errorLabel, !success,
                                controller.getErrorForDev(row), NameHelper.getSdsName(tag.getSds(), NameHelper.NameProperty
                                        .Virtual), NameHelper.getDeviceName(tag.getDevice(), NameHelper.NameProperty.Virtual));
                    }
                });
            }
        });
    }

    protected void setAllDevsProgress(){
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (StatefulTextField statefulTextField : devStatefulTextFields) {
                    statefulTextField.setProgress();
                }
                triNumProgBar.setVisible(true);
                // The bar counts every listed device as in progress, and each finishOne call in
                // setFinishedDevAction records one of them.
                triNumProgBar.setInProg(devStatefulTextFields.size());
            }
        });
    }

    @Override
    public void setTitleCustomizer(ECSWindowManager.ITitleCustomizer titleCustomizer) {
        super.setTitleCustomizer(titleCustomizer);
        // The subclass title is applied after the base class has taken the customizer.
        titleCustomizer.setTitle(title);
    }

    private void addDevicesTableSection(JPanel panel) {
        devsTable = new ECSTable<DevRowInfo>(i18n, maxInnerWidth, -1, false, getString("sds"), getString("device"));
        devsTable.addHeader();
        // Placeholder row shown until initDevTable replaces it.
        CommonUiConfigurator.addLoadingRow(devsTable, i18n);
        JScrollPane scrollPane = new JScrollPane(devsTable);
        GuiConfigurator.configScrollPane(scrollPane, getColor("field-bg"));
        scrollPane.setBackground(getColor("field-bg"));
        scrollPane.setColumnHeaderView(devsTable.getHeader());
        // The width matches maxInnerWidth and horizontal scrolling is off, so rows must fit that
        // width. The height starts at 100 and can grow through pushy.
        scrollPane.setPreferredSize(new Dimension(maxInnerWidth, 100));
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(scrollPane, "gapx 5, wrap, gaptop 5, pushy");
    }

    protected void initDevTable(final ArrayList<DevRowInfo> devRowsInfo) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Removes the loading row before any device row is added, so device rows start at
                // index 0 and line up with devStatefulTextFields.
                devsTable.removeLastRow();
                for (DevRowInfo devRowInfo : devRowsInfo) {
                    addRowToDevTable(devRowInfo);
                }
            }
        });
        // Runs on the calling thread right away, while the rows are added later on the event
        // thread.
        totalLabel.setText(getString("total", devRowsInfo.size()));
    }

    protected void addRowToDevTable(DevRowInfo devRowInfo) {
        devsTable.addRow();
        // addRow appends, so the new row is the last one: with three rows already present, it gets
        // index 3.
        final int rowNum = devsTable.getNumOfRows() - 1;
        ECSTable.TableRow<DevRowInfo> sdsRow = devsTable.getTableRow(rowNum);
        sdsRow.setTag(devRowInfo);

        final StatefulTextField sdsTextField = new StatefulTextField(i18n, 18, false, false, false);
        // Added in the same step as the table row, which keeps the list index equal to rowNum.
        devStatefulTextFields.add(sdsTextField);
        sdsTextField.setText(NameHelper.getSdsName(devRowInfo.getSds(), NameHelper.NameProperty.Virtual));
        JLabel deviceLabel = new JLabel(NameHelper.getDeviceName(devRowInfo.getDevice(), NameHelper.NameProperty.Virtual));
        deviceLabel.setForeground(getColor("fg"));
        // The tooltip repeats the device name so it can be read in full.
        deviceLabel.setToolTipText(NameHelper.getDeviceName(devRowInfo.getDevice(), NameHelper.NameProperty.Virtual));
        devsTable.setComponentAt(rowNum, 0, sdsTextField);
        devsTable.setComponentAt(rowNum, 1, deviceLabel);
    }

    public void setDevicesToChange(Set<Handle> devs) {
        // The controller receives the handles first and only then builds the form from them.
        controller.setDevicesToChange(devs);
        controller.initPanelForm();
    }
}
