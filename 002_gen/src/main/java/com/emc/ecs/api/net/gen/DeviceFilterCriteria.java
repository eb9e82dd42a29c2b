/*
 * Wraps an optional DevKey so device selection can travel over the wire through protostuff. The
 * nested schema writes the key as nested message field 1 only when it is set. When reading, it
 * merges the incoming key into any key already present. readExternal and writeExternal use the
 * same schema for Java serialization.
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
 * Selects the devices a device test request applies to.
 */
public class DeviceFilterCriteria implements Externalizable, Message<DeviceFilterCriteria>
{

    public static Schema<DeviceFilterCriteria> getSchema()
    {
        return SCHEMA;
    }

    public static DeviceFilterCriteria getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with a null devKey; it is not copied, so changes to it reach every caller of
     * getDefaultInstance.
     */
    static final DeviceFilterCriteria DEFAULT_INSTANCE = new DeviceFilterCriteria();

    DevKey devKey;

    /**
     * Public and argument-free so Java serialization and newMessage can build an empty instance.
     */
    public DeviceFilterCriteria()
    {
        
    }

    // getters and setters

    // devKey

    public DevKey getDevKey()
    {
        return devKey;
    }

    public DeviceFilterCriteria setDevKey(DevKey devKey)
    {
        this.devKey = devKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so a devKey that is already set is merged with the incoming one
        // rather than replaced.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<DeviceFilterCriteria> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<DeviceFilterCriteria> SCHEMA = new DeviceFilterCriteriaSchema();

    public static class DeviceFilterCriteriaSchema implements Schema<DeviceFilterCriteria>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public DeviceFilterCriteriaSchema()
        {
            fieldMap.put("devKey", 1);
        }

        public DeviceFilterCriteria newMessage()
        {
            return new DeviceFilterCriteria();
        }

        public Class<DeviceFilterCriteria> typeClass()
        {
            return DeviceFilterCriteria.class;
        }

        public String messageName()
        {
            return DeviceFilterCriteria.class.getSimpleName();
        }

        public String messageFullName()
        {
            return DeviceFilterCriteria.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        /**
         * Always true because devKey is optional; writeTo simply omits it when null.
         */
        public boolean isInitialized(DeviceFilterCriteria message)
        {
            return true;
        }

        public void mergeFrom(Input input, DeviceFilterCriteria message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0, the end of this message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject fills the existing DevKey if there is one, or a new one from
                        // DevKey's schema if it is null; unlike scalar fields, this step does not
                        // call onMerge.
                        message.devKey = input.mergeObject(message.devKey, DevKey.getSchema());
                        break;
                    default:
                        // Any number other than 0 or 1 is handed to the input as an unknown field.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, DeviceFilterCriteria message) throws IOException
        {
            // A null devKey writes nothing, so the message body is empty.
            if(message.devKey != null)
                output.writeObject(1, message.devKey, DevKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "devKey";
                default: return null;
            }
        }

        /**
         * Returns 0 for any name but devKey, since no field uses 0.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
