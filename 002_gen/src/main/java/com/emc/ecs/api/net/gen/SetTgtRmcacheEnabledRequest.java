/*
 * Carries a tgtKey and a Boolean bEnabled to and from the protostuff wire format. The nested
 * schema is the only codec. writeTo emits tgtKey as field 1 and bEnabled as field 2, and mergeFrom
 * reads them back by number. readExternal and writeExternal route Java serialization through the
 * same SCHEMA in length-delimited graph form. The fields are package-private, so the schema reads
 * and writes them directly instead of going through the fluent setters, which mutate the object
 * and return this for chaining.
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
 * Request to enable or disable a target's (SDS) RAM cache. Both fields are
 * required.
 */
public class SetTgtRmcacheEnabledRequest implements Request, Externalizable, Message<SetTgtRmcacheEnabledRequest>
{

    public static Schema<SetTgtRmcacheEnabledRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetTgtRmcacheEnabledRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every getDefaultInstance call returns this one object, so a setter called on it changes what
     * all later callers see.
     */
    static final SetTgtRmcacheEnabledRequest DEFAULT_INSTANCE = new SetTgtRmcacheEnabledRequest();

    TgtKey tgtKey;
    Boolean bEnabled;

    /**
     * Leaves both fields null, so isInitialized is false and writeTo throws until both have been
     * set.
     */
    public SetTgtRmcacheEnabledRequest()
    {
        
    }

    public SetTgtRmcacheEnabledRequest(
            TgtKey tgtKey,
            Boolean bEnabled
    )
    {
        this.tgtKey = tgtKey;
        this.bEnabled = bEnabled;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    public SetTgtRmcacheEnabledRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // bEnabled

    public Boolean getBEnabled()
    {
        return bEnabled;
    }

    public SetTgtRmcacheEnabledRequest setBEnabled(Boolean bEnabled)
    {
        this.bEnabled = bEnabled;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object rather than replacing it, so a field absent from the stream
        // keeps its current value.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetTgtRmcacheEnabledRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Declared after DEFAULT_INSTANCE, and the order does not matter because building the default
     * instance never reads SCHEMA.
     */
    static final Schema<SetTgtRmcacheEnabledRequest> SCHEMA = new SetTgtRmcacheEnabledRequestSchema();

    public static class SetTgtRmcacheEnabledRequestSchema implements Schema<SetTgtRmcacheEnabledRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetTgtRmcacheEnabledRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
            fieldMap.put("bEnabled", 2);
        }

        public SetTgtRmcacheEnabledRequest newMessage()
        {
            return new SetTgtRmcacheEnabledRequest();
        }

        public Class<SetTgtRmcacheEnabledRequest> typeClass()
        {
            return SetTgtRmcacheEnabledRequest.class;
        }

        public String messageName()
        {
            return SetTgtRmcacheEnabledRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetTgtRmcacheEnabledRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SetTgtRmcacheEnabledRequest message)
        {
            // Mirrors the two null checks in writeTo, so a message that passes here serializes
            // without UninitializedMessageException.
            return message.tgtKey != null && message.bEnabled != null;
        }

        public void mergeFrom(Input input, SetTgtRmcacheEnabledRequest message) throws IOException
        {
            // Loops until readFieldNumber returns 0, the end-of-message marker; field numbers may
            // arrive in any order and may repeat.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject merges into the existing tgtKey when one is already set, so
                        // a repeated field 1 combines its parts instead of keeping only the last
                        // one.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    case 2:
                        // A repeated field 2 overwrites the earlier value: true followed by false
                        // leaves bEnabled false. onMerge is an empty hook here.
                        Boolean bEnabled = input.readBool();
                        onMerge(message, number, message.bEnabled, bEnabled);
                        message.bEnabled = bEnabled;
                        break;
                    default:
                        // Numbers other than 1 and 2, for example 3, are handed back to the input
                        // to skip rather than ending the read.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetTgtRmcacheEnabledRequest message) throws IOException
        {
            // Field 1 is written before field 2 is checked, so when bEnabled is null the exception
            // comes after tgtKey is already on the output.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            // The final false marks the field as not repeated.
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

            if(message.bEnabled == null)
                throw new UninitializedMessageException(message);
            output.writeBool(2, message.bEnabled, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "bEnabled";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0, the same value mergeFrom treats as end of message; for
            // example, getFieldNumber("enabled") returns 0.
            return number == null ? 0 : number.intValue();
        }
    }

}
