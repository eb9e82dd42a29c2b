/*
 * Gives each connection state a fixed wire number; valueOf(int) maps 0 and 1 back to constants and
 * returns null for any other number, so callers must allow for null.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Whether an SDS or SDC is connected to the MDM.
 */
public enum MdmConnectionState implements EnumLite<MdmConnectionState>
{
    MDM_CONNECTED(0),
    MDM_DISCONNECTED(1)
    ;
    
    public final int number;
    
    private MdmConnectionState (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static MdmConnectionState valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return MDM_CONNECTED;
        	case 1: return MDM_DISCONNECTED;
        	default: return null;
        }
    }
}
