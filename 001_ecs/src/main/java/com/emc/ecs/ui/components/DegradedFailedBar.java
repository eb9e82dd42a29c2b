/*
 * Paints a bar filled with the degraded color from the localized theme, with thin horizontal lines
 * in the failed color drawn over it.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class DegradedFailedBar extends JPanel {

    private final I18Ner i18n;

    public DegradedFailedBar(I18Ner i18n) {
        this.i18n = i18n;
    }

    @Override
    public void paint(Graphics g) {

        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(2));

        g2.setColor(i18n.getColor("capacity-degraded-color"));
        g2.fillRect(0, 0, getWidth(), getHeight());

        g2.setColor(i18n.getColor("capacity-failed-color"));
        g2.setStroke(new BasicStroke(1));
        int numOfStripes = 4;

        // Lines are spaced a quarter of the height apart, at least one pixel, starting a fifth of
        // the way down; for height 20 that gives lines at y = 4, 9, 14 and 19, and for height 3 a
        // line on each row from 0 to 2.
        int rectHeight = Math.max(1, getHeight() / numOfStripes);
        for (int i = getHeight() / (numOfStripes + 1); i < getHeight(); i += rectHeight) {
            g2.drawLine(0, i, getWidth(), i);
        }
    }
}
