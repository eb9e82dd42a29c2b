/*
 * Renders a table cell as one right-aligned label. The cell value becomes a string, and latency,
 * I/O-priority limit, IOPS-threshold and threshold-period columns wrap it in a localized unit
 * format. Each render runs the superclass first, then unwraps the value (recording a CellValue's
 * timestamp), formats it by column, and sets the label's text and font.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SimpleCellRenderer extends AbstractPaneledCellRenderer {
	protected final JLabel label;
	private String text;

	public SimpleCellRenderer(final Column column, final I18Ner i18n) {
		super(column, i18n);
		setLayout(new MigLayout(
			"insets 0", 
			"6[r, fill, grow]6", 
			"0[c, grow, fill]0"));
		label = createLabel();
		label.setHorizontalAlignment(SwingConstants.TRAILING);
		label.setIconTextGap(0);
		addComponents();
	}

	/**
	 * Overridable hook called from the constructor, so a subclass override runs before that
	 * subclass's own field initializers.
	 */
	protected void addComponents() {
		add(label);
	}

	@Override
	protected Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();
		text =  unwrapValue();
		switch(column) {
		case DevAvgReadLatencyInMicroSec: 
		case DevAvgWriteLatencyInMicroSec: {
			if (text != null) {
				text = i18n.x("microsec", text);
			}
			break;
		}
		case RebuildIOPriorityConcurrentIoLimit:
		case RebalanceIOPriorityConcurrentIoLimit:
		case RebuildIOPriorityBwLimit:
		case RebalanceIOPriorityBwLimit: {
			// The tooltip gets the raw value and is set before text is rewritten into the shorter
			// per-device form.
			setToolTipText(i18n.x("per-device-large", text));
			if (text != null) {
				text = i18n.x("per-device", text);
			}
			break;
		}
		case RebuildIOPriorityAppIopsThreshold:
		case RebalanceIOPriorityAppIopsThreshold: {
			if (text != null) {
				// The value must parse as a float, or Float.valueOf throws NumberFormatException.
				text = i18n.x("workload-iops", Float.valueOf(text));
			}
			break;
		}
		case RebuildIOPriorityAppThresholdPeriod:
		case RebalanceIOPriorityAppThresholdPeriod: {
			if (text != null) {
				text = i18n.x("milliosec", text);
			}
			break;
		}
		default: break;
		}
		setText(label, text);
		setFont(label);
		return this;
	}

	private String unwrapValue() {
		if (value == null) {
			return null;
		}
		
		if (value instanceof CellValue<?>) {
			final CellValue<?> cell= (CellValue<?>) value;
			final Object inner = cell.getValue();
			// A CellValue with a null payload yields null without recording its timestamp.
			if (inner == null) {
				return null;
			} 
			setTimeStamp(cell);
			return String.valueOf(inner);
		}
		
		return String.valueOf(value);
	}

}
