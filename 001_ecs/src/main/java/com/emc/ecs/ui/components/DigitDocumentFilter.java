package com.emc.ecs.ui.components;

/**
 * Lets only digits into a document of at most maxLength characters; other characters are dropped.
 */
public class DigitDocumentFilter extends LengthDocumentFilter {

    public DigitDocumentFilter(int maxLength) {
        super(maxLength);
    }

    @Override
    protected String filter(String text) {
        return text.replaceAll("\\D", "");
    }
}
