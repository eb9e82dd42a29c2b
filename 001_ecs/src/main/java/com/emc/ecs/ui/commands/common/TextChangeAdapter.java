package com.emc.ecs.ui.commands.common;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Calls updateText whenever text is inserted into or removed from the document.
 */
public abstract class TextChangeAdapter implements DocumentListener {

    public abstract void updateText(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateText(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateText(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
    }
}
