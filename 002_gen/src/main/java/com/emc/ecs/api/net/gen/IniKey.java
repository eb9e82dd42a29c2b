/*
 * Holds four optional fields and converts them to and from the protostuff wire format through the
 * nested schema as fields 1 to 4: iniId as an unsigned 64-bit value, iniIp as a signed 32-bit
 * value, and name and guid as strings. Setters return the instance so that calls can be chained.
 * Java serialization runs through GraphIOUtil with the shared static SCHEMA. No field is required:
 * isInitialized always returns true, and writeTo writes only the fields that are set.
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

public class IniKey implements Externalizable, Message<IniKey>
{


    public static Schema<IniKey> getSchema()
    {
        return SCHEMA;
    }

    public static IniKey getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance, with all four fields null.
     */
    static final IniKey DEFAULT_INSTANCE = new IniKey();

    Long iniId;
    Integer iniIp;
    String name;
    String guid;

    /**
     * Public no-argument constructor required by Externalizable; every field starts as null.
     */
    public IniKey()
    {
        
    }

    // getters and setters

    // iniId

    public Long getIniId()
    {
        return iniId;
    }

    /**
     * Setters return this, so a key can be built in one expression, such as new
     * IniKey().setIniId(7L).setName("x").
     */
    public IniKey setIniId(Long iniId)
    {
        this.iniId = iniId;
        return this;
    }

    // iniIp

    public Integer getIniIp()
    {
        return iniIp;
    }

    public IniKey setIniIp(Integer iniIp)
    {
        this.iniIp = iniIp;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public IniKey setName(String name)
    {
        this.name = name;
        return this;
    }

    // guid

    public String getGuid()
    {
        return guid;
    }

    public IniKey setGuid(String guid)
    {
        this.guid = guid;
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

    public Schema<IniKey> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<IniKey> SCHEMA = new IniKeySchema();

    public static class IniKeySchema implements Schema<IniKey>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public IniKeySchema()
        {
            fieldMap.put("iniId", 1);
            fieldMap.put("iniIp", 2);
            fieldMap.put("name", 3);
            fieldMap.put("guid", 4);
        }

        public IniKey newMessage()
        {
            return new IniKey();
        }

        public Class<IniKey> typeClass()
        {
            return IniKey.class;
        }

        public String messageName()
        {
            return IniKey.class.getSimpleName();
        }

        public String messageFullName()
        {
            return IniKey.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue) {}

        public boolean isInitialized(IniKey message)
        {
            // All fields are optional, so even an empty key counts as initialized.
            return true;
        }

        public void mergeFrom(Input input, IniKey message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0 at the end of the message;
            // because of the switch, fields may arrive in any order.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Read as an unsigned 64-bit varint, matching writeUInt64 in writeTo.
                        Long iniId = input.readUInt64();
                        // onMerge gets each old and new value before the assignment; in this
                        // schema it does nothing.
                        onMerge(message, number, message.iniId, iniId);
                        
                        // Fields absent from the input keep their previous values, while a field
                        // that is present replaces the old one: merging only name into a key with
                        // iniId 7 leaves iniId at 7.
                        message.iniId = iniId;
                        break;
                    case 2:
                        // Read as a signed 32-bit varint, matching writeInt32 in writeTo.
                        Integer iniIp = input.readInt32();
                        onMerge(message, number, message.iniIp, iniIp);
                        
                        message.iniIp = iniIp;
                        break;
                    case 3:
                        String name = input.readString();
                        onMerge(message, number, message.name, name);
                        
                        message.name = name;
                        break;
                    case 4:
                        String guid = input.readString();
                        onMerge(message, number, message.guid, guid);
                        
                        message.guid = guid;
                        break;
                    default:
                        // Numbers outside 1 to 4 are handed back to the input and not stored.
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, IniKey message) throws IOException
        {
            // Each field is written only when it is non-null, so a key with just name set produces
            // a single field 3 on the wire.
            if(message.iniId != null)
                output.writeUInt64(1, message.iniId, false);

            if(message.iniIp != null)
                output.writeInt32(2, message.iniIp, false);

            if(message.name != null)
                output.writeString(3, message.name, false);

            if(message.guid != null)
                output.writeString(4, message.guid, false);
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "iniId";
                case 2: return "iniIp";
                case 3: return "name";
                case 4: return "guid";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names other than the four fields give 0, which marks the end of a message and
            // matches none of them.
            return number == null ? 0 : number.intValue();
        }
    }
}
