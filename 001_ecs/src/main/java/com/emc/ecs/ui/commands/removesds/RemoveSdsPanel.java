/*
 * Builds the dialog body for removing a set of SDSs: a table of the chosen SDSs (name, capacity,
 * used, device count, removal state) with an abort-all button, and a storage-pool table built by
 * CommonUiConfigurator. RemoveSdsController drives it. setSdsToRemove subscribes the controller
 * and links it to this panel, initSdsTable swaps the loading row for real rows, and per-row
 * callbacks then update counts, capacities, states and progress by row index. Most per-row
 * callbacks queue their work with SwingUtilities.invokeLater. Two parallel lists of text fields,
 * one for the name cells and one for the state cells, share each row's index with the table.
 */
package com.emc.ecs.ui.commands.removesds;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.RemoveState;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveSdsPanel extends CommandPanel {

    final private static Logger log = LoggerFactory.getLogger(RemoveSdsPanel.class);

    private RemoveSdsController controller;
    private Dimension size;
    private int maxInnerWidth;
    private ECSTable<SdsRowInfo> sdsTable;
    private ECSTable<SpRowInfo> spTable;

    protected Color bgColor;
    /**
     * Name-column fields, appended in the order rows are added, so index i is table row i as long
     * as the loading row was the only row before initSdsTable.
     */
    protected final ArrayList<StatefulTextField> sdsLeftStatefulTextFields = Lists.newArrayList();
    /**
     * State-column fields, indexed the same way as the name-column list.
     */
    protected final ArrayList<StatefulTextField> sdsRightStatefulTextFields = Lists.newArrayList();

    private JButton abortButton;

    @Inject
    public RemoveSdsPanel(I18Ner i18n,
                          ECSWindowManager manager,
                          RemoveSdsController controller) {
        super(i18n, manager, "rem-sds-dialog", controller, true, false, null,
                CommonUiConfigurator.DangerousCommandLevel.Level0);
    }

    /**
     * Subscribes the controller to the given handles, then registers this panel with both the
     * specific controller and the base command controller.
     */
    public void setSdsToRemove(Set<Handle> sds) {
        controller.subscribe(sds);
        controller.setSpecificPanel(this);
        commandController.setCommandPanel(this);
    }

    @Override
    protected void setSpecificController(CommandController controller) {
        this.controller = (RemoveSdsController) controller;
    }

    @Override
    protected void addForm(JPanel panel) {
        setBackground(getColor("bg"));

        // Width and height come from string resources parsed with Integer.valueOf, so a
        // non-numeric value throws NumberFormatException.
        size = new Dimension(
                Integer.valueOf(getString("width")),
                Integer.valueOf(getString("height")));

        // Leaves a 25 px margin plus the platform scrollbar width; for example, width 800 with a
        // 17 px scrollbar gives 758.
        maxInnerWidth = size.width - 25 - UIManager.getInt("ScrollBar.width");

        addSdsTableSection(panel);
        spTable = CommonUiConfigurator.addStoragePoolsTableSection(panel, i18n, maxInnerWidth);
    }

    private void addSdsTableSection(JPanel panel) {
        final JLabel title = new JLabel(getString("removed-sdss"));
        title.setForeground(getColor("fg"));

        abortButton = new JButton();
        GuiConfigurator.configIconButton(i18n, abortButton, controller.getAbortAllAction());
        // Stays disabled until setAllSdsProgress or setAbortEnabled turns it on.
        abortButton.setEnabled(false);

        sdsTable = new ECSTable<>(i18n, maxInnerWidth, -1, false, new String[]{
                getString("sds"),
                getString("capacity"),
                getString("used"),
                getString("devices"),
                getString("sds-state")});

        // The name and state columns get fixed widths of 200 and 220.
        final int[] columnWidths = new int[]{200, -1, -1, -1, 220};
        sdsTable.setColumnWidths(columnWidths);
        sdsTable.addHeader();

        // Placeholder row shown until initSdsTable removes it.
        CommonUiConfigurator.addLoadingRow(sdsTable, i18n);

        final JScrollPane scrollPane = new JScrollPane(sdsTable);
        GuiConfigurator.configScrollPane(scrollPane, getColor("field-bg"));
        scrollPane.setBackground(getColor("field-bg"));
        scrollPane.setColumnHeaderView(sdsTable.getHeader());
        // Fixed 135 px height, and horizontal scrolling is off, so content is held to
        // maxInnerWidth.
        scrollPane.setPreferredSize(new Dimension(maxInnerWidth, 135));
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // With "span, split 2", the title and the abort button share one row, and "gapbefore push"
        // pushes the button to the right edge.
        panel.add(title, "gapbefore 16, gaptop 5, gapbottom 10, span, split 2");
        panel.add(abortButton, "gapbefore push, gapafter 12");
        panel.add(scrollPane, "gapbefore 16, wrap, gapbottom  15");
    }

    public void initSpTable(Collection<SpRowInfo> spRows) {
        CommonUiConfigurator.initSpTable(spRows,spTable,i18n);
    }

    /**
     * Runs on the Swing event thread, so the controller can call it from another thread.
     */
    public void initSdsTable(final ArrayList<SdsRowInfo> sdsRowsInfo) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Drops the loading row first, so the first real SDS gets index 0 and lines up
                // with the field lists.
                sdsTable.removeLastRow();
                for (SdsRowInfo sdsRowInfo : sdsRowsInfo) {
                    addRowToSdsTable(sdsRowInfo);
                }
                totalLabel.setText(getString("total", sdsRowsInfo.size()));
            }
        });
    }

    protected void addRowToSdsTable(SdsRowInfo sdsRowInfo) {
        sdsTable.addRow();
        // The new row is always last. After two rows exist, the third gets index 2.
        final int rowNum = sdsTable.getNumOfRows() - 1;
        final ECSTable.TableRow<SdsRowInfo> sdsRow = sdsTable.getTableRow(rowNum);
        // The tag lets the later setters reach this row's data object by row index.
        sdsRow.setTag(sdsRowInfo);

        JPanel sdsPanel = new JPanel(new MigLayout("ins 0"));
        sdsPanel.setOpaque(false);
        sdsPanel.add(new JLabel(i18n.getIcon("Sds-icon")));
        StatefulTextField sdsTextField = new StatefulTextField(i18n, 32, false, true, false);
        sdsLeftStatefulTextFields.add(sdsTextField);
        sdsTextField.setText(NameHelper.getSdsName(sdsRowInfo.getSds(), NameHelper.NameProperty.Virtual));
        sdsPanel.add(sdsTextField);

        final JLabel capacityLabel = new JLabel(i18n.formatAmount(sdsRowInfo.getCapacity()));
        final JLabel usedLabel = new JLabel(i18n.formatAmount(sdsRowInfo.getUsed()));
        final JLabel devicesLabel = new JLabel(String.valueOf(sdsRowInfo.getDevices()));
        final StatefulTextField sdsStateLabel = new StatefulTextField(i18n, 32, false, true, false);
        sdsStateLabel.toggleWarning(WarningUtil.WarningCause.SdsOnVmware, sdsRowInfo.getOnVmware());
        sdsRightStatefulTextFields.add(sdsStateLabel);
        RemoveState removeState = sdsRowInfo.getSds().getSdsState();
        sdsStateLabel.setText(getStateString(removeState));
        // An SDS already pending removal shows progress in its state cell from the start.
        if (removeState == RemoveState.REMOVE_PENDING) {
            sdsStateLabel.setProgress();
        }

        capacityLabel.setForeground(getColor("fg"));
        usedLabel.setForeground(getColor("fg"));
        devicesLabel.setForeground(getColor("fg"));

        // Column order must match the header. setDevNumForSds, setSdsCapacity, setSdsUsedCapacity
        // and setSdsState fetch cells 3, 1, 2 and 4 and cast them, so reordering breaks those
        // casts.
        sdsTable.setComponentAt(rowNum, 0, sdsPanel);
        sdsTable.setComponentAt(rowNum, 1, capacityLabel);
        sdsTable.setComponentAt(rowNum, 2, usedLabel);
        sdsTable.setComponentAt(rowNum, 3, devicesLabel);
        sdsTable.setComponentAt(rowNum, 4, sdsStateLabel);
    }


    /**
     * Marks every name cell as in progress, enables abort, and replaces the total label with the
     * progress bar sized to the row count. It works on the calling thread.
     */
    protected void setAllSdsProgress() {
        for (StatefulTextField statefulTextField : sdsLeftStatefulTextFields) {
            statefulTextField.setProgress();
        }
        abortButton.setEnabled(true);
        totalLabel.setVisible(false);
        triNumProgBar.setVisible(true);
        triNumProgBar.setInProg(sdsLeftStatefulTextFields.size());
    }

    @Override
    public void setSubmitClicked() {
        CommonUiConfigurator.setSubmitWasClicked(submitButton,cancelButton,i18n);
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    public void toggleEnabled(boolean enabled) {
        CommonUiConfigurator.toggleOkEnabled(enabled,submitButton);
    }

    /**
     * Finishes the name cell with the outcome. On a normal finish the progress bar counts one, and
     * a success moves the state cell into progress. On an abort the state cell finishes with the
     * outcome. Any failure then overrides the state cell with a failed mark and the controller's
     * error text for that row. For example, success false and isAbort false gives a failed name
     * cell, one failure on the bar, and the error text in the state cell.
     */
    public void setFinishedSdsAction(final int row, final boolean success, final boolean isAbort) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                sdsLeftStatefulTextFields.get(row).setFinished(success);
                if (!isAbort) {
                    triNumProgBar.finishOne(success);
                    if (success) {
                        sdsRightStatefulTextFields.get(row).setProgress();
                    }
                } else {
                    sdsRightStatefulTextFields.get(row).setFinished(success);
                }
                if (success == false){
                    sdsRightStatefulTextFields.get(row).setFinished(false);
                    sdsRightStatefulTextFields.get(row).setText(controller.getErrorForSds(row));
                }
            }
        });
    }

    /**
     * Marks the state cell done with the "removed" text. Unlike the neighbouring setters, it
     * updates the fields directly on the calling thread.
     */
    public void setFinishedDeletingSds(int row) {
        sdsRightStatefulTextFields.get(row).setFinished(true);
        sdsRightStatefulTextFields.get(row).setText(getString("removed"));
    }

    /**
     * Updates the row's data object and its visible label together, so the tag matches what is
     * shown.
     */
    public void setDevNumForSds(final int row, final int numOfDevs) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ((SdsRowInfo) sdsTable.getTableRow(row).getTag()).setDevices(numOfDevs);
                JLabel devLabel = (JLabel) sdsTable.getTableRow(row).getComponent(3);
                devLabel.setText(String.valueOf(numOfDevs));
            }
        });
    }

    public void setSdsCapacity(final int row, final long capacity) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ((SdsRowInfo) sdsTable.getTableRow(row).getTag()).setCapacity(capacity);
                JLabel devLabel = (JLabel) sdsTable.getTableRow(row).getComponent(1);
                devLabel.setText(i18n.formatAmount(capacity));
            }
        });
    }

    public void setSdsUsedCapacity(final int row, final long capacity) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ((SdsRowInfo) sdsTable.getTableRow(row).getTag()).setUsed(capacity);
                JLabel devLabel = (JLabel) sdsTable.getTableRow(row).getComponent(2);
                devLabel.setText(i18n.formatAmount(capacity));
            }
        });
    }

    /**
     * Changes only the text. Progress or finished marks on the cell are left as they are.
     */
    public void setSdsState(final int row, final RemoveState state) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ((StatefulTextField) sdsTable.getTableRow(row).getComponent(4)).setText(getStateString(state));
            }
        });
    }

    /**
     * Any state other than normal or pending, including null, shows as "invalid".
     */
    private String getStateString(RemoveState state) {
        if (state == RemoveState.REMOVE_STATE_NORMAL) {
            return getString("normal");
        } else if (state == RemoveState.REMOVE_PENDING) {
            return getString("remove-pending");
        } else {
            return getString("invalid");
        }
    }

    /**
     * Clears the icons on both cells and puts the name cell back into progress, ready for a
     * setFinishedSdsAction call with isAbort true.
     */
    public void startAbortingSdsRemove(final int rowNum) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                sdsRightStatefulTextFields.get(rowNum).clearIcon();
                sdsLeftStatefulTextFields.get(rowNum).clearIcon();
                sdsLeftStatefulTextFields.get(rowNum).setProgress();
            }
        });
    }

    /**
     * Works on the calling thread, with no invokeLater.
     */
    public void setAbortEnabled(boolean enabled) {
        abortButton.setEnabled(enabled);
    }
}
