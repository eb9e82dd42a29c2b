/*
 * Carries a volume key and an initiator key as nested messages, fields 1 and 2, for protostuff and
 * Java serialization. The nested schema, shared through SCHEMA, hands each field to the VolumeKey
 * or IniKey schema to read and write it. Both keys are optional here: writeTo skips a null one,
 * and isInitialized puts no demand on either.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to unmap a volume from one initiator: an SDC or a SCSI initiator, by id.
 */
public class UnmapVolRequest implements Request, Externalizable, Message<UnmapVolRequest>
{

    public static Schema<UnmapVolRequest> getSchema()
    {
        return SCHEMA;
    }

    public static UnmapVolRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final UnmapVolRequest DEFAULT_INSTANCE = new UnmapVolRequest();

    VolumeKey volKey;
    IniKey iniKey;

    /**
     * Used by Java serialization and by newMessage, and both keys start null.
     */
    public UnmapVolRequest()
    {
        
    }

    // getters and setters

    // volKey

    public VolumeKey getVolKey()
    {
        return volKey;
    }

    public UnmapVolRequest setVolKey(VolumeKey volKey)
    {
        this.volKey = volKey;
        return this;
    }

    // iniKey

    public IniKey getIniKey()
    {
        return iniKey;
    }

    public UnmapVolRequest setIniKey(IniKey iniKey)
    {
        this.iniKey = iniKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited message and merges it into this request, including its nested
        // keys.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<UnmapVolRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<UnmapVolRequest> SCHEMA = new UnmapVolRequestSchema();

    public static class UnmapVolRequestSchema implements Schema<UnmapVolRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public UnmapVolRequestSchema()
        {
            fieldMap.put("volKey", 1);
            fieldMap.put("iniKey", 2);
        }

        public UnmapVolRequest newMessage()
        {
            return new UnmapVolRequest();
        }

        public Class<UnmapVolRequest> typeClass()
        {
            return UnmapVolRequest.class;
        }

        public String messageName()
        {
            return UnmapVolRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return UnmapVolRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(UnmapVolRequest message)
        {
            // Nothing is checked at this level. An unset key passes, and a set one is written by
            // its own schema.
            return true;
        }

        public void mergeFrom(Input input, UnmapVolRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject merges into the existing VolumeKey, or into a new one from
                        // the schema when it is null. A second field 1 in the input therefore adds
                        // to the first rather than replacing it.
                        message.volKey = input.mergeObject(message.volKey, VolumeKey.getSchema());
                        break;
                    case 2:
                        // The initiator key merges the same way: an IniKey already set on the
                        // request is updated in place, not swapped.
                        message.iniKey = input.mergeObject(message.iniKey, IniKey.getSchema());
                        break;
                    default:
                        // Unknown fields are skipped, so input with extra fields still yields its
                        // two keys.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, UnmapVolRequest message) throws IOException
        {
            // Each key is written as a nested message through its own schema. A null key leaves
            // its field out, and a reader then keeps that key null.
            if(message.volKey != null)
                output.writeObject(1, message.volKey, VolumeKey.getSchema(), false);
            if(message.iniKey != null)
                output.writeObject(2, message.iniKey, IniKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "volKey";
                case 2: return "iniKey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // For example, "iniKey" gives 2, and an unknown name gives 0, which matches no field.
            return number == null ? 0 : number.intValue();
        }
    }

}
