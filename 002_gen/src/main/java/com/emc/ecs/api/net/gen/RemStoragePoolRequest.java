/*
 * Holds a request made of one storage-pool key and converts it to and from protostuff form with
 * its nested schema. The key is field number 1 and is mandatory. isInitialized checks it, and
 * writeTo throws UninitializedMessageException when it is null. mergeFrom reads it as a nested
 * message through SPKey's schema. Java serialization reuses the same schema via GraphIOUtil, so
 * both routes produce the same bytes for the body.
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
 * Request to remove a storage pool. spKey is required.
 */
public class RemStoragePoolRequest implements Request, Externalizable, Message<RemStoragePoolRequest>
{

    public static Schema<RemStoragePoolRequest> getSchema()
    {
        return SCHEMA;
    }

    public static RemStoragePoolRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance; spKey is null on it, so writeTo throws for it.
     */
    static final RemStoragePoolRequest DEFAULT_INSTANCE = new RemStoragePoolRequest();

    /**
     * Package-private so the schema reads and assigns it directly; must be set before writing.
     */
    SPKey spKey;

    /**
     * Public no-argument constructor needed by Externalizable and newMessage; spKey starts null.
     */
    public RemStoragePoolRequest()
    {
        
    }

    /**
     * Stores the key without checking it; a null fails only at write time.
     */
    public RemStoragePoolRequest(
            SPKey spKey
    )
    {
        this.spKey = spKey;
    }

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    /**
     * Returns this so setters can be chained.
     */
    public RemStoragePoolRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff body and merges it into this object using SCHEMA.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<RemStoragePoolRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Single schema instance created when the class loads and shared by getSchema, cachedSchema
     * and the serialization methods.
     */
    static final Schema<RemStoragePoolRequest> SCHEMA = new RemStoragePoolRequestSchema();

    public static class RemStoragePoolRequestSchema implements Schema<RemStoragePoolRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public RemStoragePoolRequestSchema()
        {
            // Must stay aligned with getFieldName and the numbers in mergeFrom and writeTo;
            // getFieldNumber("spKey") gives 1.
            fieldMap.put("spKey", 1);
        }

        public RemStoragePoolRequest newMessage()
        {
            return new RemStoragePoolRequest();
        }

        public Class<RemStoragePoolRequest> typeClass()
        {
            return RemStoragePoolRequest.class;
        }

        public String messageName()
        {
            return RemStoragePoolRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return RemStoragePoolRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty hook a subclass of this public schema may override; mergeFrom assigns spKey
         * without calling it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(RemStoragePoolRequest message)
        {
            // Mirrors the check in writeTo: the request is complete only with a key.
            return message.spKey != null;
        }

        public void mergeFrom(Input input, RemStoragePoolRequest message) throws IOException
        {
            // readFieldNumber yields 0 at the end of the message, which returns; any number other
            // than 1 is skipped by handleUnknownField.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject gets the existing spKey, so a repeated field 1 merges into
                        // it instead of starting a new key.
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, RemStoragePoolRequest message) throws IOException
        {
            // The null check precedes the write, so an incomplete request writes nothing before
            // throwing.
            if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // 1 gives "spKey"; any other number gives null.
                case 1: return "spKey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, the value reserved for end of message.
            return number == null ? 0 : number.intValue();
        }
    }

}
