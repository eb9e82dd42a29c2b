/*
 * Two error states numbered 0 and 1; Device writes the number and reads it back through valueOf.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Error state of a device.
 */
public enum ErrorState implements EnumLite<ErrorState>
{
    NO_ERROR(0),
    ERROR(1)
    ;
    
    public final int number;
    
    private ErrorState (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static ErrorState valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return NO_ERROR;
        	case 1: return ERROR;
        	// Any other number gives null, so a Device's errorState can be null.
        	default: return null;
        }
    }
}
