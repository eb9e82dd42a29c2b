/*
 * Holds the state of the whole system as nullable fields, including four lists of address strings,
 * each with a port beside it, and moves it to and from protostuff encodings through the nested
 * SystemSchema. Scalar fields have a get and a set method; each list also has an index getter, a
 * count and an add method that creates the list on first use. A null field means not set: writeTo
 * leaves it out, and mergeFrom only touches fields present in the input, appending to lists rather
 * than replacing them. Java serialization runs through the same schema via GraphIOUtil. The
 * numbers 1 to 20 must agree across fieldMap, mergeFrom, writeTo and getFieldName.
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
 * The system (cluster) itself: its MDMs, version, license and capacity alert thresholds.
 */
@SuppressWarnings("serial")
public class System extends AbstractHandled implements Externalizable, Message<System>
{

    /**
     * Returns the shared SCHEMA, the same object cachedSchema returns.
     */
    public static Schema<System> getSchema()
    {
        return SCHEMA;
    }

    public static System getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Same instance on every call, created with every field null.
     */
    static final System DEFAULT_INSTANCE = new System();

    /**
     * Boxed fields, so null can stand for absent; writeTo writes only the non-null ones.
     */
    Long id;
    String name;
    String systemVersionName;
    ClusterMode mdmMode;
    ClusterState mdmClusterState;
    String virtualIp;
    /**
     * List fields hold repeated values: each element is its own occurrence of the list's field
     * number, as writeTo and mergeFrom show.
     */
    List<String> mdmManagementIps;
    Integer mdmManagementPort;
    List<String> primaryMdmActorIps;
    Integer primaryMdmActorPort;
    List<String> secondaryMdmActorIps;
    Integer secondaryMdmActorPort;
    List<String> tiebreakerMdmActorIps;
    Integer tiebreakerMdmActorPort;
    String primaryMdmVirtualInterfaceName;
    String secondaryMdmVirtualInterfaceName;
    Integer capacityAlertHighThresholdPercent;
    Integer capacityAlertCriticalThresholdPercent;
    LicenseInfo licenseInfo;
    Boolean remoteReadOnlyLimitState;

    /**
     * Leaves every field null, including the four lists; newMessage relies on this.
     */
    public System()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    /**
     * Returns this for chaining, as in new System().setId(1L).setName("main"); null clears a field
     * so writeTo leaves it out.
     */
    public System setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public System setName(String name)
    {
        this.name = name;
        return this;
    }

    // systemVersionName

    public String getSystemVersionName()
    {
        return systemVersionName;
    }

    public System setSystemVersionName(String systemVersionName)
    {
        this.systemVersionName = systemVersionName;
        return this;
    }

    // mdmMode

    public ClusterMode getMdmMode()
    {
        return mdmMode;
    }

    public System setMdmMode(ClusterMode mdmMode)
    {
        this.mdmMode = mdmMode;
        return this;
    }

    // mdmClusterState

    public ClusterState getMdmClusterState()
    {
        return mdmClusterState;
    }

    public System setMdmClusterState(ClusterState mdmClusterState)
    {
        this.mdmClusterState = mdmClusterState;
        return this;
    }

    // virtualIp

    public String getVirtualIp()
    {
        return virtualIp;
    }

    public System setVirtualIp(String virtualIp)
    {
        this.virtualIp = virtualIp;
        return this;
    }

    // mdmManagementIps

    public List<String> getMdmManagementIpsList()
    {
        // Returns the stored list itself, not a copy, so changes made through it show in this
        // object and in what writeTo sends; it is null until something is set or added.
        return mdmManagementIps;
    }

    public System setMdmManagementIpsList(List<String> mdmManagementIps)
    {
        // Keeps the caller's list reference, so later changes the caller makes to that list also
        // change this object; null clears the field.
        this.mdmManagementIps = mdmManagementIps;
        return this;
    }

    public String getMdmManagementIps(int index)
    {
        // Null when the list was never set; otherwise List.get, which throws
        // IndexOutOfBoundsException for an index outside 0 to count minus one.
        return mdmManagementIps == null ? null : mdmManagementIps.get(index);
    }

    public int getMdmManagementIpsCount()
    {
        // Gives 0 both for a null list and for an empty one, so the count alone does not tell the
        // two apart.
        return mdmManagementIps == null ? 0 : mdmManagementIps.size();
    }

