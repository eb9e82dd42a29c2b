/*
 * Holds the settings of one storage pool as nullable fields and moves them to and from protostuff
 * encodings through the nested StoragePoolSchema. Setters return this so calls can be chained, and
 * a null field stands for "not set": writeTo skips it, and mergeFrom only assigns fields present
 * in the input. Java serialization goes through the same schema, with readExternal and
 * writeExternal handing the work to GraphIOUtil in a length-delimited form. The field numbers 1 to
 * 14 are shared by fieldMap, mergeFrom, writeTo and getFieldName and must match in all four, or a
 * value would be written under one number and read into another field.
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
 * A storage pool of a protection domain.
 */
@SuppressWarnings("serial")
public class StoragePool extends AbstractHandled implements Externalizable, Message<StoragePool>
{

    public static Schema<StoragePool> getSchema()
    {
        return SCHEMA;
    }

    /**
     * Returns the same instance on every call; it starts with every field null.
     */
    public static StoragePool getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final StoragePool DEFAULT_INSTANCE = new StoragePool();

    /**
     * Each field is a boxed type so that null can mean absent; writeTo leaves out every null
     * field.
     */
    Long id;
    String name;
    Long protectionDomainId;
    Integer sparePercentage;
    Boolean zeroPadEnabled;
    Boolean useRmcache;
    /**
     * Held as the enum constant; writeTo sends its number field, and mergeFrom maps the number it
     * reads back through CacheHandlingMode.valueOf.
     */
    CacheHandlingMode rmcacheWriteHandlingMode;
    Boolean rebuildEnabled;
    Boolean rebalanceEnabled;
    /**
     * Nested messages encoded with IoPriorityPolicyParams's own schema; mergeFrom passes the
     * current value to mergeObject, so decoding can build on an object that is already set.
     */
    IoPriorityPolicyParams rebuildPolicyParams;
    IoPriorityPolicyParams rebalancePolicyParams;
    Integer numOfParallelRebuildRebalanceJobsPerDevice;
    DataIntegrityScannerMode dataIntegrityScannerMode;
    Integer dataIntegrityScannerBWLimitKBps;

    /**
     * Leaves every field null; newMessage uses this constructor before mergeFrom fills the object.
     */
    public StoragePool()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    /**
     * Returns this so setters can be chained, as in new StoragePool().setId(7L).setName("p1");
     * passing null clears the field so it is not written.
     */
    public StoragePool setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public StoragePool setName(String name)
    {
        this.name = name;
        return this;
    }

    // protectionDomainId

    public Long getProtectionDomainId()
    {
        return protectionDomainId;
    }

    public StoragePool setProtectionDomainId(Long protectionDomainId)
    {
        this.protectionDomainId = protectionDomainId;
        return this;
    }

    // sparePercentage

    public Integer getSparePercentage()
    {
        return sparePercentage;
    }

    public StoragePool setSparePercentage(Integer sparePercentage)
    {
        this.sparePercentage = sparePercentage;
        return this;
    }

    // zeroPadEnabled

    public Boolean getZeroPadEnabled()
    {
        return zeroPadEnabled;
    }

    public StoragePool setZeroPadEnabled(Boolean zeroPadEnabled)
    {
        this.zeroPadEnabled = zeroPadEnabled;
        return this;
    }

    // useRmcache

    public Boolean getUseRmcache()
    {
        return useRmcache;
    }

    public StoragePool setUseRmcache(Boolean useRmcache)
    {
        this.useRmcache = useRmcache;
        return this;
    }

    // rmcacheWriteHandlingMode

    public CacheHandlingMode getRmcacheWriteHandlingMode()
    {
        return rmcacheWriteHandlingMode;
    }

    public StoragePool setRmcacheWriteHandlingMode(CacheHandlingMode rmcacheWriteHandlingMode)
    {
        this.rmcacheWriteHandlingMode = rmcacheWriteHandlingMode;
        return this;
    }

    // rebuildEnabled

    public Boolean getRebuildEnabled()
    {
        return rebuildEnabled;
    }

    public StoragePool setRebuildEnabled(Boolean rebuildEnabled)
    {
        this.rebuildEnabled = rebuildEnabled;
        return this;
    }

    // rebalanceEnabled

    public Boolean getRebalanceEnabled()
    {
        return rebalanceEnabled;
    }

    public StoragePool setRebalanceEnabled(Boolean rebalanceEnabled)
    {
        this.rebalanceEnabled = rebalanceEnabled;
        return this;
    }

    // rebuildPolicyParams

