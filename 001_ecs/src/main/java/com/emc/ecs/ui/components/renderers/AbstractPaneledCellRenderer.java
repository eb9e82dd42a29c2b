/*
 * Base for table cell renderers that paint one JPanel per cell of a BackendTableModel table. Each
 * render call stores the row, value, selection, preset and hierarchy order in fields and resizes
 * the row. It then either runs the no-argument hook that subclasses override or, for a missing
 * row, only sets the border and background. Afterwards it shows an aging overlay and tooltip when
 * the cell's timestamp is aged. One instance serves every cell of its column, so all per-cell
 * state is overwritten on each call.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.ui.backend.BackendTableModel;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.HierarchyOrder;
import com.emc.ecs.ui.backend.Preset;
import com.emc.ecs.ui.backend.rows.SystemTableRow;
import com.emc.ecs.ui.backend.rows.TableRow;
import com.emc.ecs.ui.components.borders.ColoredBorder;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractPaneledCellRenderer extends JPanel implements
		TableCellRenderer {

	protected final I18Ner i18n;

	protected final Integer margin;

	protected final int horizontalGrid;

	protected final int headerHorizontalGrid;

	protected final int verticalGrid;

	/**
	 * Background per row level, indexed by TableRow.getLevel(), so levels must be 0 to 2.
	 */
	protected final Color[] colors;

	protected final Color headerColor;

	protected final Color groupColor;

	/**
	 * Fonts are indexed 0 for header rows, 1 for ordinary rows and 2 for group rows.
	 */
	protected final Font[] fonts;

	protected final Column column;

	protected final ColoredBorder cellBorder;

	protected final Integer rowHeight;

	protected final Color bgColor;

	// Fields used by implementations
	protected JTable table;
	protected TableRow domainRow;
	protected Object value;
	protected boolean isSelected;
	protected boolean headerRow;
	protected Preset preset;
	protected HierarchyOrder order;
	protected final JLabel overlay;
	protected boolean useOverlay;
	/**
	 * Set by subclasses through setTimeStamp during the hook; null means the cell is never shown
	 * as aged.
	 */
	protected Date timestamp;

	public AbstractPaneledCellRenderer(final Column column, final I18Ner i18n) {
		super();
		this.column = column;
		this.i18n = i18n;
		// Layout sizes come from configuration strings; Integer.valueOf throws
		// NumberFormatException if a key holds no integer.
		this.margin = Integer.valueOf(i18n.x("backend-margin"));
		this.horizontalGrid = Integer.valueOf(i18n
				.x("backend-grid-horizontal-line-px"));
		verticalGrid = Integer.valueOf(i18n
				.x("backend-grid-vertical-line-px"));
		headerHorizontalGrid = Integer.valueOf(i18n
				.x("backend-system-grid-line-px"));
		rowHeight = Integer.valueOf(i18n.x("backend-row-height-px"));
		colors = new Color[] { i18n.getColor("backend-1st-row-bg-color"),
				i18n.getColor("backend-2nd-row-bg-color"),
				i18n.getColor("backend-3rd-row-bg-color") };
		headerColor = i18n.getColor("backend-header-row-bg-color");
		groupColor = i18n.getColor("backend-group-row-bg-color");
		fonts = new Font[] { i18n.getFont("backend-header-cell-font"),
				i18n.getFont("backend-cell-font"),
				i18n.getFont("backend-group-cell-font") };
		bgColor = i18n.getColor("backend-bg-color");
		cellBorder = new ColoredBorder(0, 0, horizontalGrid, 0, bgColor);
		setBorder(cellBorder);
		overlay = createLabel();
		overlay.setOpaque(false);
		setIcon(overlay, i18n.getIcon("aging-icon"));
		// The overlay and tooltips are managed only for columns that declare properties;
		// subclasses may force this on.
		useOverlay = !column.getProperties().isEmpty();
	}

	protected TableRow getDomainRow(final JTable table, final int row) {
		// Column -1 passes through JTable's column conversion unchanged, so the model is expected
		// to answer it with the row object itself.
		return (TableRow) table.getValueAt(row, -1);
	}

	protected boolean isHeaderRow(final TableRow domainRow) {
		return domainRow instanceof SystemTableRow;
	}

	protected int computeBottom(final boolean headerRow) {
		return headerRow ? headerHorizontalGrid : horizontalGrid;
	}

	protected JLabel createLabel() {
		final JLabel label = new JLabel();
		label.setOpaque(false);
		label.setIconTextGap(0);
		label.setForeground(i18n.getColor("backend-fg-color"));
		return label;
	}

	protected void setText(final JLabel label, final Object value) {
		label.setText(value == null ? "" : String.valueOf(value));
	}

	protected void setForeground(final JLabel label, final Color fg) {
		label.setForeground(fg);
	}

	protected void setFont(final JLabel label) {
		label.setFont(computeFont(domainRow));
	}

	public void setIcon(final JLabel label, final Icon icon) {
		label.setIcon(icon);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		final TableRow domainRow = getDomainRow(table, row);
		this.table = table;
		this.domainRow = domainRow;
		this.value = value;
		this.isSelected = isSelected;
		// headerRow and domainRow must be set before setRowHeight and the hook, which both read
		// them.
		headerRow = isHeaderRow(domainRow);
		preset = ((BackendTableModel) table.getModel()).getPreset();
		order = ((BackendTableModel) table.getModel()).getHierarchyOrder();
		setRowHeight(row);
		if (domainRow != null) {
			getTableCellRendererComponent();
		} else {
			cellBorder.setBottom(computeBottom(headerRow));
			setBackground(getComputedBackground());
		}
		// Runs after the hook because subclasses set the timestamp there.
		addAgedOverlay();
		return this;
	}

	private void setRowHeight(final int row) {
		int localRowHeight = rowHeight;
		if (headerRow) {
			// Header rows grow by the extra thickness of their grid line, e.g. 30 + (3 - 1) = 32
			// px.
			localRowHeight += headerHorizontalGrid - horizontalGrid;			
		} else if (isGroupRow()) {
			// Group rows are 15 px shorter than the configured height.
			localRowHeight -= 15;			
		}
		localRowHeight = headerRow ? rowHeight + (headerHorizontalGrid - horizontalGrid) : localRowHeight;
		// Setting the height only when it changes avoids a relayout and repaint of the table on
		// every render.
		if (table.getRowHeight(row) != localRowHeight) {
			table.setRowHeight(row, localRowHeight);
		}
	}

	private boolean isGroupRow() {
		return domainRow != null && domainRow.isGroupRow();
	}

	protected Component getTableCellRendererComponent() {
		cellBorder.setBottom(computeBottom(headerRow));
		setBackground(getComputedBackground());
		return this;
	}

	private Color getComputedBackground() {
		// Selection wins over header, header over group, and group over level color; a null row
		// with no selection keeps the plain background.
		Color background = bgColor;
		if (isSelected) {
			background = table.getSelectionBackground();
		} else if (headerRow) {
			background = headerColor;
		} else if (isGroupRow()) {
			background = groupColor;
		} else if (domainRow != null) {
			background = colors[domainRow.getLevel()];
		}
		return background;
	}

	protected void addAgedOverlay() {
		if (useOverlay) {
			// Removing first keeps the overlay from being added twice when the same panel renders
			// another cell.
			remove(overlay);
			if (isAged()) {
				// MigLayout absolute position at x 3, y 0.
				add(overlay, "pos 3 0 n n, hidemode 3");
				setToolTipText(i18n.x("aged-cell-tooltip"));
			} else {
				// The default getFormattedToolTip returns null, which removes the tooltip.
				setToolTipText(getFormattedToolTip());
			}
		}
	}

	private boolean isAged() {
		return timestamp != null
				&& ((BackendTableModel) table.getModel())
						.isAged(timestamp.getTime());
	}

	public void setTimeStamp(final CellValue cell) {
		// The shared CellValue.EMPTY instance, compared by identity, is treated like a missing
		// cell.
		this.timestamp = cell == null || CellValue.EMPTY == cell ? null : cell
				.getTimeStamp();
	}

	protected Font computeFont(final TableRow domainRow) {
		// Needs a non-null row: only the header check tolerates null.
		return fonts[isHeaderRow(domainRow) ? 0 : domainRow
				.isGroupRow() ? 2 : 1];
	}

	protected String getFormattedToolTip() {
		return null;
	}
}
