/*
 * Themed combo box that adds typed access on top of the raw JComboBox: items go in through
 * addItemGeneric and come out cast to T. Colors, font and an empty border come from the localizer.
 * The plain addItem is blocked, so items can only be added through the typed path.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;

public class ECSComboBox<T> extends JComboBox {

    private final I18Ner i18n;

    public ECSComboBox(I18Ner i18n) {
        this.i18n = i18n;

        setUI(ECSColorArrowUI.createUI(this, i18n));

        Color background = i18n.getColor("ecs-combobox-bg-color");
        Color foreground = i18n.getColor("ecs-combobox-fg-color");

        setBackground(background);
        setForeground(foreground);

        // The editor component gets the same colors, so an editable combo matches the closed
        // field.
        getEditor().getEditorComponent().setBackground(background);
        getEditor().getEditorComponent().setForeground(foreground);

        setFont(i18n.getFont("ecs-combobox-font"));
        setBorder(BorderFactory.createEmptyBorder());
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getItemAt(int index) {
        // The cast is unchecked; a value of another type in the model surfaces as a
        // ClassCastException where the caller uses it as T.
        return (T) super.getItemAt(index);
    }

    @SuppressWarnings("unchecked")
    public T getSelectedItemGeneric() {
        return (T) super.getSelectedItem();
    }

    public void addItemGeneric(T item) {
        // Calls super.addItem directly, which bypasses the overridden addItem below that throws.
        super.addItem(item);
    }

    public void removeItemGeneric(T item) {
        super.removeItem(item);
    }

    @Override
    public void addItem(Object object) {
        // Any untyped add fails at runtime, including calls made through a plain JComboBox
        // reference.
        throw new RuntimeException(ECSComboBox.class.getSimpleName() + "<T> cannot addItem(Object object). Please use the generic method addItemGeneric(T item).");
    }

}
