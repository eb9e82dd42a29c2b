/*
 * Wraps a storage-pool key and a required Boolean switch as a protostuff message that Java
 * serialization can also carry. Its schema class writes the key as field 1 and the switch as field
 * 2, and reads them back in mergeFrom by field number. The Externalizable methods delegate to the
 * same static SCHEMA, framing the message with a length prefix. Both values must be set before
 * writing.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to enable or disable rebuild in a storage pool. Both fields are required.
 */
public class SetRebuildEnabledRequest implements Request, Externalizable, Message<SetRebuildEnabledRequest>
{

    public static Schema<SetRebuildEnabledRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetRebuildEnabledRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Empty shared instance; since spKey and enabled are null, isInitialized returns false and
     * writeTo would throw for it.
     */
    static final SetRebuildEnabledRequest DEFAULT_INSTANCE = new SetRebuildEnabledRequest();

    SPKey spKey;
    Boolean enabled;

    /**
     * Kept public with no arguments because Externalizable constructs the object this way before
     * readExternal, and newMessage relies on it.
     */
    public SetRebuildEnabledRequest()
    {
        
    }

    public SetRebuildEnabledRequest(
            SPKey spKey,
            Boolean enabled
    )
    {
        this.spKey = spKey;
        this.enabled = enabled;
    }

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    public SetRebuildEnabledRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // enabled

    public Boolean getEnabled()
    {
        return enabled;
    }

    public SetRebuildEnabledRequest setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message from the stream into this object; fields the stream
        // lacks keep their previous values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetRebuildEnabledRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Shared by getSchema, cachedSchema and the Java serialization methods, so every path uses the
     * same field numbering.
     */
    static final Schema<SetRebuildEnabledRequest> SCHEMA = new SetRebuildEnabledRequestSchema();

    public static class SetRebuildEnabledRequestSchema implements Schema<SetRebuildEnabledRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetRebuildEnabledRequestSchema()
        {
            fieldMap.put("spKey", 1);
            fieldMap.put("enabled", 2);
        }

        public SetRebuildEnabledRequest newMessage()
        {
            return new SetRebuildEnabledRequest();
        }

        public Class<SetRebuildEnabledRequest> typeClass()
        {
            return SetRebuildEnabledRequest.class;
        }

        public String messageName()
        {
            return SetRebuildEnabledRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetRebuildEnabledRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SetRebuildEnabledRequest message)
        {
            // Both fields must be non-null; until both are set, writeTo would reject the message.
            return message.spKey != null && message.enabled != null;
        }

        public void mergeFrom(Input input, SetRebuildEnabledRequest message) throws IOException
        {
            // Each pass reads the next field number; a 0 from the Input means no fields remain,
            // and the method returns.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Supplying the current key lets the nested schema merge into it, so a
                        // repeated field 1 updates one key instead of replacing it.
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 2:
                        // Plain value: a second field 2 overwrites the first, so the last
                        // occurrence decides the flag.
                        Boolean enabled = input.readBool();
                        // Empty hook that sees the previous and incoming value just before the
                        // field is overwritten.
                        onMerge(message, number, message.enabled, enabled);
                        message.enabled = enabled;
                        break;
                    default:
                        // Unrecognised numbers are given to the Input's unknown-field handling and
                        // are not kept on the message.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetRebuildEnabledRequest message) throws IOException
        {
            // Each field is validated just before it is written, so a null enabled throws only
            // after the key is already in the output.
            if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);

            if(message.enabled == null)
                throw new UninitializedMessageException(message);
            // Unboxing is safe only because of the null check above; false marks the field as
            // non-repeated.
            output.writeBool(2, message.enabled, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                case 2: return "enabled";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names not in fieldMap map to 0, which no field uses and which mergeFrom reads as end
            // of fields.
            return number == null ? 0 : number.intValue();
        }
    }

}
