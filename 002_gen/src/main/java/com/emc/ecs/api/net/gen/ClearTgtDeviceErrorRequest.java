/*
 * Holds a request made of a TgtKey, a DevKey and a Boolean clearAllDevices flag, and moves it
 * through Protostuff with one shared schema. All three fields are optional: isInitialized always
 * returns true, and writeTo skips any field that is null, so a request with no fields set is
 * written with no fields at all. Setters return this so a request can be built in one chained
 * expression. Java serialization goes through GraphIOUtil with the same schema.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class ClearTgtDeviceErrorRequest implements Request, Externalizable, Message<ClearTgtDeviceErrorRequest>
{
    public static Schema<ClearTgtDeviceErrorRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ClearTgtDeviceErrorRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * No constructors are declared, so only the implicit no-argument one exists and this instance
     * starts with every field null.
     */
    static final ClearTgtDeviceErrorRequest DEFAULT_INSTANCE = new ClearTgtDeviceErrorRequest();

    TgtKey tgtKey;

    DevKey tgtDevKey;

    /**
     * Boxed so that null, meaning not sent, can be told apart from false; writeTo leaves the field
     * out only when it is null.
     */
    Boolean clearAllDevices;

    // getters and setters

    // tgtKey
    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    public ClearTgtDeviceErrorRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // tgtDevKey
    public DevKey getTgtDevKey()
    {
        return tgtDevKey;
    }

    public ClearTgtDeviceErrorRequest setTgtDevKey(DevKey tgtDevKey)
    {
        this.tgtDevKey = tgtDevKey;
        return this;
    }

    // clearAllDevices
    public Boolean getClearAllDevices()
    {
        return clearAllDevices;
    }

    public ClearTgtDeviceErrorRequest setClearAllDevices(Boolean clearAllDevices)
    {
        this.clearAllDevices = clearAllDevices;
        return this;
    }


    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current fields, so a value set before this call survives when the stream
        // omits that field.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ClearTgtDeviceErrorRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema object serves every instance; getSchema and cachedSchema both return it.
     */
    static final Schema<ClearTgtDeviceErrorRequest> SCHEMA = new ClearTgtDeviceErrorRequestSchema();

    public static class ClearTgtDeviceErrorRequestSchema implements Schema<ClearTgtDeviceErrorRequest>
    {
        /**
         * Holds the numbers 1 to 3 put in by the constructor; getFieldNumber only reads it.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ClearTgtDeviceErrorRequestSchema() 
        {
            fieldMap.put("tgtKey",1);
            fieldMap.put("tgtDevKey",2);
            fieldMap.put("clearAllDevices",3);
        }

        public ClearTgtDeviceErrorRequest newMessage()
        {
            return new ClearTgtDeviceErrorRequest();
        }

        public Class<ClearTgtDeviceErrorRequest> typeClass()
        {
            return ClearTgtDeviceErrorRequest.class;
        }

        public String messageName()
        {
            return ClearTgtDeviceErrorRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ClearTgtDeviceErrorRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema) {
            return schema;
        }

        protected <T> void onMerge(T owner, Object value, Object oldVal, Object newVal) {
        }

        public boolean isInitialized(ClearTgtDeviceErrorRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, ClearTgtDeviceErrorRequest message) throws IOException
        {
            // Loops until readFieldNumber yields 0, the end-of-message marker, and then returns.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Nested keys are merged into any object already present, so a key that
                        // appears twice in the stream is combined rather than replaced.
                        message.tgtKey = (TgtKey)input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;

                    case 2:
                        message.tgtDevKey = (DevKey)input.mergeObject(message.tgtDevKey, DevKey.getSchema());
                        break;

                    case 3:
                        // Unlike the nested keys, the flag is simply overwritten, so the last
                        // value read wins; onMerge is an empty hook called just before the
                        // assignment.
                        Boolean _clearAllDevices = input.readBool();
                        onMerge(message,number,message.clearAllDevices,_clearAllDevices);
                        message.clearAllDevices = _clearAllDevices;
                        break;

                    default:
                        // Fields other than 1 to 3 are handed back to the input to be skipped.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, ClearTgtDeviceErrorRequest message) throws IOException
        {
            if(message.tgtKey != null) // optional 
                output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

            if(message.tgtDevKey != null) // optional 
                output.writeObject(2, message.tgtDevKey, DevKey.getSchema(), false);

            // The null check comes before writeBool unboxes the value, so a null flag is left out
            // instead of throwing.
            if(message.clearAllDevices != null) // optional 
                output.writeBool(3, message.clearAllDevices, false);

        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "tgtDevKey";
                case 3: return "clearAllDevices";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name yields 0, a number that no field uses.
            return number == null ? 0 : number.intValue();
        }
    }

}
