/*
 * Defines three query modes with fixed wire numbers 0, 1 and 2; valueOf maps a number back to its
 * mode.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

public enum QueryMode implements EnumLite<QueryMode>
{
    PARTIAL(0), 
    FULL(1), 
    IGNORED(2);

    public final int number;
    private QueryMode (int number)
    {
        this.number = number;
    }
    
    public int getNumber()
    {
        return number;
    }
    
    /**
     * Returns null for any number outside 0 to 2, for example valueOf(3).
     */
    public static QueryMode valueOf(int number)
    {
        switch(number)
        {
            case 0: return PARTIAL;
            case 1: return FULL;
            case 2: return IGNORED;
            default: return null;
        }
    }
}