    public System addMdmManagementIps(String mdmManagementIps)
    {
        // Creates an ArrayList on the first add; if a list was passed to the setter, the element
        // goes into that list, which must then support add.
        if(this.mdmManagementIps == null)
            this.mdmManagementIps = new ArrayList<String>();
        this.mdmManagementIps.add(mdmManagementIps);
        return this;
    }

    // mdmManagementPort

    public Integer getMdmManagementPort()
    {
        return mdmManagementPort;
    }

    public System setMdmManagementPort(Integer mdmManagementPort)
    {
        this.mdmManagementPort = mdmManagementPort;
        return this;
    }

    // primaryMdmActorIps

    public List<String> getPrimaryMdmActorIpsList()
    {
        return primaryMdmActorIps;
    }

    public System setPrimaryMdmActorIpsList(List<String> primaryMdmActorIps)
    {
        this.primaryMdmActorIps = primaryMdmActorIps;
        return this;
    }

    public String getPrimaryMdmActorIps(int index)
    {
        // Same null and index rules as getMdmManagementIps.
        return primaryMdmActorIps == null ? null : primaryMdmActorIps.get(index);
    }

    public int getPrimaryMdmActorIpsCount()
    {
        return primaryMdmActorIps == null ? 0 : primaryMdmActorIps.size();
    }

    public System addPrimaryMdmActorIps(String primaryMdmActorIps)
    {
        // Lazy creation as in addMdmManagementIps; a null argument is stored, but writeTo later
        // skips null elements.
        if(this.primaryMdmActorIps == null)
            this.primaryMdmActorIps = new ArrayList<String>();
        this.primaryMdmActorIps.add(primaryMdmActorIps);
        return this;
    }

    // primaryMdmActorPort

    public Integer getPrimaryMdmActorPort()
    {
        return primaryMdmActorPort;
    }

    public System setPrimaryMdmActorPort(Integer primaryMdmActorPort)
    {
        this.primaryMdmActorPort = primaryMdmActorPort;
        return this;
    }

    // secondaryMdmActorIps

    public List<String> getSecondaryMdmActorIpsList()
    {
        // Live list, as with getMdmManagementIpsList.
        return secondaryMdmActorIps;
    }

    public System setSecondaryMdmActorIpsList(List<String> secondaryMdmActorIps)
    {
        this.secondaryMdmActorIps = secondaryMdmActorIps;
        return this;
    }

    public String getSecondaryMdmActorIps(int index)
    {
        return secondaryMdmActorIps == null ? null : secondaryMdmActorIps.get(index);
    }

    public int getSecondaryMdmActorIpsCount()
    {
        return secondaryMdmActorIps == null ? 0 : secondaryMdmActorIps.size();
    }

    public System addSecondaryMdmActorIps(String secondaryMdmActorIps)
    {
        // Lazy list creation, as in the other add methods.
        if(this.secondaryMdmActorIps == null)
            this.secondaryMdmActorIps = new ArrayList<String>();
        this.secondaryMdmActorIps.add(secondaryMdmActorIps);
        return this;
    }

    // secondaryMdmActorPort

    public Integer getSecondaryMdmActorPort()
    {
        return secondaryMdmActorPort;
    }

    public System setSecondaryMdmActorPort(Integer secondaryMdmActorPort)
    {
        this.secondaryMdmActorPort = secondaryMdmActorPort;
        return this;
    }

    // tiebreakerMdmActorIps

    public List<String> getTiebreakerMdmActorIpsList()
    {
        return tiebreakerMdmActorIps;
    }

    public System setTiebreakerMdmActorIpsList(List<String> tiebreakerMdmActorIps)
    {
        this.tiebreakerMdmActorIps = tiebreakerMdmActorIps;
        return this;
    }

    public String getTiebreakerMdmActorIps(int index)
    {
        // Same rules as the other index getters: null for a missing list, an exception for a bad
        // index.
        return tiebreakerMdmActorIps == null ? null : tiebreakerMdmActorIps.get(index);
    }

    public int getTiebreakerMdmActorIpsCount()
    {
        return tiebreakerMdmActorIps == null ? 0 : tiebreakerMdmActorIps.size();
    }

