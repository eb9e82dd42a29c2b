/*
 * Defines an empty protostuff message for cluster information, with a nested schema that drives
 * both protostuff and Java serialization. Externalizable calls go through GraphIOUtil with SCHEMA,
 * the same object returned by getSchema and cachedSchema. With no fields, writeTo emits an empty
 * body, and mergeFrom skips every field number it reads until the end marker, so any incoming
 * fields are dropped.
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
 * Cluster information of a QueryClusterMdmResponse. It has no fields yet.
 */
public class MdmClusterInfo implements Externalizable, Message<MdmClusterInfo>
{

    public static Schema<MdmClusterInfo> getSchema()
    {
        return SCHEMA;
    }

    public static MdmClusterInfo getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance handed out by getDefaultInstance; having no state, it is interchangeable
     * with any new instance.
     */
    static final MdmClusterInfo DEFAULT_INSTANCE = new MdmClusterInfo();

    /**
     * Externalizable needs a public no-argument constructor, because Java serialization builds the
     * object first and then calls readExternal on it.
     */
    public MdmClusterInfo()
    {
        
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff body from the stream and merges it into this object
        // through SCHEMA.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<MdmClusterInfo> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance, created when the class loads, backs getSchema, cachedSchema and both
     * Java serialization methods.
     */
    static final Schema<MdmClusterInfo> SCHEMA = new MdmClusterInfoSchema();

    public static class MdmClusterInfoSchema implements Schema<MdmClusterInfo>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public MdmClusterInfoSchema()
        {
        }

        public MdmClusterInfo newMessage()
        {
            return new MdmClusterInfo();
        }

        public Class<MdmClusterInfo> typeClass()
        {
            return MdmClusterInfo.class;
        }

        public String messageName()
        {
            return MdmClusterInfo.class.getSimpleName();
        }

        public String messageFullName()
        {
            return MdmClusterInfo.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(MdmClusterInfo message)
        {
            return true;
        }

        public void mergeFrom(Input input, MdmClusterInfo message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which ends the loop; every
            // other number is unknown to this message and is passed to handleUnknownField, after
            // which the loop reads the next one.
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
         * Writes nothing, so the serialized form of this message has an empty body.
         */
        public void writeTo(Output output, MdmClusterInfo message) throws IOException
        {
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                default: return null;
            }
        }

        /**
         * fieldMap is empty, so every name gives 0, the value that mergeFrom treats as the end of
         * the message rather than a field.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
