/*
 * Renders a numeric count cell as trailing-aligned text, with an optional icon to its left. Each
 * render unwraps a CellValue into its inner value. It then derives the text, a dimmed flag for
 * zero values, a foreground color and an icon from that value and the fixed column.
 * getFormattedColor reads isDimmed, so the flag must be set before the color is chosen. Subclasses
 * that override the protected getters share the text and isDimmed fields set during the same
 * render.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.rows.TableRow;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Visual formatting of count cell.
 * 
 * 
 */
public class CountCellRenderer extends AbstractPaneledCellRenderer {

	protected static final int ICON = 0;
	protected static final int TEXT = 1;
	
	/**
	 * Index ICON holds the icon label in the narrow left layout column; index TEXT holds the count
	 * in the growing right column.
	 */
	protected final JLabel[] labels;
	protected String text;
	protected boolean isDimmed;

	/**
	 * @param column column this renders
	 * @param i18n source for visual attributes
	 */
	public CountCellRenderer(Column column, I18Ner i18n){
		super(column, i18n);
		// Two columns with 6 px outer padding: the first is held at its preferred width for the
		// icon, and the second fills the rest for the right-aligned text.
		setLayout(new MigLayout("insets 0", "6[l, pref!]0[r, fill, grow]6", 
													"0[c, grow, fill]0"));

		labels = new JLabel[2];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = createLabel();
			labels[i].setHorizontalAlignment(SwingConstants.TRAILING);
			add(labels[i]);
		}

		// The border side depends only on the column, so it is set once here rather than on every
		// render.
		setFormattedBorderAttributes(column);
	}

	/* (non-Javadoc)
	 * @see com.emc.ecs.ui.components.renderers.AbstractPaneledCellRenderer#getTableCellRendererComponent()
	 */
	@Override
	protected Component getTableCellRendererComponent() {
		// The CellValue wrapper is replaced by its inner value before the base rendering and every
		// formatter below, so all of them see the raw number.
		value = unwrapValue();
		super.getTableCellRendererComponent();

		text = getFormattedText();
		// This must come before getFormattedColor, which picks the dimmed color from this flag.
		isDimmed = getIsDimmed();
		Color fgColor = getFormattedColor();

		setForeground(labels[TEXT], fgColor);
		setFont(labels[TEXT]);
		setText(labels[TEXT], text);
		setIcon(labels[ICON], getFormattedIcon());
	
		return this;
	}
	
	private void setFormattedBorderAttributes(Column column) {
		switch (column) {
			case RamCacheSkipTotal:
			case RamCache4KEntryCurrentNumber:
			case RamCache8KEntryCurrentNumber:
			case RamCache16KEntryCurrentNumber:
			case RamCache32KEntryCurrentNumber:
			case RamCache64KEntryCurrentNumber:
			case RamCache128KEntryCurrentNumber:
			case RebuildThrottlingQueueLength:
			case RebuildThrottlingOutgoingJobsCount:
				cellBorder.setLeft(verticalGrid);
				break;
			default:
				break;
				
		}
	}
	
	/**
	 * A dimmed zero value takes precedence over any column rule. For DevFixedReadErrorCount, a
	 * Long from 1 to 10 gets the info color, 11 to 100 the warning color and above 100 the error
	 * color; for example, 50 gives warning and 101 gives error. Zero, negative or non-Long values
	 * keep the default foreground. DevDIScanCompareErrorCount always uses the error color when not
	 * dimmed.
	 */
	protected Color getFormattedColor() {
		Color fgColor;
		if (isDimmed) {
		  fgColor = i18n.getColor("backend-dimmed-color");
		} else {
			fgColor = i18n.getColor("backend-fg-color");	
			switch (column) {
				case DevFixedReadErrorCount:
					if ((null != value) && 
							(value instanceof Long)){
						long v = (Long) value;
						if ((0 < v)) {
							if (v < 11) {
								fgColor = i18n.getColor("alert-info-fg-color");
							} else if (10 < v && v < 101) {
								fgColor = i18n.getColor("alert-warning-fg-color");
							} else if (100 < v) {
								fgColor = i18n.getColor("alert-error-fg-color");
							}
						}
					}
					break;
				case DevDIScanCompareErrorCount:
					fgColor = i18n.getColor("alert-error-fg-color");
					break;
				default:
					break;
			}
		}
		return fgColor;
	}
	

	/**
	 * Records the cell's timestamp as a side effect. Any other value, including null, is returned
	 * unchanged.
	 */
	private Object unwrapValue() {
		if ((null != value) && (value instanceof CellValue<?>)) {
			CellValue<?> cell = (CellValue<?>)value;
			setTimeStamp(cell);
			return cell.getValue();
		}
		return value;
	}

	/**
	 * True only for a Long or Integer zero equal to the Column constants; other numeric types and
	 * null are not dimmed.
	 */
	protected boolean getIsDimmed() {
		return (null != value) && 
				 ((Column.Constants.LONG_ZERO.equals(value)) ||
				  (Column.Constants.INT_ZERO.equals(value)));
	}

	/**
	 * Null stays null, so the label shows no text. The two average latency columns use the
	 * "microsec" pattern and every other column uses the "int" pattern.
	 */
	protected String getFormattedText() {
		if (null == value) {
			return null;
		}
		
		String key;
		switch (column) {
			case DevAvgReadLatencyInMicroSec:
			case DevAvgWriteLatencyInMicroSec:
				key = "microsec";
				break;
			default:
				key = "int";
				break;
		}

		return i18n.x(key, value);
	}

	protected Icon getFormattedIcon() {
		Icon formattedIcon = null;
		// The icon appears only in the average read latency column, on an expandable row that is
		// neither a header row nor a group row.
		if ((Column.DevAvgReadLatencyInMicroSec == column) &&
				(TableRow.Grip.Expand == domainRow.getAGrip()) &&
				(!isHeaderRow(domainRow)) &&
				(!domainRow.isGroupRow())) {
			formattedIcon = i18n.getIcon("latency-more-icon"); 
		} 
		return formattedIcon;
	}

}
