/*
 * Carries an optional 64-bit id as field 1 and moves it through protostuff, either directly via
 * the nested schema or through Java serialization in readExternal and writeExternal. mergeFrom
 * reads the id back with readUInt64, and writeTo skips it when null, so an unset id round-trips as
 * null.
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
 * Key of a protection domain by its id. The id is optional.
 */
public class FDKey implements Externalizable, Message<FDKey>
{

    public static Schema<FDKey> getSchema()
    {
        return SCHEMA;
    }

    public static FDKey getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with a null id; it is not copied, so setting an id on it affects every
     * caller of getDefaultInstance.
     */
    static final FDKey DEFAULT_INSTANCE = new FDKey();

    Long id;

    public FDKey()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    /**
     * Returns this so the setter can be chained after construction, as in new FDKey().setId(5L).
     */
    public FDKey setId(Long id)
    {
        this.id = id;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so an id absent from the stream keeps its current value.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<FDKey> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<FDKey> SCHEMA = new FDKeySchema();

    public static class FDKeySchema implements Schema<FDKey>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public FDKeySchema()
        {
            fieldMap.put("id", 1);
        }

        public FDKey newMessage()
        {
            return new FDKey();
        }

        public Class<FDKey> typeClass()
        {
            return FDKey.class;
        }

        public String messageName()
        {
            return FDKey.class.getSimpleName();
        }

        public String messageFullName()
        {
            return FDKey.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty hook that mergeFrom calls with the old and new id before assigning; a subclass may
         * override it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(FDKey message)
        {
            // Always true because the id is optional.
            return true;
        }

        public void mergeFrom(Input input, FDKey message) throws IOException
        {
            // Loops until readFieldNumber returns 0 at the end of the message; if field 1 is
            // repeated, the last id read is kept.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The id is read as unsigned 64-bit, so a negative long written by writeTo
                        // comes back as the same value.
                        Long id = input.readUInt64();
                        onMerge(message, number, message.id, id);
                        message.id = id;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        /**
         * Writes field 1 only when id is set, so an FDKey without an id serializes to an empty
         * body.
         */
        public void writeTo(Output output, FDKey message) throws IOException
        {
            if(message.id != null)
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
            return number == null ? 0 : number.intValue();
        }
    }

}
