/*
 * Describes a storage server as nullable fields: ids for the server, its protection domain and its
 * fault set, a list of IP entries, a port, a platform flag, several enum states and RAM read cache
 * settings. The nested schema serializes them with protostuff under tags 1 to 15. Tag 5 is
 * repeated, and each list element is encoded as a nested SdsIp message through SdsIp's own schema.
 * mergeFrom reads tags until the end marker 0, writeTo writes non-null fields in tag order, and
 * Java serialization goes through GraphIOUtil with the same static schema.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A storage server (SDS) of a protection domain, optionally in a fault set.
 */
@SuppressWarnings("serial")
public class Sds extends AbstractHandled implements Externalizable, Message<Sds>
{

    public static Schema<Sds> getSchema()
    {
        return SCHEMA;
    }

    public static Sds getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with every field null; changing it through setters would affect all callers
     * of getDefaultInstance.
     */
    static final Sds DEFAULT_INSTANCE = new Sds();

    Long id;
    String name;
    Long protectionDomainId;
    Long faultSetId;
    /**
     * Null until the first element is added, by addSdsIps or by mergeFrom reading tag 5; the
     * accessors below treat null as an empty list.
     */
    List<SdsIp> sdsIps;
    Integer sdsPort;
    Boolean isOnVmware;
    DrlMode drlMode;
    /**
     * Holds the removal state under tag 9, decoded through RemoveState.valueOf.
     */
    RemoveState sdsState;
    MembershipState membershipState;
    MdmConnectionState mdmConnectionState;
    Boolean rmcacheEnabled;
    /**
     * Sent as int32 under tag 13, as sdsPort is under tag 6.
     */
    Integer rmcacheSizeInKb;
    Boolean rmcacheFrozen;
    RmcacheMemoryAllocationState rmcacheMemoryAllocationState;

    public Sds()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    public Sds setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public Sds setName(String name)
    {
        this.name = name;
        return this;
    }

    // protectionDomainId

    public Long getProtectionDomainId()
    {
        return protectionDomainId;
    }

    public Sds setProtectionDomainId(Long protectionDomainId)
    {
        this.protectionDomainId = protectionDomainId;
        return this;
    }

    // faultSetId

    public Long getFaultSetId()
    {
        return faultSetId;
    }

    public Sds setFaultSetId(Long faultSetId)
    {
        this.faultSetId = faultSetId;
        return this;
    }

    // sdsIps

