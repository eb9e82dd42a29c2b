/*
 * Holds a host name or IP string and its SdsIpRole, and carries them through protostuff and Java
 * serialization. The nested schema, held once in SCHEMA, reads fields 1 and 2 in mergeFrom and
 * writes them in writeTo. It also maps field names to numbers and back for lookups. readExternal
 * and writeExternal both hand the object to GraphIOUtil with that schema, so Java serialization
 * uses the same field encoding. Both fields must be set before writing, or writeTo throws.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.SdsIpRole;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * An IP address or host name of a target (SDS) and its role. Both fields are required.
 */
public class TgtHostName implements Externalizable, Message<TgtHostName>
{

    public static Schema<TgtHostName> getSchema()
    {
        return SCHEMA;
    }

    public static TgtHostName getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * A shared empty instance. The constructor never reads SCHEMA, so building this before SCHEMA
     * is assigned below works.
     */
    static final TgtHostName DEFAULT_INSTANCE = new TgtHostName();

    String hostName;
    SdsIpRole role;

    /**
     * Java serialization needs this public no-arg constructor to create the instance that
     * readExternal then fills. newMessage uses it too.
     */
    public TgtHostName()
    {
        
    }

    public TgtHostName(
            String hostName,
            SdsIpRole role
    )
    {
        this.hostName = hostName;
        this.role = role;
    }

    // getters and setters

    // hostName

    public String getHostName()
    {
        return hostName;
    }

    public TgtHostName setHostName(String hostName)
    {
        this.hostName = hostName;
        return this;
    }

    // role

    public SdsIpRole getRole()
    {
        return role;
    }

    public TgtHostName setRole(SdsIpRole role)
    {
        this.role = role;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so any field missing from the stream keeps the value it already
        // had.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<TgtHostName> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<TgtHostName> SCHEMA = new TgtHostNameSchema();

    public static class TgtHostNameSchema implements Schema<TgtHostName>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public TgtHostNameSchema()
        {
            fieldMap.put("hostName", 1);
            fieldMap.put("role", 2);
        }

        public TgtHostName newMessage()
        {
            return new TgtHostName();
        }

        public Class<TgtHostName> typeClass()
        {
            return TgtHostName.class;
        }

        public String messageName()
        {
            return TgtHostName.class.getSimpleName();
        }

        public String messageFullName()
        {
            return TgtHostName.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Hook called with the old and new value of each field just before mergeFrom stores it. It
         * does nothing here, but a subclass of this schema can override it to see changes.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(TgtHostName message)
        {
            return message.hostName != null && message.role != null;
        }

        public void mergeFrom(Input input, TgtHostName message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0 at the end of the message. The
            // loop has no other exit except an exception.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        String hostName = input.readString();
                        onMerge(message, number, message.hostName, hostName);
                        message.hostName = hostName;
                        break;
                    case 2:
                        // The enum travels as its number, and whatever SdsIpRole.valueOf returns
                        // for it is stored. A null there would make isInitialized false.
                        SdsIpRole role = SdsIpRole.valueOf(input.readEnum());
                        onMerge(message, number, message.role, role);
                        message.role = role;
                        break;
                    default:
                        // Skips a field this schema doesn't know, such as field 3, instead of
                        // failing.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, TgtHostName message) throws IOException
        {
            if(message.hostName == null)
                throw new UninitializedMessageException(message);
            output.writeString(1, message.hostName, false);

            // hostName is already in the output when role is checked, so a missing role fails
            // after field 1 has been written.
            if(message.role == null)
                throw new UninitializedMessageException(message);
            output.writeEnum(2, message.role.number, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "hostName";
                case 2: return "role";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names not in fieldMap give 0, which no field uses. For example, "role" gives 2 and
            // "port" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

}
