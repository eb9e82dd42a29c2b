/*
 * Holds a validator, a String-to-T converter and a callback for one input field, and remembers
 * whether the last validated text was empty or valid.
 */
package com.emc.ecs.ui.commands.common;

import com.google.common.base.Function;

import java.util.List;

public class FieldValidator <T>{
    private boolean valid = false;
    private boolean empty = false;
    private Function<T,List<WarningUtil.WarningCause>> validator;
    private Function<T,Void> callback;
    private Function<String, T> converter;

    public FieldValidator(Function<T,List<WarningUtil.WarningCause>> validator, Function<String,T> converter, Function<T,Void> callback) {
        this.validator = validator;
        this.callback = callback;
        this.converter = converter;
    }

    public Function<T,List<WarningUtil.WarningCause>> getValidator() {
        return validator;
    }

    /**
     * Empty text skips the converter: the validator and the callback both get null, and the field
     * counts as invalid whatever warnings come back. Otherwise the text is converted once for the
     * validator and again for the callback. The field is valid only when no warnings are returned.
     */
    public List<WarningUtil.WarningCause> validate(String input){
        List<WarningUtil.WarningCause> warnings;
        if(input.isEmpty()){
            empty = true;
            valid = false;
            warnings = validator.apply(null);
            callback.apply(null);
        } else {
            empty = false;
            warnings = validator.apply(converter.apply(input));
            valid = warnings.size() == 0;
            callback.apply(converter.apply(input));
        }
        return warnings;
    }

    public boolean isValid(){
        return valid;
    }

    public boolean isEmpty() { return empty; }
}
