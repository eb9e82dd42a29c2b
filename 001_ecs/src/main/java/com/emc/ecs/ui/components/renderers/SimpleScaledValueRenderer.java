/*
 * Renders a ScaledValue cell as three labels: an optional icon, the number and its unit scale,
 * with the ValueType choosing how number and scale are localized. Each render first unwraps the
 * value and computes the dimmed flag, then runs the superclass, then applies fonts, foreground,
 * text and icon. A ZERO_BINARY value is drawn in the dimmed color, and group rows show neither
 * number nor scale. The protected getFormatted methods are hooks for subclasses.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.rows.TableRow;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SimpleScaledValueRenderer extends AbstractPaneledCellRenderer {	
	public static enum ValueType {
		Bandwidth, IOSize, Capacity
	}
	
	protected ScaledValue scaledValue;
	protected boolean isDimmed;
	/**
	 * Indexes into labels; they follow the order in which labels are added, so each also names its
	 * layout column.
	 */
	protected final static int ICON = 0; 
	protected final static int TEXT = 1;
	protected final static int SCALE = 2;
	protected final JLabel[] labels;
	protected final ValueType type;
	
	public SimpleScaledValueRenderer(final Column column, final ValueType type, I18Ner i18n) {
		super(column, i18n);
		this.type = type;
		setLayout(new MigLayout(
			"insets 0", 
			"6[l, pref!]0[r, fill, grow]4[l, pref!]6", 
			"0[c, grow, fill]0"));
		labels = new JLabel[3];
		for (int i = 0; i < labels.length; i++) {
			labels[i]=createLabel();
			labels[i].setOpaque(false);
			labels[i].setHorizontalAlignment(SwingConstants.TRAILING);
			add(labels[i]);
		}
		// These two columns also get a left edge on cellBorder, set once in the constructor.
		switch(column) {
		case RamCacheEntryEvictionCapcity:
		case DevDIScanned:
			cellBorder.setLeft(verticalGrid); 
			break;
		default: break;
		}
	}

	@Override
	protected Font computeFont(TableRow domainRow) {
		final Font font = super.computeFont(domainRow);
		return column == Column.FreeCapacity ? 
				font.deriveFont(Font.ITALIC): font;
	}
	
	@Override
	protected Component getTableCellRendererComponent() {
		// Set before the superclass call, so any overridable method it reaches sees this cell's
		// value rather than the previous cell's.
		scaledValue =  unwrapCellValue();
		isDimmed = getFormattedDimmed();
		super.getTableCellRendererComponent();
		setFont(labels[TEXT]);
		setFont(labels[SCALE]);
		final Color fgColor = isDimmed ? i18n.getColor("backend-dimmed-color") : i18n.getColor("backend-fg-color");
		setForeground(labels[TEXT], fgColor);
		setForeground(labels[SCALE], fgColor);
		setText(labels[TEXT], getFormattedValue());
		setText(labels[SCALE], getFormattedScale());
		setIcon(labels[ICON], getFormattedIcon()); 

		return this;
	}

	protected boolean getFormattedDimmed() {		
		return scaledValue != null && ScaledValue.ZERO_BINARY.equals(scaledValue);
	}

	protected ScaledValue unwrapCellValue() {
		if (value == null) {
			return null;
		}

		if (value instanceof CellValue<?>) {
			final CellValue<ScaledValue> cell= (CellValue<ScaledValue>) value;
			setTimeStamp(cell);
			return cell.getValue();
		} 
		
		// Any other non-null value must be a ScaledValue, or this cast throws ClassCastException;
		// unlike the CellValue path, no timestamp is recorded.
		return (ScaledValue) value;
	}

	protected Object getFormattedScale() {
		if (scaledValue == null  || domainRow.isGroupRow()) {
			return null;
		}
		final ScaledValue.ScaleBinary scale = scaledValue.getScaleBinary();

		switch(type) {
		// Bandwidth wraps the scale in a per-second pattern; the other types show the localized
		// scale alone.
		case Bandwidth: return String.format(i18n.x("per-sec", scale));
		default: return i18n.x(scale);
		}
	
	}

	protected Object getFormattedValue() {
		if (scaledValue == null || domainRow.isGroupRow()) {
			return null;
		}
		switch(type) {
		case Bandwidth: 
		case Capacity: 
		case IOSize: return String.format(i18n.x("weight", Double.valueOf(scaledValue.getValue())));
		default: return scaledValue;
		}
	}

	protected Icon getFormattedIcon() {
		return null;
	}

}
