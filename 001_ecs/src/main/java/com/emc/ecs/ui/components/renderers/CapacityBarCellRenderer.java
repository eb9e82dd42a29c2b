package com.emc.ecs.ui.components.renderers;

import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import net.miginfocom.swing.MigLayout;

/**
 * The base class to use when rendering capacity bar columns such as
 * RamCacheUsageBar and RamCacheHitRateBar. It paints colored bars where the
 * last trailingCount values are aligned to the right and the rest to the left.
 * <p>
 * Group rows paint no bars; RAM cache bars paint an empty bar when the RAM
 * cache is not enabled.
 */
class CapacityBarCellRenderer extends AbstractPaneledCellRenderer {

    public static final int GUTTER = 3;
    public static final int SEPARATOR = 1;
    public static final int TEXT_HEIGHT = 14;

    /**
     * One shared array. A zero value paints no segment, so only the empty background bar shows.
     */
    private static final Double[] empty = new Double[] { 0d };
    private final int trailingCount;
    private Double[] values;

    private final Color[] colors;

    public CapacityBarCellRenderer(final Column column, final I18Ner i18n,
	    final String[] colors) {
	this(column, i18n, colors, 0);
    }

    public CapacityBarCellRenderer(final Column column, final I18Ner i18n,
	    final String[] colors, int trailingCount) {
	super(column, i18n);
	this.trailingCount = trailingCount;
	this.colors = new Color[colors.length];
	for (int i = 0; i < colors.length; i++) {
	    this.colors[i] = i18n.getColor(colors[i]);
	}
	setLayout(new MigLayout("insets 0", "0[c, fill, grow]0",
		"0[c, fill, grow]0"));
    }

    @Override
    public Component getTableCellRendererComponent() {
	// The cell value must be a Double[] or null.
	values = (Double[]) value;
	if (domainRow.isGroupRow()) {
	    values = null;
	} else if (column == Column.RamCacheUsageBar
		|| column == Column.RamCacheHitRateBar) {
	    Object valueAt = domainRow.getValueAt(Column.RamCacheEnabled);
	    // Compared by identity, accepting either enum's Yes. Anything else, including null, shows
	    // an empty bar.
	    if (Column.InUse.Yes != valueAt && Column.Enabled.Yes != valueAt) {
		values = empty;
	    }
	}
	super.getTableCellRendererComponent();
	return this;
    }

    @Override
    public void paint(Graphics g) {
	super.paint(g);
	final Graphics2D g2 = (Graphics2D) g;
	final Insets insets = getInsets();
	final int x = insets.left + GUTTER;
	// Bars are vertically centered in the cell
	final int y = (getHeight() - insets.bottom - TEXT_HEIGHT) / 2;
	final int width = getWidth() - insets.left - insets.right - 2 * GUTTER;
	final int height = TEXT_HEIGHT;
	if (values != null && 0 < values.length) {
	    int start = GUTTER;
	    g2.setColor(i18n.getColor("backend-bg-color"));
	    g2.fillRect(x, y, width, height);
	    // Leading values are drawn left to right; the last trailingCount values are drawn from the
	    // right end. With 4 values and trailingCount 1, 3 go left and 1 goes right. If
	    // trailingCount exceeds the length, all go right.
	    final int bulk = Math.max(0, values.length - trailingCount);
	    int i;
	    for (i = 0; i < bulk; i++) {
		if (values[i] != null && 0d < values[i]) {
		    // colors needs at least as many entries as values.
		    g2.setColor(colors[i]);
		    // Each value is a fraction of the width: 0.25 of 200 px is 50 px. Values above 1 run
		    // past the bar.
		    final int end = (int) Math.floor((double) width * values[i]);
		    if (end > 0) {
			g2.fillRect(start, y, end, height);
			start += end + SEPARATOR;
		    }
		}
	    }
	    // Right-aligned segments are laid out leftward from width + GUTTER, the right end of the
	    // bar, each followed by a 1 px gap.
	    start = width + 3;
	    for (int j = values.length - 1; i <= j; j--) {
		if (values[j] != null && 0d < values[j]) {
		    g2.setColor(colors[j]);
		    final int end = (int) Math.floor((double) width * values[j]);
		    if (end > 0) {
			start -= end;
			g2.fillRect(start, y, end, height);
			start--;
		    }
		}
	    }
	}
	// Children are painted again so labels and overlays sit above the bars.
	super.paintChildren(g);
    }
}
