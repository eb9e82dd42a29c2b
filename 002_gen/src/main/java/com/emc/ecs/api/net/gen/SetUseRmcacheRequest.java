/*
 * Holds a request that pairs an SPKey with a Boolean flag, bUseRmcache, and serializes it with
 * protostuff. Java serialization and protostuff both go through the one shared SCHEMA, an instance
 * of the nested schema class. The schema creates empty messages, reads numbered fields from an
 * Input until number 0, and writes field 1 then field 2 to an Output. Both fields are required, so
 * writing a message with either one null throws UninitializedMessageException.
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

public class SetUseRmcacheRequest implements Request, Externalizable, Message<SetUseRmcacheRequest>
{

    public static Schema<SetUseRmcacheRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetUseRmcacheRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final SetUseRmcacheRequest DEFAULT_INSTANCE = new SetUseRmcacheRequest();

    
    /**
     * Boxed so that null means not set; isInitialized and writeTo need both to be non-null.
     */
    SPKey spKey;
    Boolean bUseRmcache;

    /**
     * Externalizable needs this public no-argument constructor to build the object before
     * readExternal fills it.
     */
    public SetUseRmcacheRequest()
    {
        
    }

    public SetUseRmcacheRequest(
        SPKey spKey,
        Boolean bUseRmcache
    )
    {
        this.spKey = spKey;
        this.bUseRmcache = bUseRmcache;
    }

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }


    public SetUseRmcacheRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // bUseRmcache

    public Boolean getBUseRmcache()
    {
        return bUseRmcache;
    }


    public SetUseRmcacheRequest setBUseRmcache(Boolean bUseRmcache)
    {
        this.bUseRmcache = bUseRmcache;
        return this;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads one length-delimited protostuff graph and merges its fields into this object via
        // SCHEMA.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    public Schema<SetUseRmcacheRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetUseRmcacheRequest> SCHEMA = new SetUseRmcacheRequestSchema();

    // schema methods

    public static class SetUseRmcacheRequestSchema implements Schema<SetUseRmcacheRequest>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetUseRmcacheRequestSchema()
        {
            fieldMap.put("spKey", 1);
            fieldMap.put("bUseRmcache", 2);
        }

        @Override
        public SetUseRmcacheRequest newMessage()
        {
            return new SetUseRmcacheRequest();
        }

        public Class<SetUseRmcacheRequest> typeClass()
        {
            return SetUseRmcacheRequest.class;
        }

        public String messageName()
        {
            return SetUseRmcacheRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetUseRmcacheRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        @Override
        public boolean isInitialized(SetUseRmcacheRequest message)
        {
            // False for the default instance, whose fields are both null.
            return
                message.spKey != null
                && message.bUseRmcache != null;
        }

        @Override
        public void mergeFrom(Input input, SetUseRmcacheRequest message) throws IOException
        {
            // Loops until the Input reports field number 0, the end of the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Merges into any existing key instead of replacing it, so a repeated
                        // field 1 updates the same object.
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 2:
                    {
                        Boolean bUseRmcache = input.readBool();
                        // The onMerge hook sees the old and new value but does nothing here, and
                        // it is not called for field 1. A repeated field 2 keeps the last value,
                        // e.g. true then false gives false.
                        onMerge(message, number, message.bUseRmcache, bUseRmcache);
                        message.bUseRmcache = bUseRmcache;
                        break;
                    }
                    default:
                        // Other field numbers go to the Input, so they do not end the read.
                        input.handleUnknownField(number, this);
                        break;
                }
            }
        }

        @Override
        public void writeTo(Output output, SetUseRmcacheRequest message) throws IOException
        {
        // Checks run field by field, so a null bUseRmcache throws only after spKey has already
        // been written to the output.
        if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);


        if(message.bUseRmcache == null)
                throw new UninitializedMessageException(message);
            output.writeBool(2, message.bUseRmcache, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                case 2: return "bUseRmcache";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0, e.g. "foo" gives 0 and "bUseRmcache" gives 2.
            return number == null ? 0 : number.intValue();
        }
    }
}
