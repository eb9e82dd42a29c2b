/*
 * Defines a message type with no fields that still plugs into protostuff and Java serialization.
 * Its schema writes nothing. When reading, it passes every field number it meets to the input as
 * unknown until the end-of-message 0. readExternal and writeExternal route through that schema.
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
 * One entry of a GetInstalledComponentsResponse. It has no fields yet.
 */
public class InstalledComponent implements Externalizable, Message<InstalledComponent>
{

    public static Schema<InstalledComponent> getSchema()
    {
        return SCHEMA;
    }

    public static InstalledComponent getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance; since the type has no fields, it holds no state to change.
     */
    static final InstalledComponent DEFAULT_INSTANCE = new InstalledComponent();

    /**
     * Public and argument-free for Java serialization and newMessage.
     */
    public InstalledComponent()
    {
        
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited message into this object; with no known fields, nothing here
        // changes.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes only the length prefix and an empty body, since writeTo writes no fields.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<InstalledComponent> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<InstalledComponent> SCHEMA = new InstalledComponentSchema();

    public static class InstalledComponentSchema implements Schema<InstalledComponent>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        /**
         * Registers no names, so getFieldNumber returns 0 for every name.
         */
        public InstalledComponentSchema()
        {
        }

        public InstalledComponent newMessage()
        {
            return new InstalledComponent();
        }

        public Class<InstalledComponent> typeClass()
        {
            return InstalledComponent.class;
        }

        public String messageName()
        {
            return InstalledComponent.class.getSimpleName();
        }

        public String messageFullName()
        {
            return InstalledComponent.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        /**
         * Always true, because there are no required fields to check.
         */
        public boolean isInitialized(InstalledComponent message)
        {
            return true;
        }

        public void mergeFrom(Input input, InstalledComponent message) throws IOException
        {
            // Each field number other than the end marker 0 goes to handleUnknownField, so
            // incoming field data is never stored in this object.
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
         * Empty because the message has no fields to write.
         */
        public void writeTo(Output output, InstalledComponent message) throws IOException
        {
        }

        /**
         * Returns null for every number.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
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
