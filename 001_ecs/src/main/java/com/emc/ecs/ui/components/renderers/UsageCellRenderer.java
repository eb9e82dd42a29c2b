/*
 * Shows usage cells. It unwraps a Column.Usage into a scaled capacity and a percentage, and shows
 * the percentage in a fourth, fixed-width label. It replaces the inherited layout with four
 * columns. Thick, thin, snapshot and spare capacity columns get their own colors unless the value
 * is dimmed.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class UsageCellRenderer extends ColoredScaledValueRenderer {
	protected final JLabel percentage;
	protected Column.Usage usage;
	protected Double percent;
	
	public UsageCellRenderer(final Column column, I18Ner i18n) {
		super(column, ValueType.Capacity, i18n);
		// Columns are a shrinkable icon, a growing value, a 22-pixel scale and a 50-pixel
		// percentage; the superclass labels fill the first three in order.
		setLayout(new MigLayout(
				"insets 0", 
				"3[l, shrink]0[r, fill, grow]4[l, 22!]0[r, 50!]3", 
				"0[c, grow, fill]0"));
		percentage = createLabel();
		add(percentage);
	}
	
	@Override
	protected Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();
		percentage.setText(getFormattedPercentage());
		return this;
	}
	
	
	protected String getFormattedPercentage() {
		return percent != null && !domainRow.isGroupRow() ? i18n.x("backend-percent", percent) : "";
	}

	
	@Override
	protected ScaledValue unwrapCellValue() {
		// The value must be null or a CellValue; the cast throws on anything else.
		final CellValue<Column.Usage> cell= (CellValue<Column.Usage>) value;
		setTimeStamp(cell);
		// Both are reset first, so a cell without usage shows no stale number or percentage from
		// the previous render.
		scaledValue = null;
		percent = null;
		if (cell != null) {
			usage = cell.getValue();
			if (usage != null) {
				scaledValue = usage.getValue();
				percent = usage.getPercent();
			}
		}
		return scaledValue;
	}
	
	@Override 
	public void setForeground(Color fg) {
		super.setForeground(fg);
		// may be called by the superclass constructor before the label exists
		if (percentage != null) setForeground(percentage, fg);
	}
	
	@Override
	protected Color getFormattedColor() {
		Color fgColor;
		if (!isDimmed) {
			switch(column) {
			case ThickCapacity: fgColor = i18n.getColor("capacity-thick-color"); break;
			case ThinCapacity: fgColor = i18n.getColor("capacity-thin-color"); break;
			case SnapCapacity: fgColor = i18n.getColor("beigel-snapshots-color"); break;
			case SpareCapacity: fgColor = i18n.getColor("capacity-spare-color"); break;
			default: fgColor = super.getFormattedColor(); break;
			}
		} else {
			fgColor = super.getFormattedColor(); 
		}
		return fgColor;
	}
}
