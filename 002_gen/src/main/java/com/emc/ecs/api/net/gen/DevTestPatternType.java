/*
 * Maps the four device-test I/O patterns to fixed wire numbers 0 to 3, with getNumber for writing
 * and valueOf for reading a number back.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.EnumLite;

/**
 * I/O pattern of a device test.
 */
public enum DevTestPatternType implements EnumLite<DevTestPatternType>
{
    PATTERN_READ_SEQ(0),
    PATTERN_READ_RAND(1),
    PATTERN_WRITE_SEQ(2),
    PATTERN_WRITE_RAND(3)
    ;
    
    public final int number;
    
    private DevTestPatternType (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    /**
     * Reverse of getNumber; any number outside 0 to 3 yields null rather than an exception, so
     * callers must check the result.
     */
    public static DevTestPatternType valueOf(int number) 
    {
        switch(number) 
        {
        	case 0: return PATTERN_READ_SEQ;
        	case 1: return PATTERN_READ_RAND;
        	case 2: return PATTERN_WRITE_SEQ;
        	case 3: return PATTERN_WRITE_RAND;
        	
        	default: return null;
        }
    }
}
