package com.emc.ecs.ui.components;

import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Each field (cell) in a table has an id in the form "comp<rowNumber:columnNumber>"
 * @param <T> A Tag is added to a row and can be set and retrieved
 */
public class ECSTable<T> extends JPanel {

    private final int columnCount;
    private final int maxRows;
    private final int width;
    private final int headerHeight;
    private final String insets;
    private final int gapFromEdges;
    private final String[] columns;
    private int numOfRows = 0;
    private final I18Ner i18n;
    private MigLayout rowLayout;
    private static final int SEPARATOR_HEIGHT = 1;
    public static final int ROW_HEIGHT = 25;
    public static final int HEADER_HEIGHT = 15;
    private static final int CLOSE_ROW_ICON_WIDTH = 20;
    private static final int SCROLLER_WIDTH = UIManager.getInt("ScrollBar.width");
    private static final int HORIZONTAL_GAP_FROM_EDGES = 3;
    private ArrayList<TableRow<T>> tableRows = Lists.newArrayList();
    private final boolean editable;
    /**
     * Preferred height of the table. addRow adds each new row's height and removeRow subtracts
     * that row's height; the header and separator are not added to it.
     */
    private int totalHeight = 23;
    // propertyChangeEvent indicating a row was deleted
    public static final String ROW_DELETED = "EditableTable_RowDeleted";
    public static final String ROW_ADDED = "EditableTable_RowAdded";
    private int[] columnWidths = null;
    /**
     * Format string with one %s slot for the colour key. Only getColor uses it; getFont always
     * uses the fixed editable-table- prefix.
     */
    private String colorPrefix = "editable-table-%s";

    /**
     * @param width width in pixels
     * @param editable add X label so that a row may be deleted
     * @param columns headers
     */
    public ECSTable(I18Ner i18n, int width, int maxRows, boolean editable, String... columns) {
        this(i18n, width, HEADER_HEIGHT, "0", HORIZONTAL_GAP_FROM_EDGES, maxRows, editable, columns);

    }

    /**
     * 
     * @param width width in pixels
     * @param insets insets for header
     * @param editable for editable tables rows may be deleted
     * @param columns headers
     */
    public ECSTable(I18Ner i18n, int width, int headerHeight, String insets,
            int gapFromEdges, int maxRows, boolean editable, String... columns) {

        super(new MigLayout("insets 0, gapy 0"));
        this.i18n = i18n;
        this.columns = columns;
        this.headerHeight = headerHeight;
        this.insets = insets;
        this.gapFromEdges = gapFromEdges;
        this.editable = editable;
        this.columnCount = columns.length;
        this.maxRows = maxRows;
        this.width = width;
        // Colours the table panel with the default prefix, so a later setColorPrefix leaves this
        // panel as is and only affects rows built afterwards.
        initRow(this);
    }

    private void initRow(JComponent row) {
        row.setBackground(getColor("field-bg"));
    }

    private Color getColor(String color) {
        return i18n.getColor(String.format(colorPrefix, color));
    }

    private Font getFont(String font) {
        return i18n.getFont(String.format("editable-table-%s", font));
    }

    /**
     * Calculates widths of components ensuring that the add/delete row button
     * icon width will be fixed. Remaining width will be divided to columns in
     * fair manner.
     */
    private static MigLayout createHeaderLayout(int columnCount, int width, int rowHeight, String insets, int gapFromEdges, boolean editable) {
        // Every column gets the same fixed share of the width left after the scroll bar, the close
        // icon and both edge gaps. Example with width 400, ScrollBar.width 16, editable, gap 3 and
        // three columns: (400 - 16 - 20 - 6) / 3 = 119.
        StringBuilder columnsLayout = new StringBuilder();
        int iconWidth = editable ? CLOSE_ROW_ICON_WIDTH : 0;
        // to be able to set left inset to insets config, we use !
        columnsLayout.append(gapFromEdges + "!");
        for (int i = 0; i < columnCount - 1; i++) {
            // if not editable table, then we need to add right inset, config insets this time (thus no ! but 0)
            columnsLayout.append("[" + (width - SCROLLER_WIDTH - iconWidth - 2 * gapFromEdges) / columnCount + "!]0!");
        }

        // The last column is the only one not fixed: its minimum is that share and its maximum is
        // width / columnCount (133 in the example above).
        columnsLayout.append("[" + (width - SCROLLER_WIDTH - iconWidth - 2 * gapFromEdges) / columnCount + "::" + width / columnCount + "]" + gapFromEdges + "!");

        return new MigLayout("insets " + insets + ", gapy 1, h " + rowHeight + "!, w " + width + "!", columnsLayout.toString());
    }

