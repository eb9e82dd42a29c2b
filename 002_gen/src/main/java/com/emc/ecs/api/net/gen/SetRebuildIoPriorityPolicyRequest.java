/*
 * Holds a storage-pool key and an I/O priority policy parameter object as a protostuff message
 * that can also move through Java serialization. Both fields are nested messages, each serialized
 * by its own type's schema. The inner schema class writes them as fields 1 and 2 and merges them
 * back by number. The Externalizable methods pass through the same static SCHEMA with a
 * length-prefixed frame.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.IoPriorityPolicyParams;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to set the I/O priority policy of rebuild in a storage pool. Both fields are required.
 */
public class SetRebuildIoPriorityPolicyRequest implements Request, Externalizable, Message<SetRebuildIoPriorityPolicyRequest>
{

    public static Schema<SetRebuildIoPriorityPolicyRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetRebuildIoPriorityPolicyRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance whose fields are both null, so it never passes isInitialized and cannot be
     * written without an exception.
     */
    static final SetRebuildIoPriorityPolicyRequest DEFAULT_INSTANCE = new SetRebuildIoPriorityPolicyRequest();

    SPKey spKey;
    IoPriorityPolicyParams params;

    /**
     * Externalizable requires a public no-argument constructor to build the object before
     * readExternal, and newMessage calls it too.
     */
    public SetRebuildIoPriorityPolicyRequest()
    {
        
    }

    public SetRebuildIoPriorityPolicyRequest(
            SPKey spKey,
            IoPriorityPolicyParams params
    )
    {
        this.spKey = spKey;
        this.params = params;
    }

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    public SetRebuildIoPriorityPolicyRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // params

    public IoPriorityPolicyParams getParams()
    {
        return params;
    }

    public SetRebuildIoPriorityPolicyRequest setParams(IoPriorityPolicyParams params)
    {
        this.params = params;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed message into the current object rather than resetting it first,
        // so absent fields keep their values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetRebuildIoPriorityPolicyRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * A single schema object backs getSchema, cachedSchema and both serialization methods.
     */
    static final Schema<SetRebuildIoPriorityPolicyRequest> SCHEMA = new SetRebuildIoPriorityPolicyRequestSchema();

    public static class SetRebuildIoPriorityPolicyRequestSchema implements Schema<SetRebuildIoPriorityPolicyRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetRebuildIoPriorityPolicyRequestSchema()
        {
            fieldMap.put("spKey", 1);
            fieldMap.put("params", 2);
        }

        public SetRebuildIoPriorityPolicyRequest newMessage()
        {
            return new SetRebuildIoPriorityPolicyRequest();
        }

        public Class<SetRebuildIoPriorityPolicyRequest> typeClass()
        {
            return SetRebuildIoPriorityPolicyRequest.class;
        }

        public String messageName()
        {
            return SetRebuildIoPriorityPolicyRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetRebuildIoPriorityPolicyRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SetRebuildIoPriorityPolicyRequest message)
        {
            // Requires both references to be set; the content of the nested objects is not
            // inspected here.
            return message.spKey != null && message.params != null;
        }

        public void mergeFrom(Input input, SetRebuildIoPriorityPolicyRequest message) throws IOException
        {
            // Keeps asking the Input for field numbers until it returns 0, the end-of-message
            // signal.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Merging into the current key means an existing key, or field 1 seen
                        // twice, ends up as one combined key.
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 2:
                        // params is nested too, so it is merged into any existing value instead of
                        // being swapped out.
                        message.params = input.mergeObject(message.params, IoPriorityPolicyParams.getSchema());
                        break;
                    default:
                        // Any other number goes to the Input's unknown-field handling and does not
                        // change the message.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetRebuildIoPriorityPolicyRequest message) throws IOException
        {
            // If params is null, field 1 has already been written when the exception is raised, so
            // the output holds an incomplete message.
            if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);

            if(message.params == null)
                throw new UninitializedMessageException(message);
            // The final false writes params as a single, non-repeated field.
            output.writeObject(2, message.params, IoPriorityPolicyParams.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                case 2: return "params";
                // Returns null for any number other than 1 or 2.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name missing from fieldMap gives 0, which no field of this message uses and which
            // mergeFrom treats as the end of input.
            return number == null ? 0 : number.intValue();
        }
    }

}
