/*
 * Pairs an optional unsigned 64-bit id with an optional nested FDKey and encodes them with
 * protostuff as fields 1 and 2. SPKeySchema writes each field only when it is non-null, and reads
 * fields in whatever order they arrive. Any combination therefore round-trips, including neither
 * field, and absent fields are left null. isInitialized always returns true, so nothing is checked
 * before writing. Java serialization goes through the same schema by way of GraphIOUtil.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Key of a storage pool by its id, optionally with the key of its protection domain.
 * Neither field is required.
 */
public class SPKey implements Externalizable, Message<SPKey>
{

    public static Schema<SPKey> getSchema()
    {
        return SCHEMA;
    }

    public static SPKey getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every getDefaultInstance caller gets this same mutable object, so a setter called on it
     * changes what all of them see.
     */
    static final SPKey DEFAULT_INSTANCE = new SPKey();

    Long id;
    FDKey fdKey;

    public SPKey()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    public SPKey setId(Long id)
    {
        this.id = id;
        return this;
    }

    // fdKey

    public FDKey getFdKey()
    {
        return fdKey;
    }

    public SPKey setFdKey(FDKey fdKey)
    {
        this.fdKey = fdKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object: a decoded id replaces the current one, and a decoded fdKey is
        // merged into the current fdKey.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SPKey> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SPKey> SCHEMA = new SPKeySchema();

    public static class SPKeySchema implements Schema<SPKey>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SPKeySchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("fdKey", 2);
        }

        public SPKey newMessage()
        {
            return new SPKey();
        }

        public Class<SPKey> typeClass()
        {
            return SPKey.class;
        }

        public String messageName()
        {
            return SPKey.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SPKey.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SPKey message)
        {
            // Always true, because neither field is required. A decoded SPKey may have a null id,
            // a null fdKey, or both.
            return true;
        }

        public void mergeFrom(Input input, SPKey message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Reads an unsigned 64-bit varint into a signed Long, so a wire value
                        // above Long.MAX_VALUE comes back negative. For example, 2^64 - 1 reads as
                        // -1L, and writeUInt64 writes -1L back as the same 2^64 - 1.
                        Long id = input.readUInt64();
                        // Calls the hook with the old and new id before the new one is stored. The
                        // hook does nothing here, but a subclass of the schema can override it.
                        onMerge(message, number, message.id, id);
                        message.id = id;
                        break;
                    case 2:
                        // Merges into any existing fdKey, so repeated occurrences of field 2
                        // combine instead of the last one winning.
                        message.fdKey = input.mergeObject(message.fdKey, FDKey.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SPKey message) throws IOException
        {
            // Absent fields are simply left out, so an SPKey with both fields null encodes to an
            // empty body.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);

            if(message.fdKey != null)
                output.writeObject(2, message.fdKey, FDKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "fdKey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name not in fieldMap gives 0, a number used by neither field.
            return number == null ? 0 : number.intValue();
        }
    }

}
