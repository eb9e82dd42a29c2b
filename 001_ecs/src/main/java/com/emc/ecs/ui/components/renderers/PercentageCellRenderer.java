/*
 * Renders a CellValue<Double> as a right-aligned percentage. Each render unwraps the value and
 * blanks it for the RAM cache columns unless the row's RamCacheEnabled value is InUse.Yes or
 * Enabled.Yes. It computes the dimmed flag before the superclass render, then sets the text and a
 * colour that setForeground also passes on to the label. The protected hooks let subclasses change
 * the unwrapping, dimming, text and colour.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class PercentageCellRenderer extends AbstractPaneledCellRenderer {
	protected final JLabel percentage;

	protected Double percent;
	protected boolean isDimmed;

    public PercentageCellRenderer(Column column, I18Ner i18n) {
		super(column, i18n);
        setLayout(new MigLayout("insets 0", "3[r, fill, grow]3", "0[c, grow, fill]0"));

        percentage = createLabel();
        percentage.setHorizontalAlignment(SwingConstants.TRAILING);
        add(percentage);
	}

	@Override
	protected Component getTableCellRendererComponent() {
		percent =  unwrapCellValue();

		//RAM cache columns show no value unless RamCacheEnabled is set
        if (column == Column.RamCacheInUse || column == Column.RamCacheHitRate) {
            // Compared by identity against two enum constants, so any other value, null included,
            // hides the percentage.
            final Object valueAt = domainRow.getValueAt(Column.RamCacheEnabled);
            if (Column.InUse.Yes != valueAt && Column.Enabled.Yes != valueAt) {
                percent = null;
            }
        }

		// Computed before the superclass render: zero or negative values are dimmed, so 0.0 takes
		// backend-dimmed-color, while null is not dimmed.
		isDimmed = getFormattedDimmed();

		super.getTableCellRendererComponent();

		setText(percentage, getFormattedPercentage());
        setForeground(getFormattedColor());

        return this;
	}

	protected boolean getFormattedDimmed() {
		return percent != null && percent <= 0;
	}

	protected String getFormattedPercentage() {
		// Group rows and null values show an empty string rather than null.
		return (percent != null && !domainRow.isGroupRow()) ?
				i18n.x("percent", percent) :
				"";
	}

	protected Double unwrapCellValue() {
		final CellValue<Double> cellValue = (CellValue<Double>) value;
		// setTimeStamp receives the cell even when it is null.
		setTimeStamp(cellValue);
		return (cellValue != null) ? cellValue.getValue() : null;
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);

		// percentage is null until the constructor creates it, so a call made before then only
		// sets the panel's own colour.
		if (percentage != null) {
			setForeground(percentage, fg);
		}
	}

	protected Color getFormattedColor() {
		Color fgColor;

		if (isDimmed) {
			fgColor = i18n.getColor("backend-dimmed-color");
		} else {
			fgColor = i18n.getColor("backend-fg-color");
		}

		return fgColor;
	}
}
