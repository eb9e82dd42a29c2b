package com.emc.ecs.ui.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a document at most maxLength characters long: typed or pasted text is cut to the room
 * that is left.
 */
public class LengthDocumentFilter extends DocumentFilter {

    private final int maxLength;

    public LengthDocumentFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        replace(fb, offset, 0, text, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException {
        String accepted = text == null ? "" : filter(text);
        int room = maxLength - (fb.getDocument().getLength() - length);
        if (accepted.length() > room) {
            accepted = accepted.substring(0, Math.max(0, room));
        }
        fb.replace(offset, length, accepted, attr);
    }

    /** The part of the text this filter lets in; all of it here. */
    protected String filter(String text) {
        return text;
    }
}
