package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Type of a custom event.
 */
public enum EventType implements EnumLite<EventType>
{
    CUSTOM_EVENT(0)
    ;
    
    public final int number;
    
    private EventType (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static EventType valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return CUSTOM_EVENT;
        	
        	default: return null;
        }
    }
}
