/*
 * Holds a request that names an FDKey and a Boolean forceShutdown flag, serialized with
 * protostuff. Both Java serialization hooks and the static getSchema route through the shared
 * SCHEMA, an instance of the nested schema class. mergeFrom reads numbered fields from an Input
 * until field 0 and fills the message. writeTo checks each field and writes the key as field 1 and
 * the flag as field 2, and neither may be null when the message is written.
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

public class ShutdownFdRequest implements Request, Externalizable, Message<ShutdownFdRequest>
{

    public static Schema<ShutdownFdRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ShutdownFdRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ShutdownFdRequest DEFAULT_INSTANCE = new ShutdownFdRequest();

    
    /**
     * Boxed fields; null means unset, and writeTo rejects a message with either one null.
     */
    FDKey fdKey;
    Boolean forceShutdown;

    /**
     * Public no-argument constructor required by Externalizable and used by newMessage to create
     * empty messages.
     */
    public ShutdownFdRequest()
    {
        
    }

    public ShutdownFdRequest(
        FDKey fdKey,
        Boolean forceShutdown
    )
    {
        this.fdKey = fdKey;
        this.forceShutdown = forceShutdown;
    }

    // getters and setters

    // fdKey

    public FDKey getFdKey()
    {
        return fdKey;
    }


    public ShutdownFdRequest setFdKey(FDKey fdKey)
    {
        this.fdKey = fdKey;
        return this;
    }

    // forceShutdown

    public Boolean getForceShutdown()
    {
        return forceShutdown;
    }


    public ShutdownFdRequest setForceShutdown(Boolean forceShutdown)
    {
        this.forceShutdown = forceShutdown;
        return this;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited protostuff graph from the stream into this instance through
        // SCHEMA.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    public Schema<ShutdownFdRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ShutdownFdRequest> SCHEMA = new ShutdownFdRequestSchema();

    // schema methods

    public static class ShutdownFdRequestSchema implements Schema<ShutdownFdRequest>
    {
        /**
         * Field names to wire numbers, used only by getFieldNumber and filled in the constructor.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public ShutdownFdRequestSchema()
        {
            fieldMap.put("fdKey", 1);
            fieldMap.put("forceShutdown", 2);
        }

        @Override
        public ShutdownFdRequest newMessage()
        {
            return new ShutdownFdRequest();
        }

        public Class<ShutdownFdRequest> typeClass()
        {
            return ShutdownFdRequest.class;
        }

        public String messageName()
        {
            return ShutdownFdRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ShutdownFdRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        @Override
        public boolean isInitialized(ShutdownFdRequest message)
        {
            // True only if both fields are set; a new ShutdownFdRequest() or the default instance
            // returns false.
            return
                message.fdKey != null
                && message.forceShutdown != null;
        }

        @Override
        public void mergeFrom(Input input, ShutdownFdRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Merges into the current fdKey if one exists, so repeated field 1 data
                        // accumulates in one key.
                        message.fdKey = input.mergeObject(message.fdKey, FDKey.getSchema());
                        break;
                    case 2:
                    {
                        Boolean forceShutdown = input.readBool();
                        // Empty hook given the old and new flag before assignment; a later field 2
                        // overwrites an earlier one, e.g. false then true leaves true.
                        onMerge(message, number, message.forceShutdown, forceShutdown);
                        message.forceShutdown = forceShutdown;
                        break;
                    }
                    default:
                        // Any field number except 1 and 2 is handed back to the Input.
                        input.handleUnknownField(number, this);
                        break;
                }
            }
        }

        @Override
        public void writeTo(Output output, ShutdownFdRequest message) throws IOException
        {
        // Each field is checked right before it is written, so a null forceShutdown throws after
        // fdKey is already output.
        if(message.fdKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.fdKey, FDKey.getSchema(), false);


        if(message.forceShutdown == null)
                throw new UninitializedMessageException(message);
            output.writeBool(2, message.forceShutdown, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fdKey";
                case 2: return "forceShutdown";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Missing names give 0, e.g. "fdKey" gives 1 and "other" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }
}
