/*
 * Lists the allocation kinds a volume can have, each with the number Volume's schema uses on the
 * wire.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * How a volume's capacity is allocated.
 */
public enum VolumeType implements EnumLite<VolumeType>
{
    THICK_PROVISIONED(0),
    THIN_PROVISIONED(1),
    SNAPSHOT(2)
    ;
    
    public final int number;
    
    private VolumeType (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    /**
     * Turns a wire number into its constant, giving null for anything outside 0 to 2.
     */
    public static VolumeType valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return THICK_PROVISIONED;
        	case 1: return THIN_PROVISIONED;
        	case 2: return SNAPSHOT;
        	default: return null;
        }
    }
}