    public IoPriorityPolicyParams getRebuildPolicyParams()
    {
        return rebuildPolicyParams;
    }

    public StoragePool setRebuildPolicyParams(IoPriorityPolicyParams rebuildPolicyParams)
    {
        this.rebuildPolicyParams = rebuildPolicyParams;
        return this;
    }

    // rebalancePolicyParams

    public IoPriorityPolicyParams getRebalancePolicyParams()
    {
        return rebalancePolicyParams;
    }

    public StoragePool setRebalancePolicyParams(IoPriorityPolicyParams rebalancePolicyParams)
    {
        this.rebalancePolicyParams = rebalancePolicyParams;
        return this;
    }

    // numOfParallelRebuildRebalanceJobsPerDevice

    public Integer getNumOfParallelRebuildRebalanceJobsPerDevice()
    {
        return numOfParallelRebuildRebalanceJobsPerDevice;
    }

    public StoragePool setNumOfParallelRebuildRebalanceJobsPerDevice(Integer numOfParallelRebuildRebalanceJobsPerDevice)
    {
        this.numOfParallelRebuildRebalanceJobsPerDevice = numOfParallelRebuildRebalanceJobsPerDevice;
        return this;
    }

    // dataIntegrityScannerMode

    public DataIntegrityScannerMode getDataIntegrityScannerMode()
    {
        return dataIntegrityScannerMode;
    }

    public StoragePool setDataIntegrityScannerMode(DataIntegrityScannerMode dataIntegrityScannerMode)
    {
        this.dataIntegrityScannerMode = dataIntegrityScannerMode;
        return this;
    }

    // dataIntegrityScannerBWLimitKBps

    public Integer getDataIntegrityScannerBWLimitKBps()
    {
        return dataIntegrityScannerBWLimitKBps;
    }

