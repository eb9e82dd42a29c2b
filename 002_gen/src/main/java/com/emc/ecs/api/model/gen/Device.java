/*
 * A Device message holding an id and name, the ids of its SDS and storage pool, two path names,
 * two capacities in KB and two enum states, encoded with Protostuff through the shared SCHEMA. Ids
 * are written as unsigned 64-bit varints, capacities as signed 64-bit values, and the states as
 * their enum numbers. Java serialization in readExternal and writeExternal goes through the same
 * schema as a length-delimited message. Extending AbstractHandled makes getHandle return the
 * Device class with this id.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.AbstractHandled;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * A device of an SDS that gives capacity to a storage pool.
 */
@SuppressWarnings("serial")
public class Device extends AbstractHandled implements Externalizable, Message<Device>
{

    public static Schema<Device> getSchema()
    {
        return SCHEMA;
    }

    public static Device getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Created before SCHEMA is assigned during class initialization, which works because the
     * constructor uses nothing static.
     */
    static final Device DEFAULT_INSTANCE = new Device();

    /**
     * Package-private so DeviceSchema sets them directly; null means the field was absent and it
     * is not written back.
     */
    Long id;
    String name;
    Long sdsId;
    Long storagePoolId;
    String deviceCurrentPathname;
    String deviceOriginalPathname;
    Long capacityLimitInKb;
    Long maxCapacityInKb;
    /**
     * Both states are enum values decoded by number; either may be null when unset or when the
     * number is unknown.
     */
    DeviceState deviceState;
    ErrorState errorState;

