/*
 * Returns the id of a newly added volume and requires that id whenever the message is written.
 * isInitialized checks for a non-null id, and writeTo throws UninitializedMessageException rather
 * than emit a message without field 1. mergeFrom itself accepts input with no id and leaves the
 * field as it was, so a response read from input may still hold a null id. Java serialization goes
 * through the same schema, so writeExternal fails the same way when the id is missing.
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
 * Answer to a successful add: the id of the new volume.
 */
public class AddVolResponse implements Response, Externalizable, Message<AddVolResponse>
{

    public static Schema<AddVolResponse> getSchema()
    {
        return SCHEMA;
    }

    public static AddVolResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final AddVolResponse DEFAULT_INSTANCE = new AddVolResponse();

    /**
     * Read and written as an unsigned 64-bit varint. Java's Long keeps all 64 bits, so ids of 2^63
     * and above appear as negative numbers here.
     */
    Long id;

    public AddVolResponse()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    /**
     * Setting null here makes the next writeTo or writeExternal throw.
     */
    public AddVolResponse setId(Long id)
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

    public Schema<AddVolResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddVolResponse> SCHEMA = new AddVolResponseSchema();

    public static class AddVolResponseSchema implements Schema<AddVolResponse>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddVolResponseSchema()
        {
            fieldMap.put("id", 1);
        }

        public AddVolResponse newMessage()
        {
            return new AddVolResponse();
        }

        public Class<AddVolResponse> typeClass()
        {
            return AddVolResponse.class;
        }

        public String messageName()
        {
            return AddVolResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddVolResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        /**
         * The only required-field check in this schema. It is true exactly when id has been set or
         * read.
         */
        public boolean isInitialized(AddVolResponse message)
        {
            return message.id != null;
        }

        public void mergeFrom(Input input, AddVolResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // readUInt64 returns a long that is boxed into id. If field 1 appears
                        // twice, the last value read is kept.
                        Long id = input.readUInt64();
                        onMerge(message, number, message.id, id);
                        message.id = id;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddVolResponse message) throws IOException
        {
            // Throws before anything is written, so a failed write leaves no part of field 1 in
            // the output.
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

        /**
         * Returns 1 for "id" and 0 for any other name.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
