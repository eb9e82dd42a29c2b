/*
 * Carries a tgtKey and an Integer sizeInMb through protostuff. Both fields are encoded by the
 * nested schema: tgtKey is an embedded message in field 1 and sizeInMb is an int32 in field 2.
 * Java serialization is routed through the same SCHEMA via GraphIOUtil, so the wire form is the
 * same either way. Fields are package-private so the schema can touch them directly, while callers
 * use the chained setters.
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
 * Request to set a target's (SDS) RAM cache size. Both fields are required.
 */
public class SetTgtRmcacheSizeRequest implements Request, Externalizable, Message<SetTgtRmcacheSizeRequest>
{

    public static Schema<SetTgtRmcacheSizeRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetTgtRmcacheSizeRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared object is returned by every getDefaultInstance call, so a setter called on it is
     * visible to all later callers.
     */
    static final SetTgtRmcacheSizeRequest DEFAULT_INSTANCE = new SetTgtRmcacheSizeRequest();

    TgtKey tgtKey;
    Integer sizeInMb;

    public SetTgtRmcacheSizeRequest()
    {
        
    }

    /**
     * Sets both required fields at once; passing either as null still leaves the message
     * unwritable.
     */
    public SetTgtRmcacheSizeRequest(
            TgtKey tgtKey,
            Integer sizeInMb
    )
    {
        this.tgtKey = tgtKey;
        this.sizeInMb = sizeInMb;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    public SetTgtRmcacheSizeRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // sizeInMb

    public Integer getSizeInMb()
    {
        return sizeInMb;
    }

    public SetTgtRmcacheSizeRequest setSizeInMb(Integer sizeInMb)
    {
        this.sizeInMb = sizeInMb;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited message and merges it into this one, so fields missing from the
        // stream keep their prior values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetTgtRmcacheSizeRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetTgtRmcacheSizeRequest> SCHEMA = new SetTgtRmcacheSizeRequestSchema();

    public static class SetTgtRmcacheSizeRequestSchema implements Schema<SetTgtRmcacheSizeRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetTgtRmcacheSizeRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
            fieldMap.put("sizeInMb", 2);
        }

        public SetTgtRmcacheSizeRequest newMessage()
        {
            return new SetTgtRmcacheSizeRequest();
        }

        public Class<SetTgtRmcacheSizeRequest> typeClass()
        {
            return SetTgtRmcacheSizeRequest.class;
        }

        public String messageName()
        {
            return SetTgtRmcacheSizeRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetTgtRmcacheSizeRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SetTgtRmcacheSizeRequest message)
        {
            // Matches the two checks in writeTo, so true here means serialization will not throw
            // for a missing field.
            return message.tgtKey != null && message.sizeInMb != null;
        }

        public void mergeFrom(Input input, SetTgtRmcacheSizeRequest message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which is the only way out of
            // this loop.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // An existing tgtKey is reused as the merge target; when none is set,
                        // mergeObject creates one from TgtKey's schema.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    case 2:
                        // No range check is made, so 0 or a negative size is accepted as sent; a
                        // repeated field 2 keeps the last value, for example 512 then 1024 leaves
                        // 1024.
                        Integer sizeInMb = input.readInt32();
                        onMerge(message, number, message.sizeInMb, sizeInMb);
                        message.sizeInMb = sizeInMb;
                        break;
                    default:
                        // Unrecognised numbers are skipped by the input instead of failing the
                        // whole read.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetTgtRmcacheSizeRequest message) throws IOException
        {
            // tgtKey is checked and written before sizeInMb is checked, so a null size throws
            // after field 1 has been emitted.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

            if(message.sizeInMb == null)
                throw new UninitializedMessageException(message);
            // No range check is made here either; 0 and negative sizes are written exactly as
            // given.
            output.writeInt32(2, message.sizeInMb, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "sizeInMb";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for any name outside the map, and mergeFrom uses the same value to mean
            // end of message.
            return number == null ? 0 : number.intValue();
        }
    }

}
