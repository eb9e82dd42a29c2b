/*
 * Builds a Swing panel for a command that runs on many objects at once: an optional fixed-width
 * form on the left, a splitter with a toggle button, and a header-less table on the right with one
 * or more object columns plus a status column. setHandles loads the handles into the shared
 * MultiCommandController, which fills the table model, and then sizes the columns. Submitting puts
 * every row into progress, and each reply comes back through setFinishedRow, which rewrites that
 * row's RowContainer and advances the progress bar. The status column's width is measured later on
 * the event queue and depends on whether the form is open. The converter functions near the end
 * find related objects through the controller's model by handle.
 */
package com.emc.ecs.ui.commands.abstractcommand;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.components.RotatingIcon;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.ui.util.NameHelper;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.base.Function;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * A panel with a form on the left side (if there are non-zero width form fields) and a table with the objects on the
 * right. It expects objects with at least one object per row, but the table can handle multiple objects per row if
 * needed.
 */
public abstract class MultiCommandPanel<T extends Handled> extends CommandPanel {

    /**
     * Fixed width of the splitter strip. It is also subtracted from the list width, and it serves
     * as the scroll bar allowance whenever a form exists.
     */
    private static final int SEPARATOR_WIDTH = 17;
    /**
     * Minimum width of each object column; the status column takes whatever width is left after
     * these.
     */
    public static final int OBJECT_COLUMN_WIDTH = 180;
    protected JTable rightTable;
    protected StatusRenderer statusRenderer;
    protected final MultiCommandController multiController;
    /**
     * Passed to the controller by setHandles, so both converters must be set before setHandles is
     * called to have any effect.
     */
    protected Function<Handled,Handled> getSecondaryObject;
    protected Function<Handled,Handled> getThirdObject;
    protected JPanel formPanel;
    private JPanel rightListPanel;
    private ToggleAction splitterAction;
    private JScrollPane rightTableScrollPane;
    /**
     * Widest preferred status-cell width from the last measurement; null until the first one. It
     * is used only while the form is closed, as a floor for the status column width.
     */
    private Integer maxErrorTextWidth = null;

    public MultiCommandPanel(I18Ner i18n, ECSWindowManager manager, String cmdPrefix,
                             MultiCommandController multiController, String confirm,
                             CommonUiConfigurator.DangerousCommandLevel dangerous) {
        super(i18n, manager, cmdPrefix, multiController, true,
                false, confirm, dangerous);
        this.multiController = multiController;
    }

    public void setSecondaryConverter(Function<Handled,Handled> getSecondaryObject) {
        this.getSecondaryObject = getSecondaryObject;
    }

    public void setThirdConverter(Function<Handled,Handled> getThirdObject) {
        this.getThirdObject = getThirdObject;
    }


    @Override
    protected void setLayout() {
        // Three fixed-gap columns (form, splitter, list) at a fixed panel height, with 2-pixel
        // side insets.
        setLayout(new MigLayout("ins 0 2 0 2, c, h " + getPanelHeight() + "!", "1![]0![]0![]1!", "1![]0![]0!"));
    }

    /**
     * The controller must receive the handles before setRightTableColumns runs, because
     * getObjectCount reads the controller's objects. The total label shows the size of the handle
     * set, not the number of rows left after the filter.
     */
    public void setHandles(Set<Handle> handles, boolean withForm, Function<Handled,Boolean> filter) {
        multiController.setHandles(handles, getSecondaryObject, getThirdObject, filter);
        setRightTableColumns();
        if (withForm)
            multiController.initPanelForm();
        totalLabel.setText(getString("total", handles.size()));
    }

    /**
     * Same as the three-argument form with a null filter.
     */
    public void setHandles(Set<Handle> handles, boolean withForm) {
        setHandles(handles, withForm, null);
    }

    /**
     * The width check comes first and short-circuits, because splitterAction is created only when
     * a form exists. Without that guard this would throw a NullPointerException on a form-less
     * panel.
     */
    protected boolean isFormOpen() {
        return getLeftPanelWidth() > 0 && splitterAction.getButtonMode() == 0;
    }

