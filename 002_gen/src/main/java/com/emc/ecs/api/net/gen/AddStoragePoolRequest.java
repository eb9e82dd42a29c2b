/*
 * Describes a storage pool to create: a required nested FDKey plus an optional name, bUseRmcache
 * flag and writeHandlingMode enum, serialized with protostuff as tags 1 to 4. The nested key is
 * encoded through FDKey's own schema, and the enum travels as its number. mergeFrom accepts any
 * subset of fields and merges into existing state, while writeTo rejects a message without fdKey;
 * isInitialized applies the same rule. Java serialization goes through the shared SCHEMA via
 * GraphIOUtil.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.CacheHandlingMode;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to add a storage pool to a protection domain. Only fdKey is required.
 */
public class AddStoragePoolRequest implements Request, Externalizable, Message<AddStoragePoolRequest>
{

    public static Schema<AddStoragePoolRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddStoragePoolRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final AddStoragePoolRequest DEFAULT_INSTANCE = new AddStoragePoolRequest();

    /**
     * writeTo throws UninitializedMessageException while this field is null.
     */
    FDKey fdKey;
    String name;
    Boolean bUseRmcache;
    /**
     * Held in memory as the enum constant; on the wire it is its number field.
     */
    CacheHandlingMode writeHandlingMode;

    public AddStoragePoolRequest()
    {
        
    }

    /**
     * Fills the required key so the instance can be written at once; the optional fields stay null
     * and are omitted.
     */
    public AddStoragePoolRequest(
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

    public AddStoragePoolRequest setFdKey(FDKey fdKey)
    {
        this.fdKey = fdKey;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public AddStoragePoolRequest setName(String name)
    {
        this.name = name;
        return this;
    }

    // bUseRmcache

    public Boolean getBUseRmcache()
    {
        return bUseRmcache;
    }

    public AddStoragePoolRequest setBUseRmcache(Boolean bUseRmcache)
    {
        this.bUseRmcache = bUseRmcache;
        return this;
    }

    // writeHandlingMode

    public CacheHandlingMode getWriteHandlingMode()
    {
        return writeHandlingMode;
    }

    public AddStoragePoolRequest setWriteHandlingMode(CacheHandlingMode writeHandlingMode)
    {
        this.writeHandlingMode = writeHandlingMode;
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

    public Schema<AddStoragePoolRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddStoragePoolRequest> SCHEMA = new AddStoragePoolRequestSchema();

    public static class AddStoragePoolRequestSchema implements Schema<AddStoragePoolRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddStoragePoolRequestSchema()
        {
            fieldMap.put("fdKey", 1);
            fieldMap.put("name", 2);
            fieldMap.put("bUseRmcache", 3);
            fieldMap.put("writeHandlingMode", 4);
        }

        public AddStoragePoolRequest newMessage()
        {
            return new AddStoragePoolRequest();
        }

        public Class<AddStoragePoolRequest> typeClass()
        {
            return AddStoragePoolRequest.class;
        }

        public String messageName()
        {
            return AddStoragePoolRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddStoragePoolRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddStoragePoolRequest message)
        {
            // Reflects the requirement that writeTo enforces; name, bUseRmcache and
            // writeHandlingMode do not affect it.
            return message.fdKey != null;
        }

        public void mergeFrom(Input input, AddStoragePoolRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The current key is passed to mergeObject so that a second tag 1 can
                        // merge into it, and the returned object replaces the field. onMerge is
                        // not called for this field.
                        message.fdKey = input.mergeObject(message.fdKey, FDKey.getSchema());
                        break;
                    case 2:
                        String name = input.readString();
                        onMerge(message, number, message.name, name);
                        message.name = name;
                        break;
                    case 3:
                        Boolean bUseRmcache = input.readBool();
                        onMerge(message, number, message.bUseRmcache, bUseRmcache);
                        message.bUseRmcache = bUseRmcache;
                        break;
                    case 4:
                        // The wire carries an int that CacheHandlingMode.valueOf turns back into a
                        // constant; writeTo sends the number field, so the two must agree.
                        CacheHandlingMode writeHandlingMode = CacheHandlingMode.valueOf(input.readEnum());
                        onMerge(message, number, message.writeHandlingMode, writeHandlingMode);
                        message.writeHandlingMode = writeHandlingMode;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddStoragePoolRequest message) throws IOException
        {
            // The required check runs before anything is written, so a missing fdKey fails before
            // any field reaches the output.
            if(message.fdKey == null)
                throw new UninitializedMessageException(message);
            // The nested key is written with FDKey's schema; the final false marks it as a single,
            // non-repeated field.
            output.writeObject(1, message.fdKey, FDKey.getSchema(), false);

            if(message.name != null)
                output.writeString(2, message.name, false);

            if(message.bUseRmcache != null)
                output.writeBool(3, message.bUseRmcache, false);

            // A null enum is omitted; otherwise only its number goes out, so a constant's number,
            // not its name, decides what the reader gets.
            if(message.writeHandlingMode != null)
                output.writeEnum(4, message.writeHandlingMode.number, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fdKey";
                case 2: return "name";
                case 3: return "bUseRmcache";
                case 4: return "writeHandlingMode";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unmatched names give 0, for example "fdkey" in lower case.
            return number == null ? 0 : number.intValue();
        }
    }

}
