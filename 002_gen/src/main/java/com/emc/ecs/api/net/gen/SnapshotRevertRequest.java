/*
 * Carries two volume keys and an optional revert mode as a Request that is also a protostuff
 * message. In the nested schema's wire layout, fields 1 and 2 are required VolumeKey objects and
 * field 3 is an enum written as its number. The static SCHEMA serves both protostuff calls and
 * Java serialization through readExternal and writeExternal. Both keys must be set before writing,
 * because writeTo checks them in field order and throws UninitializedMessageException on the first
 * null one.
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

public class SnapshotRevertRequest implements Request,Externalizable, Message<SnapshotRevertRequest>
{

    public static Schema<SnapshotRevertRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SnapshotRevertRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * A single shared instance with all three fields null; getDefaultInstance returns it each
     * time.
     */
    static final SnapshotRevertRequest DEFAULT_INSTANCE = new SnapshotRevertRequest();

    
    VolumeKey volKey;
    
    VolumeKey snapshotKey;
    
    /**
     * Optional field 3; it is encoded by its enum number and skipped when null.
     */
    SnapRevertMode revertMode;
    

    public SnapshotRevertRequest()
    {
        
    }

    /**
     * Sets only the two required keys; revertMode stays null and is therefore left off the wire.
     */
    public SnapshotRevertRequest(VolumeKey volKey,VolumeKey snapshotKey)
    {
        this.volKey = volKey;
        this.snapshotKey = snapshotKey;
    }

    // getters and setters

    // volKey

    public VolumeKey getVolKey()
    {
        return volKey;
    }

    
    /**
     * Returns this for chaining; the same holds for the other two setters.
     */
    public SnapshotRevertRequest setVolKey(VolumeKey volKey)
    {
        this.volKey = volKey;
        return this;
    }

    // snapshotKey

    public VolumeKey getSnapshotKey()
    {
        return snapshotKey;
    }

    
    public SnapshotRevertRequest setSnapshotKey(VolumeKey snapshotKey)
    {
        this.snapshotKey = snapshotKey;
        return this;
    }

    // revertMode

    public SnapRevertMode getRevertMode()
    {
        return revertMode;
    }

    
    public SnapshotRevertRequest setRevertMode(SnapRevertMode revertMode)
    {
        this.revertMode = revertMode;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message into this instance; fields missing from the stream
        // keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SnapshotRevertRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SnapshotRevertRequest> SCHEMA = new SnapshotRevertRequestSchema();

    public static class SnapshotRevertRequestSchema implements Schema<SnapshotRevertRequest>
    {

        /**
         * Name-to-number table used by getFieldNumber, filled by the instance initializer below.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        {
            
            fieldMap.put("volKey", 1);
            
            fieldMap.put("snapshotKey", 2);
            
            fieldMap.put("revertMode", 3);
            
        }

        public SnapshotRevertRequestSchema()
        {
        }

        public SnapshotRevertRequest newMessage()
        {
            return new SnapshotRevertRequest();
        }

        public Class<SnapshotRevertRequest> typeClass()
        {
            return SnapshotRevertRequest.class;
        }

        public String messageName()
        {
            return SnapshotRevertRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SnapshotRevertRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {

        }

        public boolean isInitialized(SnapshotRevertRequest message)
        {
            // True only when both keys are set; revertMode never affects the result.
            return message.volKey != null 
                && message.snapshotKey != null;
        }

        public void mergeFrom(Input input, SnapshotRevertRequest message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0 at the end of input.
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                    case 0:
                        // eof
                        return;

                    case 1:

                        // Merges into an existing volKey if there is one; otherwise a new
                        // VolumeKey is created from its schema.
                        message.volKey = input.mergeObject(message.volKey, VolumeKey.getSchema());
                        break;

                    case 2:

                        // Uses the same VolumeKey schema as field 1, so the two keys differ on the
                        // wire only by field number.
                        message.snapshotKey = input.mergeObject(message.snapshotKey, VolumeKey.getSchema());
                        break;

                    case 3:

                        // primitive

                        SnapRevertMode revertMode = SnapRevertMode.valueOf(input.readEnum());
                        // The enum arrives as an int mapped through SnapRevertMode.valueOf;
                        // onMerge sees the old value because that argument is evaluated before the
                        // assignment.
                        onMerge(message, number, message.revertMode, message.revertMode = revertMode);
                        break;

                    default:

                        // Any number other than 1 to 3 is skipped by the input.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, SnapshotRevertRequest message) throws IOException
        {
            // The checks follow field order. With volKey null, the method throws before writing
            // anything; with volKey set and snapshotKey null, field 1 has already been written
            // when the second check throws.
            if (message.volKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.volKey, VolumeKey.getSchema(), false);

            if (message.snapshotKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(2, message.snapshotKey, VolumeKey.getSchema(), false);

            // revertMode.number is the enum's wire value, and a null mode writes nothing for field
            // 3.
            if(message.revertMode != null)
                output.writeEnum(3, message.revertMode.number, false);
        }

        public String getFieldName(int number)
        {
            switch (number)
            {
                case 1:
                    return "volKey";
                case 2:
                    return "snapshotKey";
                case 3:
                    return "revertMode";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, e.g. "revertMode" gives 3 and "mode" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