    /**
     * Declares columnCount - 1 columns. Math.max keeps a count of 1 from dividing by zero.
     */
    private static MigLayout createRowLayout(int columnCount, int width, int rowHeight, String insets, int gapFromEdges, boolean editable) {
        StringBuilder columnsLayout = new StringBuilder();
        int iconWidth = editable ? CLOSE_ROW_ICON_WIDTH : 0;
        // to be able to set left inset to insets config, we use !
        columnsLayout.append(gapFromEdges + "!");
        for (int i = 0; i < columnCount - 2; i++) {
            // leave space for x icon only in editable field
            columnsLayout.append("["
                    + (width - SCROLLER_WIDTH - iconWidth - 2 * gapFromEdges) / (columnCount - 1)
                    + "!]0!");
        }

        // if not editable table, then we need to add right inset, config insets this time (thus no ! but 0)
        columnsLayout.append("["
                + (width - SCROLLER_WIDTH - iconWidth - 2 * gapFromEdges) / Math.max(columnCount - 1, 1) + "::"
                + width/Math.max(columnCount - 1, 1) + "]"
                + gapFromEdges + "!");


        // Rows use gapy 0 and a fixed height, unlike the header's gapy 1.
        return new MigLayout("insets " + insets + ", gapy 0, h " + rowHeight + "!, w " + width + "!", columnsLayout.toString());
    }

    /**
     * Calculates widths of components ensuring that the add/delete row button
     * icon width will be fixed.
     */
    private static MigLayout createHeaderLayout(int[] columnWidths, int rowHeight, String insets, int gapFromEdges, boolean editable) {
        StringBuilder columnsLayout = new StringBuilder();
        int iconWidth = editable ? CLOSE_ROW_ICON_WIDTH : 0;
        // to be able to set left inset to insets config, we use !
        columnsLayout.append(gapFromEdges + "!");
        // Panel width is the icon width plus the given column widths; the leading edge gap is not
        // counted.
        int width = iconWidth;
        for (int columnWidth : columnWidths) {
            columnsLayout.append("[" + columnWidth + "!]0!");
            width += columnWidth;
        }

        return new MigLayout("insets " + insets + ", gapy 1, h " + rowHeight + "!, w " + width + "!", columnsLayout.toString());
    }

    private static MigLayout createRowLayout(int[] columnWidths, int rowHeight, String insets, int gapFromEdges, boolean editable) {
        StringBuilder columnsLayout = new StringBuilder();
        int iconWidth = editable ? CLOSE_ROW_ICON_WIDTH : 0;
        columnsLayout.append(gapFromEdges + "!");
        int width = iconWidth;
        for (int columnWidth : columnWidths) {
            columnsLayout.append("[" + columnWidth + "!]0!");
            width += columnWidth;
        }
        // we need to leave some room for the x icon
        if (editable) {
            // Trailing column sized for the close button that addRow appends to editable rows.
            columnsLayout.append("[" + iconWidth + "]0!");
        }
        return new MigLayout("insets " + insets + ", gapy 0, h " + rowHeight + "!, w " + width + "!", columnsLayout.toString());
    }

    /**
     * Creates a new row, adding X at the last value, to remove it
     *
     * @return the created row
     */
    public TableRow<T> addRow() {
        return addRow(ROW_HEIGHT);
    }