    public List<SdsIp> getSdsIpsList()
    {
        return sdsIps;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show up here; it
     * replaces any entries already present.
     */
    public Sds setSdsIpsList(List<SdsIp> sdsIps)
    {
        this.sdsIps = sdsIps;
        return this;
    }

    /**
     * Returns null when no list exists; when a list exists, an index outside 0 to size-1 throws
     * from List.get.
     */
    public SdsIp getSdsIps(int index)
    {
        return sdsIps == null ? null : sdsIps.get(index);
    }

    /**
     * Treats a null list as empty, so the count is 0 before any IP is added.
     */
    public int getSdsIpsCount()
    {
        return sdsIps == null ? 0 : sdsIps.size();
    }

    /**
     * Creates an ArrayList on first use and then appends; duplicates are kept, so adding the same
     * SdsIp twice gives a count of 2.
     */
    public Sds addSdsIps(SdsIp sdsIps)
    {
        if(this.sdsIps == null)
            this.sdsIps = new ArrayList<SdsIp>();
        this.sdsIps.add(sdsIps);
        return this;
    }

    // sdsPort

    public Integer getSdsPort()
    {
        return sdsPort;
    }

    public Sds setSdsPort(Integer sdsPort)
    {
        this.sdsPort = sdsPort;
        return this;
    }

    // isOnVmware

    public Boolean getIsOnVmware()
    {
        return isOnVmware;
    }

    public Sds setIsOnVmware(Boolean isOnVmware)
    {
        this.isOnVmware = isOnVmware;
        return this;
    }

    // drlMode

    public DrlMode getDrlMode()
    {
        return drlMode;
    }

    public Sds setDrlMode(DrlMode drlMode)
    {
        this.drlMode = drlMode;
        return this;
    }

    // sdsState

    public RemoveState getSdsState()
    {
        return sdsState;
    }

    public Sds setSdsState(RemoveState sdsState)
    {
        this.sdsState = sdsState;
        return this;
    }

    // membershipState

    public MembershipState getMembershipState()
    {
        return membershipState;
    }

    public Sds setMembershipState(MembershipState membershipState)
    {
        this.membershipState = membershipState;
        return this;
    }

    // mdmConnectionState

    public MdmConnectionState getMdmConnectionState()
    {
        return mdmConnectionState;
    }

    public Sds setMdmConnectionState(MdmConnectionState mdmConnectionState)
    {
        this.mdmConnectionState = mdmConnectionState;
        return this;
    }

    // rmcacheEnabled

    public Boolean getRmcacheEnabled()
    {
        return rmcacheEnabled;
    }

    public Sds setRmcacheEnabled(Boolean rmcacheEnabled)
    {
        this.rmcacheEnabled = rmcacheEnabled;
        return this;
    }

    // rmcacheSizeInKb

    public Integer getRmcacheSizeInKb()
    {
        return rmcacheSizeInKb;
    }

    public Sds setRmcacheSizeInKb(Integer rmcacheSizeInKb)
    {
        this.rmcacheSizeInKb = rmcacheSizeInKb;
        return this;
    }

    // rmcacheFrozen

    public Boolean getRmcacheFrozen()
    {
        return rmcacheFrozen;
    }

    public Sds setRmcacheFrozen(Boolean rmcacheFrozen)
    {
        this.rmcacheFrozen = rmcacheFrozen;
        return this;
    }

    // rmcacheMemoryAllocationState

    public RmcacheMemoryAllocationState getRmcacheMemoryAllocationState()
    {
        return rmcacheMemoryAllocationState;
    }

    public Sds setRmcacheMemoryAllocationState(RmcacheMemoryAllocationState rmcacheMemoryAllocationState)
    {
        this.rmcacheMemoryAllocationState = rmcacheMemoryAllocationState;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited graph message into this object. Because tag 5 appends, reading
        // into an Sds that already has IPs adds to them instead of replacing them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes the delimited graph form that readExternal reads back.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<Sds> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<Sds> SCHEMA = new SdsSchema();

    public static class SdsSchema implements Schema<Sds>
    {

        /**
         * Name-to-tag table for the fifteen fields; it must match getFieldName and the cases in
         * mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SdsSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("protectionDomainId", 3);
            fieldMap.put("faultSetId", 4);
            fieldMap.put("sdsIps", 5);
            fieldMap.put("sdsPort", 6);
            fieldMap.put("isOnVmware", 7);
            fieldMap.put("drlMode", 8);
            fieldMap.put("sdsState", 9);
            fieldMap.put("membershipState", 10);
            fieldMap.put("mdmConnectionState", 11);
            fieldMap.put("rmcacheEnabled", 12);
            fieldMap.put("rmcacheSizeInKb", 13);
            fieldMap.put("rmcacheFrozen", 14);
            fieldMap.put("rmcacheMemoryAllocationState", 15);
        }

        public Sds newMessage()
        {
            return new Sds();
        }

        public Class<Sds> typeClass()
        {
            return Sds.class;
        }

        public String messageName()
        {
            return Sds.class.getSimpleName();
        }

        public String messageFullName()
        {
            return Sds.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(Sds message)
        {
            // No field is required, so every message, even one with no fields set, reports as
            // initialized.
            return true;
        }

        public void mergeFrom(Input input, Sds message) throws IOException
        {
            // Loops until readFieldNumber returns 0 at the end of the message; a scalar tag seen
            // twice keeps the last value, while tag 5 accumulates.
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
                        // Ids arrive as unsigned 64-bit values and are stored as Java longs, so a
                        // wire value above Long.MAX_VALUE appears negative.
                        message.protectionDomainId = input.readUInt64();
                        break;
                    case 4:
                        message.faultSetId = input.readUInt64();
                        break;
                    case 5:
                        // Each occurrence of tag 5 is one SdsIp, and the list is created on the
                        // first one.
                        if(message.sdsIps == null)
                            message.sdsIps = new ArrayList<SdsIp>();
                        // Passing null makes the SdsIp schema build a fresh instance, which is
                        // filled from the nested message and appended.
                        message.sdsIps.add(input.mergeObject(null, SdsIp.getSchema()));
                        break;
                    case 6:
                        message.sdsPort = input.readInt32();
                        break;
                    case 7:
                        message.isOnVmware = input.readBool();
                        break;
                    case 8:
                        message.drlMode = DrlMode.valueOf(input.readEnum());
                        break;
                    case 9:
                        // RemoveState.valueOf returns null for numbers other than 0 and 1, so an
                        // unknown removal state leaves sdsState null.
                        message.sdsState = RemoveState.valueOf(input.readEnum());
                        break;
                    case 10:
                        message.membershipState = MembershipState.valueOf(input.readEnum());
                        break;
                    case 11:
                        message.mdmConnectionState = MdmConnectionState.valueOf(input.readEnum());
                        break;
                    case 12:
                        message.rmcacheEnabled = input.readBool();
                        break;
                    case 13:
                        message.rmcacheSizeInKb = input.readInt32();
                        break;
                    case 14:
                        message.rmcacheFrozen = input.readBool();
                        break;
                    case 15:
                        // An unknown allocation-state number likewise stores null here.
                        message.rmcacheMemoryAllocationState = RmcacheMemoryAllocationState.valueOf(input.readEnum());
                        break;
                    default:
                        // Any tag other than 0 to 15 goes to the input's unknown-field handling
                        // and is not kept.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, Sds message) throws IOException
        {
            // Fields are emitted in ascending tag order and only when non-null; the false flag
            // marks scalar fields as non-repeated.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.protectionDomainId != null)
                output.writeUInt64(3, message.protectionDomainId, false);
            if(message.faultSetId != null)
                output.writeUInt64(4, message.faultSetId, false);
            // An empty list writes nothing, so after a round trip the field reads back as null
            // instead of an empty list.
            if(message.sdsIps != null)
            {
                for(SdsIp val : message.sdsIps)
                {
                    // Null elements are skipped, so [a, null, b] reads back as [a, b]; the true
                    // flag marks tag 5 as repeated, and each element is written as a nested SdsIp
                    // message.
                    if(val != null)
                        output.writeObject(5, val, SdsIp.getSchema(), true);
                }
            }
            if(message.sdsPort != null)
                output.writeInt32(6, message.sdsPort, false);
            if(message.isOnVmware != null)
                output.writeBool(7, message.isOnVmware, false);
            if(message.drlMode != null)
                output.writeEnum(8, message.drlMode.number, false);
            if(message.sdsState != null)
                output.writeEnum(9, message.sdsState.number, false);
            if(message.membershipState != null)
                output.writeEnum(10, message.membershipState.number, false);
            if(message.mdmConnectionState != null)
                output.writeEnum(11, message.mdmConnectionState.number, false);
            if(message.rmcacheEnabled != null)
                output.writeBool(12, message.rmcacheEnabled, false);
            if(message.rmcacheSizeInKb != null)
                output.writeInt32(13, message.rmcacheSizeInKb, false);
            if(message.rmcacheFrozen != null)
                output.writeBool(14, message.rmcacheFrozen, false);
            if(message.rmcacheMemoryAllocationState != null)
                output.writeEnum(15, message.rmcacheMemoryAllocationState.number, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "protectionDomainId";
                case 4: return "faultSetId";
                case 5: return "sdsIps";
                case 6: return "sdsPort";
                case 7: return "isOnVmware";
                case 8: return "drlMode";
                case 9: return "sdsState";
                case 10: return "membershipState";
                case 11: return "mdmConnectionState";
                case 12: return "rmcacheEnabled";
                case 13: return "rmcacheSizeInKb";
                case 14: return "rmcacheFrozen";
                case 15: return "rmcacheMemoryAllocationState";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for names not in fieldMap, and 0 is never used as a tag.
            return number == null ? 0 : number.intValue();
        }
    }
}
