/*
 * Holds one fault set record (its id, its name and the id of the protection domain it belongs to)
 * and converts it to and from protostuff's numbered binary form. The nested FaultSetSchema does
 * the work: writeTo emits each non-null field under its fixed number, and mergeFrom reads numbered
 * fields back until readFieldNumber gives the end marker 0. Java serialization goes through the
 * same schema with a length prefix, so both paths encode the fields the same way. The numbers 1 to
 * 3 appear in four places in the schema (field map, mergeFrom, writeTo, getFieldName) and must
 * stay in step.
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
 * A fault set of a protection domain: SDSs that may fail together.
 */
@SuppressWarnings("serial")
public class FaultSet extends AbstractHandled implements Externalizable, Message<FaultSet>
{

    public static Schema<FaultSet> getSchema()
    {
        return SCHEMA;
    }

    public static FaultSet getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One instance shared by every caller of getDefaultInstance; because the setters change it in
     * place, a change made through one caller is seen by all.
     */
    static final FaultSet DEFAULT_INSTANCE = new FaultSet();

    /**
     * Null means unset: writeTo leaves a null field out of the output, and mergeFrom only assigns
     * fields that are present in the input.
     */
    Long id;
    String name;
    Long protectionDomainId;

    public FaultSet()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    /**
     * Returns this so setters can be chained, as in new FaultSet().setId(7L).setName("fs1").
     */
    public FaultSet setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public FaultSet setName(String name)
    {
        this.name = name;
        return this;
    }

    // protectionDomainId

    public Long getProtectionDomainId()
    {
        return protectionDomainId;
    }

    public FaultSet setProtectionDomainId(Long protectionDomainId)
    {
        this.protectionDomainId = protectionDomainId;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed message and merges it into this object, so fields absent from
        // the input keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<FaultSet> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<FaultSet> SCHEMA = new FaultSetSchema();

    public static class FaultSetSchema implements Schema<FaultSet>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public FaultSetSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("protectionDomainId", 3);
        }

        public FaultSet newMessage()
        {
            return new FaultSet();
        }

        public Class<FaultSet> typeClass()
        {
            return FaultSet.class;
        }

        public String messageName()
        {
            return FaultSet.class.getSimpleName();
        }

        public String messageFullName()
        {
            return FaultSet.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(FaultSet message)
        {
            return true;
        }

        public void mergeFrom(Input input, FaultSet message) throws IOException
        {
            // Loops until readFieldNumber returns 0, the end of the message; a field number seen
            // twice overwrites the earlier value, and an unlisted number such as 9 goes to
            // handleUnknownField instead of being stored.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        message.id = input.readUInt64();
                        break;
                    case 2:
                        message.name = input.readString();
                        break;
                    case 3:
                        message.protectionDomainId = input.readUInt64();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, FaultSet message) throws IOException
        {
            // Null fields are skipped, so reading these bytes into a fresh FaultSet gives null for
            // them again.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.protectionDomainId != null)
                output.writeUInt64(3, message.protectionDomainId, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "protectionDomainId";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }
}
