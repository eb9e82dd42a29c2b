package com.emc.ecs.ui.components;

import javax.swing.JRadioButton;

/**
 * Radio button with a Tag object. 
 * The tag can be used on updating a value once the button is pressed/selected.
 *
 * @param <T> The type of the Tag Object
 */
public class ECSRadioButton<T> extends JRadioButton {

    /**
     * The tag is fixed at construction and has no setter.
     */
    private T tag;

    public ECSRadioButton(T tag, String text) {
        super(text);
        this.tag = tag;

    }

    public T getTag() {
        return tag;
    }
}
