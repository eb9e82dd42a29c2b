/*
 * Enumerates property appearance values with contiguous wire numbers 0 through 26, one per
 * constant, for use in protostuff messages. valueOf reverses getNumber. It returns the constant
 * with the given number and null for anything outside 0 to 26, so code decoding from the wire must
 * handle null.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

public enum PropAppearance implements EnumLite<PropAppearance>
{
    INVALID_PROP_APPEARANCE(0),
    NOWHERE(1),
    DEV_ONLY(2),
    DEV_AND_UP(3),
    TGT_AND_UP(4),
    SP_AND_UP(5),
    FD_AND_INI(6),
    SP_ONLY(7),
    SP_VTREE(8),
    INI_AND_SCSI(9),
    SP_VTREE_AND_SYSTEM(10),
    SP_VTREE_INI_SCSI(11),
    SP_AND_INI(12),
    FD_ONLY(13),
    VOL_ONLY(14),
    SYSTEM_ONLY(15),
    VOL_INI_AND_UP(16),
    TGT_AND_SP(17),
    SP_AND_SYSTEM(18),
    TGT_SP_AND_SYSTEM(19),
    VTREE_ONLY(20),
    FD_AND_SYSTEM(21),
    FD_FS_AND_SYSTEM(22),
    FD_AND_FS(23),
    TGT_ONLY(24),
    IGNORE_APPEARANCE(25),
    LAST_PROP_APPEARANCE(26)
    ;
    
    /**
     * Set once in the constructor and read by getNumber. The numbers run without gaps in
     * declaration order, so each constant's number equals its ordinal.
     */
    public final int number;
    
    private PropAppearance (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    /**
     * Maps numbers through an explicit switch. For example, valueOf(14) returns VOL_ONLY and
     * valueOf(27) returns null.
     */
    public static PropAppearance valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return INVALID_PROP_APPEARANCE;
        	case 1: return NOWHERE;
        	case 2: return DEV_ONLY;
        	case 3: return DEV_AND_UP;
        	case 4: return TGT_AND_UP;
        	case 5: return SP_AND_UP;
        	case 6: return FD_AND_INI;
        	case 7: return SP_ONLY;
        	case 8: return SP_VTREE;
        	case 9: return INI_AND_SCSI;
        	case 10: return SP_VTREE_AND_SYSTEM;
        	case 11: return SP_VTREE_INI_SCSI;
        	case 12: return SP_AND_INI;
        	case 13: return FD_ONLY;
        	case 14: return VOL_ONLY;
        	case 15: return SYSTEM_ONLY;
        	case 16: return VOL_INI_AND_UP;
        	case 17: return TGT_AND_SP;
        	case 18: return SP_AND_SYSTEM;
        	case 19: return TGT_SP_AND_SYSTEM;
        	case 20: return VTREE_ONLY;
        	case 21: return FD_AND_SYSTEM;
        	case 22: return FD_FS_AND_SYSTEM;
        	case 23: return FD_AND_FS;
        	case 24: return TGT_ONLY;
        	case 25: return IGNORE_APPEARANCE;
        	case 26: return LAST_PROP_APPEARANCE;
        	
        	default: return null;
        }
    }
}