    public System addTiebreakerMdmActorIps(String tiebreakerMdmActorIps)
    {
        // A null argument is kept in the list here but dropped on write, so a list ["a", null]
        // comes back from a round trip as ["a"].
        if(this.tiebreakerMdmActorIps == null)
            this.tiebreakerMdmActorIps = new ArrayList<String>();
        this.tiebreakerMdmActorIps.add(tiebreakerMdmActorIps);
        return this;
    }

    // tiebreakerMdmActorPort

    public Integer getTiebreakerMdmActorPort()
    {
        return tiebreakerMdmActorPort;
    }

    public System setTiebreakerMdmActorPort(Integer tiebreakerMdmActorPort)
    {
        this.tiebreakerMdmActorPort = tiebreakerMdmActorPort;
        return this;
    }

    // primaryMdmVirtualInterfaceName

    public String getPrimaryMdmVirtualInterfaceName()
    {
        return primaryMdmVirtualInterfaceName;
    }

    public System setPrimaryMdmVirtualInterfaceName(String primaryMdmVirtualInterfaceName)
    {
        this.primaryMdmVirtualInterfaceName = primaryMdmVirtualInterfaceName;
        return this;
    }

    // secondaryMdmVirtualInterfaceName

    public String getSecondaryMdmVirtualInterfaceName()
    {
        return secondaryMdmVirtualInterfaceName;
    }

    public System setSecondaryMdmVirtualInterfaceName(String secondaryMdmVirtualInterfaceName)
    {
        this.secondaryMdmVirtualInterfaceName = secondaryMdmVirtualInterfaceName;
        return this;
    }

    // capacityAlertHighThresholdPercent

    public Integer getCapacityAlertHighThresholdPercent()
    {
        // No range check: any Integer is kept and written.
        return capacityAlertHighThresholdPercent;
    }

    public System setCapacityAlertHighThresholdPercent(Integer capacityAlertHighThresholdPercent)
    {
        this.capacityAlertHighThresholdPercent = capacityAlertHighThresholdPercent;
        return this;
    }

    // capacityAlertCriticalThresholdPercent

    public Integer getCapacityAlertCriticalThresholdPercent()
    {
        return capacityAlertCriticalThresholdPercent;
    }

    public System setCapacityAlertCriticalThresholdPercent(Integer capacityAlertCriticalThresholdPercent)
    {
        this.capacityAlertCriticalThresholdPercent = capacityAlertCriticalThresholdPercent;
        return this;
    }

    // licenseInfo

    public LicenseInfo getLicenseInfo()
    {
        return licenseInfo;
    }

    public System setLicenseInfo(LicenseInfo licenseInfo)
    {
        // Nested LicenseInfo, written with its own schema under number 19.
        this.licenseInfo = licenseInfo;
        return this;
    }

    // remoteReadOnlyLimitState

    public Boolean getRemoteReadOnlyLimitState()
    {
        return remoteReadOnlyLimitState;
    }

