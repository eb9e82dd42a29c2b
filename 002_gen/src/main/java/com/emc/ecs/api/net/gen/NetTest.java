/*
 * Holds the values rc, kbs, tgtId, tgtIp and millis as a five-field protostuff message. The nested
 * schema encodes them as int32, int64, uint64, int32 and int32 in fields 1 to 5, and mergeFrom
 * reads each one with the matching method. Java serialization through readExternal and
 * writeExternal delegates to the same SCHEMA. Every field is required on write: isInitialized
 * checks all five for null and writeTo throws UninitializedMessageException at the first null,
 * while mergeFrom accepts a stream with any fields missing.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Result of a network test against a target.
 */
public class NetTest
implements Externalizable, Message<NetTest>
{

    public static Schema<NetTest> getSchema()
    {
        return SCHEMA;
    }

    public static NetTest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Default instance with all five fields null, so it fails isInitialized. Class initialization
     * creates it before SCHEMA is assigned, which is harmless only while the no-arg constructor
     * avoids SCHEMA.
     */
    static final NetTest DEFAULT_INSTANCE = new NetTest();

    
    /**
     * All five fields are boxed so that null means not set; 0 is a real value and is still
     * written.
     */
    Integer rc;
    
    Long kbs;
    
    Long tgtId;
    
    /**
     * Stored as an Integer and sent as int32 in field 4.
     */
    Integer tgtIp;
    
    Integer millis;
    

    /**
     * Required by Externalizable and by newMessage; leaves all fields null.
     */
    public NetTest()
    {
        
    }

    public NetTest(
        Integer rc,
        Long kbs,
        Long tgtId,
        Integer tgtIp,
        Integer millis
    )
    {
        this.rc = rc;
        this.kbs = kbs;
        this.tgtId = tgtId;
        this.tgtIp = tgtIp;
        this.millis = millis;
    }

    public Integer getRc()
    {
        return rc;
    }

    public NetTest setRc(Integer rc)
    {
        this.rc = rc;
        // Setters return this so they can be chained, e.g. new NetTest().setRc(0).setMillis(15).
        return this;
    }

    public Long getKbs()
    {
        return kbs;
    }

    public NetTest setKbs(Long kbs)
    {
        this.kbs = kbs;
        return this;
    }

    public Long getTgtId()
    {
        return tgtId;
    }

    public NetTest setTgtId(Long tgtId)
    {
        this.tgtId = tgtId;
        return this;
    }

    public Integer getTgtIp()
    {
        return tgtIp;
    }

    public NetTest setTgtIp(Integer tgtIp)
    {
        this.tgtIp = tgtIp;
        return this;
    }

    public Integer getMillis()
    {
        return millis;
    }

    public NetTest setMillis(Integer millis)
    {
        this.millis = millis;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a delimited message from the stream into this object, keeping current values for
        // fields the stream lacks.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes via SCHEMA, so all five fields must be set or an exception is thrown.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<NetTest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<NetTest> SCHEMA = new NetTest.NetTestSchema();

    // schema implementation

    public static class NetTestSchema implements Schema<NetTest>
    {
    	/**
    	 * Name-to-number table for getFieldNumber, built once in the constructor; it must agree
    	 * with the switch in getFieldName.
    	 */
    	final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();


        public NetTestSchema() {
        	fieldMap.put("rc", 1);
        	fieldMap.put("kbs", 2);
        	fieldMap.put("tgtId", 3);
        	fieldMap.put("tgtIp", 4);
        	fieldMap.put("millis", 5);
        }
        

        public NetTest newMessage()
        {
            return new NetTest();
        }

        public Class<NetTest> typeClass()
        {
            return NetTest.class;
        }

        public String messageName()
        {
            return NetTest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return NetTest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Called with the old and new value before each field is overwritten in mergeFrom; it does
         * nothing here.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            // do nothing
        }

        public boolean isInitialized(NetTest message)
        {
            return message.rc != null 
                && message.kbs != null 
                && message.tgtId != null 
                && message.tgtIp != null 
                && message.millis != null;
        }

        public void mergeFrom(Input input, NetTest message) throws IOException
        {
            // Reads fields until the input returns 0, which ends the message. Every field is a
            // plain assignment, so a number that repeats leaves the later value.
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {                
                switch(number)
                {
                    case 0:
                        return;
                    case 1:                                        	
                        Integer rcValue = (Integer)input.readInt32();
                        onMerge(message, number,message.rc, rcValue); message.rc = rcValue;
                        break;
                    case 2:                                        	
                        // Signed 64-bit read, pairing with writeInt64 for field 2 in writeTo;
                        // field 3 below uses the unsigned read and write pair instead.
                        Long kbsValue = (Long)input.readInt64();
                        onMerge(message, number,message.kbs, kbsValue); message.kbs = kbsValue;
                        break;
                    case 3:                                        	
                        Long tgtIdValue = (Long)input.readUInt64();
                        onMerge(message, number,message.tgtId, tgtIdValue); message.tgtId = tgtIdValue;
                        break;
                    case 4:                                        	
                        Integer tgtIpValue = (Integer)input.readInt32();
                        onMerge(message, number,message.tgtIp, tgtIpValue); message.tgtIp = tgtIpValue;
                        break;
                    case 5:                                        	
                        Integer millisValue = (Integer)input.readInt32();
                        onMerge(message, number,message.millis, millisValue); message.millis = millisValue;
                        break;
                    default:
                        // Other field numbers go to the input to be skipped, and the loop
                        // continues.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, NetTest message) throws IOException
        {
            // Each null check sits right before its write, so a missing millis throws only after
            // fields 1 to 4 are already in the output.
            if(message.rc == null)
                throw new UninitializedMessageException(message);
            output.writeInt32(1, message.rc, false);

            if(message.kbs == null)
                throw new UninitializedMessageException(message);
            output.writeInt64(2, message.kbs, false);

            if(message.tgtId == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(3, message.tgtId, false);

            if(message.tgtIp == null)
                throw new UninitializedMessageException(message);
            output.writeInt32(4, message.tgtIp, false);

            if(message.millis == null)
                throw new UninitializedMessageException(message);
            // Example: a millis of 15 is written as field 5 and read back as 15 by readInt32 in
            // mergeFrom.
            output.writeInt32(5, message.millis, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "rc";
                case 2: return "kbs";
                case 3: return "tgtId";
                case 4: return "tgtIp";
                case 5: return "millis";
                // Numbers outside 1 to 5 give null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
        	Integer number = fieldMap.get(name);
        	// Example: "millis" returns 5, "rc" returns 1, and "latency", absent from fieldMap,
        	// returns 0.
        	return number == null ? 0 : number.intValue();
        }

    }
    

}
