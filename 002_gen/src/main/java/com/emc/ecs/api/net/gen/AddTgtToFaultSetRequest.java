/*
 * Carries the two keys of one fault-set assignment, tgtKey and fsKey, and serializes them with
 * protostuff. The nested schema class is the single codec for the message. writeTo emits each
 * non-null key as nested message 1 or 2 using that key type's own schema, and mergeFrom reads the
 * numbered fields back into an existing instance. readExternal and writeExternal send Java
 * serialization through the same schema as a length-delimited graph, so both paths produce the
 * same field layout. Neither key is required on the wire, because isInitialized always returns
 * true.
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
 * Request to put an SDS that is in no fault set into a fault set of its protection domain.
 */
public class AddTgtToFaultSetRequest implements Request, Externalizable, Message<AddTgtToFaultSetRequest>
{

    public static Schema<AddTgtToFaultSetRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddTgtToFaultSetRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared instance with both keys null. The setters mutate and return this, so calling them
     * on it changes the value that every getDefaultInstance caller sees.
     */
    static final AddTgtToFaultSetRequest DEFAULT_INSTANCE = new AddTgtToFaultSetRequest();

    TgtKey tgtKey;
    FSKey fsKey;

    /**
     * Public and without arguments because Externalizable deserialization and newMessage both
     * create an empty instance and then fill it through mergeFrom.
     */
    public AddTgtToFaultSetRequest()
    {
        
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    /**
     * Returns this so calls can chain, e.g. new
     * AddTgtToFaultSetRequest().setTgtKey(t).setFsKey(f).
     */
    public AddTgtToFaultSetRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // fsKey

    public FSKey getFsKey()
    {
        return fsKey;
    }

    public AddTgtToFaultSetRequest setFsKey(FSKey fsKey)
    {
        this.fsKey = fsKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this instance rather than replacing it, so a key absent from the stream
        // keeps whatever value the object held before.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddTgtToFaultSetRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddTgtToFaultSetRequest> SCHEMA = new AddTgtToFaultSetRequestSchema();

    public static class AddTgtToFaultSetRequestSchema implements Schema<AddTgtToFaultSetRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddTgtToFaultSetRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
            fieldMap.put("fsKey", 2);
        }

        public AddTgtToFaultSetRequest newMessage()
        {
            return new AddTgtToFaultSetRequest();
        }

        public Class<AddTgtToFaultSetRequest> typeClass()
        {
            return AddTgtToFaultSetRequest.class;
        }

        public String messageName()
        {
            return AddTgtToFaultSetRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddTgtToFaultSetRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddTgtToFaultSetRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, AddTgtToFaultSetRequest message) throws IOException
        {
            // Loops until readFieldNumber yields 0 at the end of the message. Numbers other than 1
            // and 2 are handed to handleUnknownField, and the loop goes on.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject merges into the key already held, or builds a new one if the
                        // field is null. onMerge is not called for these nested fields.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    case 2:
                        message.fsKey = input.mergeObject(message.fsKey, FSKey.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddTgtToFaultSetRequest message) throws IOException
        {
            // A null key writes nothing, so on a fresh instance the reader's field stays null. The
            // final false argument marks the field as not repeated.
            if(message.tgtKey != null)
                output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);
            if(message.fsKey != null)
                output.writeObject(2, message.fsKey, FSKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "fsKey";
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
