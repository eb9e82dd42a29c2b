/*
 * JTextField whose setText does nothing when the new text equals the current text; null is always
 * passed on.
 */
package com.emc.ecs.ui.components;

import javax.swing.JTextField;

public class IndifferentTextField extends JTextField {
    public IndifferentTextField(String s) {
        super(s);
    }

    @Override
    public void setText(String s) {
        if (s == null || !s.equals(getText())) {
            super.setText(s);
        }
    }
}
