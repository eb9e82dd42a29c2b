/*
 * Carries a request made of an SPKey, an on/off flag, an optional scanner mode and an optional
 * bandwidth value, encoded with protostuff as fields 1 to 4. It implements Request, so it can be
 * passed wherever the program takes a Request. The nested schema is the only encoder and decoder:
 * protostuff uses it directly, and the Java serialization hooks use it through GraphIOUtil.
 * writeTo emits fields in number order and throws UninitializedMessageException when spKey or
 * enable is null. mergeFrom accepts fields in any order and leaves absent ones null, and
 * isInitialized reports whether both required fields arrived.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.DataIntegrityScannerMode;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to switch a storage pool's data-integrity scanner on or off.
 * spKey and enable are required; mode and bwLimitInKbps are left out when
 * null.
 */
public class SetDataIntegrityScannerRequest implements Request, Externalizable, Message<SetDataIntegrityScannerRequest>
{

    public static Schema<SetDataIntegrityScannerRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetDataIntegrityScannerRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every getDefaultInstance caller gets this same mutable object, so a setter called on it
     * changes what all of them see.
     */
    static final SetDataIntegrityScannerRequest DEFAULT_INSTANCE = new SetDataIntegrityScannerRequest();

    SPKey spKey;
    Boolean enable;
    DataIntegrityScannerMode mode;
    Integer bwLimitInKbps;

    public SetDataIntegrityScannerRequest()
    {
        
    }

    /**
     * Sets only the two fields that writeTo demands. mode and bwLimitInKbps stay null and are left
     * out when written.
     */
    public SetDataIntegrityScannerRequest(
            SPKey spKey,
            Boolean enable
    )
    {
        this.spKey = spKey;
        this.enable = enable;
    }

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    public SetDataIntegrityScannerRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // enable

    public Boolean getEnable()
    {
        return enable;
    }

    public SetDataIntegrityScannerRequest setEnable(Boolean enable)
    {
        this.enable = enable;
        return this;
    }

    // mode

    public DataIntegrityScannerMode getMode()
    {
        return mode;
    }

    public SetDataIntegrityScannerRequest setMode(DataIntegrityScannerMode mode)
    {
        this.mode = mode;
        return this;
    }

    // bwLimitInKbps

    public Integer getBwLimitInKbps()
    {
        return bwLimitInKbps;
    }

    public SetDataIntegrityScannerRequest setBwLimitInKbps(Integer bwLimitInKbps)
    {
        this.bwLimitInKbps = bwLimitInKbps;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object. Scalars that are present replace the current values, and a
        // decoded spKey is merged into the existing one.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetDataIntegrityScannerRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetDataIntegrityScannerRequest> SCHEMA = new SetDataIntegrityScannerRequestSchema();

    public static class SetDataIntegrityScannerRequestSchema implements Schema<SetDataIntegrityScannerRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetDataIntegrityScannerRequestSchema()
        {
            fieldMap.put("spKey", 1);
            fieldMap.put("enable", 2);
            fieldMap.put("mode", 3);
            fieldMap.put("bwLimitInKbps", 4);
        }

        public SetDataIntegrityScannerRequest newMessage()
        {
            return new SetDataIntegrityScannerRequest();
        }

        public Class<SetDataIntegrityScannerRequest> typeClass()
        {
            return SetDataIntegrityScannerRequest.class;
        }

        public String messageName()
        {
            return SetDataIntegrityScannerRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetDataIntegrityScannerRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SetDataIntegrityScannerRequest message)
        {
            // True only when both fields that writeTo demands are set. mode and bwLimitInKbps may
            // be null.
            return message.spKey != null && message.enable != null;
        }

        public void mergeFrom(Input input, SetDataIntegrityScannerRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Merges into any existing spKey, so a key that appears twice on the wire
                        // combines both occurrences.
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 2:
                        // Stores the flag as a Boolean, so false from the wire is kept as
                        // Boolean.FALSE, distinct from null, which means the field was not sent.
                        Boolean enable = input.readBool();
                        onMerge(message, number, message.enable, enable);
                        message.enable = enable;
                        break;
                    case 3:
                        // The wire holds the enum's number, which DataIntegrityScannerMode.valueOf
                        // turns back into a constant. writeTo sends mode.number, so the two must
                        // agree for a mode to round-trip.
                        DataIntegrityScannerMode mode = DataIntegrityScannerMode.valueOf(input.readEnum());
                        onMerge(message, number, message.mode, mode);
                        message.mode = mode;
                        break;
                    case 4:
                        // Reads a signed 32-bit value and stores it as sent, with no range check
                        // made here.
                        Integer bwLimitInKbps = input.readInt32();
                        onMerge(message, number, message.bwLimitInKbps, bwLimitInKbps);
                        message.bwLimitInKbps = bwLimitInKbps;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetDataIntegrityScannerRequest message) throws IOException
        {
            // spKey is checked and written before enable is checked. A request that has spKey but
            // no enable has therefore already written field 1 to the output when the exception is
            // thrown.
            if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);

            if(message.enable == null)
                throw new UninitializedMessageException(message);
            output.writeBool(2, message.enable, false);

            // Optional fields are written only when set. A request built with the two-argument
            // constructor alone encodes just fields 1 and 2.
            if(message.mode != null)
                output.writeEnum(3, message.mode.number, false);

            if(message.bwLimitInKbps != null)
                output.writeInt32(4, message.bwLimitInKbps, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                case 2: return "enable";
                case 3: return "mode";
                case 4: return "bwLimitInKbps";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name not in fieldMap gives 0, a number used by none of the four fields.
            return number == null ? 0 : number.intValue();
        }
    }

}
