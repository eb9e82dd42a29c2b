/*
 * Three log modes numbered 0 to 2, with 0 named DRL_MODE_INVALID; valueOf maps a decoded number to
 * its constant.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Where an SDS keeps its dirty region log.
 */
public enum DrlMode implements EnumLite<DrlMode>
{
    DRL_MODE_INVALID(0),
    DRL_VOLATILE(1),
    DRL_NON_VOLATILE(2)
    ;
    
    public final int number;
    
    private DrlMode (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static DrlMode valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return DRL_MODE_INVALID;
        	case 1: return DRL_VOLATILE;
        	case 2: return DRL_NON_VOLATILE;
        	// Other numbers give null, which is not the same as DRL_MODE_INVALID, the constant for
        	// 0.
        	default: return null;
        }
    }
}
