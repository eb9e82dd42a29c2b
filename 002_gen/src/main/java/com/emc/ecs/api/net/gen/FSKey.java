/*
 * Carries an optional 64-bit id as field 1 through protostuff, both directly through the nested
 * schema and via Java serialization in readExternal and writeExternal. writeTo leaves the id out
 * when it is null, and mergeFrom reads it with readUInt64, so an unset id stays null after a round
 * trip.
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
 * Key of a fault set by its id. The id is optional.
 */
public class FSKey implements Externalizable, Message<FSKey>
{

    public static Schema<FSKey> getSchema()
    {
        return SCHEMA;
    }

    public static FSKey getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared instance whose id is null; it is not copied, so setting an id on it changes what
     * every caller of getDefaultInstance gets.
     */
    static final FSKey DEFAULT_INSTANCE = new FSKey();

    Long id;

    public FSKey()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    /**
     * Chainable setter; passing null clears the id, so writeTo omits field 1.
     */
    public FSKey setId(Long id)
    {
        this.id = id;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so an id missing from the stream keeps its current value.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<FSKey> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<FSKey> SCHEMA = new FSKeySchema();

    public static class FSKeySchema implements Schema<FSKey>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public FSKeySchema()
        {
            fieldMap.put("id", 1);
        }

        public FSKey newMessage()
        {
            return new FSKey();
        }

        public Class<FSKey> typeClass()
        {
            return FSKey.class;
        }

        public String messageName()
        {
            return FSKey.class.getSimpleName();
        }

        public String messageFullName()
        {
            return FSKey.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty by default; mergeFrom calls it with the previous and the new id just before the
         * assignment.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(FSKey message)
        {
            // Always true, as the id is optional.
            return true;
        }

        public void mergeFrom(Input input, FSKey message) throws IOException
        {
            // Runs until readFieldNumber gives 0 at the end of the message; if field 1 appears
            // twice, the last id read is kept.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        Long id = input.readUInt64();
                        onMerge(message, number, message.id, id);
                        message.id = id;
                        break;
                    default:
                        // Numbers other than 0 and 1 go to the input as unknown fields.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, FSKey message) throws IOException
        {
            // With a null id nothing is written, which leaves an empty message body.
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

        /**
         * Gives 0 for any name but id, because no field uses 0.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
