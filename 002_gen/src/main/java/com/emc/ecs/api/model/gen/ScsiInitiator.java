/*
 * Holds an iSCSI initiator's id, name, owning system id and IQN as nullable fields and converts
 * them to and from protostuff form. The nested schema is the one codec: writeTo emits each
 * non-null field under tags 1 to 4, and mergeFrom reads tags back until the end marker 0. Java
 * serialization hands both directions to GraphIOUtil with that same schema. getSchema,
 * cachedSchema and the static field all return one shared schema instance, so every encoding path
 * uses the same tag table.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.AbstractHandled;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * An iSCSI initiator known to the system.
 */
@SuppressWarnings("serial")
public class ScsiInitiator extends AbstractHandled implements Externalizable, Message<ScsiInitiator>
{

    public static Schema<ScsiInitiator> getSchema()
    {
        return SCHEMA;
    }

    public static ScsiInitiator getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with every field null; setters change it in place, so a change would be seen
     * by every caller of getDefaultInstance.
     */
    static final ScsiInitiator DEFAULT_INSTANCE = new ScsiInitiator();

    /**
     * Boxed types let null mean absent: writeTo skips null fields, and mergeFrom leaves a field
     * untouched when its tag is missing.
     */
    Long id;
    String name;
    Long systemId;
    String iqn;

    public ScsiInitiator()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    /**
     * Each setter assigns and returns this, so calls chain, e.g. new
     * ScsiInitiator().setId(7L).setIqn(iqn).
     */
    public ScsiInitiator setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public ScsiInitiator setName(String name)
    {
        this.name = name;
        return this;
    }

    // systemId

    public Long getSystemId()
    {
        return systemId;
    }

    public ScsiInitiator setSystemId(Long systemId)
    {
        this.systemId = systemId;
        return this;
    }

    // iqn

    public String getIqn()
    {
        return iqn;
    }

    public ScsiInitiator setIqn(String iqn)
    {
        this.iqn = iqn;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited protostuff graph message and merges it into this object, so
        // fields absent from the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes the same delimited graph form that readExternal reads, so the two must stay
        // paired.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ScsiInitiator> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ScsiInitiator> SCHEMA = new ScsiInitiatorSchema();

    public static class ScsiInitiatorSchema implements Schema<ScsiInitiator>
    {

        /**
         * Name-to-tag lookup for getFieldNumber; keep it in step with getFieldName and with the
         * tags used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public ScsiInitiatorSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("systemId", 3);
            fieldMap.put("iqn", 4);
        }

        public ScsiInitiator newMessage()
        {
            return new ScsiInitiator();
        }

        public Class<ScsiInitiator> typeClass()
        {
            return ScsiInitiator.class;
        }

        public String messageName()
        {
            return ScsiInitiator.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ScsiInitiator.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(ScsiInitiator message)
        {
            // No field is required, so every message counts as complete.
            return true;
        }

        public void mergeFrom(Input input, ScsiInitiator message) throws IOException
        {
            // readFieldNumber returns 0 once the message ends, which is the only way out of this
            // loop; a tag seen twice overwrites the earlier value.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // UInt64 values arrive as Java longs, so a wire value above Long.MAX_VALUE
                        // comes back negative.
                        message.id = input.readUInt64();
                        break;
                    case 2:
                        message.name = input.readString();
                        break;
                    case 3:
                        message.systemId = input.readUInt64();
                        break;
                    case 4:
                        message.iqn = input.readString();
                        break;
                    default:
                        // Tags other than 0 to 4 are handed to the input's unknown-field handling
                        // and are not stored.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, ScsiInitiator message) throws IOException
        {
            // Fields are written in ascending tag order and only when set; the false argument
            // marks each one as a single, non-repeated value.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.systemId != null)
                output.writeUInt64(3, message.systemId, false);
            if(message.iqn != null)
                output.writeString(4, message.iqn, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "systemId";
                case 4: return "iqn";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name that is not in fieldMap maps to 0, which no field uses as a tag.
            return number == null ? 0 : number.intValue();
        }
    }
}
