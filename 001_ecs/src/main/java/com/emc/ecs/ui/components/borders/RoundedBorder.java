package com.emc.ecs.ui.components.borders;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A line with rounded corners, optionally filled inside. The colour can be changed after
 * construction and takes effect on the next paint.
 */
@SuppressWarnings("serial")
public class RoundedBorder extends AbstractBorder {

    private Color color;
    private final Color fill;
    private final int thickness;
    private final int radius;
    private final Insets insets;

    /**
     * @param padding space between the line and the content on every side.
     */
    public RoundedBorder(Color color, int thickness, int radius, int padding) {
        this(color, thickness, radius, padding, null);
    }

    /**
     * @param fill painted inside the line, so the corners outside it stay transparent.
     */
    public RoundedBorder(Color color, int thickness, int radius, int padding, Color fill) {
        this(color, thickness, radius, padding, padding, false, fill);
    }

    /**
     * @param calcPadding also keeps the content clear of the rounded corners.
     */
    public RoundedBorder(Color color, int thickness, int radius, int verticalPad, int horizontalPad, boolean calcPadding) {
        this(color, thickness, radius, verticalPad, horizontalPad, calcPadding, null);
    }

    private RoundedBorder(Color color, int thickness, int radius, int verticalPad, int horizontalPad, boolean calcPadding, Color fill) {
        this.color = color;
        this.fill = fill;
        this.thickness = thickness;
        this.radius = radius;
        int corner = calcPadding ? radius / 2 : 0;
        this.insets = new Insets(thickness + verticalPad, thickness + horizontalPad + corner,
                thickness + verticalPad, thickness + horizontalPad + corner);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int inset = thickness / 2;
        int w = width - thickness;
        int h = height - thickness;
        if (fill != null) {
            g2.setColor(fill);
            g2.fillRoundRect(x + inset, y + inset, w, h, radius * 2, radius * 2);
        }
        g2.setColor(color);
        g2.setStroke(new BasicStroke(thickness));
        g2.drawRoundRect(x + inset, y + inset, w, h, radius * 2, radius * 2);
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(insets.top, insets.left, insets.bottom, insets.right);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets i) {
        i.set(insets.top, insets.left, insets.bottom, insets.right);
        return i;
    }
}
