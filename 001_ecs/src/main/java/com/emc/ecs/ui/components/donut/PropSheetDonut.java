/*
 * Configures a property-sheet donut. It recolors the good, degraded and unavailable segments with
 * the thick, thin and snap colors, maps donut values to its own labels for tooltips, and draws no
 * total.
 */
package com.emc.ecs.ui.components.donut;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Graphics2D;

import javax.swing.JPanel;

public class PropSheetDonut extends Donut {

    /**
     * Tooltip labels returned by toolTipMapping in place of the calculator's value names.
     */
    private static enum PropSheetDonutValues {
	UNUSED, THICK, THIN, SNAP, SPARE
    }

    {
	showInnerWormTooltip = false;
    }

    public PropSheetDonut(I18Ner i, JPanel parent) {
	super(i, parent);
	good = i.getColor("beigel-color-thick");
	degraded = i.getColor("beigel-color-thin");
	unavailable = i.getColor("beigel-color-snap");
    }

    @Override
    protected void setRadiuses() {
	calculator.setRadiuses("prop-sheet");
    }

    @Override
    protected Object toolTipMapping(final DonutCalculator.DonutValues donutValueByAngle) {
	// Decreased and any value not listed fall through unchanged, so Good yields THICK but
	// Decreased stays Decreased.
	switch (donutValueByAngle) {
	case Good:
	    return PropSheetDonutValues.THICK;
	case Degraded:
	    return PropSheetDonutValues.THIN;
	case Unavailable:
	    return PropSheetDonutValues.SNAP;
	case Spare:
	    return PropSheetDonutValues.SPARE;
	case Decreased:
	    return donutValueByAngle;
	case Unused:
	    return PropSheetDonutValues.UNUSED;
	}
	return donutValueByAngle;
    }

    @Override
    protected void drawTotal(final Graphics2D g2,
	    final DonutCalculator calculator) {
    }
}
