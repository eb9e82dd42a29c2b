/*
 * Holds a request made of a target key and a port number, and converts it to and from protostuff
 * form. The nested schema numbers the fields 1 and 2. mergeFrom reads them in any order, and
 * writeTo requires both and emits them in number order. Java serialization reuses the same schema
 * through GraphIOUtil, and the setters return this for chaining.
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
 * Request to change a target's (SDS) port. Both fields are required.
 */
public class ModifyTgtPortRequest implements Request, Externalizable, Message<ModifyTgtPortRequest>
{

    public static Schema<ModifyTgtPortRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ModifyTgtPortRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance; both fields are null on it, so writing it throws
     * UninitializedMessageException.
     */
    static final ModifyTgtPortRequest DEFAULT_INSTANCE = new ModifyTgtPortRequest();

    TgtKey tgtKey;
    /**
     * Boxed so that null can mark the port as unset; isInitialized and writeTo both test for that
     * null.
     */
    Integer port;

    /**
     * Public no-argument constructor needed by Externalizable and newMessage; fields stay null
     * until set or read.
     */
    public ModifyTgtPortRequest()
    {
        
    }

    /**
     * Assigns the arguments unchecked; null values surface only when the request is written.
     */
    public ModifyTgtPortRequest(
            TgtKey tgtKey,
            Integer port
    )
    {
        this.tgtKey = tgtKey;
        this.port = port;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    public ModifyTgtPortRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // port

    public Integer getPort()
    {
        return port;
    }

    /**
     * Returns this so calls chain, e.g. new ModifyTgtPortRequest().setTgtKey(k).setPort(p).
     */
    public ModifyTgtPortRequest setPort(Integer port)
    {
        this.port = port;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff body and merges it into this object with SCHEMA.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ModifyTgtPortRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ModifyTgtPortRequest> SCHEMA = new ModifyTgtPortRequestSchema();

    public static class ModifyTgtPortRequestSchema implements Schema<ModifyTgtPortRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public ModifyTgtPortRequestSchema()
        {
            // Must match the numbers in getFieldName, mergeFrom and writeTo;
            // getFieldNumber("port") gives 2.
            fieldMap.put("tgtKey", 1);
            fieldMap.put("port", 2);
        }

        public ModifyTgtPortRequest newMessage()
        {
            return new ModifyTgtPortRequest();
        }

        public Class<ModifyTgtPortRequest> typeClass()
        {
            return ModifyTgtPortRequest.class;
        }

        public String messageName()
        {
            return ModifyTgtPortRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ModifyTgtPortRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Hook run with the old and new port before it is replaced; it is empty here, and tgtKey
         * is assigned without calling it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(ModifyTgtPortRequest message)
        {
            // Same condition that writeTo enforces: both fields non-null.
            return message.tgtKey != null && message.port != null;
        }

        public void mergeFrom(Input input, ModifyTgtPortRequest message) throws IOException
        {
            // The loop ends when readFieldNumber returns 0; numbers other than 1 and 2 are skipped
            // through handleUnknownField.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The current tgtKey is passed in, so a repeated field 1 is merged into it
                        // rather than replacing it.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    case 2:
                        // The int from readInt32 is boxed into port; a later field 2 overwrites
                        // the earlier value.
                        Integer port = input.readInt32();
                        onMerge(message, number, message.port, port);
                        message.port = port;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, ModifyTgtPortRequest message) throws IOException
        {
            // If tgtKey is present but port is null, the key has already been written when the
            // exception is thrown.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

            if(message.port == null)
                throw new UninitializedMessageException(message);
            // port is unboxed here, and the null check just above prevents a NullPointerException.
            output.writeInt32(2, message.port, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "port";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names missing from fieldMap give 0, which no field uses.
            return number == null ? 0 : number.intValue();
        }
    }

}
