/*
 * FieldValidator for whole numbers that converts text with Integer.valueOf through one shared
 * static converter. Text that is not a valid int makes validate throw NumberFormatException.
 */
package com.emc.ecs.ui.commands.common;

import com.google.common.base.Function;

import java.util.List;

import javax.annotation.Nullable;

public class IntegerFieldValidator extends FieldValidator<Integer>{

    public IntegerFieldValidator(Function<Integer,List<WarningUtil.WarningCause>> validator, Function<Integer,Void> callback) {
        super(validator, stringToIntegerConverter ,callback);
    }

    public static StringToIntegerConverter stringToIntegerConverter = new StringToIntegerConverter();

    static class StringToIntegerConverter implements Function<String, Integer>{
        @Override
        @Nullable
        public Integer apply(@Nullable String input) {
            return Integer.valueOf(input);
        }
    }
}
