/*
 * A MatteBorder whose color and edge widths can be changed after it is built; each setter writes
 * the inherited field in place and returns this same border so calls can be chained.
 */
package com.emc.ecs.ui.components.borders;

import java.awt.Color;

import javax.swing.border.MatteBorder;

@SuppressWarnings("serial")
public class ColoredBorder extends MatteBorder{

    /**
     * Initiates a new border with a given color.
     */
    public ColoredBorder(int top, int left, int bottom, int right, Color initialColor) {
        super(top, left, bottom, right, initialColor);
    }
        
    /**
     * The new color applies to every component sharing this instance, and only shows on its next
     * repaint.
     */
    public ColoredBorder setColor(Color newColor){
        color = newColor;
        return this;
    }
    
    public ColoredBorder setLeft(int newLeft){
        left = newLeft;
        return this;
    }
    
    public ColoredBorder setRight(int newRight){
        right = newRight;
        return this;
    }
    
    public ColoredBorder setBottom(int newBottom){
       bottom = newBottom;
       return this;
    }
    
    public ColoredBorder setTop(int newTop){
        top = newTop;
        return this;
    }
    
}
