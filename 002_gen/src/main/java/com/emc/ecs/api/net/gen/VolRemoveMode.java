/*
 * Lists four modes for removing a volume, each tied to a fixed wire number that protostuff reads
 * and writes through getNumber and valueOf(int).
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * volume remove modes
 */
public enum VolRemoveMode implements EnumLite<VolRemoveMode>
{
    ONLY_ME(0),
    INCLUDING_DESCENDANTS(1),
    DESCENDANTS_ONLY(2),
    WHOLE_VTREE(3)
    ;
    
    public final int number;
    
    private VolRemoveMode (int number)
    {
        this.number = number;
    }

    public int getNumber()
    {
        return number;
    }
    
    /**
     * Maps a wire number back to its constant; any number outside 0 to 3 yields null, so callers
     * must check for it.
     */
    public static VolRemoveMode valueOf(int number)
    {
        switch(number)
        {
            case 0: return ONLY_ME;
            case 1: return INCLUDING_DESCENDANTS;
            case 2: return DESCENDANTS_ONLY;
            case 3: return WHOLE_VTREE;
            default: return null;
        }
    }
}
