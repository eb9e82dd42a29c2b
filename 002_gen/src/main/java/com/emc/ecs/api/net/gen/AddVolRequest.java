/*
 * Describes one volume to create (its name, target pool key, size, type and two flags) and encodes
 * it as protostuff fields 1 to 6. Every field is a nullable object type, so null stands for
 * absent: writeTo skips it, and mergeFrom sets only the fields present in the input. The pool key
 * is a nested message read and written with SPKey's schema. The type travels as its enum number,
 * and the remaining fields are scalar varint fields. Java serialization through readExternal and
 * writeExternal delegates to the same schema.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.gen.VolumeType;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to add a volume to a storage pool. The size is in MB; bUseRmcache null leaves the pool's setting.
 */
public class AddVolRequest implements Request, Externalizable, Message<AddVolRequest>
{

    public static Schema<AddVolRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddVolRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with every field null, handed out by getDefaultInstance. Setters change it
     * in place.
     */
    static final AddVolRequest DEFAULT_INSTANCE = new AddVolRequest();

    String name;
    SPKey spKey;
    /**
     * Size in megabytes as a signed 32-bit value, so the largest size it can state is
     * Integer.MAX_VALUE MB. For example, 10240 means 10 GB in binary units.
     */
    Integer volSizeInMb;
    VolumeType volumeType;
    /**
     * Declared as Boolean rather than boolean so that an unset flag can be told apart from false.
     * A null flag is not written at all, while false is written as field 5 with the value false.
     */
    Boolean isObfuscated;
    Boolean bUseRmcache;

    /**
     * Required for Externalizable and used by newMessage. Leaves every field null.
     */
    public AddVolRequest()
    {
        
    }

    // getters and setters

    // name

    public String getName()
    {
        return name;
    }

    public AddVolRequest setName(String name)
    {
        this.name = name;
        return this;
    }

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    public AddVolRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // volSizeInMb

    public Integer getVolSizeInMb()
    {
        return volSizeInMb;
    }

    public AddVolRequest setVolSizeInMb(Integer volSizeInMb)
    {
        this.volSizeInMb = volSizeInMb;
        return this;
    }

    // volumeType

    public VolumeType getVolumeType()
    {
        return volumeType;
    }

    public AddVolRequest setVolumeType(VolumeType volumeType)
    {
        this.volumeType = volumeType;
        return this;
    }

    // isObfuscated

    public Boolean getIsObfuscated()
    {
        return isObfuscated;
    }

    public AddVolRequest setIsObfuscated(Boolean isObfuscated)
    {
        this.isObfuscated = isObfuscated;
        return this;
    }

    // bUseRmcache

    public Boolean getBUseRmcache()
    {
        return bUseRmcache;
    }

    public AddVolRequest setBUseRmcache(Boolean bUseRmcache)
    {
        this.bUseRmcache = bUseRmcache;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this instance, so fields missing from the stream keep their current values
        // rather than being reset.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddVolRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddVolRequest> SCHEMA = new AddVolRequestSchema();

    public static class AddVolRequestSchema implements Schema<AddVolRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddVolRequestSchema()
        {
            fieldMap.put("name", 1);
            fieldMap.put("spKey", 2);
            fieldMap.put("volSizeInMb", 3);
            fieldMap.put("volumeType", 4);
            fieldMap.put("isObfuscated", 5);
            fieldMap.put("bUseRmcache", 6);
        }

        public AddVolRequest newMessage()
        {
            return new AddVolRequest();
        }

        public Class<AddVolRequest> typeClass()
        {
            return AddVolRequest.class;
        }

        public String messageName()
        {
            return AddVolRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddVolRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Called by mergeFrom for every scalar and enum field but not for spKey, which goes
         * through mergeObject. It does nothing here.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddVolRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, AddVolRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        String name = input.readString();
                        onMerge(message, number, message.name, name);
                        message.name = name;
                        break;
                    case 2:
                        // mergeObject merges into the existing SPKey or creates one when the field
                        // is null. Reading into a reused request therefore combines the pool keys
                        // rather than replacing the old one.
                        message.spKey = input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 3:
                        Integer volSizeInMb = input.readInt32();
                        onMerge(message, number, message.volSizeInMb, volSizeInMb);
                        message.volSizeInMb = volSizeInMb;
                        break;
                    case 4:
                        // valueOf turns the wire number back into a VolumeType, matching writeTo's
                        // use of volumeType.number.
                        VolumeType volumeType = VolumeType.valueOf(input.readEnum());
                        onMerge(message, number, message.volumeType, volumeType);
                        message.volumeType = volumeType;
                        break;
                    case 5:
                        Boolean isObfuscated = input.readBool();
                        onMerge(message, number, message.isObfuscated, isObfuscated);
                        message.isObfuscated = isObfuscated;
                        break;
                    case 6:
                        // Set only when the sender wrote field 6. Otherwise the field keeps its
                        // prior value, which is null on a fresh instance.
                        Boolean bUseRmcache = input.readBool();
                        onMerge(message, number, message.bUseRmcache, bUseRmcache);
                        message.bUseRmcache = bUseRmcache;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddVolRequest message) throws IOException
        {
            // Fields go out in number order from 1 to 6, and each null field is skipped. A request
            // with no fields set serializes to no fields at all.
            if(message.name != null)
                output.writeString(1, message.name, false);
            if(message.spKey != null)
                output.writeObject(2, message.spKey, SPKey.getSchema(), false);
            if(message.volSizeInMb != null)
                output.writeInt32(3, message.volSizeInMb, false);
            // Writes the enum's number, which mergeFrom maps back with VolumeType.valueOf.
            // Renumbering a constant would change how stored requests read back.
            if(message.volumeType != null)
                output.writeEnum(4, message.volumeType.number, false);
            if(message.isObfuscated != null)
                output.writeBool(5, message.isObfuscated, false);
            if(message.bUseRmcache != null)
                output.writeBool(6, message.bUseRmcache, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "name";
                case 2: return "spKey";
                case 3: return "volSizeInMb";
                case 4: return "volumeType";
                case 5: return "isObfuscated";
                case 6: return "bUseRmcache";
                default: return null;
            }
        }

        /**
         * Looks the name up in fieldMap. A name that is absent, including one in the wrong case
         * such as "spkey", gives 0.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
