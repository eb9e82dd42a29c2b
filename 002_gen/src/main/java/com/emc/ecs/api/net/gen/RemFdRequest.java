/*
 * Holds a request made of one protection-domain key, numbered field 1, and moves it to and from
 * protostuff form. isInitialized and writeTo both insist that the key is set, and writeTo throws
 * UninitializedMessageException otherwise. mergeFrom reads the key as a nested message with
 * FDKey's schema. Java serialization uses the same schema through GraphIOUtil, so both paths share
 * the layout.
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
 * Request to remove a protection domain. fdKey is required.
 */
public class RemFdRequest implements Request, Externalizable, Message<RemFdRequest>
{

    public static Schema<RemFdRequest> getSchema()
    {
        return SCHEMA;
    }

    public static RemFdRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance; fdKey is null on it, so it fails isInitialized and
     * cannot be written.
     */
    static final RemFdRequest DEFAULT_INSTANCE = new RemFdRequest();

    /**
     * Package-private so the schema assigns it directly; required by writeTo.
     */
    FDKey fdKey;

    /**
     * Public no-argument constructor required by Externalizable and used by newMessage; fdKey
     * starts null.
     */
    public RemFdRequest()
    {
        
    }

    /**
     * Keeps the key as passed; null is not checked until the request is written.
     */
    public RemFdRequest(
            FDKey fdKey
    )
    {
        this.fdKey = fdKey;
    }

    // getters and setters

    // fdKey

    public FDKey getFdKey()
    {
        return fdKey;
    }

    /**
     * Returns this to allow chaining.
     */
    public RemFdRequest setFdKey(FDKey fdKey)
    {
        this.fdKey = fdKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff body from the stream and merges it into this object
        // through SCHEMA.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<RemFdRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Single schema instance behind getSchema, cachedSchema and both Java serialization methods.
     */
    static final Schema<RemFdRequest> SCHEMA = new RemFdRequestSchema();

    public static class RemFdRequestSchema implements Schema<RemFdRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public RemFdRequestSchema()
        {
            // Must agree with getFieldName and the numbers in mergeFrom and writeTo; "fdKey" maps
            // to 1.
            fieldMap.put("fdKey", 1);
        }

        public RemFdRequest newMessage()
        {
            return new RemFdRequest();
        }

        public Class<RemFdRequest> typeClass()
        {
            return RemFdRequest.class;
        }

        public String messageName()
        {
            return RemFdRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return RemFdRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty hook a subclass of the public schema can override; fdKey is assigned in mergeFrom
         * without calling it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(RemFdRequest message)
        {
            return message.fdKey != null;
        }

        public void mergeFrom(Input input, RemFdRequest message) throws IOException
        {
            // The loop returns when readFieldNumber yields 0; any number except 1 is skipped
            // through handleUnknownField.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The existing fdKey is handed to mergeObject, so a repeated field 1
                        // merges into it rather than replacing it.
                        message.fdKey = input.mergeObject(message.fdKey, FDKey.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, RemFdRequest message) throws IOException
        {
            // The check comes before any write, so a missing key leaves the output untouched.
            if(message.fdKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.fdKey, FDKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // 1 gives "fdKey"; every other number gives null.
                case 1: return "fdKey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unmapped name yields 0, which no field uses.
            return number == null ? 0 : number.intValue();
        }
    }

}
