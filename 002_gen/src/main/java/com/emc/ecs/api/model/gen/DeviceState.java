/*
 * Five device states numbered 0 to 4 for encoding; valueOf turns a decoded number back into its
 * constant.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * State of a device in its SDS.
 */
public enum DeviceState implements EnumLite<DeviceState>
{
    DEVICE_NORMAL(0),
    INITIAL_TEST(1),
    INITIAL_TEST_DONE(2),
    NORMAL_TESTING(3),
    DEVICE_REMOVE_PENDING(4)
    ;
    
    /**
     * Written as the enum value of messages such as Device, so changing it changes what is sent.
     */
    public final int number;
    
    private DeviceState (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static DeviceState valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return DEVICE_NORMAL;
        	case 1: return INITIAL_TEST;
        	case 2: return INITIAL_TEST_DONE;
        	case 3: return NORMAL_TESTING;
        	case 4: return DEVICE_REMOVE_PENDING;
        	// Numbers above 4 or below 0 give null.
        	default: return null;
        }
    }
}
