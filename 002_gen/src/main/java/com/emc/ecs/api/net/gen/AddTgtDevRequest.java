/*
 * Describes a device to attach to a target: a required TgtKey and path, plus an optional SPKey,
 * name, TgtDeviceTestMode enum and devTestTimeSecs, serialized with protostuff as tags 1 to 6. The
 * two-argument constructor sets exactly the required pair, and the fluent setters fill in the
 * rest. mergeFrom accepts tags in any order and any subset, while writeTo checks tgtKey and path
 * and emits fields in tag order; isInitialized states the same two-field rule. The nested keys are
 * encoded by their own schemas, and Java serialization runs through the shared SCHEMA via
 * GraphIOUtil.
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

/**
 * Request to add a device to a target (SDS). tgtKey and path are required.
 */
public class AddTgtDevRequest implements Request, Externalizable, Message<AddTgtDevRequest>
{

    public static Schema<AddTgtDevRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddTgtDevRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final AddTgtDevRequest DEFAULT_INSTANCE = new AddTgtDevRequest();

    /**
     * Required; written through TgtKey's schema as tag 1.
     */
    TgtKey tgtKey;
    String path;
    /**
     * Optional nested key; merged and written like tgtKey, but it may stay null.
     */
    SPKey spKey;
    String name;
    TgtDeviceTestMode devTestMode;
    /**
     * Sent as a signed 32-bit value via writeInt32 and readInt32; the schema applies no range
     * check, so zero or negative values pass through unchanged.
     */
    Integer devTestTimeSecs;

    public AddTgtDevRequest()
    {
        
    }

    /**
     * Sets exactly the two fields that isInitialized and writeTo require, so passing non-null
     * values yields a message that can be written.
     */
    public AddTgtDevRequest(
            TgtKey tgtKey,
            String path
    )
    {
        this.tgtKey = tgtKey;
        this.path = path;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    public AddTgtDevRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // path

    public String getPath()
    {
        return path;
    }

    public AddTgtDevRequest setPath(String path)
    {
        this.path = path;
        return this;
    }

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    public AddTgtDevRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public AddTgtDevRequest setName(String name)
    {
        this.name = name;
        return this;
    }

    // devTestMode

    public TgtDeviceTestMode getDevTestMode()
    {
        return devTestMode;
    }

    public AddTgtDevRequest setDevTestMode(TgtDeviceTestMode devTestMode)
    {
        this.devTestMode = devTestMode;
        return this;
    }

    // devTestTimeSecs

    public Integer getDevTestTimeSecs()
    {
        return devTestTimeSecs;
    }

    public AddTgtDevRequest setDevTestTimeSecs(Integer devTestTimeSecs)
    {
        this.devTestTimeSecs = devTestTimeSecs;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddTgtDevRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddTgtDevRequest> SCHEMA = new AddTgtDevRequestSchema();

    public static class AddTgtDevRequestSchema implements Schema<AddTgtDevRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddTgtDevRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
            fieldMap.put("path", 2);
            fieldMap.put("spKey", 3);
            fieldMap.put("name", 4);
            fieldMap.put("devTestMode", 5);
            fieldMap.put("devTestTimeSecs", 6);
        }

        public AddTgtDevRequest newMessage()
        {
            return new AddTgtDevRequest();
        }

        public Class<AddTgtDevRequest> typeClass()
        {
            return AddTgtDevRequest.class;
        }

        public String messageName()
        {
            return AddTgtDevRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddTgtDevRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddTgtDevRequest message)
        {
            // Both required fields must be present; a message holding only tgtKey reports false.
            return message.tgtKey != null && message.path != null;
        }

        public void mergeFrom(Input input, AddTgtDevRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The existing tgtKey is handed to mergeObject so that a second tag 1
                        // merges into it; onMerge is not called for nested keys.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    case 2:
                        String path = input.readString();
                        onMerge(message, number, message.path, path);
                        message.path = path;
                        break;
                    case 3:
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 4:
                        String name = input.readString();
                        onMerge(message, number, message.name, name);
                        message.name = name;
                        break;
                    case 5:
                        // Converts the wire int back with TgtDeviceTestMode.valueOf; writeTo sends
                        // devTestMode.number, so the two must correspond.
                        TgtDeviceTestMode devTestMode = TgtDeviceTestMode.valueOf(input.readEnum());
                        onMerge(message, number, message.devTestMode, devTestMode);
                        message.devTestMode = devTestMode;
                        break;
                    case 6:
                        // readInt32 gives a primitive int that is boxed here; a later tag 6
                        // overwrites an earlier one.
                        Integer devTestTimeSecs = input.readInt32();
                        onMerge(message, number, message.devTestTimeSecs, devTestTimeSecs);
                        message.devTestTimeSecs = devTestTimeSecs;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddTgtDevRequest message) throws IOException
        {
            // tgtKey is checked and written before path is checked, so a message missing only path
            // throws after tag 1 has already gone to the output.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

            if(message.path == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.path, false);

            // From here on, optional fields are written only when non-null; an absent spKey leaves
            // no tag 3.
            if(message.spKey != null)
                output.writeObject(3, message.spKey, SPKey.getSchema(), false);

            if(message.name != null)
                output.writeString(4, message.name, false);

            if(message.devTestMode != null)
                output.writeEnum(5, message.devTestMode.number, false);

            // The null test guards the unboxing into writeInt32's int parameter; without it, a
            // null would throw NullPointerException.
            if(message.devTestTimeSecs != null)
                output.writeInt32(6, message.devTestTimeSecs, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "path";
                case 3: return "spKey";
                case 4: return "name";
                case 5: return "devTestMode";
                case 6: return "devTestTimeSecs";
                // Any number outside 1 to 6, including 0, gives null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // For example "devTestTimeSecs" gives 6, and an unknown name gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

}
