/*
 * Carries one required enum value of type OsType and converts it to and from the protostuff wire
 * format through the nested schema as field 1. The enum travels as its number: writeTo sends
 * os.number, and mergeFrom turns the number it reads back into an OsType through OsType.valueOf.
 * The shared static SCHEMA also backs Java serialization through GraphIOUtil, and a null os marks
 * the message as uninitialized.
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

public class GetOsResponse implements Response, Externalizable, Message<GetOsResponse>
{


    public static Schema<GetOsResponse> getSchema()
    {
        return SCHEMA;
    }

    public static GetOsResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance; its os is null, so writing it throws.
     */
    static final GetOsResponse DEFAULT_INSTANCE = new GetOsResponse();

    OsType os;

    /**
     * Needed by Externalizable, which creates the instance before readExternal fills it; os starts
     * as null.
     */
    public GetOsResponse()
    {
        
    }

    public GetOsResponse(OsType os)
    {
        this.os = os;
    }

    // getters and setters

    // os

    public OsType getOs()
    {
        return os;
    }

    public GetOsResponse setOs(OsType os)
    {
        this.os = os;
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

    public Schema<GetOsResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<GetOsResponse> SCHEMA = new GetOsResponseSchema();

    public static class GetOsResponseSchema implements Schema<GetOsResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public GetOsResponseSchema()
        {
            fieldMap.put("os", 1);
        }

        public GetOsResponse newMessage()
        {
            return new GetOsResponse();
        }

        public Class<GetOsResponse> typeClass()
        {
            return GetOsResponse.class;
        }

        public String messageName()
        {
            return GetOsResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return GetOsResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue) {}

        public boolean isInitialized(GetOsResponse message)
        {
            // os is the single field, and it is required.
            return message.os != null;
        }

        public void mergeFrom(Input input, GetOsResponse message) throws IOException
        {
            // Stops when readFieldNumber returns 0 at the end of the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The wire holds the enum's number, which OsType.valueOf maps back to a
                        // constant.
                        OsType os = OsType.valueOf(input.readEnum());
                        onMerge(message, number, message.os, os);
                        
                        // A later field 1 replaces an earlier one, so the last value read wins.
                        message.os = os;
                        break;
                    default:
                        // Any other field number is handed back to the input and not stored.
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, GetOsResponse message) throws IOException
        {
            // The null check comes before the write, so an unset os produces no output for this
            // message.
            if(message.os == null)
                throw new UninitializedMessageException(message);
            // Writes the enum's number field rather than its name.
            output.writeEnum(1, message.os.number, false);
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "os";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, which no field uses.
            return number == null ? 0 : number.intValue();
        }
    }
}
