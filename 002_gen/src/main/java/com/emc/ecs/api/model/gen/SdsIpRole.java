/*
 * Pairs each SDS IP role with a fixed number: getNumber gives the number of a constant, and
 * valueOf turns a number back into its constant.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * What an SDS IP address is used for.
 */
public enum SdsIpRole implements EnumLite<SdsIpRole>
{
    SDS_IP_ROLE_INVALID(0),
    SDS_COMMUNICATION_ONLY(1),
    SDC_COMMUNICATION_ONLY(2),
    SDS_AND_SDC_COMMUNICATION(3)
    ;
    
    public final int number;
    
    private SdsIpRole (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static SdsIpRole valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return SDS_IP_ROLE_INVALID;
        	case 1: return SDS_COMMUNICATION_ONLY;
        	case 2: return SDC_COMMUNICATION_ONLY;
        	case 3: return SDS_AND_SDC_COMMUNICATION;
        	// Any number other than 0 to 3 yields null rather than an exception, so callers must
        	// check the result.
        	default: return null;
        }
    }
}
