/*
 * Lists three SnapRevertMode constants with fixed numbers 0, 1 and 2, which protostuff uses on the
 * wire through getNumber.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

public enum SnapRevertMode implements EnumLite<SnapRevertMode>
{
    SnapRevertCopy(0),
    SnapRevertMove(1),
    SnapRevertToggle(2);
    
    public final int number;
    
    SnapRevertMode (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    /**
     * Maps a number back to its constant; numbers outside 0 to 2, e.g. 3, give null.
     */
    public static SnapRevertMode valueOf(int number)
    {
        switch(number)
        {
            case 0: return SnapRevertCopy;
            case 1: return SnapRevertMove;
            case 2: return SnapRevertToggle;
            default: return null;
        }
    }
}
