/*
 * Two cluster states numbered 0 and 1 for encoding; valueOf turns a decoded number back into a
 * constant.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * State of the MDM cluster.
 */
public enum ClusterState implements EnumLite<ClusterState>
{
    NOT_CLUSTERED(0),
    CLUSTERED_NORMAL(1)
    ;
    
    public final int number;
    
    private ClusterState (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static ClusterState valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return NOT_CLUSTERED;
        	case 1: return CLUSTERED_NORMAL;
        	// Numbers other than 0 and 1 give null rather than an exception.
        	default: return null;
        }
    }
}
