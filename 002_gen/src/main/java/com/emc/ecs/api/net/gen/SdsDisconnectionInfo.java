/*
 * Gives protostuff a message type that carries no data, through a schema that writes nothing and
 * discards whatever it reads. mergeFrom walks the input field by field, handing each number other
 * than the 0 end marker to handleUnknownField, so any incoming body, empty or not, yields an empty
 * object. The Java serialization hooks pass this same schema to GraphIOUtil, so both routes behave
 * alike. The static SCHEMA and DEFAULT_INSTANCE are shared by everything that uses the type.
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
 * One entry of a QuerySdsFailuresResponse. It has no fields yet.
 */
public class SdsDisconnectionInfo implements Externalizable, Message<SdsDisconnectionInfo>
{

    public static Schema<SdsDisconnectionInfo> getSchema()
    {
        return SCHEMA;
    }

    public static SdsDisconnectionInfo getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * This one shared instance is what getDefaultInstance returns. With no fields, it has nothing
     * a caller could alter.
     */
    static final SdsDisconnectionInfo DEFAULT_INSTANCE = new SdsDisconnectionInfo();

    public SdsDisconnectionInfo()
    {
        
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Consumes one length-prefixed message from the stream. Whatever fields it holds are
        // skipped, leaving this object as it was.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SdsDisconnectionInfo> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SdsDisconnectionInfo> SCHEMA = new SdsDisconnectionInfoSchema();

    public static class SdsDisconnectionInfoSchema implements Schema<SdsDisconnectionInfo>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SdsDisconnectionInfoSchema()
        {
        }

        public SdsDisconnectionInfo newMessage()
        {
            return new SdsDisconnectionInfo();
        }

        public Class<SdsDisconnectionInfo> typeClass()
        {
            return SdsDisconnectionInfo.class;
        }

        public String messageName()
        {
            return SdsDisconnectionInfo.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SdsDisconnectionInfo.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        /**
         * Always true, because there are no fields to require.
         */
        public boolean isInitialized(SdsDisconnectionInfo message)
        {
            return true;
        }

        public void mergeFrom(Input input, SdsDisconnectionInfo message) throws IOException
        {
            // Runs until readFieldNumber reports 0 for end of message. Every other field number
            // lands in the default branch and is skipped, so extra content in the input is
            // tolerated.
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
         * Emits no fields, so the encoded form is an empty body.
         */
        public void writeTo(Output output, SdsDisconnectionInfo message) throws IOException
        {
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // With no fields, every number has no name.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // fieldMap stays empty, so every lookup returns 0, meaning no such field.
            return number == null ? 0 : number.intValue();
        }
    }

}
