/*
 * Gives JOINED and JOIN_PENDING the fixed wire numbers 0 and 1; valueOf(int) reverses that mapping
 * and returns null for any other number, such as -1.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Whether an SDS has joined the cluster.
 */
public enum MembershipState implements EnumLite<MembershipState>
{
    JOINED(0),
    JOIN_PENDING(1)
    ;
    
    public final int number;
    
    private MembershipState (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static MembershipState valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return JOINED;
        	case 1: return JOIN_PENDING;
        	default: return null;
        }
    }
}
