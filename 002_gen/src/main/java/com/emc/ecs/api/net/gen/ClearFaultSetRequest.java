/*
 * Carries one FSKey as a request and converts it to and from Protostuff's field-numbered form
 * through one shared schema instance. Callers build it with the one-argument constructor or the
 * chained setter. Java serialization goes through GraphIOUtil with the same schema, so both paths
 * use the same field layout. The schema treats fskey as required: writeTo refuses to write a
 * message without it, and isInitialized reports whether it is set.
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

public class ClearFaultSetRequest implements Request, Externalizable, Message<ClearFaultSetRequest>
{

    public static Schema<ClearFaultSetRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ClearFaultSetRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance whose fskey is null, so writing it through SCHEMA throws
     * UninitializedMessageException.
     */
    static final ClearFaultSetRequest DEFAULT_INSTANCE = new ClearFaultSetRequest();

    FSKey fskey;

    public ClearFaultSetRequest()
    {
        
    }

    public ClearFaultSetRequest(FSKey fskey)
    {
        this.fskey = fskey;
    }

    // getters and setters

    // fskey

    public FSKey getFskey()
    {
        return fskey;
    }


    /**
     * Returns this so calls can be chained, for example new ClearFaultSetRequest().setFskey(k).
     */
    public ClearFaultSetRequest setFskey(FSKey fskey)
    {
        this.fskey = fskey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object rather than replacing it, so a field that is already set keeps
        // its value unless the stream carries that field.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ClearFaultSetRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * The no-argument constructor does not read SCHEMA, so DEFAULT_INSTANCE can be built before
     * this field is assigned.
     */
    static final Schema<ClearFaultSetRequest> SCHEMA = new ClearFaultSetRequestSchema();

    public static class ClearFaultSetRequestSchema implements Schema<ClearFaultSetRequest>
    {
        /**
         * Filled once in the constructor and only read afterwards, by getFieldNumber.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ClearFaultSetRequestSchema()
        {
            fieldMap.put("fskey",1);
        }

        public ClearFaultSetRequest newMessage()
        {
            return new ClearFaultSetRequest();
        }

        public Class<ClearFaultSetRequest> typeClass()
        {
            return ClearFaultSetRequest.class;
        }

        public String messageName()
        {
            return ClearFaultSetRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ClearFaultSetRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema) {
            return schema;
        }

        protected <T> void onMerge(T owner, Object value, Object oldVal, Object newVal) {
        }

        public boolean isInitialized(ClearFaultSetRequest message)
        {
            return message.fskey != null;
        }

        public void mergeFrom(Input input, ClearFaultSetRequest message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0, which marks the end of the
            // message, so no field may use number 0.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject merges into the existing key when one is present, so a field
                        // 1 that appears twice is combined into one FSKey.
                        message.fskey = (FSKey)input.mergeObject(message.fskey, FSKey.getSchema());
                        break;

                    default:
                        // Numbers other than 1 are handed back to the input to be skipped, so a
                        // stream with extra fields can still be read.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, ClearFaultSetRequest message) throws IOException
        {
            if(message.fskey == null)
                throw new UninitializedMessageException(message);
            // The final false marks the field as not repeated.
            output.writeObject(1, message.fskey, FSKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fskey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name maps to 0, the same value mergeFrom treats as end of message.
            return number == null ? 0 : number.intValue();
        }
    }


}
