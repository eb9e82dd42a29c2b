/*
 * Returns the id of a created storage pool, serialized with protostuff as tag 1 in unsigned 64-bit
 * varint form. The id is mandatory: isInitialized is false while it is null, and writeTo throws
 * rather than emit an empty message. The two constructors let callers set the id later or supply
 * it at once. Java serialization reuses the shared SCHEMA through GraphIOUtil's delimited graph
 * format.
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
 * Answer to a successful add: the id of the new storage pool. id is required.
 */
public class AddStoragePoolResponse implements Response, Externalizable, Message<AddStoragePoolResponse>
{

    public static Schema<AddStoragePoolResponse> getSchema()
    {
        return SCHEMA;
    }

    public static AddStoragePoolResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared blank instance with a null id, so it fails isInitialized and cannot be written.
     */
    static final AddStoragePoolResponse DEFAULT_INSTANCE = new AddStoragePoolResponse();

    Long id;

    public AddStoragePoolResponse()
    {
        
    }

    public AddStoragePoolResponse(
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

    public AddStoragePoolResponse setId(Long id)
    {
        this.id = id;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the delimited stream into this existing object rather than building a new one,
        // which fits how Externalizable fills a no-arg instance.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddStoragePoolResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddStoragePoolResponse> SCHEMA = new AddStoragePoolResponseSchema();

    public static class AddStoragePoolResponseSchema implements Schema<AddStoragePoolResponse>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddStoragePoolResponseSchema()
        {
            fieldMap.put("id", 1);
        }

        public AddStoragePoolResponse newMessage()
        {
            return new AddStoragePoolResponse();
        }

        public Class<AddStoragePoolResponse> typeClass()
        {
            return AddStoragePoolResponse.class;
        }

        public String messageName()
        {
            return AddStoragePoolResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddStoragePoolResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddStoragePoolResponse message)
        {
            return message.id != null;
        }

        public void mergeFrom(Input input, AddStoragePoolResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // A long is boxed into a Long here; values at or above 2^63 on the wire
                        // come back negative, because the bits are kept but Java reads them as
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


        public void writeTo(Output output, AddStoragePoolResponse message) throws IOException
        {
            // Checked first because writeUInt64 unboxes id; a null would otherwise surface as a
            // NullPointerException.
            if(message.id == null)
                throw new UninitializedMessageException(message);
            // A negative id, for example -1, is written as the full ten-byte uint64 varint and
            // reads back as -1.
            output.writeUInt64(1, message.id, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // Mirror of fieldMap: 1 maps to "id", and any other number maps to null.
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
