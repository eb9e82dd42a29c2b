/*
 * Scaled value renderer whose checkbox icon reflects the row's matching throttling-enabled column
 * instead of the cell's own value.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import javax.swing.Icon;

public class BooleanScaledValueRenderer extends SimpleScaledValueRenderer {

	public BooleanScaledValueRenderer(final Column column, final ValueType type, final I18Ner i18n) {
		super(column, type, i18n);
	}

	@Override
	protected Icon getFormattedIcon() {
		// Icons are looked up on each render, unlike BooleanCellRenderer, which loads them once.
		Icon icon = null;
		final Boolean booleanValue = getBooleanValue();
		if (Boolean.TRUE.equals(booleanValue)) {
			icon = i18n.getIcon("checkbox-checked");
		} else if (Boolean.FALSE.equals(booleanValue)) {
			icon = i18n.getIcon("checkbox-unchecked");
		}
		return icon;
	}

	private Boolean getBooleanValue() {
		// Only the three throttling limit columns have an enabled flag; any other column yields
		// null and so no icon.
		switch (column) {
		case OverallThrottlingIOLimit:
			return (Boolean) domainRow.getValueAt(Column.OverallThrottlingIOEnabled);
		case RebuildThrottlingIOLimit:
			return (Boolean) domainRow.getValueAt(Column.RebuildThrottlingIOEnabled);
		case RebalanceThrottlingIOLimit:
			return (Boolean) domainRow.getValueAt(Column.RebalanceThrottlingIOEnabled);
		default:
			return null;
		}
	}

}
