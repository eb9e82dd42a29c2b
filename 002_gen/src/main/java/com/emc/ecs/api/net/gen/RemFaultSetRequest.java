/*
 * Holds a request made of one fault-set key and converts it to and from protostuff form through
 * its nested schema. The key is field number 1 and is required. writeTo throws
 * UninitializedMessageException when the key is null, and isInitialized reports the same
 * condition. mergeFrom reads the key as a nested message using FSKey's own schema, and Java
 * serialization goes through the same schema via GraphIOUtil.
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
 * Request to remove a fault set. fsKey is required.
 */
public class RemFaultSetRequest implements Request, Externalizable, Message<RemFaultSetRequest>
{

    public static Schema<RemFaultSetRequest> getSchema()
    {
        return SCHEMA;
    }

    public static RemFaultSetRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance; its fsKey is null, so writing it throws, and
     * setFsKey on it would change it for every caller.
     */
    static final RemFaultSetRequest DEFAULT_INSTANCE = new RemFaultSetRequest();

    /**
     * Package-private so the schema can assign it directly; must be non-null before writeTo.
     */
    FSKey fsKey;

    /**
     * Public no-argument constructor needed by Externalizable and by newMessage; fsKey starts
     * null.
     */
    public RemFaultSetRequest()
    {
        
    }

    /**
     * Stores the key unchecked; a null is only rejected when the request is written.
     */
    public RemFaultSetRequest(
            FSKey fsKey
    )
    {
        this.fsKey = fsKey;
    }

    // getters and setters

    // fsKey

    public FSKey getFsKey()
    {
        return fsKey;
    }

    /**
     * Returns this so the call can be chained.
     */
    public RemFaultSetRequest setFsKey(FSKey fsKey)
    {
        this.fsKey = fsKey;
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

    public Schema<RemFaultSetRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance, created at class load, shared by getSchema, cachedSchema and the Java
     * serialization methods.
     */
    static final Schema<RemFaultSetRequest> SCHEMA = new RemFaultSetRequestSchema();

    public static class RemFaultSetRequestSchema implements Schema<RemFaultSetRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public RemFaultSetRequestSchema()
        {
            // Must match getFieldName and the case labels in mergeFrom and writeTo;
            // getFieldNumber("fsKey") gives 1.
            fieldMap.put("fsKey", 1);
        }

        public RemFaultSetRequest newMessage()
        {
            return new RemFaultSetRequest();
        }

        public Class<RemFaultSetRequest> typeClass()
        {
            return RemFaultSetRequest.class;
        }

        public String messageName()
        {
            return RemFaultSetRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return RemFaultSetRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty hook that a subclass of this public schema can override; mergeFrom here assigns
         * fsKey without calling it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(RemFaultSetRequest message)
        {
            return message.fsKey != null;
        }

        public void mergeFrom(Input input, RemFaultSetRequest message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message; numbers other than 1 go to
            // handleUnknownField and the loop continues.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passing the current fsKey makes mergeObject merge a repeated field 1
                        // into the existing key instead of creating a fresh one.
                        message.fsKey = input.mergeObject(message.fsKey, FSKey.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, RemFaultSetRequest message) throws IOException
        {
            // Throws before writing anything, so a request without a key produces no output.
            if(message.fsKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.fsKey, FSKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // Inverse of fieldMap: 1 gives "fsKey", any other number gives null.
                case 1: return "fsKey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names not in fieldMap give 0, the number that marks end of message and never names a
            // field.
            return number == null ? 0 : number.intValue();
        }
    }

}
