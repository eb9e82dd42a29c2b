/*
 * Gives the two SDS removal states wire numbers 0 and 1 for protostuff enum encoding.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Removal state of an SDS.
 */
public enum RemoveState implements EnumLite<RemoveState>
{
    REMOVE_STATE_NORMAL(0),
    REMOVE_PENDING(1)
    ;
    
    public final int number;
    
    private RemoveState (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    /**
     * Returns null for any number except 0 or 1, so callers must handle an unknown state.
     */
    public static RemoveState valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return REMOVE_STATE_NORMAL;
        	case 1: return REMOVE_PENDING;
        	default: return null;
        }
    }
}
