/*
 * Maps the three device test modes to wire numbers 0 to 2 and back, and valueOf turns a number
 * into its constant.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * Whether devices are tested before use, and whether they are activated after the test.
 */
public enum TgtDeviceTestMode implements EnumLite<TgtDeviceTestMode>
{
    DEV_TEST_MODE_NO_TEST(0),
    DEV_TEST_MODE_TEST_ONLY(1),
    DEV_TEST_MODE_TEST_AND_ACTIVATE(2)
    ;
    
    public final int number;
    
    private TgtDeviceTestMode (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static TgtDeviceTestMode valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return DEV_TEST_MODE_NO_TEST;
        	case 1: return DEV_TEST_MODE_TEST_ONLY;
        	case 2: return DEV_TEST_MODE_TEST_AND_ACTIVATE;
        	
        	// Any other number, such as 3 or -1, gives null rather than an exception, so callers
        	// must handle null.
        	default: return null;
        }
    }
}
