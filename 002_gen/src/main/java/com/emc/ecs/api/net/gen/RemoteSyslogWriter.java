/*
 * Serializes a message that has no fields, using protostuff's schema-driven approach. The nested
 * schema is the only code that reads or writes this type, and both Java serialization hooks hand
 * off to that schema through GraphIOUtil. Writing emits nothing, so the encoded body is empty.
 * Reading skips every field number it meets, through handleUnknownField, until readFieldNumber
 * yields 0. The class and its schema use one static SCHEMA object, and getDefaultInstance hands
 * out one shared instance.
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
 * One entry of a QueryRemoteSyslogResponse. It has no fields yet.
 */
public class RemoteSyslogWriter implements Externalizable, Message<RemoteSyslogWriter>
{

    public static Schema<RemoteSyslogWriter> getSchema()
    {
        return SCHEMA;
    }

    public static RemoteSyslogWriter getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every caller of getDefaultInstance gets this same object. It has no fields, so there is no
     * state on it that callers could change.
     */
    static final RemoteSyslogWriter DEFAULT_INSTANCE = new RemoteSyslogWriter();

    public RemoteSyslogWriter()
    {
        
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed, graph-format message and merges it into this object. The schema
        // keeps nothing, so the bytes are consumed and dropped.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<RemoteSyslogWriter> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<RemoteSyslogWriter> SCHEMA = new RemoteSyslogWriterSchema();

    /**
     * Stateless apart from fieldMap, which its constructor leaves empty, so one instance can serve
     * every encode and decode.
     */
    public static class RemoteSyslogWriterSchema implements Schema<RemoteSyslogWriter>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public RemoteSyslogWriterSchema()
        {
        }

        public RemoteSyslogWriter newMessage()
        {
            return new RemoteSyslogWriter();
        }

        public Class<RemoteSyslogWriter> typeClass()
        {
            return RemoteSyslogWriter.class;
        }

        public String messageName()
        {
            return RemoteSyslogWriter.class.getSimpleName();
        }

        public String messageFullName()
        {
            return RemoteSyslogWriter.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(RemoteSyslogWriter message)
        {
            return true;
        }

        public void mergeFrom(Input input, RemoteSyslogWriter message) throws IOException
        {
            // Loops until readFieldNumber returns 0, which marks the end of the message. Every
            // other number is unknown to this schema and is skipped, so input that carries fields
            // still decodes, to an empty object.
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
         * Writes nothing, so an encoded instance is an empty body.
         */
        public void writeTo(Output output, RemoteSyslogWriter message) throws IOException
        {
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // No number has a name here, so every number maps to null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // fieldMap is never filled, so every name maps to 0, the number that stands for no
            // field.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
