/*
 * Holds a request that pairs a VolumeKey with a Boolean flag, bUseRmcache, and serializes it with
 * protostuff. The message class delegates its Externalizable hooks to the shared SCHEMA, an
 * instance of the nested schema class. That schema also builds empty messages, checks required
 * fields, merges numbered fields from an Input and writes them to an Output. Field 1 is the key
 * and field 2 the flag, and both must be non-null before the message can be written.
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

public class SetVolUseRmcacheRequest implements Request, Externalizable, Message<SetVolUseRmcacheRequest>
{

    public static Schema<SetVolUseRmcacheRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetVolUseRmcacheRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final SetVolUseRmcacheRequest DEFAULT_INSTANCE = new SetVolUseRmcacheRequest();

    
    /**
     * Null means the field has not been set; both are required by isInitialized and writeTo.
     */
    VolumeKey volKey;
    Boolean bUseRmcache;

    /**
     * Needed by Externalizable, which instantiates through this constructor before readExternal,
     * and used by newMessage.
     */
    public SetVolUseRmcacheRequest()
    {
        
    }

    public SetVolUseRmcacheRequest(
        VolumeKey volKey,
        Boolean bUseRmcache
    )
    {
        this.volKey = volKey;
        this.bUseRmcache = bUseRmcache;
    }

    // getters and setters

    // volKey

    public VolumeKey getVolKey()
    {
        return volKey;
    }


    /**
     * Returns this so calls chain, e.g. setVolKey(k).setBUseRmcache(false).
     */
    public SetVolUseRmcacheRequest setVolKey(VolumeKey volKey)
    {
        this.volKey = volKey;
        return this;
    }

    // bUseRmcache

    public Boolean getBUseRmcache()
    {
        return bUseRmcache;
    }


    public SetVolUseRmcacheRequest setBUseRmcache(Boolean bUseRmcache)
    {
        this.bUseRmcache = bUseRmcache;
        return this;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes length-delimited through SCHEMA.writeTo, so a null field makes this throw
        // UninitializedMessageException.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    public Schema<SetVolUseRmcacheRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetVolUseRmcacheRequest> SCHEMA = new SetVolUseRmcacheRequestSchema();

    // schema methods

    public static class SetVolUseRmcacheRequestSchema implements Schema<SetVolUseRmcacheRequest>
    {
        /**
         * Name-to-number table for getFieldNumber, filled once in the constructor to match
         * getFieldName.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetVolUseRmcacheRequestSchema()
        {
            fieldMap.put("volKey", 1);
            fieldMap.put("bUseRmcache", 2);
        }

        @Override
        public SetVolUseRmcacheRequest newMessage()
        {
            return new SetVolUseRmcacheRequest();
        }

        public Class<SetVolUseRmcacheRequest> typeClass()
        {
            return SetVolUseRmcacheRequest.class;
        }

        public String messageName()
        {
            return SetVolUseRmcacheRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetVolUseRmcacheRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        @Override
        public boolean isInitialized(SetVolUseRmcacheRequest message)
        {
            return
                message.volKey != null
                && message.bUseRmcache != null;
        }

        @Override
        public void mergeFrom(Input input, SetVolUseRmcacheRequest message) throws IOException
        {
            // Each pass reads the next field number; 0 marks the end of the message and returns,
            // and fields may arrive in any order.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // An existing volKey is merged into, not replaced, when field 1 appears
                        // more than once.
                        message.volKey = input.mergeObject(message.volKey, VolumeKey.getSchema());
                        break;
                    case 2:
                    {
                        Boolean bUseRmcache = input.readBool();
                        // Hook given the old and new flag value, empty here; the assignment after
                        // it means the last field 2 wins.
                        onMerge(message, number, message.bUseRmcache, bUseRmcache);
                        message.bUseRmcache = bUseRmcache;
                        break;
                    }
                    default:
                        // Unrecognized field numbers are left to the Input to handle.
                        input.handleUnknownField(number, this);
                        break;
                }
            }
        }

        @Override
        public void writeTo(Output output, SetVolUseRmcacheRequest message) throws IOException
        {
        // Because each field is checked just before it is written, a null flag fails after volKey
        // is already on the output.
        if(message.volKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.volKey, VolumeKey.getSchema(), false);


        if(message.bUseRmcache == null)
                throw new UninitializedMessageException(message);
            output.writeBool(2, message.bUseRmcache, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "volKey";
                case 2: return "bUseRmcache";
                // Any number except 1 or 2 yields null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }
}