    public Device()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        // Implements Handled.getId. AbstractHandled.getHandle builds the handle from this value,
        // so a Device without an id gets a handle with a null id.
        return id;
    }

    /**
     * Like every setter here, it returns this for chaining.
     */
    public Device setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public Device setName(String name)
    {
        this.name = name;
        return this;
    }

    // sdsId

    public Long getSdsId()
    {
        return sdsId;
    }

    public Device setSdsId(Long sdsId)
    {
        this.sdsId = sdsId;
        return this;
    }

    // storagePoolId

    public Long getStoragePoolId()
    {
        return storagePoolId;
    }

    public Device setStoragePoolId(Long storagePoolId)
    {
        this.storagePoolId = storagePoolId;
        return this;
    }

    // deviceCurrentPathname

    public String getDeviceCurrentPathname()
    {
        return deviceCurrentPathname;
    }

    public Device setDeviceCurrentPathname(String deviceCurrentPathname)
    {
        this.deviceCurrentPathname = deviceCurrentPathname;
        return this;
    }

    // deviceOriginalPathname

    public String getDeviceOriginalPathname()
    {
        return deviceOriginalPathname;
    }

    public Device setDeviceOriginalPathname(String deviceOriginalPathname)
    {
        this.deviceOriginalPathname = deviceOriginalPathname;
        return this;
    }

    // capacityLimitInKb

    public Long getCapacityLimitInKb()
    {
        return capacityLimitInKb;
    }

    public Device setCapacityLimitInKb(Long capacityLimitInKb)
    {
        this.capacityLimitInKb = capacityLimitInKb;
        return this;
    }

    // maxCapacityInKb

    public Long getMaxCapacityInKb()
    {
        return maxCapacityInKb;
    }

    public Device setMaxCapacityInKb(Long maxCapacityInKb)
    {
        this.maxCapacityInKb = maxCapacityInKb;
        return this;
    }

    // deviceState

    public DeviceState getDeviceState()
    {
        return deviceState;
    }

    public Device setDeviceState(DeviceState deviceState)
    {
        this.deviceState = deviceState;
        return this;
    }

    // errorState

    public ErrorState getErrorState()
    {
        return errorState;
    }

    public Device setErrorState(ErrorState errorState)
    {
        this.errorState = errorState;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so fields missing from the stream keep their current values
        // rather than being cleared.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes a length prefix before the message so readExternal stops at its end.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<Device> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<Device> SCHEMA = new DeviceSchema();

    public static class DeviceSchema implements Schema<Device>
    {

        /**
         * Maps a field name to its number; filled in the constructor and read by getFieldNumber.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public DeviceSchema()
        {
            // The numbers 1 to 10 must match mergeFrom, writeTo and getFieldName; a mismatch sends
            // values into the wrong field.
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("sdsId", 3);
            fieldMap.put("storagePoolId", 4);
            fieldMap.put("deviceCurrentPathname", 5);
            fieldMap.put("deviceOriginalPathname", 6);
            fieldMap.put("capacityLimitInKb", 7);
            fieldMap.put("maxCapacityInKb", 8);
            fieldMap.put("deviceState", 9);
            fieldMap.put("errorState", 10);
        }

        /**
         * Gives an empty Device for Protostuff to fill through mergeFrom.
         */
        public Device newMessage()
        {
            return new Device();
        }

        public Class<Device> typeClass()
        {
            return Device.class;
        }

        public String messageName()
        {
            return Device.class.getSimpleName();
        }

        public String messageFullName()
        {
            return Device.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(Device message)
        {
            // No field is required, so even an empty Device counts as complete.
            return true;
        }

        public void mergeFrom(Input input, Device message) throws IOException
        {
            // Reads field numbers one by one until 0, which ends the message; each number picks
            // the field to fill.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Read as unsigned 64-bit, matching writeUInt64 in writeTo; id, sdsId and
                        // storagePoolId all use this pair.
                        message.id = input.readUInt64();
                        break;
                    case 2:
                        message.name = input.readString();
                        break;
                    case 3:
                        message.sdsId = input.readUInt64();
                        break;
                    case 4:
                        message.storagePoolId = input.readUInt64();
                        break;
                    case 5:
                        message.deviceCurrentPathname = input.readString();
                        break;
                    case 6:
                        message.deviceOriginalPathname = input.readString();
                        break;
                    case 7:
                        // Capacities use plain signed 64-bit encoding, unlike the ids.
                        message.capacityLimitInKb = input.readInt64();
                        break;
                    case 8:
                        message.maxCapacityInKb = input.readInt64();
                        break;
                    case 9:
                        // readEnum gives the number, and DeviceState.valueOf returns null for
                        // numbers it does not know, so the field ends up null rather than failing.
                        message.deviceState = DeviceState.valueOf(input.readEnum());
                        break;
                    case 10:
                        message.errorState = ErrorState.valueOf(input.readEnum());
                        break;
                    default:
                        // Other numbers go to the Input's handleUnknownField, and the loop
                        // continues with the next field.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, Device message) throws IOException
        {
            // Each field is written only when set, under the same number mergeFrom reads; false
            // marks it as not repeated.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.sdsId != null)
                output.writeUInt64(3, message.sdsId, false);
            if(message.storagePoolId != null)
                output.writeUInt64(4, message.storagePoolId, false);
            if(message.deviceCurrentPathname != null)
                output.writeString(5, message.deviceCurrentPathname, false);
            if(message.deviceOriginalPathname != null)
                output.writeString(6, message.deviceOriginalPathname, false);
            if(message.capacityLimitInKb != null)
                output.writeInt64(7, message.capacityLimitInKb, false);
            if(message.maxCapacityInKb != null)
                output.writeInt64(8, message.maxCapacityInKb, false);
            if(message.deviceState != null)
                output.writeEnum(9, message.deviceState.number, false);
            if(message.errorState != null)
                output.writeEnum(10, message.errorState.number, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "sdsId";
                case 4: return "storagePoolId";
                case 5: return "deviceCurrentPathname";
                case 6: return "deviceOriginalPathname";
                case 7: return "capacityLimitInKb";
                case 8: return "maxCapacityInKb";
                case 9: return "deviceState";
                case 10: return "errorState";
                // Numbers with no field give null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name gives 0, the number that mergeFrom treats as the end.
            return number == null ? 0 : number.intValue();
        }
    }
}
