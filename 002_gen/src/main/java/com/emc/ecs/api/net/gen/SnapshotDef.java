/*
 * Holds a snapshot definition, a source volume key plus an optional snapshot name, and encodes it
 * through the protostuff Schema nested inside. The static SCHEMA does all encoding and decoding.
 * writeTo emits field 1 (srcVolKey, required) and field 2 (snapName, optional), and mergeFrom
 * reads fields by number until the input reports 0. readExternal and writeExternal route Java
 * serialization through the same schema as a length-delimited graph, so srcVolKey must be set
 * before either kind of write or UninitializedMessageException is thrown.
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
 * Snapshot definition.
 */
public class SnapshotDef implements Externalizable, Message<SnapshotDef>
{

    public static Schema<SnapshotDef> getSchema()
    {
        return SCHEMA;
    }

    public static SnapshotDef getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * A single shared instance created with no fields set; getDefaultInstance returns this same
     * object on every call.
     */
    static final SnapshotDef DEFAULT_INSTANCE = new SnapshotDef();

    
    /**
     * Required field 1, encoded through VolumeKey's own schema; it must be non-null before writeTo
     * runs.
     */
    VolumeKey srcVolKey;
    
    /**
     * Optional field 2; it is left out of the output when null.
     */
    String snapName;
    

    public SnapshotDef()
    {
        
    }

    public SnapshotDef(VolumeKey srcVolKey)
    {
        this.srcVolKey = srcVolKey;
    }

    // getters and setters

    // srcVolKey

    public VolumeKey getSrcVolKey()
    {
        return srcVolKey;
    }

    
    /**
     * Returns this so setters can be chained, e.g. new
     * SnapshotDef().setSrcVolKey(k).setSnapName(n).
     */
    public SnapshotDef setSrcVolKey(VolumeKey srcVolKey)
    {
        this.srcVolKey = srcVolKey;
        return this;
    }

    // snapName

    public String getSnapName()
    {
        return snapName;
    }

    
    public SnapshotDef setSnapName(String snapName)
    {
        this.snapName = snapName;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads one length-delimited message and merges it into this instance, so fields absent
        // from the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SnapshotDef> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SnapshotDef> SCHEMA = new SnapshotDefSchema();

    public static class SnapshotDefSchema implements Schema<SnapshotDef>
    {

        /**
         * Maps field names to wire numbers for getFieldNumber; the instance initializer below
         * fills it when the schema is constructed.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        {
            
            fieldMap.put("srcVolKey", 1);
            
            fieldMap.put("snapName", 2);
            
        }

        public SnapshotDefSchema()
        {
        }

        public SnapshotDef newMessage()
        {
            return new SnapshotDef();
        }

        public Class<SnapshotDef> typeClass()
        {
            return SnapshotDef.class;
        }

        public String messageName()
        {
            return SnapshotDef.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SnapshotDef.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {

        }

        public boolean isInitialized(SnapshotDef message)
        {
            // Mirrors the check in writeTo: only srcVolKey is required, and snapName may stay
            // null.
            return message.srcVolKey != null;
        }

        public void mergeFrom(Input input, SnapshotDef message) throws IOException
        {
            // readFieldNumber returns 0 once the input is exhausted, and case 0 then ends the
            // loop.
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                    case 0:
                        // eof
                        return;

                    case 1:

                        // Passing the current value means a second field 1 merges into the
                        // existing VolumeKey instead of replacing it; when the value is null, a
                        // new one is built from the schema.
                        message.srcVolKey = input.mergeObject(message.srcVolKey, VolumeKey.getSchema());
                        break;

                    case 2:

                        // primitive

                        String snapName = input.readString();
                        // Java evaluates the old-value argument before the assignment, so onMerge
                        // receives the previous and the new snapName; the hook is empty, so the
                        // only effect is the assignment.
                        onMerge(message, number, message.snapName, message.snapName = snapName);
                        break;

                    default:

                        // Field numbers other than 1 and 2 are handed to the input to skip, so
                        // messages carrying extra fields are still read.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, SnapshotDef message) throws IOException
        {
            if (message.srcVolKey == null)
                throw new UninitializedMessageException(message);
            // The false flag marks this as a single, non-repeated field.
            output.writeObject(1, message.srcVolKey, VolumeKey.getSchema(), false);

            if (message.snapName != null)
                output.writeString(2, message.snapName, false);
        }

        public String getFieldName(int number)
        {
            switch (number)
            {
                case 1:
                    return "srcVolKey";
                case 2:
                    return "snapName";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0, the same value mergeFrom treats as end of input; e.g.
            // "snapName" gives 2 and "other" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
