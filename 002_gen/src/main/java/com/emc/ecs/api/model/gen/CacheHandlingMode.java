/*
 * Two write modes with wire numbers 0 and 1; valueOf maps a number read from a message back to its
 * constant.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * How a storage pool's RAM read cache handles writes.
 */
public enum CacheHandlingMode implements EnumLite<CacheHandlingMode>
{
    CACHED(0),
    PASSTHROUGH(1)
    ;
    
    public final int number;
    
    private CacheHandlingMode (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static CacheHandlingMode valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return CACHED;
        	case 1: return PASSTHROUGH;
        	// Any other number gives null, which leaves the field of a decoded message unset.
        	default: return null;
        }
    }
}