    public System setRemoteReadOnlyLimitState(Boolean remoteReadOnlyLimitState)
    {
        this.remoteReadOnlyLimitState = remoteReadOnlyLimitState;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message from the stream into this object; lists that already
        // hold entries get the entries read appended after them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes this object length-delimited through SCHEMA, the form readExternal reads.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<System> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Built once at class initialization and shared by all instances.
     */
    static final Schema<System> SCHEMA = new SystemSchema();

    public static class SystemSchema implements Schema<System>
    {

        /**
         * Name-to-number lookup for getFieldNumber, filled in the constructor; its entries must
         * agree with getFieldName.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SystemSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            // Number 3 is systemVersionName; renumbering any entry here means changing mergeFrom,
            // writeTo and getFieldName to the same number.
            fieldMap.put("systemVersionName", 3);
            fieldMap.put("mdmMode", 4);
            fieldMap.put("mdmClusterState", 5);
            fieldMap.put("virtualIp", 6);
            fieldMap.put("mdmManagementIps", 7);
            fieldMap.put("mdmManagementPort", 8);
            fieldMap.put("primaryMdmActorIps", 9);
            fieldMap.put("primaryMdmActorPort", 10);
            fieldMap.put("secondaryMdmActorIps", 11);
            fieldMap.put("secondaryMdmActorPort", 12);
            fieldMap.put("tiebreakerMdmActorIps", 13);
            fieldMap.put("tiebreakerMdmActorPort", 14);
            fieldMap.put("primaryMdmVirtualInterfaceName", 15);
            fieldMap.put("secondaryMdmVirtualInterfaceName", 16);
            fieldMap.put("capacityAlertHighThresholdPercent", 17);
            fieldMap.put("capacityAlertCriticalThresholdPercent", 18);
            fieldMap.put("licenseInfo", 19);
            fieldMap.put("remoteReadOnlyLimitState", 20);
        }

        public System newMessage()
        {
            // Fresh System with every field null, including the lists, for the decoder to fill.
            return new System();
        }

        public Class<System> typeClass()
        {
            return System.class;
        }

        public String messageName()
        {
            // Returns "System"; inside this package the simple name System means this class, not
            // java.lang.System, so code here that needs the platform class must write
            // java.lang.System in full.
            return System.class.getSimpleName();
        }

        public String messageFullName()
        {
            // Fully qualified name, com.emc.ecs.api.model.gen.System.
            return System.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            // Returns its argument unchanged.
            return schema;
        }

        public boolean isInitialized(System message)
        {
            // No field is required, so any message counts as complete, even one with every field
            // null.
            return true;
        }

        public void mergeFrom(Input input, System message) throws IOException
        {
            // Loops until readFieldNumber returns 0, the end of the message; scalars seen twice
            // keep the last value read, while each occurrence of a list number adds one element.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Unsigned 64-bit read into a Long, the counterpart of writeUInt64 for
                        // number 1.
                        message.id = input.readUInt64();
                        break;
                    case 2:
                        message.name = input.readString();
                        break;
                    case 3:
                        message.systemVersionName = input.readString();
                        break;
                    case 4:
                        // The enum number is mapped back through ClusterMode.valueOf and stored as
                        // returned.
                        message.mdmMode = ClusterMode.valueOf(input.readEnum());
                        break;
                    case 5:
                        message.mdmClusterState = ClusterState.valueOf(input.readEnum());
                        break;
                    case 6:
                        message.virtualIp = input.readString();
                        break;
                    case 7:
                        // Each occurrence of number 7 adds one string, creating the list on the
                        // first one; three occurrences give a list of three in arrival order.
                        if(message.mdmManagementIps == null)
                            message.mdmManagementIps = new ArrayList<String>();
                        message.mdmManagementIps.add(input.readString());
                        break;
                    case 8:
                        // Port read as a signed 32-bit int with no range check, so values outside
                        // 0 to 65535 pass through.
                        message.mdmManagementPort = input.readInt32();
                        break;
                    case 9:
                        if(message.primaryMdmActorIps == null)
                            message.primaryMdmActorIps = new ArrayList<String>();
                        message.primaryMdmActorIps.add(input.readString());
                        break;
                    case 10:
                        message.primaryMdmActorPort = input.readInt32();
                        break;
                    case 11:
                        if(message.secondaryMdmActorIps == null)
                            message.secondaryMdmActorIps = new ArrayList<String>();
                        // Same append-per-occurrence rule as number 7.
                        message.secondaryMdmActorIps.add(input.readString());
                        break;
                    case 12:
                        message.secondaryMdmActorPort = input.readInt32();
                        break;
                    case 13:
                        if(message.tiebreakerMdmActorIps == null)
                            message.tiebreakerMdmActorIps = new ArrayList<String>();
                        message.tiebreakerMdmActorIps.add(input.readString());
                        break;
                    case 14:
                        message.tiebreakerMdmActorPort = input.readInt32();
                        break;
                    case 15:
                        message.primaryMdmVirtualInterfaceName = input.readString();
                        break;
                    case 16:
                        message.secondaryMdmVirtualInterfaceName = input.readString();
                        break;
                    case 17:
                        // Threshold read as a signed int with no range check.
                        message.capacityAlertHighThresholdPercent = input.readInt32();
                        break;
                    case 18:
                        message.capacityAlertCriticalThresholdPercent = input.readInt32();
                        break;
                    case 19:
                        // Passes the current licenseInfo to mergeObject so a value already present
                        // can be built on; the returned object is stored.
                        message.licenseInfo = input.mergeObject(message.licenseInfo, LicenseInfo.getSchema());
                        break;
                    case 20:
                        // Boolean read for number 20, the last field.
                        message.remoteReadOnlyLimitState = input.readBool();
                        break;
                    default:
                        // Numbers outside 1 to 20 go to handleUnknownField, so the loop continues
                        // past fields this schema does not know.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, System message) throws IOException
        {
            // Writes non-null scalars with repeated set to false, in field-number order from 1 to
            // 20.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.systemVersionName != null)
                output.writeString(3, message.systemVersionName, false);
            if(message.mdmMode != null)
                output.writeEnum(4, message.mdmMode.number, false);
            if(message.mdmClusterState != null)
                output.writeEnum(5, message.mdmClusterState.number, false);
            if(message.virtualIp != null)
                output.writeString(6, message.virtualIp, false);
            if(message.mdmManagementIps != null)
            {
                // Each non-null element is written as its own occurrence of field 7 with repeated
                // set to true; an empty list writes nothing, the same as a null list, so it
                // decodes back as null.
                for(String val : message.mdmManagementIps)
                {
                    // Null elements are skipped, so the decoded list can be shorter than the one
                    // written.
                    if(val != null)
                        output.writeString(7, val, true);
                }
            }
            if(message.mdmManagementPort != null)
                output.writeInt32(8, message.mdmManagementPort, false);
            // Same element-by-element writing as the management IPs, under number 9.
            if(message.primaryMdmActorIps != null)
            {
                for(String val : message.primaryMdmActorIps)
                {
                    if(val != null)
                        output.writeString(9, val, true);
                }
            }
            if(message.primaryMdmActorPort != null)
                output.writeInt32(10, message.primaryMdmActorPort, false);
            if(message.secondaryMdmActorIps != null)
            {
                for(String val : message.secondaryMdmActorIps)
                {
                    if(val != null)
                        output.writeString(11, val, true);
                }
            }
            if(message.secondaryMdmActorPort != null)
                output.writeInt32(12, message.secondaryMdmActorPort, false);
            if(message.tiebreakerMdmActorIps != null)
            {
                // Under number 13, with null elements skipped as above.
                for(String val : message.tiebreakerMdmActorIps)
                {
                    if(val != null)
                        output.writeString(13, val, true);
                }
            }
            if(message.tiebreakerMdmActorPort != null)
                output.writeInt32(14, message.tiebreakerMdmActorPort, false);
            if(message.primaryMdmVirtualInterfaceName != null)
                output.writeString(15, message.primaryMdmVirtualInterfaceName, false);
            if(message.secondaryMdmVirtualInterfaceName != null)
                output.writeString(16, message.secondaryMdmVirtualInterfaceName, false);
            // Threshold percentages are written as plain int32 values, exactly as stored.
            if(message.capacityAlertHighThresholdPercent != null)
                output.writeInt32(17, message.capacityAlertHighThresholdPercent, false);
            if(message.capacityAlertCriticalThresholdPercent != null)
                output.writeInt32(18, message.capacityAlertCriticalThresholdPercent, false);
            // Nested message written with LicenseInfo's schema, matching the mergeObject call for
            // number 19.
            if(message.licenseInfo != null)
                output.writeObject(19, message.licenseInfo, LicenseInfo.getSchema(), false);
            if(message.remoteReadOnlyLimitState != null)
                output.writeBool(20, message.remoteReadOnlyLimitState, false);
        }

        /**
         * Returns the name for numbers 1 to 20 and null for any other number.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "systemVersionName";
                case 4: return "mdmMode";
                case 5: return "mdmClusterState";
                case 6: return "virtualIp";
                case 7: return "mdmManagementIps";
                case 8: return "mdmManagementPort";
                case 9: return "primaryMdmActorIps";
                case 10: return "primaryMdmActorPort";
                case 11: return "secondaryMdmActorIps";
                case 12: return "secondaryMdmActorPort";
                case 13: return "tiebreakerMdmActorIps";
                case 14: return "tiebreakerMdmActorPort";
                case 15: return "primaryMdmVirtualInterfaceName";
                case 16: return "secondaryMdmVirtualInterfaceName";
                case 17: return "capacityAlertHighThresholdPercent";
                case 18: return "capacityAlertCriticalThresholdPercent";
                case 19: return "licenseInfo";
                case 20: return "remoteReadOnlyLimitState";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Names are matched exactly against fieldMap; a name it lacks, such as "mdmmode" for
            // "mdmMode", yields 0, a number no field here uses.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }
}
