package com.emc.ecs.ui.components;

import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;

import javax.swing.JButton;

/**
 * This class extends <code>JButton</code>. It is a button which is bound with <code>ToggleAction</code>. The toggle
 * action can be of multiple modes.
 *
 */
@SuppressWarnings("serial")
public class ToggleIconButton extends JButton {

    /**
     * Creates a tool button bound to a toggle action
     *
     * @param i
     * 		- the locator
     * @param action
     * 		- the action that is used
     */
    public ToggleIconButton(I18Ner i, ToggleAction action) {
        // The button starts empty. The action is attached only through
        // GuiConfigurator.configIconButton, not through the JButton(Action) constructor.
        super();
        GuiConfigurator.configIconButton(i, this, action);
    }
}
