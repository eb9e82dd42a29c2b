/*
 * Holds one protection domain record (ids, name, state and three pairs of on/off flag and rate for
 * network throttling) and converts it to and from protostuff's numbered binary form. The nested
 * ProtectionDomainSchema writes each non-null field under numbers 1 to 10, and mergeFrom reads
 * them back by number until the end marker 0; readExternal and writeExternal reuse that schema
 * with a length prefix. Each flag and its rate are separate fields, written and read
 * independently, so nothing here keeps them consistent. Numbers are repeated in the field map,
 * mergeFrom, writeTo and getFieldName, and must match in all four.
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
 * A protection domain of the system. A throttling value of null means unlimited.
 */
@SuppressWarnings("serial")
public class ProtectionDomain extends AbstractHandled implements Externalizable, Message<ProtectionDomain>
{

    public static Schema<ProtectionDomain> getSchema()
    {
        return SCHEMA;
    }

    public static ProtectionDomain getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One instance shared by every caller of getDefaultInstance; a setter called on it changes it
     * for all.
     */
    static final ProtectionDomain DEFAULT_INSTANCE = new ProtectionDomain();

    /**
     * All fields are boxed so that null can stand for unset; writeTo leaves null fields out and
     * mergeFrom only assigns fields found in the input.
     */
    Long id;
    String name;
    Long systemId;
    /**
     * Sent as its number field and rebuilt through ProtectionDomainState.valueOf when read.
     */
    ProtectionDomainState protectionDomainState;
    /**
     * The enabled flag and the matching rate are independent fields, so a message may carry one
     * without the other.
     */
    Boolean rebuildNetworkThrottlingEnabled;
    /**
     * Rates are Java ints written with writeInt32, so their range is that of a signed 32-bit
     * integer.
     */
    Integer rebuildNetworkThrottlingInKbps;
    Boolean rebalanceNetworkThrottlingEnabled;
    Integer rebalanceNetworkThrottlingInKbps;
    Boolean overallIoNetworkThrottlingEnabled;
    Integer overallIoNetworkThrottlingInKbps;

    public ProtectionDomain()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    /**
     * Setters return this so calls can be chained, as in new
     * ProtectionDomain().setId(1L).setName("pd1").
     */
    public ProtectionDomain setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public ProtectionDomain setName(String name)
    {
        this.name = name;
        return this;
    }

    // systemId

    public Long getSystemId()
    {
        return systemId;
    }

    public ProtectionDomain setSystemId(Long systemId)
    {
        this.systemId = systemId;
        return this;
    }

    // protectionDomainState

    public ProtectionDomainState getProtectionDomainState()
    {
        return protectionDomainState;
    }

    public ProtectionDomain setProtectionDomainState(ProtectionDomainState protectionDomainState)
    {
        this.protectionDomainState = protectionDomainState;
        return this;
    }

    // rebuildNetworkThrottlingEnabled

    public Boolean getRebuildNetworkThrottlingEnabled()
    {
        return rebuildNetworkThrottlingEnabled;
    }

    public ProtectionDomain setRebuildNetworkThrottlingEnabled(Boolean rebuildNetworkThrottlingEnabled)
    {
        this.rebuildNetworkThrottlingEnabled = rebuildNetworkThrottlingEnabled;
        return this;
    }

    // rebuildNetworkThrottlingInKbps

    public Integer getRebuildNetworkThrottlingInKbps()
    {
        return rebuildNetworkThrottlingInKbps;
    }

    public ProtectionDomain setRebuildNetworkThrottlingInKbps(Integer rebuildNetworkThrottlingInKbps)
    {
        this.rebuildNetworkThrottlingInKbps = rebuildNetworkThrottlingInKbps;
        return this;
    }

    // rebalanceNetworkThrottlingEnabled

    public Boolean getRebalanceNetworkThrottlingEnabled()
    {
        return rebalanceNetworkThrottlingEnabled;
    }

    public ProtectionDomain setRebalanceNetworkThrottlingEnabled(Boolean rebalanceNetworkThrottlingEnabled)
    {
        this.rebalanceNetworkThrottlingEnabled = rebalanceNetworkThrottlingEnabled;
        return this;
    }

    // rebalanceNetworkThrottlingInKbps

    public Integer getRebalanceNetworkThrottlingInKbps()
    {
        return rebalanceNetworkThrottlingInKbps;
    }

    public ProtectionDomain setRebalanceNetworkThrottlingInKbps(Integer rebalanceNetworkThrottlingInKbps)
    {
        this.rebalanceNetworkThrottlingInKbps = rebalanceNetworkThrottlingInKbps;
        return this;
    }

    // overallIoNetworkThrottlingEnabled

    public Boolean getOverallIoNetworkThrottlingEnabled()
    {
        return overallIoNetworkThrottlingEnabled;
    }

    public ProtectionDomain setOverallIoNetworkThrottlingEnabled(Boolean overallIoNetworkThrottlingEnabled)
    {
        this.overallIoNetworkThrottlingEnabled = overallIoNetworkThrottlingEnabled;
        return this;
    }

    // overallIoNetworkThrottlingInKbps

    public Integer getOverallIoNetworkThrottlingInKbps()
    {
        return overallIoNetworkThrottlingInKbps;
    }

