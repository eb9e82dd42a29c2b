/*
 * Three scanner modes numbered 0 to 2. The number is what goes on the wire, and valueOf turns it
 * back into a constant.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Background scanner of a storage pool's devices.
 */
public enum DataIntegrityScannerMode implements EnumLite<DataIntegrityScannerMode>
{
    DISABLED(0),
    DEVICE_ONLY(1),
    DATA_COMPARISON(2)
    ;
    
    public final int number;
    
    private DataIntegrityScannerMode (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static DataIntegrityScannerMode valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return DISABLED;
        	case 1: return DEVICE_ONLY;
        	case 2: return DATA_COMPARISON;
        	// Any other number, for example 3, gives null instead of failing.
        	default: return null;
        }
    }
}
