/*
 * Enumerates the kinds a property value can have, each bound to a fixed number from 0 to 30 for
 * protostuff enum encoding. The number field is what gets written, and valueOf maps a number read
 * back to its constant.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

public enum PropertyValType implements EnumLite<PropertyValType>
{
    INVALID_PROP_TYPE(0),
    UNDEFINED_PROP_TYPE(1),
    CAPACITY(2),
    COUNT(3),
    VAC(4),
    BWC(5),
    IDS_LIST(6),
    OBJECT_ID(7),
    STRING(8),
    STRINGS_LIST(9),
    BOOL(10),
    TIME_MS(11),
    DATE(12),
    PERCENT(13),
    ENUM_CLUSTER_MODE(14),
    ENUM_CLUSTER_STATE(15),
    ENUM_VOLUME_TYPE(16),
    ENUM_MDM_CONN_STATE(17),
    ENUM_PD_STATE(18),
    ENUM_MEMBERSHIP_STATE(19),
    ENUM_DEV_STATE(20),
    ENUM_ERROR_STATE(21),
    ENUM_CACHE_HANDLING_MODE(22),
    ENUM_RMCACHE_MEM_ALLOC_STATE(23),
    ENUM_RMCACHE_(24),
    ENUM_DRL_MODE(25),
    ENUM_SDS_IP_ROLE(26),
    ENUM_FS_STATE(27),
    ENUM_REMOVE_STATE(28),
    ENUM_IO_PRIO_POLICY(29),
    LAST_PROP_TYPE(30);
    
    /**
     * Number written for this constant; each value matches the case that returns the constant in
     * valueOf.
     */
    public final int number;

    private PropertyValType (int number)
    {
        this.number = number;
    }

    public int getNumber()
    {
        return number;
    }
    
    /**
     * Maps a number to its constant through an explicit switch rather than by ordinal, so the
     * mapping stays tied to the declared numbers regardless of declaration order; 13 gives
     * PERCENT.
     */
    public static PropertyValType valueOf(int number)
    {
        switch(number)
        {
            case 0: return INVALID_PROP_TYPE;
            case 1: return UNDEFINED_PROP_TYPE;
            case 2: return CAPACITY;
            case 3: return COUNT;
            case 4: return VAC;
            case 5: return BWC;
            case 6: return IDS_LIST;
            case 7: return OBJECT_ID;
            case 8: return STRING;
            case 9: return STRINGS_LIST;
            case 10: return BOOL;
            case 11: return TIME_MS;
            case 12: return DATE;
            case 13: return PERCENT;
            case 14: return ENUM_CLUSTER_MODE;
            case 15: return ENUM_CLUSTER_STATE;
            case 16: return ENUM_VOLUME_TYPE;
            case 17: return ENUM_MDM_CONN_STATE;
            case 18: return ENUM_PD_STATE;
            case 19: return ENUM_MEMBERSHIP_STATE;
            case 20: return ENUM_DEV_STATE;
            case 21: return ENUM_ERROR_STATE;
            case 22: return ENUM_CACHE_HANDLING_MODE;
            case 23: return ENUM_RMCACHE_MEM_ALLOC_STATE;
            case 24: return ENUM_RMCACHE_;
            case 25: return ENUM_DRL_MODE;
            case 26: return ENUM_SDS_IP_ROLE;
            case 27: return ENUM_FS_STATE;
            case 28: return ENUM_REMOVE_STATE;
            case 29: return ENUM_IO_PRIO_POLICY;
            case 30: return LAST_PROP_TYPE;
            // Any number outside 0 to 30, negatives included, yields null rather than an
            // exception, so callers must handle a null result.
            default: return null;
        }
    }
}
