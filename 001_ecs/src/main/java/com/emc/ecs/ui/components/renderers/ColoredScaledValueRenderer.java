/*
 * Extends scaled value rendering with a per-column foreground color, a left grid line before
 * selected bandwidth columns, and Rebuild/Rebalance icons. After the base hook fills the cell, the
 * color is applied to the panel and two of its labels, and the left edge of the shared border is
 * set.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.Preset;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;

/**
 * This renderer adds use of color and icons on top of what the
 * SimpleScaledValueRenderer does
 */
public class ColoredScaledValueRenderer extends SimpleScaledValueRenderer {

	public ColoredScaledValueRenderer(final Column column,
			final ValueType type, final I18Ner i18n) {
		super(column, type, i18n);
	}

	@Override
	protected Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();
		final Color fgColor = getFormattedColor();
		setForeground(fgColor);
		final boolean shouldHaveLeftBorder = shouldHaveLeftBorder();
		// The border is shared by every cell, so it is set to 0 explicitly; otherwise the previous
		// cell's line would remain.
		cellBorder
				.setLeft(shouldHaveLeftBorder ? verticalGrid : 0);
		return this;
	}

	@Override
	public void setForeground(final Color fg) {
		super.setForeground(fg);
		// Guards against calls made while the panel is still being constructed, before labels
		// exists; only labels 1 and 2 take the color.
		if (labels != null) {
			setForeground(labels[1], fg);
			setForeground(labels[2], fg);
		}
	}

	protected boolean shouldHaveLeftBorder() {
		// Four columns always start with a vertical grid line and the other four only outside the
		// IOBandwidth preset, e.g. PrimaryReadWorkloadBandwidthMinimal under IOBandwidth gets a
		// left width of 0.
		boolean result = false;
		switch (column) {
		case AppTotalWorkloadBandwidthMinimal:
		case WriteWorkloadBandwidthMinimal:
		case SecWriteWorkloadBandwidthMinimal:
		case TotalWorkloadBandwidthMinimal:
			result = true;
            break;
		case PrimaryReadWorkloadBandwidthMinimal:
		case AppWriteWorkloadBandwidthMinimal:
		case TotalReadWorkloadBandwidthMinimal:
		case TotalWriteWorkloadBandwidthMinimal:
			if (preset != Preset.IOBandwidth) {
			    result = true;
			}
            break;
		}
		return result;
	}

	protected Color getFormattedColor() {
		Color fgColor;
		// Dimmed values override every column-specific color.
		if (isDimmed) {
			fgColor = i18n.getColor("backend-dimmed-color");
		} else {
			switch (column) {
			case TotalWorkloadBandwidthMinimal:
			case PrimaryReadWorkloadBandwidthMinimal:
			case AppWriteWorkloadBandwidthMinimal:
			case TotalReadWorkloadBandwidthMinimal:
			case TotalWriteWorkloadBandwidthMinimal:
			case AppTotalWorkloadBandwidthMinimal:
			case WriteWorkloadBandwidthMinimal:
			case SecWriteWorkloadBandwidthMinimal:
				fgColor = i18n.getColor("backend-triplet-bw-color");
				break;
			case Rebalance:
				fgColor = i18n.getColor("beigel-color-good");
				break;
			case Rebuild:
				fgColor = i18n.getColor("beigel-color-degraded");
				break;
			case ProtectedCapacity:
				fgColor = i18n.getColor("beigel-color-good");
				break;
			case DegradedCapacity:
				fgColor = i18n.getColor("capacity-degraded-color");
				break;
			case FailedCapacity:
				fgColor = i18n.getColor("capacity-failed-color");
				break;
			// Planning colors use keys built from the preset's string form, such as
			// "<preset>-capacity-degraded-color".
			case UnplannedRebuild:
				fgColor = i18n.getColor(String.format(
						"%s-capacity-degraded-color",
						Preset.RebuildPlanning));
				break;
			case ActiveForwardRebuild:
			case ActiveBackwardRebuild:
				fgColor = i18n.getColor(String.format(
						"%s-capacity-degraded-active-color",
						Preset.RebuildPlanning));
				break;
			case PendingForwardRebuild:
			case PendingBackwardRebuild:
				fgColor = i18n.getColor(String.format(
						"%s-capacity-degraded-pending-color",
						Preset.RebuildPlanning));
				break;
			case ActiveRebalance:
				fgColor = i18n.getColor(String.format(
						"%s-capacity-degraded-active-color",
						Preset.RebalancePlanning));
				break;
			case PendingRebalance:
				fgColor = i18n.getColor(String.format(
						"%s-capacity-degraded-pending-color",
						Preset.RebalancePlanning));
				break;
			case AppTotalWorkloadIOSizeMinimal:
			case PrimaryReadWorkloadIOSizeMinimal:
		    case WriteWorkloadIOSizeMinimal:
		    case SecWriteWorkloadIOSizeMinimal:
			case TotalWorkloadIOSizeMinimal:
			case TotalReadWorkloadIOSizeMinimal:
			case TotalWriteWorkloadIOSizeMinimal:
				fgColor = i18n.getColor("backend-triplet-iosize-color");
				break;
			// Columns not listed use the default foreground color.
			default:
				fgColor = i18n.getColor("backend-fg-color");
				break;
			}
		}
		return fgColor;
	}

	/**
	 * Returns the icon for the Rebuild and Rebalance columns, dimmed when the
	 * value is dimmed; null otherwise.
	 */
	@Override
	protected Icon getFormattedIcon() {
		// A null scaled value gives no icon, even for Rebuild and Rebalance.
		if (scaledValue == null) {
			return null;
		}
		switch (column) {
		case Rebuild:
		case Rebalance:
			final String dimmed = isDimmed ? "-dimmed" : "";
			// e.g. a dimmed Rebuild value loads "backend-Rebuild-dimmed-icon".
			return i18n.getIcon(String.format("backend-%s%s-icon",
					column.name(), dimmed));
		}
		return null;
	}
}
