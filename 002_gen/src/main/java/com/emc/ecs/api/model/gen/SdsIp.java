/*
 * Pairs one IP address string with its role and serializes the pair with protostuff under tags 1
 * and 2. Sds keeps a list of these and encodes each one as a nested message through getSchema. It
 * can also be serialized on its own through Externalizable and GraphIOUtil, with the same static
 * schema. Unlike the other messages here, it has no base class.
 */
package com.emc.ecs.api.model.gen;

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

/**
 * One IP address of an SDS and its role.
 */
@SuppressWarnings("serial")
public class SdsIp implements Externalizable, Message<SdsIp>
{

    public static Schema<SdsIp> getSchema()
    {
        return SCHEMA;
    }

    public static SdsIp getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with both fields null; setters would change it for every caller.
     */
    static final SdsIp DEFAULT_INSTANCE = new SdsIp();

    String ip;
    /**
     * Written as the enum's number field under tag 2 and rebuilt through SdsIpRole.valueOf on
     * read.
     */
    SdsIpRole role;

    public SdsIp()
    {
        
    }

    // getters and setters

    // ip

    public String getIp()
    {
        return ip;
    }

    public SdsIp setIp(String ip)
    {
        this.ip = ip;
        return this;
    }

    // role

    public SdsIpRole getRole()
    {
        return role;
    }

    public SdsIp setRole(SdsIpRole role)
    {
        this.role = role;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited graph message into this instance; fields missing from the
        // stream keep their values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SdsIp> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Single schema instance; Sds gets it through getSchema for every list element it reads or
     * writes.
     */
    static final Schema<SdsIp> SCHEMA = new SdsIpSchema();

    public static class SdsIpSchema implements Schema<SdsIp>
    {

        /**
         * Name-to-tag table, kept in step with getFieldName and the cases in mergeFrom and
         * writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SdsIpSchema()
        {
            fieldMap.put("ip", 1);
            fieldMap.put("role", 2);
        }

        /**
         * Supplies the fresh object when Sds reads each tag-5 element through mergeObject(null,
         * ...).
         */
        public SdsIp newMessage()
        {
            return new SdsIp();
        }

        public Class<SdsIp> typeClass()
        {
            return SdsIp.class;
        }

        public String messageName()
        {
            return SdsIp.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SdsIp.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(SdsIp message)
        {
            return true;
        }

        public void mergeFrom(Input input, SdsIp message) throws IOException
        {
            // Reads tags until readFieldNumber returns 0, the end of this nested message; a
            // repeated tag overwrites the earlier value.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        message.ip = input.readString();
                        break;
                    case 2:
                        message.role = SdsIpRole.valueOf(input.readEnum());
                        break;
                    default:
                        // Tags other than 0 to 2 go to the input's unknown-field handling and are
                        // not stored.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, SdsIp message) throws IOException
        {
            // Only non-null fields are written, so an SdsIp with neither field set encodes as an
            // empty nested message.
            if(message.ip != null)
                output.writeString(1, message.ip, false);
            if(message.role != null)
                output.writeEnum(2, message.role.number, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "ip";
                case 2: return "role";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, which no field uses as a tag.
            return number == null ? 0 : number.intValue();
        }
    }
}
