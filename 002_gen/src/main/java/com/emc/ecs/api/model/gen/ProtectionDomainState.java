/*
 * Gives the four protection-domain states fixed wire numbers 0 to 3, so protostuff writes each
 * state as its number and can read it back.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * State of a protection domain.
 */
public enum ProtectionDomainState implements EnumLite<ProtectionDomainState>
{
    PROTECTION_DOMAIN_ACTIVE(0),
    PROTECTION_DOMAIN_ACTIVE_PENDING(1),
    PROTECTION_DOMAIN_INACTIVE(2),
    PROTECTION_DOMAIN_INACTIVE_PENDING(3)
    ;
    
    public final int number;
    
    private ProtectionDomainState (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    /**
     * Reverse lookup from a wire number. Any number other than 0 to 3 yields null instead of
     * throwing.
     */
    public static ProtectionDomainState valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return PROTECTION_DOMAIN_ACTIVE;
        	case 1: return PROTECTION_DOMAIN_ACTIVE_PENDING;
        	case 2: return PROTECTION_DOMAIN_INACTIVE;
        	case 3: return PROTECTION_DOMAIN_INACTIVE_PENDING;
        	default: return null;
        }
    }
}
