/*
 * Holds an spKey, a path and an optional name, and serializes them through protostuff as fields 1,
 * 2 and 3. Unlike the request classes, it does not implement Request. The nested schema requires
 * spKey and path, both in isInitialized and in writeTo, and writes name only when it is set.
 * mergeFrom restores the fields by number, and Java serialization goes through the same SCHEMA via
 * GraphIOUtil.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * A device to add with a new target (SDS): its pool and path are required, the name is
 * optional.
 */
public class TgtDevInfo implements Externalizable, Message<TgtDevInfo>
{

    public static Schema<TgtDevInfo> getSchema()
    {
        return SCHEMA;
    }

    public static TgtDevInfo getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * All getDefaultInstance callers share this one mutable object, so a setter called on it is
     * seen everywhere.
     */
    static final TgtDevInfo DEFAULT_INSTANCE = new TgtDevInfo();

    SPKey spKey;
    String path;
    String name;

    public TgtDevInfo()
    {
        
    }

    /**
     * Sets the two required fields; name stays null and is left out of the wire form.
     */
    public TgtDevInfo(
            SPKey spKey,
            String path
    )
    {
        this.spKey = spKey;
        this.path = path;
    }

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    public TgtDevInfo setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // path

    public String getPath()
    {
        return path;
    }

    public TgtDevInfo setPath(String path)
    {
        this.path = path;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public TgtDevInfo setName(String name)
    {
        this.name = name;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the delimited message into this object, so fields missing from the stream keep
        // their earlier values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<TgtDevInfo> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<TgtDevInfo> SCHEMA = new TgtDevInfoSchema();

    public static class TgtDevInfoSchema implements Schema<TgtDevInfo>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public TgtDevInfoSchema()
        {
            fieldMap.put("spKey", 1);
            fieldMap.put("path", 2);
            fieldMap.put("name", 3);
        }

        public TgtDevInfo newMessage()
        {
            return new TgtDevInfo();
        }

        public Class<TgtDevInfo> typeClass()
        {
            return TgtDevInfo.class;
        }

        public String messageName()
        {
            return TgtDevInfo.class.getSimpleName();
        }

        public String messageFullName()
        {
            return TgtDevInfo.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(TgtDevInfo message)
        {
            // Mirrors writeTo's two throwing checks; name is not considered.
            return message.spKey != null && message.path != null;
        }

        public void mergeFrom(Input input, TgtDevInfo message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which ends the loop; fields may
            // arrive in any order.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject reuses an existing spKey, so repeated field 1 data is merged
                        // into it using SPKey's schema.
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 2:
                        // Strings are read as length-prefixed UTF-8, and a repeated path or name
                        // keeps the last value read.
                        String path = input.readString();
                        onMerge(message, number, message.path, path);
                        message.path = path;
                        break;
                    case 3:
                        String name = input.readString();
                        onMerge(message, number, message.name, name);
                        message.name = name;
                        break;
                    default:
                        // Unlisted numbers are skipped by the input.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, TgtDevInfo message) throws IOException
        {
            // spKey is checked and written before path is checked, so a null path throws after
            // field 1 is already on the output.
            if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);

            if(message.path == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.path, false);

            // An empty name is not null, so it is still written; only a null name is omitted.
            if(message.name != null)
                output.writeString(3, message.name, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                case 2: return "path";
                case 3: return "name";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names outside the map yield 0, the value mergeFrom treats as end of message.
            return number == null ? 0 : number.intValue();
        }
    }

}
