package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Whether the MDM runs alone or as a cluster with a secondary and a tiebreaker.
 */
public enum ClusterMode implements EnumLite<ClusterMode>
{
    SINGLE_MODE(0),
    CLUSTER_MODE(1)
    ;
    
    public final int number;
    
    private ClusterMode (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static ClusterMode valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return SINGLE_MODE;
        	case 1: return CLUSTER_MODE;
        	default: return null;
        }
    }
}
