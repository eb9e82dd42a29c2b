/*
 * Carries the id returned for an add and serializes it with protostuff as tag 1, encoded as an
 * unsigned 64-bit varint. Unlike the request, the id is mandatory: isInitialized reports false
 * while it is null, and writeTo refuses to write such a message. readExternal and writeExternal
 * pass Java serialization through the same SCHEMA in GraphIOUtil's delimited format, so both paths
 * share one wire layout.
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
 * Answer to a successful add: the id of the new protection domain. id is required.
 */
public class AddFdResponse implements Response, Externalizable, Message<AddFdResponse>
{

    public static Schema<AddFdResponse> getSchema()
    {
        return SCHEMA;
    }

    public static AddFdResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final AddFdResponse DEFAULT_INSTANCE = new AddFdResponse();

    Long id;

    public AddFdResponse()
    {
        
    }

    /**
     * Fills the required field in one step, so the result passes isInitialized whenever id is
     * non-null.
     */
    public AddFdResponse(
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

    public AddFdResponse setId(Long id)
    {
        this.id = id;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddFdResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddFdResponse> SCHEMA = new AddFdResponseSchema();

    public static class AddFdResponseSchema implements Schema<AddFdResponse>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddFdResponseSchema()
        {
            fieldMap.put("id", 1);
        }

        public AddFdResponse newMessage()
        {
            return new AddFdResponse();
        }

        public Class<AddFdResponse> typeClass()
        {
            return AddFdResponse.class;
        }

        public String messageName()
        {
            return AddFdResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddFdResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddFdResponse message)
        {
            // Required-field check; a fresh newMessage() instance fails it until tag 1 has been
            // merged.
            return message.id != null;
        }

        public void mergeFrom(Input input, AddFdResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // readUInt64 yields a primitive long that is boxed here; a value at or
                        // above 2^63 on the wire comes back negative, because Java longs are
                        // signed.
                        Long id = input.readUInt64();
                        onMerge(message, number, message.id, id);
                        message.id = id;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddFdResponse message) throws IOException
        {
            // The null check must come first: writeUInt64 takes a primitive long, so unboxing a
            // null id would throw NullPointerException instead of the library's
            // UninitializedMessageException.
            if(message.id == null)
                throw new UninitializedMessageException(message);
            // A negative id, for example -1, is written as the full ten-byte uint64 varint.
            output.writeUInt64(1, message.id, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // Inverse of fieldMap; any other number, such as 2, yields null.
                case 1: return "id";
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