    /*
     * Size the error column to take up the available space to the right of the object columns.
     */
    private int getRightErrorColumnWidth() {
        // Take into account the width of the vertical scroll bar only when necessary.
        int scrollbarWidth = getLeftPanelWidth() > 0 ? SEPARATOR_WIDTH :
                getTopPanelsHeight() >
                        getRowHeight() * multiController.getPrimaryObjects().size() + 2
                        ? 2 : 2 + (Integer) UIManager.get("ScrollBar.width");
        // The scroll bar allowance above is SEPARATOR_WIDTH when a form exists. Otherwise it is 2
        // when all rows fit in the top panel height, or 2 plus the look-and-feel scroll bar width
        // when they don't. Example with the form open: panel 900, left 300, allowance 17, one
        // object gives 900-300-17-180 = 403.
        if (isFormOpen()) {
            return getPanelWidth() - getLeftPanelWidth() - scrollbarWidth - getObjectCount() * OBJECT_COLUMN_WIDTH;
        }
        // Example with the form closed, two objects and no vertical scroll bar: 900-2-360 = 538.
        // If the widest measured text is 600, 600 is returned, and the table becomes wider than
        // the viewport and scrolls horizontally.
        int w = getPanelWidth() - scrollbarWidth - getObjectCount() * OBJECT_COLUMN_WIDTH;
        return maxErrorTextWidth == null ? w : Math.max(w, maxErrorTextWidth);
    }

    // There is at least one object column.
    private int getObjectCount() {
        // An empty map still yields one object column. Otherwise the size of the first entry's
        // list is used for every row.
        return multiController.getObjects().size() == 0 ? 1
                : multiController.getObjects().values().iterator().next().size();
    }

    /**
     * Columns 0 to objectCount-1 hold objects, and column objectCount holds the status.
     */
    private void setRightTableColumns () {
        int objectCount = getObjectCount();
        multiController.getTableModel().setColumnCount(objectCount + 1);

        // Set column widths and renderers.
        for (int i = 0; i < objectCount; i++) {
            // Columns are filled in reverse, so object i is shown in column objectCount-i-1. With
            // two objects, column 1 shows object 0 and column 0 shows object 1.
            rightTable.getColumnModel().getColumn(objectCount - i - 1).setMinWidth(OBJECT_COLUMN_WIDTH);
            rightTable.getColumnModel().getColumn(objectCount - i - 1).setCellRenderer(
                    new HandledNameRenderer(i18n, i));
        }

        rightTable.getColumnModel().getColumn(objectCount).setCellRenderer(statusRenderer);
        // The status width is applied asynchronously, after this method returns.
        setRightTableErrorColumnWidth();
    }

    @Override
    protected void initPanel() {
        // The list panel is built first because it creates rightTable and statusRenderer, which
        // setHandles relies on later.
        setBackground(getColor("bg"));
        rightListPanel = createListPanel();
        if (getLeftPanelWidth() > 0) {
            // The form gets a fixed size matching the top panel height and the configured left
            // width.
            formPanel = new JPanel(new MigLayout("ins 0, h " + getTopPanelsHeight() + "!, w " + getLeftPanelWidth() + "!"));
            formPanel.setOpaque(false);
            addForm(formPanel);
            // Hidemode 3 makes a hidden form take no space, so the list can expand into its
            // column.
            add(formPanel, "gapy 0, hidemode 3, gapx 0");
            addSplitter(this);
            add(rightListPanel, "wrap, gapy 0, gapbefore 0, growx, pushx");
        }
        else {
            // Without a form no splitter is added, so splitterAction stays null; isFormOpen and
            // hideForm guard against that.
            add(rightListPanel, "growx, wrap, gapy 0, gapx 0");
        }
        setFooter();
    }

    private void addSplitter(JPanel panel) {
        // Three cells: separator, toggle button, separator, with 2- and 4-pixel gaps between them.
        JPanel splitterPanel = new JPanel(new MigLayout("ins 0, h " + getTopPanelsHeight() + "!", "0![]2![]4![]0!"));
        splitterPanel.setBackground(i18n.getColor("multi-v-separator-bg-color"));

        final JSeparator sep1 = GuiConfigurator.addVSeparator(i18n, splitterPanel);
        JButton splitterButton = new JButton();
        // The callback shows or hides the form and the first separator according to isFormOpen,
        // and tells the table model the new state. A null event, as passed by hideForm, skips the
        // status column remeasure.
        splitterAction = new ToggleAction(i18n,
                null, "multi-command-expand-icon",
                true, false, true, 2) {

            @Override
            public void onActionPerformed(ActionEvent e) {
                boolean opened = isFormOpen();
                formPanel.setVisible(opened);
                sep1.setVisible(opened);
                // With the form closed, the list also takes the form's width. With panel 900 and
                // left 300: 900-300-17 = 583, plus 300 = 883.
                rightListPanel.setPreferredSize(new Dimension(
                        getRightListWidth() +
                                (opened ? 0 : getLeftPanelWidth()),
                        getTopPanelsHeight()));
                ((MultiCommandController.RightTableModel) rightTable.getModel()).setFormOpen(opened);
                if (e != null)
                    setRightTableErrorColumnWidth();
            }
        };
        GuiConfigurator.configIconButton(i18n, splitterButton, splitterAction);
        splitterPanel.add(splitterButton, "gaptop 4, top");
        final JSeparator sep2 = GuiConfigurator.addVSeparator(i18n, splitterPanel);
        sep1.setForeground(i18n.getColor("multi-v-separator-border-color"));
        sep2.setForeground(i18n.getColor("multi-v-separator-border-color"));
        // The splitter strip is pinned to SEPARATOR_WIDTH and stretches to the full row height.
        panel.add(splitterPanel, "growy, w " + SEPARATOR_WIDTH + "! , gapbefore 0, gapafter 0");
    }

