/*
 * Carries one required value, liaId, and converts it to and from the protostuff wire format
 * through the nested schema as unsigned 64-bit field 1. The same static SCHEMA serves getSchema,
 * cachedSchema and Java serialization through GraphIOUtil. A null liaId marks the message as not
 * initialized, and writeTo refuses to write it.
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

public class GetLiaIdResponse implements Response, Externalizable, Message<GetLiaIdResponse>
{


    public static Schema<GetLiaIdResponse> getSchema()
    {
        return SCHEMA;
    }

    public static GetLiaIdResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance; its liaId is null, so isInitialized reports false
     * for it and writeTo throws.
     */
    static final GetLiaIdResponse DEFAULT_INSTANCE = new GetLiaIdResponse();

    Long liaId;

    /**
     * Public no-argument constructor required by Externalizable; liaId starts as null until it is
     * set or read.
     */
    public GetLiaIdResponse()
    {
        
    }

    public GetLiaIdResponse(Long liaId)
    {
        this.liaId = liaId;
    }

    // getters and setters

    // liaId

    public Long getLiaId()
    {
        return liaId;
    }

    public GetLiaIdResponse setLiaId(Long liaId)
    {
        this.liaId = liaId;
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

    public Schema<GetLiaIdResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<GetLiaIdResponse> SCHEMA = new GetLiaIdResponseSchema();

    public static class GetLiaIdResponseSchema implements Schema<GetLiaIdResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public GetLiaIdResponseSchema()
        {
            fieldMap.put("liaId", 1);
        }

        public GetLiaIdResponse newMessage()
        {
            return new GetLiaIdResponse();
        }

        public Class<GetLiaIdResponse> typeClass()
        {
            return GetLiaIdResponse.class;
        }

        public String messageName()
        {
            return GetLiaIdResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return GetLiaIdResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue) {}

        public boolean isInitialized(GetLiaIdResponse message)
        {
            // liaId is the only field, and it is required, so this is false exactly when it is
            // null.
            return message.liaId != null;
        }

        public void mergeFrom(Input input, GetLiaIdResponse message) throws IOException
        {
            // Loops until readFieldNumber returns 0, the end-of-message marker; every other number
            // is handled and then the next one is read.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Field 1 is read as an unsigned 64-bit varint and boxed into the Long.
                        Long liaId = input.readUInt64();
                        // onMerge sees the old and new values before the field changes; in this
                        // schema it does nothing.
                        onMerge(message, number, message.liaId, liaId);
                        
                        // Later occurrences overwrite earlier ones: input with field 1 set to 5
                        // and then 9 leaves liaId at 9.
                        message.liaId = liaId;
                        break;
                    default:
                        // Unknown numbers are handed back to the input instead of being stored.
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, GetLiaIdResponse message) throws IOException
        {
            // The check runs before anything is written, so a message without liaId produces no
            // output and throws instead.
            if(message.liaId == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(1, message.liaId, false);
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "liaId";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names other than liaId give 0, which matches no field because 0 ends a message.
            return number == null ? 0 : number.intValue();
        }
    }
}