    public ProtectionDomain setOverallIoNetworkThrottlingInKbps(Integer overallIoNetworkThrottlingInKbps)
    {
        this.overallIoNetworkThrottlingInKbps = overallIoNetworkThrottlingInKbps;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object; fields the stream does not carry keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes a length prefix and then the fields through SCHEMA, the form readExternal
        // expects.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ProtectionDomain> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * The one schema instance behind getSchema, cachedSchema and both Java serialization methods.
     */
    static final Schema<ProtectionDomain> SCHEMA = new ProtectionDomainSchema();

    public static class ProtectionDomainSchema implements Schema<ProtectionDomain>
    {

        /**
         * Maps the ten property names to their field numbers; filled once in the constructor and
         * only read afterwards.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public ProtectionDomainSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("systemId", 3);
            fieldMap.put("protectionDomainState", 4);
            fieldMap.put("rebuildNetworkThrottlingEnabled", 5);
            fieldMap.put("rebuildNetworkThrottlingInKbps", 6);
            fieldMap.put("rebalanceNetworkThrottlingEnabled", 7);
            fieldMap.put("rebalanceNetworkThrottlingInKbps", 8);
            fieldMap.put("overallIoNetworkThrottlingEnabled", 9);
            fieldMap.put("overallIoNetworkThrottlingInKbps", 10);
        }

        public ProtectionDomain newMessage()
        {
            // Gives a fresh ProtectionDomain with every field null, for the library to fill
            // through mergeFrom.
            return new ProtectionDomain();
        }

        public Class<ProtectionDomain> typeClass()
        {
            return ProtectionDomain.class;
        }

        public String messageName()
        {
            // messageName gives the short class name, ProtectionDomain, while messageFullName
            // gives the package-qualified name.
            return ProtectionDomain.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ProtectionDomain.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            // Returns the given schema unchanged, so no other schema is substituted for referenced
            // types.
            return schema;
        }

        public boolean isInitialized(ProtectionDomain message)
        {
            // No field is required, so any message, even one with every field null, is accepted.
            return true;
        }

        public void mergeFrom(Input input, ProtectionDomain message) throws IOException
        {
            // Reads field numbers one after another until readFieldNumber returns 0 at the end of
            // the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Both ids are read as unsigned 64-bit values into Java longs.
                        message.id = input.readUInt64();
                        break;
                    case 2:
                        message.name = input.readString();
                        break;
                    case 3:
                        message.systemId = input.readUInt64();
                        break;
                    case 4:
                        // readEnum returns the number written by writeTo, and
                        // ProtectionDomainState.valueOf turns it back into a constant.
                        message.protectionDomainState = ProtectionDomainState.valueOf(input.readEnum());
                        break;
                    case 5:
                        // Flags and rates are assigned one by one as their numbers arrive, so if
                        // field 6 comes twice the second rate replaces the first.
                        message.rebuildNetworkThrottlingEnabled = input.readBool();
                        break;
                    case 6:
                        message.rebuildNetworkThrottlingInKbps = input.readInt32();
                        break;
                    case 7:
                        message.rebalanceNetworkThrottlingEnabled = input.readBool();
                        break;
                    case 8:
                        message.rebalanceNetworkThrottlingInKbps = input.readInt32();
                        break;
                    case 9:
                        message.overallIoNetworkThrottlingEnabled = input.readBool();
                        break;
                    case 10:
                        message.overallIoNetworkThrottlingInKbps = input.readInt32();
                        break;
                    default:
                        // Any number not listed above, such as 11, goes to handleUnknownField and
                        // is not stored.
                        input.handleUnknownField(number, this);
                }
            }
        }

        /**
         * Emits fields in ascending number order, skipping nulls; a domain with only id and name
         * set writes just fields 1 and 2.
         */
        public void writeTo(Output output, ProtectionDomain message) throws IOException
        {
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.systemId != null)
                output.writeUInt64(3, message.systemId, false);
            if(message.protectionDomainState != null)
                output.writeEnum(4, message.protectionDomainState.number, false);
            if(message.rebuildNetworkThrottlingEnabled != null)
                output.writeBool(5, message.rebuildNetworkThrottlingEnabled, false);
            if(message.rebuildNetworkThrottlingInKbps != null)
                output.writeInt32(6, message.rebuildNetworkThrottlingInKbps, false);
            if(message.rebalanceNetworkThrottlingEnabled != null)
                output.writeBool(7, message.rebalanceNetworkThrottlingEnabled, false);
            if(message.rebalanceNetworkThrottlingInKbps != null)
                output.writeInt32(8, message.rebalanceNetworkThrottlingInKbps, false);
            if(message.overallIoNetworkThrottlingEnabled != null)
                output.writeBool(9, message.overallIoNetworkThrottlingEnabled, false);
            if(message.overallIoNetworkThrottlingInKbps != null)
                output.writeInt32(10, message.overallIoNetworkThrottlingInKbps, false);
        }

        /**
         * Reverse of the field map: getFieldName(8) gives rebalanceNetworkThrottlingInKbps, and 0
         * or 11 give null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "systemId";
                case 4: return "protectionDomainState";
                case 5: return "rebuildNetworkThrottlingEnabled";
                case 6: return "rebuildNetworkThrottlingInKbps";
                case 7: return "rebalanceNetworkThrottlingEnabled";
                case 8: return "rebalanceNetworkThrottlingInKbps";
                case 9: return "overallIoNetworkThrottlingEnabled";
                case 10: return "overallIoNetworkThrottlingInKbps";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Exact, case-sensitive lookup: getFieldNumber("systemId") is 3, while "systemid" or
            // any unknown name gives 0.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }
}