    /**
     * The measurement runs later on the event dispatch thread, so model changes made before this
     * call are already in the rows it reads.
     */
    private void setRightTableErrorColumnWidth() {
        final int objectCount = getObjectCount();

        // Get the maximum width of the status cells.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int maxWidth = 0;
                // Each status cell is rendered through prepareRenderer and its preferred width
                // compared. With no rows the result is 0, which still sets maxErrorTextWidth to a
                // non-null value.
                for (int i = 0; i < rightTable.getRowCount(); i++) {
                    TableCellRenderer renderer = rightTable.getCellRenderer(i, objectCount);
                    Component comp = rightTable.prepareRenderer(renderer, i, objectCount);
                    Dimension preferredSize = comp.getPreferredSize();
                    maxWidth = Math.max(preferredSize.width, maxWidth);
                }
                // Min, max and preferred are all set to the same computed width, which pins the
                // status column because auto-resize is off.
                maxErrorTextWidth = maxWidth;
                rightTable.getColumnModel().getColumn(objectCount).setMinWidth(getRightErrorColumnWidth());
                rightTable.getColumnModel().getColumn(objectCount).setMaxWidth(getRightErrorColumnWidth());
                rightTable.getColumnModel().getColumn(objectCount).setPreferredWidth(getRightErrorColumnWidth());
            }
        });
    }


    /**
     * Example: panel 900, left 300 gives 900-300-17 = 583. With no form the result is the panel
     * width minus 17.
     */
    private int getRightListWidth() {
        return getPanelWidth() - getLeftPanelWidth() - SEPARATOR_WIDTH;
    }

    private JPanel createListPanel() {
        // The list panel is fixed to the right-list width and the top panel height. The splitter
        // callback later overrides this through its preferred size.
        JPanel panel = new JPanel(new MigLayout("ins 0, h " + getTopPanelsHeight() + "!, w " +
                getRightListWidth() + "!"));
        panel.setBackground(getColor("table-bg-color"));

        rightTable = new JTable();
        rightTableScrollPane = new JScrollPane(rightTable);
        GuiConfigurator.configScrollPane(rightTableScrollPane, getColor("table-bg-color"));
        rightTableScrollPane.setBackground(getColor("table-bg-color"));
        rightTableScrollPane.setBorder(BorderFactory.createEmptyBorder());
        rightTableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        rightTableScrollPane.getViewport().setBackground(getColor("table-bg-color"));

        // With auto-resize off, the column widths set above hold exactly, and extra width shows up
        // as horizontal scrolling.
        rightTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        rightTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rightTable.setFillsViewportHeight(false);

        // The table shows the controller's own model, so row updates from the controller appear
        // here directly.
        rightTable.setModel(((MultiCommandController) commandController).getTableModel());
        rightTable.setTableHeader(null);
        rightTable.setShowGrid(false);
        rightTable.setRowMargin(0);
        rightTable.getColumnModel().setColumnMargin(0);
        rightTable.setBackground(getColor("table-bg-color"));

        rightTable.setRowHeight(getRowHeight());
        rightTable.setBackground(i18n.getColor("ecs-bg-color"));
        // The status renderer is created here and attached to a column only in
        // setRightTableColumns.
        statusRenderer = new StatusRenderer(i18n);

        panel.add(rightTableScrollPane, "gapbefore 0, gapafter 0, gaptop 3, growx, pushx");
        return panel;
    }

    private int getRowHeight() {
        // The row height comes from a localized string; a value that isn't numeric throws
        // NumberFormatException.
        return Integer.valueOf(i18n.x("backend-row-height-px"));
    }

    @Override
    protected int getTopPanelsHeight() {
        return getPanelHeight() - 54;
    }

    protected int getLeftPanelWidth() {
        // A value of 0 means no form, no splitter and a full-width table.
        return Integer.valueOf(getString("left-width"));
    }

    @Override
    public void setSubmitClicked() {
        setAllProgress();
        totalLabel.setVisible(false);
        CommonUiConfigurator.setSubmitWasClicked(submitButton, cancelButton, i18n);
    }

    protected void setAllProgress() {
        ((MultiCommandController.RightTableModel) rightTable.getModel()).setAllProgress();
        // The progress bar expects one result for each row in the controller's object map.
        int size = multiController.getObjects().size();
        triNumProgBar.setVisible(true);
        triNumProgBar.setInProg(size);
        setRightTableErrorColumnWidth();
    }

    public void setFinishedRow(int row, ResultCode rc) {
        // SUCCESS and PENDING both count as success, both for the progress bar and for the row
        // status.
        triNumProgBar.finishOne(rc == ResultCode.SUCCESS || rc == ResultCode.PENDING);
        // The model's column -1 holds the whole row container. A copy is changed and written back
        // through setValueAt rather than editing the stored object. The copy shares the same
        // objects list.
        RowContainer rowContainer = new RowContainer((RowContainer) multiController.getTableModel().
                getValueAt(row, -1));
        rowContainer.setStatus(rc == ResultCode.SUCCESS || rc == ResultCode.PENDING ?
                ObjectRowStatus.Success : ObjectRowStatus.Failure);
        rowContainer.setResultCode(rc);
        rightTable.getModel().setValueAt(rowContainer, row, -1);
        // The status column is remeasured only once every row has reported, because failure text
        // can widen it.
        if (triNumProgBar.isFinished())
            setRightTableErrorColumnWidth();
    }

    /**
     * Closes the form by firing the splitter action, with a null event so no remeasure is queued.
     * It does nothing when there is no form or the form is already closed.
     */
    public void hideForm() {
        if (getLeftPanelWidth() > 0 && splitterAction.getButtonMode() == 0) {
            splitterAction.actionPerformed(null);
        }
    }

    /**
     * Draws one object of a row; objectNum selects which entry of the RowContainer's list this
     * column shows.
     */
    class HandledNameRenderer extends DefaultTableCellRenderer {
        private final I18Ner i18n;
        private final int objectNum;

        public HandledNameRenderer(I18Ner i18n, int objectNum) {
            this.i18n = i18n;
            this.objectNum = objectNum;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row,
                                                       int column) {
            JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
            Color bgColor = i18n.getColor(isSelected ? "ecs-selection-color" : "command-dialog-table-bg-color");
            c.setBackground(bgColor);
            c.setForeground(i18n.getColor("ecs-fg-color"));
            // A 16-pixel left border in the background colour acts as left padding before the
            // icon.
            c.setBorder(BorderFactory.createMatteBorder(0, 16, 0, 0, bgColor));

            // A null cell value is drawn blank.
            if (value == null) {
                c.setText("");
            }
            else {
                RowContainer rc = (RowContainer)value;
                Handled handled = rc.getObject(objectNum);
                c.setText(NameHelper.getName(handled, NameHelper.NameProperty.Virtual));
                c.setToolTipText(c.getText());
                // The icon key is built from the handle type's simple name; a type named Sds looks
                // up "Sds-icon".
                c.setIcon(i18n.getIcon(String.format("%s-icon", handled.getHandle().getType().getSimpleName())));
            }
            return c;
        }
    }

    /**
     * An empty filler cell.
     */
    class SpaceRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row,
                                                       int column) {
            JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);

            // Draws a blank cell in the same background as the other cells, with no text and a
            // zero-width border.
            c.setBackground(i18n.getColor(isSelected ? "ecs-selection-color" : "command-dialog-table-bg-color"));
            c.setForeground(i18n.getColor("ecs-fg-color"));
            c.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, i18n.getColor("ecs-bg-color")));
            c.setText(null);
            c.setMaximumSize(new Dimension(6, 1));
            return c;
        }
    }
     /**
     * The status icon and error text, when present.
     */
    class StatusRenderer extends DefaultTableCellRenderer {
        private final I18Ner i18n;

        public StatusRenderer(I18Ner i18n) {
            this.i18n = i18n;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row,
                                                       int column) {

            // New panels are built on every call, so the cell's look always follows the current
            // form state and row status.
            RowContainer rc = (RowContainer) value;
            boolean failure = rc != null && rc.getStatus() == ObjectRowStatus.Failure;
            // With the form open, the cell is right-aligned and kept narrow. With it closed, the
            // coloured panel grows across the column.
            JPanel cellPanel = new JPanel(new MigLayout("ins 2", isFormOpen() ? "push[]0!"
                    : "[]3!",
                    isFormOpen() && failure ? "" : ("4![]")));
            JPanel coloredPanel = new JPanel(
                    new MigLayout(isFormOpen() && failure ? "ins 0" : failure ? "ins 1" : "ins 3"));
            // Example: a row height of 30 gives a cell height of 24 and a coloured panel height of
            // 20.
            int cellHeight = getRowHeight() - 6;
            int coloredPanelHeight = cellHeight - 4;
            if (isFormOpen()) {
                coloredPanel.setPreferredSize(new Dimension(26, coloredPanelHeight));
            }
            JLabel statusLabel = new JLabel();
            GuiConfigurator.configLabels(i18n, statusLabel);
            Color bgColor = i18n.
                    getColor(isSelected ? "ecs-selection-color" : "command-dialog-table-bg-color");
            cellPanel.setBackground(bgColor);
            // The minimum width is kept equal to the computed status column width, so the cell
            // fills the column.
            cellPanel.setMinimumSize(new Dimension(getRightErrorColumnWidth(), cellHeight));
            coloredPanel.setBackground(getColor("error-inner-bg"));
            coloredPanel.setBorder(new RoundedBorder(getColor("error-inner-bg"), 1, 8, 0));
            coloredPanel.setOpaque(false);

            statusLabel.setForeground(i18n.getColor("ecs-fg-color"));
            statusLabel.setText(null);
            statusLabel.setHorizontalAlignment(SwingConstants.LEFT);

            if (value == null) {
                statusLabel.setIcon(null);
            } else {
                if (rc.getStatus() == ObjectRowStatus.Success) {
                    coloredPanel.setOpaque(false);
                    coloredPanel.setBorder(BorderFactory.createEmptyBorder());
                    statusLabel.setIcon(i18n.getIcon("row-v-icon"));
                    statusLabel.setText(null);
                    statusLabel.setToolTipText(null);
                } else if (rc.getStatus() == ObjectRowStatus.Pending) {
                    coloredPanel.setOpaque(false);
                    coloredPanel.setBorder(BorderFactory.createEmptyBorder());
                    // The spinner angle is read from the table model, so every pending row shows
                    // the same rotation.
                    RotatingIcon rotatingIcon = new RotatingIcon(i18n.getIcon("row-prog-icon"), statusLabel);
                    MultiCommandController.RightTableModel tableModel = multiController.getTableModel();
                    rotatingIcon.rotate(tableModel.getAngle());
                    statusLabel.setIcon(rotatingIcon);
                    statusLabel.setToolTipText(null);
                    statusLabel.setText(null);
                } else if (rc.getStatus() == ObjectRowStatus.Failure) {
                    // With the form closed, a failure gets an opaque rounded box. With it open,
                    // only the narrower side icon is shown.
                    if (!isFormOpen()) {
                        coloredPanel.setOpaque(true);
                        coloredPanel.setBorder(new RoundedBorder(getColor("error-inner-bg"), 1, 8, 0));
                    }
                    else {
                        coloredPanel.setOpaque(false);
                        coloredPanel.setBorder(BorderFactory.createEmptyBorder());
                    }
                    statusLabel.setIcon(isFormOpen() ? i18n.getIcon("table-side-x-icon") : i18n.getIcon("table-x-icon"));
                    // A missing result code is shown as ERROR.
                    ResultCode rc1 = rc.getResultCode() == null ? ResultCode.ERROR : rc.getResultCode();
                    statusLabel.setToolTipText(i18n.x(rc1));
                    // The tooltip always carries the message; the label text appears only when
                    // showErrorText is set.
                    statusLabel.setText(rc.showErrorText ? i18n.x(rc1) : null);
                } else {
                    coloredPanel.setOpaque(false);
                    coloredPanel.setBorder(BorderFactory.createEmptyBorder());
                    statusLabel.setIcon(null);
                    statusLabel.setText(null);
                    statusLabel.setToolTipText(null);
                }
                // Rows without error text align their icon to the right, and rows with text align
                // it to the left.
                if (!rc.showErrorText) {
                    statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                } else {
                    statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
                }
            }

            // The coloured panel grows to the full column only while the form is closed.
            cellPanel.add(coloredPanel, isFormOpen() ? "" : "growx, pushx");
            coloredPanel.add(statusLabel);
            return cellPanel;
        }
    }
    
    /**
     * Used to show the row object(s) and status.
     */
    public static class RowContainer {
        /**
         * Fields: the row's objects in column order, its status, the last result code, and whether
         * failure text is shown.
         */
        private ArrayList<Handled> objects;
        private ObjectRowStatus status;
        private ResultCode resultCode;
        private boolean showErrorText = false;

        /**
         * The copy shares the same objects list and takes over status, result code and error-text
         * flag.
         */
        RowContainer(RowContainer copy) {
            this.objects = copy.objects;
            this.status = copy.status;
            this.resultCode = copy.resultCode;
            this.showErrorText = copy.showErrorText;
        }
        
        /**
         * A new row starts with no result code and with error text hidden.
         */
        RowContainer(ArrayList<Handled> _objects, ObjectRowStatus _status) {
            this.objects = _objects;
            this.status = _status;
        }
        
        ObjectRowStatus getStatus() {
            return status;
        }
        
        void setStatus(ObjectRowStatus status) {
            this.status = status;
        }

        void setResultCode(ResultCode rc) {
            this.resultCode = rc;
        }

        ResultCode getResultCode() {
            return resultCode;
        }

        public Handled getObject(int objectNum) {
            // Throws IndexOutOfBoundsException when objectNum is outside the list, for example
            // when a row holds fewer objects than there are object columns.
            return objects.get(objectNum);
        }

        public void showErrorText(boolean show) {
            this.showErrorText = show;
        }
    }

    /**
     * Queued and any other unlisted status fall to the last branch of StatusRenderer, which draws
     * an empty cell.
     */
    enum ObjectRowStatus {
        Queued, Pending, Success, Failure
    }

    // Some convenience function to translate objects.
    protected Function<Handled,Handled> getDeviceToSdsFunction() {
        // Maps a device to its SDS through the controller's model. The input must be a non-null
        // Device, or the cast or the id read fails.
        return new Function<Handled, Handled>() {
            @Nullable
            @Override
            public Handled apply(@Nullable Handled input) {
                Device device = (Device) input;
                return multiController.getModel().getObject(new Handle(Sds.class, device.getSdsId()));
            }
        };
    }

    protected Function<Handled,Handled> getSdsToPdFunction() {
        // Maps an SDS to its protection domain by the domain id stored on the SDS; the input must
        // be a non-null Sds.
        return new Function<Handled, Handled>() {
            @Nullable
            @Override
            public Handled apply(@Nullable Handled input) {
                Sds sds = (Sds) input;
                return multiController.getModel().getObject(new Handle(ProtectionDomain.class ,sds.getProtectionDomainId()));
            }
        };
    }

    protected Function<Handled,Handled> getSpToPdFunction() {
        // Maps a storage pool to its protection domain through the pool's domain id; the input
        // must be a non-null StoragePool.
        return new Function<Handled, Handled>() {
            @Nullable
            @Override
            public Handled apply(@Nullable Handled input) {
                StoragePool sp = (StoragePool) input;
                return multiController.getModel().getObject(new Handle(ProtectionDomain.class ,sp.getProtectionDomainId()));
            }
        };
    }

    protected Function<Handled,Handled> getPdToSystemFunction() {
        // Maps a protection domain to its System object by the system id; the input must be a
        // non-null ProtectionDomain.
        return new Function<Handled, Handled>() {
            @Nullable
            @Override
            public Handled apply(@Nullable Handled input) {
                ProtectionDomain pd = (ProtectionDomain) input;
                return multiController.getModel().getObject(new Handle(com.emc.ecs.api.model.gen.System.class ,pd.getSystemId()));
            }
        };
    }

    protected Function<Handled,Handled> getFsToDomainFunction() {
        // Maps a fault set to its protection domain through the fault set's domain id; the input
        // must be a non-null FaultSet.
        return new Function<Handled, Handled>() {
            @Nullable
            @Override
            public Handled apply(@Nullable Handled input) {
                FaultSet fs = (FaultSet) input;
                return multiController.getModel().getObject(new Handle(ProtectionDomain.class, fs.getProtectionDomainId()));
            }
        };
    }

}
