/*
 * Defines a message with no fields that still passes through protostuff and Java serialization.
 * Its schema writes nothing. When reading, it skips every field it finds until the end-of-message
 * marker, so any content in the input is dropped. readExternal and writeExternal hand the object
 * to GraphIOUtil with the single shared schema in SCHEMA.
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
 * One entry of a QueryFdNetworkResponse. It has no fields yet.
 */
public class TgtNetworkResponse implements Externalizable, Message<TgtNetworkResponse>
{

    public static Schema<TgtNetworkResponse> getSchema()
    {
        return SCHEMA;
    }

    public static TgtNetworkResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * With no fields, all instances hold the same content, so this shared one can stand for any of
     * them.
     */
    static final TgtNetworkResponse DEFAULT_INSTANCE = new TgtNetworkResponse();

    public TgtNetworkResponse()
    {
        
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a delimited message and discards its fields, since mergeFrom knows none of them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<TgtNetworkResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<TgtNetworkResponse> SCHEMA = new TgtNetworkResponseSchema();

    public static class TgtNetworkResponseSchema implements Schema<TgtNetworkResponse>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public TgtNetworkResponseSchema()
        {
        }

        public TgtNetworkResponse newMessage()
        {
            return new TgtNetworkResponse();
        }

        public Class<TgtNetworkResponse> typeClass()
        {
            return TgtNetworkResponse.class;
        }

        public String messageName()
        {
            return TgtNetworkResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return TgtNetworkResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(TgtNetworkResponse message)
        {
            // With nothing to require, every instance counts as ready to write.
            return true;
        }

        public void mergeFrom(Input input, TgtNetworkResponse message) throws IOException
        {
            // Every nonzero field number goes to handleUnknownField, which skips it. A 0 ends the
            // message and returns.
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
         * Writes no fields, so the delimited form written by writeExternal holds only a zero
         * length.
         */
        public void writeTo(Output output, TgtNetworkResponse message) throws IOException
        {
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // With no fields, every number maps to null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // fieldMap stays empty, so every name gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

}
