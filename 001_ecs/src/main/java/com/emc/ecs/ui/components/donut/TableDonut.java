/*
 * Donut for table cells, built without a parent panel, using the "table" radius set and drawing no
 * total.
 */
package com.emc.ecs.ui.components.donut;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Graphics2D;

public class TableDonut extends Donut {

    public TableDonut(I18Ner i) {
	super(i);
    }

    @Override
    protected void setRadiuses() {
	calculator.setRadiuses("table");
    }

    @Override
    protected void drawTotal(final Graphics2D g2,
	    final DonutCalculator calculator) {
    }

}
