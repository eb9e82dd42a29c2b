/*
 * Defines an empty message: the schema maps no field numbers, writes nothing and treats every
 * field it reads as unknown. mergeFrom passes each field number to handleUnknownField until
 * readFieldNumber returns 0. Because writeTo emits nothing, a serialized instance is an empty
 * message, and writeExternal wraps that in a length prefix through GraphIOUtil.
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
 * Call-home settings of a ConfigureCallHomeRequest. It has no fields yet.
 */
public class CallHomeConfiguration implements Externalizable, Message<CallHomeConfiguration>
{

    public static Schema<CallHomeConfiguration> getSchema()
    {
        return SCHEMA;
    }

    public static CallHomeConfiguration getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance. With no fields, it carries no state that setters could change.
     */
    static final CallHomeConfiguration DEFAULT_INSTANCE = new CallHomeConfiguration();

    /**
     * Public constructor without arguments, needed by Externalizable and newMessage.
     */
    public CallHomeConfiguration()
    {
        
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

    public Schema<CallHomeConfiguration> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<CallHomeConfiguration> SCHEMA = new CallHomeConfigurationSchema();

    public static class CallHomeConfigurationSchema implements Schema<CallHomeConfiguration>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        /**
         * Adds no entries, so fieldMap stays empty and getFieldNumber returns 0 for every name.
         */
        public CallHomeConfigurationSchema()
        {
        }

        public CallHomeConfiguration newMessage()
        {
            return new CallHomeConfiguration();
        }

        public Class<CallHomeConfiguration> typeClass()
        {
            return CallHomeConfiguration.class;
        }

        public String messageName()
        {
            return CallHomeConfiguration.class.getSimpleName();
        }

        public String messageFullName()
        {
            return CallHomeConfiguration.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        /**
         * No field can be missing, so every instance counts as initialized.
         */
        public boolean isInitialized(CallHomeConfiguration message)
        {
            return true;
        }

        public void mergeFrom(Input input, CallHomeConfiguration message) throws IOException
        {
            // There is no named case. Every field number other than the end marker 0 goes to
            // handleUnknownField, and the loop keeps reading.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        /**
         * Writes no fields, so the output for any instance is an empty message body.
         */
        public void writeTo(Output output, CallHomeConfiguration message) throws IOException
        {
        }

        public String getFieldName(int number)
        {
            // No field numbers are defined, so every number gives null.
            switch(number)
            {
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
