/*
 * Wraps one CallHomeConfiguration as a request and carries it through Protostuff with a single
 * shared schema, where it is field 1 and is required. The nested configuration is read and written
 * with CallHomeConfiguration's own schema, so its layout is set there. writeTo throws
 * UninitializedMessageException when the configuration is null, and isInitialized reports the same
 * condition. Java serialization reuses the schema through GraphIOUtil.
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

public class ConfigureCallHomeRequest implements Request, Externalizable, Message<ConfigureCallHomeRequest>
{

    public static Schema<ConfigureCallHomeRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ConfigureCallHomeRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance whose configuration is null, so it cannot be written.
     */
    static final ConfigureCallHomeRequest DEFAULT_INSTANCE = new ConfigureCallHomeRequest();

    CallHomeConfiguration configuration;

    public ConfigureCallHomeRequest()
    {
        
    }

    /**
     * The argument is not checked here; a null is caught only when writeTo runs.
     */
    public ConfigureCallHomeRequest(CallHomeConfiguration configuration)
    {
        this.configuration = configuration;
    }

    // getters and setters

    // configuration

    public CallHomeConfiguration getConfiguration()
    {
        return configuration;
    }


    /**
     * Returns this so calls can be chained.
     */
    public ConfigureCallHomeRequest setConfiguration(CallHomeConfiguration configuration)
    {
        this.configuration = configuration;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so an existing configuration is combined with the one read from
        // the stream.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ConfigureCallHomeRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ConfigureCallHomeRequest> SCHEMA = new ConfigureCallHomeRequestSchema();

    public static class ConfigureCallHomeRequestSchema implements Schema<ConfigureCallHomeRequest>
    {
        /**
         * Holds the single name-to-number entry that getFieldNumber reads.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ConfigureCallHomeRequestSchema()
        {
            fieldMap.put("configuration",1);
        }

        public ConfigureCallHomeRequest newMessage()
        {
            return new ConfigureCallHomeRequest();
        }

        public Class<ConfigureCallHomeRequest> typeClass()
        {
            return ConfigureCallHomeRequest.class;
        }

        public String messageName()
        {
            return ConfigureCallHomeRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ConfigureCallHomeRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema) {
            return schema;
        }

        protected <T> void onMerge(T owner, Object value, Object oldVal, Object newVal) {
        }

        public boolean isInitialized(ConfigureCallHomeRequest message)
        {
            return message.configuration != null;
        }

        public void mergeFrom(Input input, ConfigureCallHomeRequest message) throws IOException
        {
            // Reads until field number 0, the end-of-message marker.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                    // mergeObject reuses the existing configuration when there is one, and
                    // otherwise builds a new one through the nested schema.
                    message.configuration = (CallHomeConfiguration)input.mergeObject(message.configuration, CallHomeConfiguration.getSchema());
                        break;

                    default:
                        // Any field other than 1 is skipped.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, ConfigureCallHomeRequest message) throws IOException
        {
            if(message.configuration == null)
                throw new UninitializedMessageException(message);
            // The final false tells the output this is a single field, not a repeated one.
            output.writeObject(1, message.configuration, CallHomeConfiguration.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "configuration";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name gives 0, a number that no field carries.
            return number == null ? 0 : number.intValue();
        }
    }

}
