/*
 * Renders an IOPS value taken from a CellValue<Double> on top of the count renderer. The value is
 * unwrapped before the superclass render, and the overridden hooks decide dimming, icon and text
 * from it. The WorkloadIndication column shows only an icon, and all other columns show only
 * formatted text. When not dimmed, the seven minimal-IOPS columns recolour their second label.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.model.CellValue;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Component;

import javax.swing.Icon;

public class IOPSScaledValueRenderer extends CountCellRenderer {

    private Double iops;

    public IOPSScaledValueRenderer(Column column, I18Ner i18n) {
        super(column, i18n);

        if (column == Column.WorkloadIndication) {
            // Only WorkloadIndication also gets a left grid line.
            cellBorder.setLeft(verticalGrid);
        }
    }

    @Override
    protected Component getTableCellRendererComponent() {
        // Refreshed before the superclass render, so any hook below that the render invokes sees
        // this cell's value rather than the previous one.
        if (value == null) {
            iops = null;
        } else {
            iops = ((CellValue<Double>)value).getValue();
        }
        super.getTableCellRendererComponent();

        // Columns not listed keep whatever colour the superclass set.
        if (!isDimmed) {
            switch (column) {
                case WorkloadIndication: break;

                case AppTotalWorkloadIOPSMinimal:
                case PrimaryReadWorkloadIOPSMinimal:
                case WriteWorkloadIOPSMinimal:
                case SecWriteWorkloadIOPSMinimal:
                case TotalWorkloadIOPSMinimal:
                case TotalReadWorkloadIOPSMinimal:
                case TotalWriteWorkloadIOPSMinimal: setForeground(labels[1], i18n.getColor("backend-triplet-iops-color")); break;
            }
        }

        return this;
    }

    @Override
    protected Icon getFormattedIcon() {
        if (iops == null) {
            return null;
        }

        Icon icon = null;
        // For example, a zero IOPS value in WorkloadIndication gives the key
        // "backend-WorkloadIndication-dimmed-icon"; every other column gets no icon.
        final String dimmed = (isDimmed) ? "-dimmed" : "";
        switch (column) {
            case WorkloadIndication: {
                icon = i18n.getIcon(String.format("backend-%s%s-icon", column.name(), dimmed));
                break;
            }
            default: break;
        }


        return icon;
    }

    @Override
    protected boolean getIsDimmed() {
        // Zero or negative values are dimmed; null is not.
        return iops != null && iops <= 0;
    }

    @Override
    protected String getFormattedText() {
        if (column == Column.WorkloadIndication) {
	        return null;
        }
		// Null iops yields null text.
		return (iops == null) ? null : i18n.x("iops", iops);
    }
}