    /**
     * Creates a new row with specific height, adding X at the last value, to
     * remove it
     *
     * @param rowHeight height of this row
     * @return the created row, null if max number of rows reached
     */
    public TableRow<T> addRow(int rowHeight) {
        // Checked with ==, so a maxRows of zero refuses every row and one below zero never stops
        // adding.
        if (numOfRows == maxRows) {
            return null;
        }

        TableRow<T> row;
        // Passing columnCount + 1 makes createRowLayout's columnCount - 1 divisor equal the
        // header's columnCount, so body cells line up with header cells.
        if (columnWidths == null) {
            // divide columns equally
            row = new TableRow<T>(columnCount + 1, width, rowHeight, false, headerHeight, insets, gapFromEdges, editable);
        } else {
            // create columns according to specified widths
            row = new TableRow<T>(columnWidths, rowHeight, false, headerHeight, insets, gapFromEdges, editable);
        }
        initRow(row);
        if (editable) {
            ToggleAction closeRowAction = new ToggleAction(i18n, "editable-table-remove-row-tooltip", "editable-table-close-row", true, false, false) {

                @Override
                public void onActionPerformed(ActionEvent e) {
                    // Removes the row this button was built for, whatever its index is by then.
                    ECSTable.this.removeRow(row);
                }
            };

            JButton closeRowButton = new JButton();
            GuiConfigurator.configIconButton(i18n, closeRowButton, closeRowAction);

            // The close button becomes the row's first child. setComponentAt inserts cells before
            // it, so it stays last.
            row.add(closeRowButton, "w " + CLOSE_ROW_ICON_WIDTH + "!");
        }

        // hidemode 3 makes a hidden row take no space.
        add(row, "wrap, hidemode 3");

        numOfRows++;
        tableRows.add(row);
        row.rowHeight = rowHeight;
        refreshView();
        firePropertyChange(ROW_ADDED, null, row);
        totalHeight += rowHeight;
        return row;
    }

    private void removeRow(TableRow<T> row) {

        numOfRows--;
        // The index is read before removal and sent as the old value of ROW_DELETED; the new value
        // is the removed row.
        int rowNum = tableRows.indexOf(row);
        tableRows.remove(row);
        totalHeight -= row.rowHeight;

        remove(row);
        refreshView();


        firePropertyChange(ROW_DELETED, rowNum, row);

    }

    /**
     * Must run before addHeader or any addRow, since rows take their layout from columnWidths when
     * built. Negative entries mean unspecified. The array is filled in place and kept as given.
     */
    public void setColumnWidths(int[] columnWidths) {
        if (getComponentCount() > 0) {
            throw new RuntimeException("Cannot change column widths after header added");
        }

        if (columnWidths.length != this.columnCount) {
            throw new RuntimeException("columnWidths should be the same size as column count");
        }

        int xIconWidth = editable ? CLOSE_ROW_ICON_WIDTH : 0;

        // set unspecified column widths 
        int columnsUnspecified = 0;
        int totalSpecifiedWidth = 0;
        for (int i = 0; i < columnWidths.length; i++) {
            if (columnWidths[i] < 0) {
                columnsUnspecified++;
            } else {
                totalSpecifiedWidth += columnWidths[i];
            }
        }

        if (columnsUnspecified > 0) {

            for (int i = 0; i < columnWidths.length; i++) {
                if (columnWidths[i] < 0) {
                    // Unspecified columns share what is left equally; zero counts as specified.
                    // Example with width 500, ScrollBar.width 16, not editable, {100, -1, -1}:
                    // (500 - 16 - 0 - 100) / 2 = 192 each.
                    columnWidths[i] = (width - SCROLLER_WIDTH - xIconWidth - totalSpecifiedWidth) / columnsUnspecified;
                }
            }
        }

        this.columnWidths = columnWidths;

    }

    private void refreshView() {
        repaint();
        updatePreferredSize();
    }

    /**
     * Add a separator to the panel
     */
    private void addSeparator() {
        TableRow<T> row = new TableRow<T>(columnCount, width, SEPARATOR_HEIGHT, false, headerHeight, "0", gapFromEdges, editable);
        row.setBackground(getColor("bg"));

        add(row, "wrap");
    }

    /**
     * Updates tables preferred size to calculated size Assumes separator height
     * is constant
     */
    private void updatePreferredSize() {
        setPreferredSize(new Dimension(width, totalHeight));
    }

    /**
     * Adds header to the panel with specific height
     */
    public void addHeader() {

        TableRow<T> row;
        if (columnWidths == null) {
            // divide columns equally
            row = new TableRow<T>(columnCount, width, headerHeight, true, headerHeight, insets, gapFromEdges, editable);
        } else {
            // create columns according to specified widths
            row = new TableRow<T>(columnWidths, headerHeight, true, headerHeight, insets, gapFromEdges, editable);
        }
        initRow(row);
        // Replaces the background initRow just set; editable tables keep field-bg for the header.
        row.setBackground(getColor(editable ? "field-bg" : "header-bg"));

        for (int i = 0; i < columnCount; i++) {
            JLabel label = new JLabel(columns[i]);
            label.setForeground(getColor("fg"));
            label.setFont(getFont("header"));
            row.add(label);
        }

        add(row, "wrap");
        // The header is component 0 and the separator component 1. getHeader relies on addHeader
        // being called before any addRow.
        addSeparator();
        updatePreferredSize();
    }

