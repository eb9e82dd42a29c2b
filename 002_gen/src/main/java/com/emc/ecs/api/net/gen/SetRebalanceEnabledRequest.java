/*
 * Carries a storage-pool key and a required Boolean flag as a protostuff message that can also
 * travel through Java serialization. The nested schema class defines the wire layout: writeTo
 * emits the key as field 1 and the flag as field 2, and mergeFrom reads them back by number.
 * readExternal and writeExternal route through the same shared SCHEMA with length-delimited
 * framing. Writing needs both fields set, because writeTo throws otherwise.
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
 * Request to enable or disable rebalance in a storage pool. Both fields are required.
 */
public class SetRebalanceEnabledRequest implements Request, Externalizable, Message<SetRebalanceEnabledRequest>
{

    public static Schema<SetRebalanceEnabledRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetRebalanceEnabledRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with both fields null, so isInitialized reports false for it and
     * passing it to writeTo throws UninitializedMessageException.
     */
    static final SetRebalanceEnabledRequest DEFAULT_INSTANCE = new SetRebalanceEnabledRequest();

    SPKey spKey;
    Boolean enabled;

    /**
     * Externalizable needs this public no-argument constructor to create the object before
     * readExternal fills it, and newMessage uses it as well.
     */
    public SetRebalanceEnabledRequest()
    {
        
    }

    public SetRebalanceEnabledRequest(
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

    public SetRebalanceEnabledRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // enabled

    public Boolean getEnabled()
    {
        return enabled;
    }

    public SetRebalanceEnabledRequest setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads one length-prefixed message and merges it into this object, so a field absent from
        // the stream keeps the value it already had.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetRebalanceEnabledRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance serves getSchema, cachedSchema and both Java serialization methods.
     */
    static final Schema<SetRebalanceEnabledRequest> SCHEMA = new SetRebalanceEnabledRequestSchema();

    public static class SetRebalanceEnabledRequestSchema implements Schema<SetRebalanceEnabledRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetRebalanceEnabledRequestSchema()
        {
            fieldMap.put("spKey", 1);
            fieldMap.put("enabled", 2);
        }

        public SetRebalanceEnabledRequest newMessage()
        {
            return new SetRebalanceEnabledRequest();
        }

        public Class<SetRebalanceEnabledRequest> typeClass()
        {
            return SetRebalanceEnabledRequest.class;
        }

        public String messageName()
        {
            return SetRebalanceEnabledRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetRebalanceEnabledRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SetRebalanceEnabledRequest message)
        {
            // True only when both fields are set, so a freshly constructed message fails this
            // check until both setters have been called.
            return message.spKey != null && message.enabled != null;
        }

        public void mergeFrom(Input input, SetRebalanceEnabledRequest message) throws IOException
        {
            // Reads field numbers until the Input returns 0, which marks the end of the message,
            // and lets each number pick the field to fill.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passes the current key so that an existing key, or a second field 1 in
                        // the stream, is merged into rather than replaced.
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 2:
                        // A scalar field, so if field 2 occurs twice the last value in the stream
                        // wins.
                        Boolean enabled = input.readBool();
                        // Hook called with the old and new value before assignment; it is empty
                        // here.
                        onMerge(message, number, message.enabled, enabled);
                        message.enabled = enabled;
                        break;
                    default:
                        // Numbers other than 1 and 2 go to the Input's unknown-field handling
                        // instead of being stored.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetRebalanceEnabledRequest message) throws IOException
        {
            // The key is checked and written before the flag is checked, so when only enabled is
            // null, field 1 is already in the output when the exception is thrown.
            if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);

            if(message.enabled == null)
                throw new UninitializedMessageException(message);
            // The null check above runs first, so unboxing enabled here cannot fail. The final
            // false marks the field as not repeated.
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
            // An unknown name yields 0, which is not a field number of this message and is the
            // value mergeFrom treats as end of fields.
            return number == null ? 0 : number.intValue();
        }
    }

}
