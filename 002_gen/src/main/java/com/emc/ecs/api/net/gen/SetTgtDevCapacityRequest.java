/*
 * Carries a device key and a required capacity limit in megabytes as a protostuff message that
 * also supports Java serialization. The schema class writes the device key as nested field 1 and
 * the limit as a 32-bit integer in field 2, and mergeFrom reads them back by number. readExternal
 * and writeExternal use the same SCHEMA with a length prefix. Both fields must be set before
 * writing.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to set a device's capacity limit. Both fields are required.
 */
public class SetTgtDevCapacityRequest implements Request, Externalizable, Message<SetTgtDevCapacityRequest>
{

    public static Schema<SetTgtDevCapacityRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetTgtDevCapacityRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance whose fields are null, so it fails isInitialized and writeTo throws for it.
     */
    static final SetTgtDevCapacityRequest DEFAULT_INSTANCE = new SetTgtDevCapacityRequest();

    DevKey tgtDevKey;
    /**
     * Sent as a signed 32-bit value, so the largest limit that can be expressed is 2147483647 MB.
     */
    Integer capacityLimitInMb;

    /**
     * Externalizable needs this public no-argument constructor to create the object before
     * readExternal, and newMessage uses it too.
     */
    public SetTgtDevCapacityRequest()
    {
        
    }

    public SetTgtDevCapacityRequest(
            DevKey tgtDevKey,
            Integer capacityLimitInMb
    )
    {
        this.tgtDevKey = tgtDevKey;
        this.capacityLimitInMb = capacityLimitInMb;
    }

    // getters and setters

    // tgtDevKey

    public DevKey getTgtDevKey()
    {
        return tgtDevKey;
    }

    public SetTgtDevCapacityRequest setTgtDevKey(DevKey tgtDevKey)
    {
        this.tgtDevKey = tgtDevKey;
        return this;
    }

    // capacityLimitInMb

    public Integer getCapacityLimitInMb()
    {
        return capacityLimitInMb;
    }

    public SetTgtDevCapacityRequest setCapacityLimitInMb(Integer capacityLimitInMb)
    {
        this.capacityLimitInMb = capacityLimitInMb;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message into this object; a field missing from the stream
        // keeps its earlier value.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetTgtDevCapacityRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Single schema shared by getSchema, cachedSchema and both serialization methods.
     */
    static final Schema<SetTgtDevCapacityRequest> SCHEMA = new SetTgtDevCapacityRequestSchema();

    public static class SetTgtDevCapacityRequestSchema implements Schema<SetTgtDevCapacityRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetTgtDevCapacityRequestSchema()
        {
            fieldMap.put("tgtDevKey", 1);
            fieldMap.put("capacityLimitInMb", 2);
        }

        public SetTgtDevCapacityRequest newMessage()
        {
            return new SetTgtDevCapacityRequest();
        }

        public Class<SetTgtDevCapacityRequest> typeClass()
        {
            return SetTgtDevCapacityRequest.class;
        }

        public String messageName()
        {
            return SetTgtDevCapacityRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetTgtDevCapacityRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SetTgtDevCapacityRequest message)
        {
            // Complete only when both the device key and the limit are set.
            return message.tgtDevKey != null && message.capacityLimitInMb != null;
        }

        public void mergeFrom(Input input, SetTgtDevCapacityRequest message) throws IOException
        {
            // Reads field numbers in a loop; 0 from the Input means the message has ended.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passing the current device key makes a repeated field 1 merge into one
                        // key rather than replace it.
                        message.tgtDevKey = input.mergeObject(message.tgtDevKey, DevKey.getSchema());
                        break;
                    case 2:
                        // The int read here is boxed into the Integer field. For example, a stream
                        // holding 2048 under field 2 sets the limit to 2048, and a later field 2
                        // would overwrite it.
                        Integer capacityLimitInMb = input.readInt32();
                        // Empty hook that receives the old and new limit before the field is
                        // replaced.
                        onMerge(message, number, message.capacityLimitInMb, capacityLimitInMb);
                        message.capacityLimitInMb = capacityLimitInMb;
                        break;
                    default:
                        // Other numbers are left to the Input's unknown-field handling and do not
                        // change the message.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetTgtDevCapacityRequest message) throws IOException
        {
            // Device key is written before the limit is checked, so a null limit throws after
            // field 1 is already output.
            if(message.tgtDevKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.tgtDevKey, DevKey.getSchema(), false);

            if(message.capacityLimitInMb == null)
                throw new UninitializedMessageException(message);
            // The null check above keeps unboxing here from throwing NullPointerException, so a
            // missing limit yields UninitializedMessageException instead.
            output.writeInt32(2, message.capacityLimitInMb, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtDevKey";
                case 2: return "capacityLimitInMb";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names not in fieldMap give 0, unused as a field number here and read by mergeFrom as
            // the end of fields.
            return number == null ? 0 : number.intValue();
        }
    }

}
