/*
 * Maps each license kind to the fixed number used on the wire; valueOf(int) turns a number back
 * into a constant and returns null for any other number, such as 2.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Kind of license the system starts with.
 */
public enum InitialLicenseType implements EnumLite<InitialLicenseType>
{
    TRIAL(0),
    BASIC(1)
    ;
    
    public final int number;
    
    private InitialLicenseType (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static InitialLicenseType valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return TRIAL;
        	case 1: return BASIC;
        	default: return null;
        }
    }
}
