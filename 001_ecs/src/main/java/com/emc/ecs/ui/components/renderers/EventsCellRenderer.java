/*
 * Draws a row's alert counts as an AlertsBar from a short array held in the cell value. On the
 * States preset the full array goes to the bar. On other presets only the first three counts are
 * passed, padded with zeros. Group rows pass null and switch drawing off, and the drawing flag is
 * set before the base rendering runs.
 */
package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.Preset;
import com.emc.ecs.ui.components.AlertsBar;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;

import net.miginfocom.swing.MigLayout;

class EventsCellRenderer extends AbstractPaneledCellRenderer {

	private final AlertsBar alertsBar;
	/**
	 * A reused buffer for the first three counts, cleared on every render so counts from an
	 * earlier row do not carry over.
	 */
	private final short[] alertsNoInfo = new short[3];
	private short[] alerts;

	public EventsCellRenderer(Column column, I18Ner i18n) {
		super(column, i18n);
		setLayout(new MigLayout("insets 0", "3[l]3", "0[c, grow, fill]0"));
		
		alertsBar = new AlertsBar(i18n);
		add(alertsBar);
		
		// The AlertsBar receives this color through the setForeground override below.
		setForeground(i18n.getColor("backend-fg-color"));
	}
	
	public void setShouldDraw(boolean shouldDraw) {
		alertsBar.setShouldDraw(shouldDraw);
	}

	public void setBackground(Color bg) {
		super.setBackground(bg);
		// The null check covers calls made before alertsBar is assigned, such as from superclass
		// constructors.
		if (null != alertsBar) {
			alertsBar.setBackground(bg);
		}
	}
	
	public void setForeground(Color fg) {
		super.setForeground(fg);
		if (null != alertsBar) {
			alertsBar.setForeground(fg);
		}
	}

	@Override
	protected Component getTableCellRendererComponent() {
		alerts = (short[]) value;

		// We sometimes need to constrain alerts for some pages.
		for (int i = 0; i < alertsNoInfo.length; i++) {
			alertsNoInfo[i] = 0;
		}
		if(null != alerts){
			// For example, {2,0,5,7} yields {2,0,5} and {4} yields {4,0,0}.
			for (int i = 0; i < alerts.length && i < 3; i++) {
				alertsNoInfo[i] = alerts[i];
			}
		}
		
		boolean shouldDraw = !domainRow.isGroupRow();
		setShouldDraw(shouldDraw);
		super.getTableCellRendererComponent();

		final short[] result;
		if (domainRow.isGroupRow()) {
			result = null;
		} else if (preset == Preset.States) {
			result = alerts;
		} else {
			result = alertsNoInfo;
		}
		
		alertsBar.set(result);

		return this;
	}
	
	
	private short random() {

		short result;

		double prob = Math.random();

		if(prob < 0.8){
			result = 0 ;
		} else if (prob < 0.9){
			result = (short)Math.round(10 * prob);
		} else if (prob < 0.98){
			result = (short)(Math.round(90 * prob) + 10);
		} else {
			result = (short)(Math.round(900 * prob) + 100);
		}

		return result;
	}
}
