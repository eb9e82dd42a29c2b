package com.emc.ecs.ui.components;

/**
 * Limits a name field to maxChars characters.
 */
public class MaxCharFilter extends LengthDocumentFilter {

    public MaxCharFilter(int maxChars) {
        super(maxChars);
    }
}
