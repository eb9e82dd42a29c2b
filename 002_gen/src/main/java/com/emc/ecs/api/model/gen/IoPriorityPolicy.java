/*
 * Lists the throttling policies with the fixed numbers they carry on the wire. Writers send
 * number, not the ordinal, so constants may be reordered but their numbers must not change;
 * valueOf(int) returns null for a number outside 0 to 4, for example 5.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * How rebuild or rebalance I/O is throttled against application I/O.
 */
public enum IoPriorityPolicy implements EnumLite<IoPriorityPolicy>
{
    IO_PRIORITY_POLICY_INVALID(0),
    IO_UNLIMITED(1),
    LIMIT_NUM_OF_CONCURRENT_IOS(2),
    FAVOR_APP_IO(3),
    DYNAMIC_BW_THROTTLE(4)
    ;
    
    public final int number;
    
    private IoPriorityPolicy (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static IoPriorityPolicy valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return IO_PRIORITY_POLICY_INVALID;
        	case 1: return IO_UNLIMITED;
        	case 2: return LIMIT_NUM_OF_CONCURRENT_IOS;
        	case 3: return FAVOR_APP_IO;
        	case 4: return DYNAMIC_BW_THROTTLE;
        	default: return null;
        }
    }
}