    public TableRow<T> getHeader() {
        return (TableRow<T>) getComponent(0);
    }

    public int getNumOfRows() {
        return numOfRows;
    }

    /**
     * Sets a row's tag
     */
    public void setRowTag(T tag, int rowNum) {
        getTableRow(rowNum).setTag(tag);
    }

    /**
     * Gets a row's tag
     *
     * @return a row tag, null if does not exist
     */
    public T getRowTag(int rowNum) {
        // Returns null while no tag has been set; a rowNum outside the rows throws from the list.
        return getTableRow(rowNum).getTag();
    }

    public boolean isMaxRowsReached() {
        return maxRows == numOfRows;
    }

    /**
     * Toggles rows panel
     */
    public void toggleEnabled(boolean enabled) {
        // Covers body rows only, close buttons included; the header is left as is.
        for (TableRow tableRow : tableRows) {
            for (Component component : tableRow.getComponents()) {
                component.setEnabled(enabled);
            }
        }
    }

    /**
     * Remove last row
     */
    public void removeLastRow() {

        // remove the last row
        removeRow(tableRows.get(numOfRows - 1));
    }

    public static class TableRow<T> extends JPanel {

        private T tag;
        private boolean editable;
        private int rowHeight = ROW_HEIGHT;

        /**
         * For a header the header layout is built with headerHeight, and rowHeight is ignored.
         */
        private TableRow(int columnCount, int width, int rowHeight, boolean header, int headerHeight, String insets, int gapFromEdges, boolean editable) {
            this.editable = editable;
            if (header) {
                setLayout(createHeaderLayout(columnCount, width, headerHeight, insets, gapFromEdges, editable));
            } else {
                setLayout(createRowLayout(columnCount, width, rowHeight, insets, gapFromEdges, editable));
            }

        }

        private TableRow(int[] columnWidths, int rowHeight, boolean header, int headerHeight, String insets, int gapFromEdges, boolean editable) {
            this.editable = editable;
            if (header) {
                setLayout(createHeaderLayout(columnWidths, headerHeight, insets, gapFromEdges, editable));
            } else {
                setLayout(createRowLayout(columnWidths, rowHeight, insets, gapFromEdges, editable));
            }
        }

        /**
         *
         * @return tag associated with this row
         */
        public T getTag() {
            return tag;
        }

        /**
         *
         * @param tag tag to associate with this row
         */
        public void setTag(T tag) {
            this.tag = tag;
        }

        /**
         * Add mouse listener to row and all its components
         */
        @Override
        public synchronized void addMouseListener(MouseListener l) {
            // Only children present at this call get the listener, so cells must be added first.
            super.addMouseListener(l);
            Component[] components = getComponents();
            for (Component component : components) {
                component.addMouseListener(l);
            }
        }
    }

    public TableRow<T> getTableRow(int rowNum) {
        return tableRows.get(rowNum);
    }

    /**
     * Sets a component to the table. Components are added to the table from
     * left to right. Use 'clear()' to remove all rows.
     *
     * @param component JComponent to be added
     */
    public void setComponentAt(int rowNum, int colNum, JComponent component) {
        // Editable rows already hold the close button, so colNum must be below the child count and
        // the cell is always inserted. Non-editable rows accept colNum up to the count and replace
        // an existing cell.
        if ((editable && colNum >= tableRows.get(rowNum).getComponentCount() ||
                !editable && colNum > tableRows.get(rowNum).getComponentCount()))  {
            throw new IllegalArgumentException("Cannot add components out of order. Start adding components from column 0");
        }
        if ((!editable) && (tableRows.get(rowNum).getComponentCount() > colNum)) {
            tableRows.get(rowNum).remove(colNum);
            tableRows.get(rowNum).validate();
        }
        // The id records rowNum as it is now; it is not updated when earlier rows are removed.
        tableRows.get(rowNum).add(component, "id comp" + rowNum + ":" + colNum, colNum);
        validate();
    }

    public JComponent getComponent(int rowNum, int colNum) {
        return (JComponent) tableRows.get(rowNum).getComponent(colNum);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        revalidate();
    }

    public void clear() {
        // Removes from the front, so each ROW_DELETED event carries index 0.
        while (!tableRows.isEmpty()) {
            removeRow(tableRows.get(0));
        }

    }

    /**
     * Only colours looked up after this call use the new prefix.
     */
    public void setColorPrefix(String colorPrefix) {
        this.colorPrefix = colorPrefix + "-%s";
    }
}
