/*
 * Renders a row's state cell: an alerts bar fed from the row's Events column, then one label per
 * alert, colored and given an icon by severity, with bordered separator labels between alerts.
 * Labels come from a pool that grows on demand and is reused across renders. Each render removes
 * every pooled label and re-adds only those needed, while the bar stays in place.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.api.model.gen.LicenseInfo;
import com.emc.ecs.model.alerts.IAlert;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.components.AlertsBar;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Cell renderer for alerts.
 * Shows the row's events in an alerts bar, followed by
 * the list of active alerts (the value), colored by severity.
 */
class StateRenderer extends  AbstractPaneledCellRenderer {
	private final List<JLabel> labels;
	private final Border border;
	private final Color fg;
	private final AlertsBar bar;

	public StateRenderer(final Column column, final I18Ner i18n) {
		super(column, i18n);
		setLayout(new MigLayout(
				"insets 0", 
				"3[]6",
				"0[c, grow, fill]0"));
		// Pool shared by alert and separator labels, indexed by slot.
		labels = Lists.newArrayList();
		fg = i18n.getColor("alert-warning-fg-color");
		border = BorderFactory.createMatteBorder(0, 1, 0, 0, i18n.getColor("backend-bg-color"));
		// Caps the bar at 32 pixels wide and lets it shrink.
		bar = new AlertsBar(i18n) {
			@Override
			protected String getComponentConstraints() {
				return "l, shrink, wmax 32";
			}
		};

		bar.setForeground(i18n.getColor("backend-fg-color"));
		add(bar, "l, grow");
	}

	@Override
	protected Component getTableCellRendererComponent() {
		super.getTableCellRendererComponent();
		
		short[] shorts = (short[]) domainRow.getValueAt(Column.Events); 
		bar.set(shorts);
		
		// Clears the previous cell's labels; the bar is not in labels, so it stays.
		for(JLabel label: labels) {
			remove(label);
		}
		
		if (value != null) {
			@SuppressWarnings("unchecked")
			final List<IAlert> alertSet = (List<IAlert>)value; 
			int i = 0;
			int n = 0;
			
			for(IAlert e : alertSet) {
				final JLabel label = getOrCreate(i++);
				setText(label, computeAlertText(e));
				String fg; 
				switch(e.getSeverity()) {
				case ALERT_HIGH: fg = "alert-error-fg-color"; break;
				case ALERT_MEDIUM: fg = "alert-warning-fg-color"; break;
				case ALERT_LOW: fg = "alert-info-fg-color"; break;
				default: fg = "alert-alert-fg-color"; break;
				}
				setForeground(label, i18n.getColor(fg));
				
				String image;
				switch(e.getSeverity()) {
				case ALERT_HIGH: image = "alert_high-mini"; break;
				case ALERT_MEDIUM: image = "alert_medium-mini"; break;
				case ALERT_LOW: image = "alert_low-mini"; break;
				default: image = "alert-mini"; break;
				}
				setIcon(label, i18n.getIcon(image));
				add(label, "l, grow, shrink");
				// Here i is already positive, so n alone decides, and a separator follows every
				// alert but the last. With two alerts the slots run 0 alert, 1 separator, 2 alert,
				// so separators always take odd slots. The border set on a separator therefore
				// never lands on an alert label.
				if (i > 0 && ++n < alertSet.size()) {
					add(
							createSeparator(i), 
							"gapbefore 3, c, w 1, gapafter 6, gaptop 3, gapbottom 3");
					i++;
				}
			}
		}
		return this;
	}

	private String computeAlertText(IAlert e) {
		if (e.getAlertType() == IAlert.AlertType.LICENSE_ABOUT_TO_EXPIRE) {
			// Assumes the row handles a System for this alert type; the cast throws otherwise.
			com.emc.ecs.api.model.gen.System system = (com.emc.ecs.api.model.gen.System) domainRow.getHandled();
			LicenseInfo licenseInfo = system.getLicenseInfo();
			if (licenseInfo != null) {
				final Long capacityTimeLeftInDays = licenseInfo.getCapacityTimeLeftInDays();
				if (capacityTimeLeftInDays != null) {
					return i18n.x(e.getAlertType().name(), capacityTimeLeftInDays);
				}
			}
		}
		// Falls back to the plain type text when the license info or the days-left count is
		// missing.
		return i18n.x(e.getAlertType());
	}
	
	private JComponent createSeparator(final int i) {
		final JLabel label = getOrCreate(i);
		label.setBorder(border);
		return label;
	}

	private JLabel getOrCreate(final int i) {
		final JLabel label;
		// Slots are requested in ascending order, so i never exceeds size, and appending keeps the
		// list index equal to the slot.
		if (labels.size() <= i) {
			label = createLabel();
			label.setForeground(fg);
			labels.add(label);
		} else {
			label = labels.get(i);
		}
		return label;
	}


}
