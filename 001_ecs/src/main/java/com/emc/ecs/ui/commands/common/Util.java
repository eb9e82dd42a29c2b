package com.emc.ecs.ui.commands.common;

import java.util.Objects;

public class Util {

    /**
     * Shortens the text to at most max characters, the last one an ellipsis.
     */
    public static String ellipsize(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, Math.max(0, max - 1)) + "\u2026";
    }

    /** Null-safe comparison of two values; two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
