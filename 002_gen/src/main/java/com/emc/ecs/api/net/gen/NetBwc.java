/*
 * Packages two bandwidth counters with a target id and a target address string into a protostuff
 * message with fields 1 to 4. The nested schema reads and writes each field, and Java
 * serialization goes through the same SCHEMA by way of GraphIOUtil, so the layout is the same on
 * either path. All four fields are required on write: isInitialized is true only when none is
 * null, and writeTo throws UninitializedMessageException at the first null in field order. Reading
 * does not enforce this, so a merged message may still have null fields.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.BandwidthCounter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Bandwidth counters for sending to a target.
 */
public class NetBwc
implements Externalizable, Message<NetBwc>
{

    public static Schema<NetBwc> getSchema()
    {
        return SCHEMA;
    }

    public static NetBwc getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Default instance with every field null, so it fails isInitialized and cannot be written. It
     * is created ahead of SCHEMA during class initialization, so the no-arg constructor must not
     * depend on SCHEMA.
     */
    static final NetBwc DEFAULT_INSTANCE = new NetBwc();

    
    /**
     * Both counters are nested messages encoded with BandwidthCounter's own schema, as fields 1
     * and 2.
     */
    BandwidthCounter sendSizeBwc;
    BandwidthCounter sendLatencyBwc;
    
    /**
     * Encoded as an unsigned 64-bit varint in field 3 and read back with the matching unsigned
     * read, so the same 64 bits come back.
     */
    Long tgtId;
    
	/**
	 * Address of the target.
	 */
    String tgtIp;
    

    /**
     * Used by Externalizable and by newMessage; all fields start null.
     */
    public NetBwc()
    {
        
    }

    public NetBwc(
        BandwidthCounter sendSizeBwc,
        BandwidthCounter sendLatencyBwc,
        Long tgtId,
        String tgtIp
    )
    {
        this.sendSizeBwc = sendSizeBwc;
        this.sendLatencyBwc = sendLatencyBwc;
        this.tgtId = tgtId;
        this.tgtIp = tgtIp;
    }

    public BandwidthCounter getSendSizeBwc()
    {
        return sendSizeBwc;
    }

    public NetBwc setSendSizeBwc(BandwidthCounter sendSizeBwc)
    {
        this.sendSizeBwc = sendSizeBwc;
        // Each setter returns this, so calls such as new NetBwc().setTgtId(7L).setTgtIp(ip) can be
        // chained.
        return this;
    }

    public BandwidthCounter getSendLatencyBwc()
    {
        return sendLatencyBwc;
    }

    public NetBwc setSendLatencyBwc(BandwidthCounter sendLatencyBwc)
    {
        this.sendLatencyBwc = sendLatencyBwc;
        return this;
    }

    public Long getTgtId()
    {
        return tgtId;
    }

    public NetBwc setTgtId(Long tgtId)
    {
        this.tgtId = tgtId;
        return this;
    }

	/**
	 * Address of the target.
	 */
    public String getTgtIp()
    {
        return tgtIp;
    }

	/**
	 * Address of the target.
	 */
    public NetBwc setTgtIp(String tgtIp)
    {
        this.tgtIp = tgtIp;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a delimited message into this object; fields absent from the stream keep their
        // current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes the message delimited via SCHEMA and fails on any null field.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<NetBwc> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<NetBwc> SCHEMA = new NetBwc.NetBwcSchema();

    // schema implementation

    public static class NetBwcSchema implements Schema<NetBwc>
    {
    	/**
    	 * Lookup from field name to number used by getFieldNumber; populated once in the
    	 * constructor.
    	 */
    	final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();


        public NetBwcSchema() {
        	fieldMap.put("sendSizeBwc", 1);
        	fieldMap.put("sendLatencyBwc", 2);
        	fieldMap.put("tgtId", 3);
        	fieldMap.put("tgtIp", 4);
        }
        

        public NetBwc newMessage()
        {
            return new NetBwc();
        }

        public Class<NetBwc> typeClass()
        {
            return NetBwc.class;
        }

        public String messageName()
        {
            return NetBwc.class.getSimpleName();
        }

        public String messageFullName()
        {
            return NetBwc.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Hook given the old and new values of fields 3 and 4 before they are replaced; it does
         * nothing here, and the counter fields bypass it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            // do nothing
        }

        public boolean isInitialized(NetBwc message)
        {
            return message.sendSizeBwc != null 
                && message.sendLatencyBwc != null 
                && message.tgtId != null 
                && message.tgtIp != null;
        }

        public void mergeFrom(Input input, NetBwc message) throws IOException
        {
            // Loops until readFieldNumber returns 0, the end-of-message marker. A scalar field
            // seen twice keeps its last value, while a counter seen twice is merged into the
            // existing object.
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {                
                switch(number)
                {
                    case 0:
                        return;
                    case 1:                    	
                        // Passing the current counter lets the input merge into it instead of
                        // replacing it.
                        message.sendSizeBwc = (BandwidthCounter)input.mergeObject(message.sendSizeBwc, BandwidthCounter.getSchema());
                        break;
                    case 2:                    	
                        message.sendLatencyBwc = (BandwidthCounter)input.mergeObject(message.sendLatencyBwc, BandwidthCounter.getSchema());
                        break;
                    case 3:                                        	
                        // Read as unsigned to match writeUInt64 in writeTo; the result is boxed
                        // into the Long field.
                        Long tgtIdValue = (Long)input.readUInt64();
                        onMerge(message, number,message.tgtId, tgtIdValue); message.tgtId = tgtIdValue;
                        break;
                    case 4:                                        	
                        String tgtIpValue = (String)input.readString();
                        onMerge(message, number,message.tgtIp, tgtIpValue); message.tgtIp = tgtIpValue;
                        break;
                    default:
                        // Numbers outside 1 to 4 are handed to the input to skip, and reading
                        // continues.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, NetBwc message) throws IOException
        {
            // Checks run just before each write in field order. A null tgtIp, for example, throws
            // only after fields 1 to 3 have been written.
            if(message.sendSizeBwc == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.sendSizeBwc, BandwidthCounter.getSchema(), false);

            if(message.sendLatencyBwc == null)
                throw new UninitializedMessageException(message);
            output.writeObject(2, message.sendLatencyBwc, BandwidthCounter.getSchema(), false);

            if(message.tgtId == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(3, message.tgtId, false);

            if(message.tgtIp == null)
                throw new UninitializedMessageException(message);
            // The address is written as a length-delimited string in field 4 and read back with
            // readString.
            output.writeString(4, message.tgtIp, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "sendSizeBwc";
                case 2: return "sendLatencyBwc";
                case 3: return "tgtId";
                case 4: return "tgtIp";
                // Any other number maps to null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
        	Integer number = fieldMap.get(name);
        	// Example: "tgtId" returns 3, "sendLatencyBwc" returns 2, and an unknown name returns
        	// 0.
        	return number == null ? 0 : number.intValue();
        }

    }
    

}
