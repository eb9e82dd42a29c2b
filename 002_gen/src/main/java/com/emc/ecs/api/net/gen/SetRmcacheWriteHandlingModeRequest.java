/*
 * Encodes a storage-pool key and a required cache-handling enum as a protostuff message that can
 * also go through Java serialization. The schema class writes the key as nested field 1 and the
 * enum as field 2, using the enum's number, and mergeFrom maps that number back with
 * CacheHandlingMode.valueOf. Java serialization reuses the same SCHEMA with a length prefix. Both
 * fields must be set before writing.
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
 * Request to set how a storage pool's RAM cache handles writes. Both
 * fields are required.
 */
public class SetRmcacheWriteHandlingModeRequest implements Request, Externalizable, Message<SetRmcacheWriteHandlingModeRequest>
{

    public static Schema<SetRmcacheWriteHandlingModeRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetRmcacheWriteHandlingModeRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with null key and mode; isInitialized is false for it and writeTo throws if
     * given it.
     */
    static final SetRmcacheWriteHandlingModeRequest DEFAULT_INSTANCE = new SetRmcacheWriteHandlingModeRequest();

    SPKey spKey;
    CacheHandlingMode mode;

    /**
     * Public and argument-free so that Externalizable can create the object before readExternal,
     * and so that newMessage can call it.
     */
    public SetRmcacheWriteHandlingModeRequest()
    {
        
    }

    public SetRmcacheWriteHandlingModeRequest(
            SPKey spKey,
            CacheHandlingMode mode
    )
    {
        this.spKey = spKey;
        this.mode = mode;
    }

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    public SetRmcacheWriteHandlingModeRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // mode

    public CacheHandlingMode getMode()
    {
        return mode;
    }

    public SetRmcacheWriteHandlingModeRequest setMode(CacheHandlingMode mode)
    {
        this.mode = mode;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed message into this object, leaving any field the stream does not
        // contain as it was.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetRmcacheWriteHandlingModeRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * The one schema used by getSchema, cachedSchema and Java serialization.
     */
    static final Schema<SetRmcacheWriteHandlingModeRequest> SCHEMA = new SetRmcacheWriteHandlingModeRequestSchema();

    public static class SetRmcacheWriteHandlingModeRequestSchema implements Schema<SetRmcacheWriteHandlingModeRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetRmcacheWriteHandlingModeRequestSchema()
        {
            fieldMap.put("spKey", 1);
            fieldMap.put("mode", 2);
        }

        public SetRmcacheWriteHandlingModeRequest newMessage()
        {
            return new SetRmcacheWriteHandlingModeRequest();
        }

        public Class<SetRmcacheWriteHandlingModeRequest> typeClass()
        {
            return SetRmcacheWriteHandlingModeRequest.class;
        }

        public String messageName()
        {
            return SetRmcacheWriteHandlingModeRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetRmcacheWriteHandlingModeRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SetRmcacheWriteHandlingModeRequest message)
        {
            // Both the key and the mode must be non-null for the message to count as complete.
            return message.spKey != null && message.mode != null;
        }

        public void mergeFrom(Input input, SetRmcacheWriteHandlingModeRequest message) throws IOException
        {
            // Field numbers are read one after another until the Input returns 0, which ends the
            // message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Merges into the existing key if there is one, so a repeated field 1
                        // combines into a single key.
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 2:
                        // The wire value is the enum's number, which valueOf turns back into a
                        // constant. For example, if a constant's number is 3, writeTo sends 3 and
                        // valueOf(3) must return that same constant for a round trip to hold.
                        CacheHandlingMode mode = CacheHandlingMode.valueOf(input.readEnum());
                        // Empty hook, called with the old and new mode just before the new mode is
                        // stored; with repeated field 2 the last one wins.
                        onMerge(message, number, message.mode, mode);
                        message.mode = mode;
                        break;
                    default:
                        // Numbers other than 1 and 2 are handed to the Input's unknown-field
                        // handling and are not stored.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetRmcacheWriteHandlingModeRequest message) throws IOException
        {
            // The key is written before mode is checked, so a null mode throws only after field 1
            // is already in the output.
            if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);

            if(message.mode == null)
                throw new UninitializedMessageException(message);
            // Writes the constant's number, not its name; the null check above keeps this
            // dereference from failing.
            output.writeEnum(2, message.mode.number, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                case 2: return "mode";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names return 0, a number no field here uses and the one mergeFrom takes as
            // end of fields.
            return number == null ? 0 : number.intValue();
        }
    }

}
