/*
 * Encodes whether memory for the RAM read cache was allocated as wire number 0 or 1, which valueOf
 * maps back to the constant.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Whether an SDS got the memory of its RAM read cache.
 */
public enum RmcacheMemoryAllocationState implements EnumLite<RmcacheMemoryAllocationState>
{
    ALLOCATED(0),
    ALLOCATION_FAILED(1)
    ;
    
    public final int number;
    
    private RmcacheMemoryAllocationState (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    /**
     * Unrecognized numbers map to null; Sds.mergeFrom stores that null, so a later write leaves
     * the field out.
     */
    public static RmcacheMemoryAllocationState valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return ALLOCATED;
        	case 1: return ALLOCATION_FAILED;
        	default: return null;
        }
    }
}
