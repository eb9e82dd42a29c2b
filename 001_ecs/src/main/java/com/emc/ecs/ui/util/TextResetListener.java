/*
 * Calls one callback when a component's text is cleared and another when text returns after being
 * cleared, judging by the old and new values of "text" property change events. Null text, empty
 * text and text equal to the optional resetText all count as cleared.
 */
package com.emc.ecs.ui.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Callable;

public class TextResetListener implements PropertyChangeListener {

    private Callable onTextCleared, onTextRestore;
    private String resetText;

    public TextResetListener(Callable onTextCleared, Callable onRestored) {
        this.onTextCleared = onTextCleared;
        this.onTextRestore = onRestored;
    }

    public TextResetListener(Callable onTextCleared, Callable onRestored, String resetText) {
        this(onTextCleared, onRestored);
        this.resetText = resetText;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        if ("text".equals(evt.getPropertyName())) {
            final String newText = (String) evt.getNewValue();
            final String oldText = (String) evt.getOldValue();

            // The cleared test wins, so a change between two empty values calls only
            // onTextCleared; exceptions from either callback are caught and ignored.
            if ((resetText != null && resetText.equals(newText)) || newText == null || newText.length() == 0) {
                try {
                    onTextCleared.call();
                } catch (Exception e) {
                }
            } else if ((resetText != null && resetText.equals(oldText)) || oldText == null  || oldText.length() == 0) {
                try {
                    onTextRestore.call();
                } catch (Exception e) {
                }
            }
        }
    }
}
