package com.emc.ecs.ui.commands.common;

import com.google.common.base.Function;

import javax.annotation.Nullable;

public class StringFieldValidator extends FieldValidator<String> {

    /**
     *
     * @param validator the validation logic
     * @param callback the callback implementation for different events occurred from the model
     */
    public StringFieldValidator(Function validator, Function callback) {
        // Every instance shares the one static converter.
        super(validator, stringToStringConverter, callback);
    }

    /**
     * Passes the field text through unchanged, null included, so the validator sees the raw
     * string.
     */
    public static StringToIntegerConverter  stringToStringConverter = new StringToIntegerConverter();

    static class StringToIntegerConverter implements Function<String, String> {

        @Override
        @Nullable
        public String apply(@Nullable String input) {
            return input;
        }
    }
}
