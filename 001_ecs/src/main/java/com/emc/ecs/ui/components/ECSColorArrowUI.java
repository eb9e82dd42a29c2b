/*
 * Combo-box look that replaces the default arrow button with an ECSArrowButton colored to match
 * the combo background.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.util.i18n.I18Ner;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class ECSColorArrowUI extends BasicComboBoxUI {

    private final I18Ner i18n;

    public ECSColorArrowUI(I18Ner i18n) {
        this.i18n = i18n;
    }

    /**
     * Follows the Swing createUI convention but ignores the component and returns a new instance
     * on each call, built with the given localizer.
     */
    public static ComboBoxUI createUI(JComponent c, I18Ner i18n) {
        return new ECSColorArrowUI(i18n);
    }

    @Override
    protected JButton createArrowButton() {
        // All four colors passed to the button are the combo background color, so the arrow area
        // blends in with the field.
        JButton button = new ECSArrowButton(
            SwingConstants.SOUTH, 
            i18n.getColor("ecs-combobox-bg-color"), i18n.getColor("ecs-combobox-bg-color"),
            i18n.getColor("ecs-combobox-bg-color"), i18n.getColor("ecs-combobox-bg-color"), i18n);

        return button;
    }
}
