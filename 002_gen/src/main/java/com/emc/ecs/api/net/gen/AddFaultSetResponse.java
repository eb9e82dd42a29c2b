/*
 * Carries the MDM's answer to adding a fault set: a single id, which must be present. The schema
 * enforces this on output, where writeTo throws if id is null, and isInitialized reports the same
 * check. mergeFrom reads field 1 and passes each old and new value through the onMerge hook before
 * storing it. Java serialization goes through the same schema.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Answer to a successful add: the id of the new fault set. id is required.
 */
public class AddFaultSetResponse implements Response, Externalizable, Message<AddFaultSetResponse>
{

    public static Schema<AddFaultSetResponse> getSchema()
    {
        return SCHEMA;
    }

    public static AddFaultSetResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Built with id null, so this shared instance fails isInitialized and cannot be written until
     * id is set.
     */
    static final AddFaultSetResponse DEFAULT_INSTANCE = new AddFaultSetResponse();

    Long id;

    public AddFaultSetResponse()
    {
        
    }

    /**
     * Builds a complete response in one step; the no-argument constructor leaves id null, which
     * writeTo rejects.
     */
    public AddFaultSetResponse(
            Long id
    )
    {
        this.id = id;
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    public AddFaultSetResponse setId(Long id)
    {
        this.id = id;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object; if the stream carries no field 1, id keeps its current value,
        // which may still be null.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddFaultSetResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddFaultSetResponse> SCHEMA = new AddFaultSetResponseSchema();

    public static class AddFaultSetResponseSchema implements Schema<AddFaultSetResponse>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddFaultSetResponseSchema()
        {
            fieldMap.put("id", 1);
        }

        public AddFaultSetResponse newMessage()
        {
            return new AddFaultSetResponse();
        }

        public Class<AddFaultSetResponse> typeClass()
        {
            return AddFaultSetResponse.class;
        }

        public String messageName()
        {
            return AddFaultSetResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddFaultSetResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty hook called from mergeFrom with the message, the field number as key and the old
         * and new values; a subclass of the schema can override it to observe changes.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddFaultSetResponse message)
        {
            // id is the only required field, so this holds exactly when id has been set or read.
            return message.id != null;
        }

        public void mergeFrom(Input input, AddFaultSetResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Read into a local first so onMerge sees the old value before message.id
                        // is overwritten; e.g. merging id 42 into a message holding 7 calls
                        // onMerge(message, 1, 7, 42).
                        Long id = input.readUInt64();
                        onMerge(message, number, message.id, id);
                        message.id = id;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddFaultSetResponse message) throws IOException
        {
            // Stops before writing a message without its required field; the check also keeps the
            // unboxing of id from failing.
            if(message.id == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(1, message.id, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Only "id" maps to a number, 1; any other name gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

}
