/*
 * Lists the roles a user can hold, each with the number that User's schema writes and reads on the
 * wire.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Role of a user of the MDM. A monitor may only look.
 */
public enum UserRole implements EnumLite<UserRole>
{
    USER_ROLE_MONITOR(0),
    USER_ROLE_CONFIGURATOR(1),
    USER_ROLE_ADMIN(2)
    ;
    
    public final int number;
    
    private UserRole (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    /**
     * Maps a wire number back to its role; any number other than 0, 1 or 2 yields null instead of
     * throwing.
     */
    public static UserRole valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return USER_ROLE_MONITOR;
        	case 1: return USER_ROLE_CONFIGURATOR;
        	case 2: return USER_ROLE_ADMIN;
        	default: return null;
        }
    }
}
