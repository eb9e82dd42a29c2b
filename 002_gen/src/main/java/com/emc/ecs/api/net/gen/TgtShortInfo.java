/*
 * Defines an empty message type with no fields, carried by protostuff and by Java serialization.
 * Writing produces no fields. Reading walks the input, skips each field through handleUnknownField
 * and stops at field number 0, so nothing read is kept. The one schema instance in SCHEMA serves
 * getSchema, cachedSchema and both Externalizable methods.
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
 * One entry of a QueryFaultSetResponse. It has no fields yet.
 */
public class TgtShortInfo implements Externalizable, Message<TgtShortInfo>
{

    public static Schema<TgtShortInfo> getSchema()
    {
        return SCHEMA;
    }

    public static TgtShortInfo getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Since the type has no state, this one shared instance has the same content as any other.
     */
    static final TgtShortInfo DEFAULT_INSTANCE = new TgtShortInfo();

    /**
     * Java serialization builds instances through this public no-arg constructor before calling
     * readExternal.
     */
    public TgtShortInfo()
    {
        
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes the length prefix through GraphIOUtil. Because writeTo emits nothing, that length
        // is zero.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<TgtShortInfo> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<TgtShortInfo> SCHEMA = new TgtShortInfoSchema();

    public static class TgtShortInfoSchema implements Schema<TgtShortInfo>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public TgtShortInfoSchema()
        {
        }

        public TgtShortInfo newMessage()
        {
            return new TgtShortInfo();
        }

        public Class<TgtShortInfo> typeClass()
        {
            return TgtShortInfo.class;
        }

        public String messageName()
        {
            return TgtShortInfo.class.getSimpleName();
        }

        public String messageFullName()
        {
            return TgtShortInfo.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(TgtShortInfo message)
        {
            // No field is required, so the answer never depends on the message.
            return true;
        }

        public void mergeFrom(Input input, TgtShortInfo message) throws IOException
        {
            // A 0 marks the end of the message and returns. Any other number is read past and
            // dropped.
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


        public void writeTo(Output output, TgtShortInfo message) throws IOException
        {
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // No number names a field here, so null comes back for all of them.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Every name misses the empty fieldMap and gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

}
