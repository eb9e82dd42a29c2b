package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Values of the license's day counts that are not a number of days.
 */
public enum LicenseSpecialValues implements EnumLite<LicenseSpecialValues>
{
    LICENSE_UNLIMITED(-1),
    LICENSE_EXPIRED(-2)
    ;
    
    public final int number;
    
    private LicenseSpecialValues (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static LicenseSpecialValues valueOf(int number) 
    {
        switch(number) 
        {
        	case -1: return LICENSE_UNLIMITED;
        	case -2: return LICENSE_EXPIRED;
        	default: return null;
        }
    }
}
