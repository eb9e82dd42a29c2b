/*
 * Shows two icons in one cell, read from the row's RebuildJobsIndication and
 * RebalanceJobsIndication values rather than from the rendered value, with aging handling always
 * on.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Use this class to cell render activity columns in the TableModel:
 * RebuildJobsIndication, RebalanceJobsIndication
 * <p>
 * It will display an icon per column, dimmed when there are no jobs active.
 */
class ActivityCellRenderer extends AbstractPaneledCellRenderer {

	private final Column[] columns;
	private final JLabel labels[];
	private final JLabel overlays[];

	public ActivityCellRenderer(final Column column, final I18Ner i18n) {
		super(column, i18n);
		setLayout(new MigLayout("insets 0", "6[l, pref!]12[l, pref!]6",
				"0[c, grow, fill]0"));
		columns = new Column[] { Column.RebuildJobsIndication,
				Column.RebalanceJobsIndication };
		labels = new JLabel[columns.length];
		overlays = new JLabel[columns.length];
		// Each column gets an icon label and its own overlay label carrying the base aging icon.
		for (int i = 0; i < labels.length; i++) {
			labels[i] = createLabel();
			add(labels[i], "id indication" + i);
			overlays[i] = createLabel();
			overlays[i].setOpaque(false);
			setIcon(overlays[i], overlay.getIcon());
			add(overlays[i], "pos 0 0 n n");
		}
		// Forces aging handling on regardless of column properties.
		useOverlay = true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();
		for (int i = 0; i < columns.length; i++) {
			final CellValue<Column.Direction[]> cell = (CellValue<Column.Direction[]>) domainRow
					.getValueAt(columns[i]);
			// The timestamp is overwritten for each column, so the aging check that follows uses
			// the last column's cell.
			setTimeStamp(cell);
			setIcon(labels[i],
					getFormatedIcon(columns[i], cell == null ? null : cell
							.getValue()));
		}
		return this;
	}

	protected Icon getFormatedIcon(final Column column,
			final Column.Direction[] directions) {
		if (directions == null) {
			return null;
		}
		// Only the first direction decides dimming, e.g. RebuildJobsIndication with [None] loads
		// "backend-RebuildJobsIndication-dimmed-icon"; a null array gives no icon.
		final String dimmed = directions[0] == Column.Direction.None ? "-dimmed" : "";
		return i18n.getIcon(String.format("backend-%s%s-icon", column.name(),
				dimmed));
	}
}