    public StoragePool setDataIntegrityScannerBWLimitKBps(Integer dataIntegrityScannerBWLimitKBps)
    {
        this.dataIntegrityScannerBWLimitKBps = dataIntegrityScannerBWLimitKBps;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited message from the stream and merges it into this object, so
        // fields absent from the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes this object length-delimited through SCHEMA, the form readExternal expects.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<StoragePool> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Created once when the class is initialized; getSchema and cachedSchema both return this
     * object.
     */
    static final Schema<StoragePool> SCHEMA = new StoragePoolSchema();

    public static class StoragePoolSchema implements Schema<StoragePool>
    {

        /**
         * Maps field names to their wire numbers for getFieldNumber; it is filled in the
         * constructor, and getFieldNumber only reads it.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public StoragePoolSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("protectionDomainId", 3);
            fieldMap.put("sparePercentage", 4);
            fieldMap.put("zeroPadEnabled", 5);
            fieldMap.put("useRmcache", 6);
            fieldMap.put("rmcacheWriteHandlingMode", 7);
            fieldMap.put("rebuildEnabled", 8);
            fieldMap.put("rebalanceEnabled", 9);
            fieldMap.put("rebuildPolicyParams", 10);
            fieldMap.put("rebalancePolicyParams", 11);
            fieldMap.put("numOfParallelRebuildRebalanceJobsPerDevice", 12);
            fieldMap.put("dataIntegrityScannerMode", 13);
            fieldMap.put("dataIntegrityScannerBWLimitKBps", 14);
        }

        /**
         * Gives a fresh StoragePool with all fields null for the decoder to fill.
         */
        public StoragePool newMessage()
        {
            return new StoragePool();
        }

        public Class<StoragePool> typeClass()
        {
            return StoragePool.class;
        }

        public String messageName()
        {
            // Returns "StoragePool", the class name without its package; messageFullName returns
            // the name with the package.
            return StoragePool.class.getSimpleName();
        }

        public String messageFullName()
        {
            return StoragePool.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            // Returns the given schema unchanged, so nested schemas are used as passed.
            return schema;
        }

        public boolean isInitialized(StoragePool message)
        {
            // No field is required, so a message with any mix of null fields counts as complete.
            return true;
        }

        public void mergeFrom(Input input, StoragePool message) throws IOException
        {
            // Reads field numbers one at a time until readFieldNumber returns 0, which ends the
            // message; fields may arrive in any order, and a scalar field seen twice keeps the
            // last value read.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Read as an unsigned 64-bit value into a Long; writeTo uses writeUInt64
                        // under the same number 1.
                        message.id = input.readUInt64();
                        break;
                    case 2:
                        message.name = input.readString();
                        break;
                    case 3:
                        message.protectionDomainId = input.readUInt64();
                        break;
                    case 4:
                        // Read as a signed 32-bit int; there is no range check here, so any int
                        // from the input is stored.
                        message.sparePercentage = input.readInt32();
                        break;
                    case 5:
                        message.zeroPadEnabled = input.readBool();
                        break;
                    case 6:
                        message.useRmcache = input.readBool();
                        break;
                    case 7:
                        // The result of CacheHandlingMode.valueOf is stored as is, so the field
                        // holds whatever that method gives for the number read.
                        message.rmcacheWriteHandlingMode = CacheHandlingMode.valueOf(input.readEnum());
                        break;
                    case 8:
                        message.rebuildEnabled = input.readBool();
                        break;
                    case 9:
                        message.rebalanceEnabled = input.readBool();
                        break;
                    case 10:
                        // Passes the current value to mergeObject so decoding can build on an
                        // object already present; the returned object is stored in either case.
                        message.rebuildPolicyParams = input.mergeObject(message.rebuildPolicyParams, IoPriorityPolicyParams.getSchema());
                        break;
                    case 11:
                        message.rebalancePolicyParams = input.mergeObject(message.rebalancePolicyParams, IoPriorityPolicyParams.getSchema());
                        break;
                    case 12:
                        message.numOfParallelRebuildRebalanceJobsPerDevice = input.readInt32();
                        break;
                    case 13:
                        message.dataIntegrityScannerMode = DataIntegrityScannerMode.valueOf(input.readEnum());
                        break;
                    case 14:
                        message.dataIntegrityScannerBWLimitKBps = input.readInt32();
                        break;
                    default:
                        // Numbers outside 1 to 14 go to handleUnknownField with this schema, so a
                        // field this schema lacks does not end the loop, and reading goes on with
                        // the next number.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, StoragePool message) throws IOException
        {
            // Every field is written only when non-null, with the last argument false because none
            // of these fields is repeated; the write order follows the field numbers 1 to 14.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.protectionDomainId != null)
                output.writeUInt64(3, message.protectionDomainId, false);
            if(message.sparePercentage != null)
                output.writeInt32(4, message.sparePercentage, false);
            if(message.zeroPadEnabled != null)
                output.writeBool(5, message.zeroPadEnabled, false);
            if(message.useRmcache != null)
                output.writeBool(6, message.useRmcache, false);
            // Enums are written by their public number field, the value mergeFrom passes back to
            // valueOf.
            if(message.rmcacheWriteHandlingMode != null)
                output.writeEnum(7, message.rmcacheWriteHandlingMode.number, false);
            if(message.rebuildEnabled != null)
                output.writeBool(8, message.rebuildEnabled, false);
            if(message.rebalanceEnabled != null)
                output.writeBool(9, message.rebalanceEnabled, false);
            // Nested policy params are written with their own schema under numbers 10 and 11,
            // matching the mergeObject calls in mergeFrom.
            if(message.rebuildPolicyParams != null)
                output.writeObject(10, message.rebuildPolicyParams, IoPriorityPolicyParams.getSchema(), false);
            if(message.rebalancePolicyParams != null)
                output.writeObject(11, message.rebalancePolicyParams, IoPriorityPolicyParams.getSchema(), false);
            if(message.numOfParallelRebuildRebalanceJobsPerDevice != null)
                output.writeInt32(12, message.numOfParallelRebuildRebalanceJobsPerDevice, false);
            if(message.dataIntegrityScannerMode != null)
                output.writeEnum(13, message.dataIntegrityScannerMode.number, false);
            if(message.dataIntegrityScannerBWLimitKBps != null)
                output.writeInt32(14, message.dataIntegrityScannerBWLimitKBps, false);
        }

        /**
         * Reverse of fieldMap: returns the name for a number, or null for any number outside 1 to
         * 14.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "protectionDomainId";
                case 4: return "sparePercentage";
                case 5: return "zeroPadEnabled";
                case 6: return "useRmcache";
                case 7: return "rmcacheWriteHandlingMode";
                case 8: return "rebuildEnabled";
                case 9: return "rebalanceEnabled";
                case 10: return "rebuildPolicyParams";
                case 11: return "rebalancePolicyParams";
                case 12: return "numOfParallelRebuildRebalanceJobsPerDevice";
                case 13: return "dataIntegrityScannerMode";
                case 14: return "dataIntegrityScannerBWLimitKBps";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // A name missing from fieldMap, including null, makes HashMap.get return null and so
            // yields 0; for example "name" gives 2, while "Name" gives 0 because the lookup is
            // case-sensitive.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }
}
