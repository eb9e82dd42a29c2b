/*
 * Renders one or several ScaledValues, each as an icon, a number and a scale label. Each render
 * resets the label pool cursor, removes all children and picks the single or multi column layout
 * from the shape of the value. It then calls add() for each value. add() stores the value and its
 * dimmed flag in fields that the formatting helpers read, so those helpers only give meaningful
 * results inside add(). Labels are reused across renders rather than recreated.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class MultiScaledValueRenderer extends AbstractPaneledCellRenderer {
	/**
	 * Three columns (icon, a value 50 pixels wide, scale), centred by push gaps on both sides.
	 */
	public static final String SINGLE_COLUMN = "6:6: push[r, pref!][r, 50!][l, pref!]6:6: push";
	/**
	 * Two triples, one at each edge, separated by a push gap.
	 */
	public static final String MULTI_COLUMN = "6[r, pref!][r, 50!][l, pref!]6:6: push[r, pref!][r, 50!][l, pref!]6";

	private final SimpleScaledValueRenderer.ValueType type;
	/**
	 * Pool grown by getOrCreateLabel; each value uses three entries, so a cell with two values
	 * uses six.
	 */
	private final List<JLabel> labels;
	private boolean isDimmed;
	private int currentLabel;
	private ScaledValue scaledValue;

	public MultiScaledValueRenderer(Column column, SimpleScaledValueRenderer.ValueType type, I18Ner i18n) {
		super(column, i18n);
		this.type = type;
		setLayout(new MigLayout("insets 0", SINGLE_COLUMN, "0[c, fill, grow]0"));
		labels = Lists.newArrayList();
	}

	@Override
	protected Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();

		// Restarting the cursor at 0 lets this render reuse the pool from the start after
		// removeAll detaches the old labels.
		currentLabel = 0;

		removeAll();

		if (this.value != null && this.value instanceof CellValue) {
			final CellValue cellValue = (CellValue) this.value;
			setTimeStamp(cellValue);

			Object cellvalue = cellValue.getValue();
            // A single ScaledValue inside the CellValue uses the single layout; anything else is
            // cast to ScaledValue[], and a null array adds nothing.
            if (cellvalue instanceof ScaledValue) {
                getLayout().setColumnConstraints(SINGLE_COLUMN);
                add((ScaledValue) cellvalue);
            } else {
                getLayout().setColumnConstraints(MULTI_COLUMN);
                final ScaledValue[] cell = (ScaledValue[]) cellvalue;
                if (cell != null) {
                    for (final ScaledValue aCell : cell) {
                        add(aCell);
                    }
                }
            }
		} else if (this.value instanceof ScaledValue) {
			getLayout().setColumnConstraints(SINGLE_COLUMN);
			add((ScaledValue) this.value);
		}

		return this;
	}

	private JLabel add(ScaledValue scaledValue) {
		this.scaledValue = scaledValue;

		// Only a value equal to ScaledValue.ZERO_BINARY is dimmed; null is not.
		this.isDimmed = scaledValue != null && ScaledValue.ZERO_BINARY.equals(scaledValue);

		JLabel icon = getOrCreateLabel();
		JLabel label = getOrCreateLabel();
		JLabel scale = getOrCreateLabel();

		setFont(label);
		setFont(scale);

		Color fgColor = getFormattedColor();

		setForeground(label, fgColor);
		setForeground(scale, fgColor);

		setIcon(icon, getFormattedIcon());

		setText(label, getFormatedValue());
		setText(scale, getFormattedScale());

		boolean shouldHaveLeftBorder = shouldHaveLeftBorder();
		// Set for each value, but the result depends only on the column, so repeated calls in one
		// cell agree.
		cellBorder.setLeft(shouldHaveLeftBorder ? verticalGrid : 0);

		add(icon);
		add(label);
		add(scale);

		return label;
	}

	private boolean shouldHaveLeftBorder() {
		boolean result = false;
		switch (column) {
			case BckRebuildBandwidth:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}

	private JLabel getOrCreateLabel() {
		JLabel label;
		if (labels.size() <= currentLabel) {
			label = createLabel();
			labels.add(label);
		} else {
			label = labels.get(currentLabel);
		}
		currentLabel++;

		return label;
	}

	/**
	 * The dimmed colour wins over every column colour; the rebuild bandwidth columns use the
	 * degraded colour and rebalance bandwidth uses the good colour.
	 */
	private Color getFormattedColor() {
		Color fgColor;

		if (isDimmed) {
			fgColor = i18n.getColor("backend-dimmed-color");
		} else {
			switch (column) {
				case BckRebuildBandwidth:
				case FwdRebuildBandwidth:
					fgColor = i18n.getColor("capacity-degraded-color");
					break;
				case RebalanceBandwidth:
					fgColor = i18n.getColor("beigel-color-good");
					break;
				default:
					fgColor = i18n.getColor("backend-fg-color");
					break;
			}
		}
		return fgColor;
	}

	private Icon getFormattedIcon() {
		// Tests the whole cell value, not the current scaled value, so a null element of an array
		// still gets the column icon.
		if (value == null) {
            Icon icon = null;
            return icon;
		}

        String dimmed = isDimmed ? "-dimmed" : "";
        return i18n.getIcon(String.format("backend-%s%s-icon", column.name(), dimmed));
	}

	protected Object getFormatedValue() {
		if (scaledValue == null) {
			return null;
		}

		switch (type) {
			case Capacity:
			case Bandwidth:
			case IOSize:
				// Capacity, Bandwidth and IOSize show the raw number through the "weight" key;
				// other types pass the ScaledValue object itself to setText.
				return String.format(i18n.x("weight", Double.valueOf(scaledValue.getValue())));
			default:
				return scaledValue;
		}
	}

	protected Object getFormattedScale() {
		if (scaledValue == null) {
			return null;
		}

		ScaledValue.ScaleBinary scale = scaledValue.getScaleBinary();

		switch (type) {
			case Bandwidth:
				// Bandwidth scales go through the "per-sec" key; other types translate the scale
				// alone.
				return String.format(i18n.x("per-sec", scale));
			default:
				return i18n.x(scale);
		}
	}

	@Override
	public MigLayout getLayout() {
		// The constructor installs a MigLayout, so this cast holds as long as no other layout is
		// set; it lets the render call setColumnConstraints directly.
		return (MigLayout) super.getLayout();
	}
}
