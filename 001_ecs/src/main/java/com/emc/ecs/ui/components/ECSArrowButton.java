package com.emc.ecs.ui.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.plaf.basic.BasicArrowButton;

import com.emc.ecs.util.i18n.I18Ner;

/**
 * Flat arrow button of the program's combo boxes: no border, the arrow in the combo text colour.
 */
public class ECSArrowButton extends BasicArrowButton {

    private final Color arrowColor;
    private final Color disabledColor;

    public ECSArrowButton(int direction, Color background, Color shadow, Color darkShadow, Color highlight, I18Ner i18n) {
        super(direction, background, shadow, darkShadow, highlight);
        this.arrowColor = i18n.getColor("ecs-combobox-fg-color");
        this.disabledColor = shadow;
        setBorder(BorderFactory.createEmptyBorder());
    }

    @Override
    public void paintTriangle(Graphics g, int x, int y, int size, int direction, boolean isEnabled) {
        Color old = g.getColor();
        int mid = size / 2;
        int half = Math.max(size, 2) / 2;
        g.translate(x, y);
        g.setColor(isEnabled ? arrowColor : disabledColor);
        // a filled triangle pointing south, as in the combo boxes
        g.fillPolygon(new int[] { mid - half, mid + half + 1, mid }, new int[] { 0, 0, half + 1 }, 3);
        g.translate(-x, -y);
        g.setColor(old);
    }
}
