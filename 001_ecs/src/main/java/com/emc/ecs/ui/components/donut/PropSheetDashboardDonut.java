/*
 * Configures a donut for a property-sheet dashboard. It turns off the inner worm tooltip, selects
 * the "prop-sheet" radius set, passes angle values to tooltips unchanged and loads the
 * sheet-specific total fonts.
 */
package com.emc.ecs.ui.components.donut;

import com.emc.ecs.util.i18n.I18Ner;

import javax.swing.JPanel;

public class PropSheetDashboardDonut extends Donut {

    {
	showInnerWormTooltip = false;
    }

    public PropSheetDashboardDonut(I18Ner i,
	    JPanel parent) {
	super(i, parent);
    }

    @Override
    protected void setRadiuses() {
	calculator.setRadiuses("prop-sheet");
    }

    @Override
    protected Object toolTipMapping(final DonutCalculator.DonutValues donutValueByAngle) {
	return donutValueByAngle;
    }

    @Override
    protected void setFonts() {
	totalFont = i.getFont("sheet-beigel-font-total");
	totalValueFont = i.getFont("sheet-beigel-font-total-value");
	totalSuffixFont = i.getFont("sheet-beigel-font-total-suffix");
    }

}
