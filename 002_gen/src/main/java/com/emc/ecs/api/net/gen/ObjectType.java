/*
 * Enumerates object kinds, each with an explicit wire number for protostuff. valueOf maps a number
 * back to its constant and returns null for any number not listed.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

public enum ObjectType implements EnumLite<ObjectType>
{
    INVALID_TYPE(0),
    SYSTEM_TYPE(1),
    PROTECTION_DOMAIN_TYPE(2),
    STORAGE_POOL_TYPE(3),
    SDS_TYPE(4),
    SDC_TYPE(5),
    VOLUME_TYPE(6),
    DEVICE_TYPE(7),
    VTREE_TYPE(8),
    SCSI_INITIATOR_TYPE(9),
    FAULT_SET_TYPE(11)
    ;
    
    /**
     * Wire number returned by getNumber. The numbers skip 10, so valueOf(10) returns null.
     */
    public final int number;
    
    private ObjectType (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static ObjectType valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return INVALID_TYPE;
        	case 1: return SYSTEM_TYPE;
        	case 2: return PROTECTION_DOMAIN_TYPE;
        	case 3: return STORAGE_POOL_TYPE;
        	case 4: return SDS_TYPE;
        	case 5: return SDC_TYPE;
        	case 6: return VOLUME_TYPE;
        	case 7: return DEVICE_TYPE;
        	case 8: return VTREE_TYPE;
        	case 9: return SCSI_INITIATOR_TYPE;
        	case 11: return FAULT_SET_TYPE;
        	
        	default: return null;
        }
    }
}
