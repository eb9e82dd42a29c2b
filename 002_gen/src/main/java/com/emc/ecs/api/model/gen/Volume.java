/*
 * Carries one volume of a storage pool as a protostuff message with nine optional scalar fields
 * and two lists of mapped ids. Setters return this for chaining, and the add methods create a list
 * on first use. VolumeSchema maps the fields to numbers 1 to 11: writeTo emits each non-null
 * scalar once and each list element as its own occurrence. mergeFrom reads them back, appending
 * list elements to whatever lists the target already holds. Java serialization runs through the
 * same schema, so both paths share one layout.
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
 * A volume of a storage pool. creationTime is in seconds since the epoch. The mapped ids are those
 * of the SDCs and SCSI initiators the volume is mapped to.
 */
@SuppressWarnings("serial")
public class Volume extends AbstractHandled implements Externalizable, Message<Volume>
{

    public static Schema<Volume> getSchema()
    {
        return SCHEMA;
    }

    public static Volume getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with every field and both lists null, returned by each getDefaultInstance
     * call.
     */
    static final Volume DEFAULT_INSTANCE = new Volume();

    Long id;
    String name;
    Long storagePoolId;
    Long vtreeId;
    VolumeType volumeType;
    /**
     * volumeSizeInKb and creationTime travel as signed 64-bit values, while the ids, including
     * those in the lists, travel as unsigned ones; each field is read with the same type it is
     * written with.
     */
    Long volumeSizeInKb;
    Boolean isObfuscated;
    Long creationTime;
    Boolean useRmcache;
    /**
     * Both lists stay null until a setter, an add method or mergeFrom creates or assigns one; null
     * and empty differ in memory but not on the wire.
     */
    List<Long> mappedSdcIds;
    List<Long> mappedScsiInitiatorIds;

    public Volume()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    public Volume setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public Volume setName(String name)
    {
        this.name = name;
        return this;
    }

    // storagePoolId

    public Long getStoragePoolId()
    {
        return storagePoolId;
    }

    public Volume setStoragePoolId(Long storagePoolId)
    {
        this.storagePoolId = storagePoolId;
        return this;
    }

    // vtreeId

    public Long getVtreeId()
    {
        return vtreeId;
    }

    public Volume setVtreeId(Long vtreeId)
    {
        this.vtreeId = vtreeId;
        return this;
    }

    // volumeType

    public VolumeType getVolumeType()
    {
        return volumeType;
    }

    public Volume setVolumeType(VolumeType volumeType)
    {
        this.volumeType = volumeType;
        return this;
    }

    // volumeSizeInKb

    public Long getVolumeSizeInKb()
    {
        return volumeSizeInKb;
    }

    public Volume setVolumeSizeInKb(Long volumeSizeInKb)
    {
        this.volumeSizeInKb = volumeSizeInKb;
        return this;
    }

    // isObfuscated

    public Boolean getIsObfuscated()
    {
        return isObfuscated;
    }

    public Volume setIsObfuscated(Boolean isObfuscated)
    {
        this.isObfuscated = isObfuscated;
        return this;
    }

    // creationTime

    public Long getCreationTime()
    {
        return creationTime;
    }

    public Volume setCreationTime(Long creationTime)
    {
        this.creationTime = creationTime;
        return this;
    }

    // useRmcache

    public Boolean getUseRmcache()
    {
        return useRmcache;
    }

    public Volume setUseRmcache(Boolean useRmcache)
    {
        this.useRmcache = useRmcache;
        return this;
    }

    // mappedSdcIds

    public List<Long> getMappedSdcIdsList()
    {
        // Returns the stored list itself, so changes made through it show in the Volume and in
        // what writeTo emits.
        return mappedSdcIds;
    }

    public Volume setMappedSdcIdsList(List<Long> mappedSdcIds)
    {
        // Keeps the given list as is; a later addMappedSdcIds appends to that same list.
        this.mappedSdcIds = mappedSdcIds;
        return this;
    }

    public Volume addMappedSdcIds(Long mappedSdcIds)
    {
        // Creates an ArrayList on the first add, so callers need not set a list before adding;
        // e.g. two adds of a and b on a fresh Volume leave [a, b].
        if(this.mappedSdcIds == null)
            this.mappedSdcIds = new ArrayList<Long>();
        this.mappedSdcIds.add(mappedSdcIds);
        return this;
    }

    // mappedScsiInitiatorIds

    public List<Long> getMappedScsiInitiatorIdsList()
    {
        return mappedScsiInitiatorIds;
    }

    public Volume setMappedScsiInitiatorIdsList(List<Long> mappedScsiInitiatorIds)
    {
        this.mappedScsiInitiatorIds = mappedScsiInitiatorIds;
        return this;
    }

    public Volume addMappedScsiInitiatorIds(Long mappedScsiInitiatorIds)
    {
        // Same lazy creation as for the SDC ids, kept in a separate list so the two kinds of id
        // never mix.
        if(this.mappedScsiInitiatorIds == null)
            this.mappedScsiInitiatorIds = new ArrayList<Long>();
        this.mappedScsiInitiatorIds.add(mappedScsiInitiatorIds);
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges rather than replaces: scalars present in the stream overwrite, list elements are
        // appended to existing lists, and everything else is kept.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<Volume> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<Volume> SCHEMA = new VolumeSchema();

    public static class VolumeSchema implements Schema<Volume>
    {

        /**
         * Must hold the same eleven name-number pairs as getFieldName and the case labels of
         * mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public VolumeSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("storagePoolId", 3);
            fieldMap.put("vtreeId", 4);
            fieldMap.put("volumeType", 5);
            fieldMap.put("volumeSizeInKb", 6);
            fieldMap.put("isObfuscated", 7);
            fieldMap.put("creationTime", 8);
            fieldMap.put("useRmcache", 9);
            fieldMap.put("mappedSdcIds", 10);
            fieldMap.put("mappedScsiInitiatorIds", 11);
        }

        public Volume newMessage()
        {
            return new Volume();
        }

        public Class<Volume> typeClass()
        {
            return Volume.class;
        }

        public String messageName()
        {
            return Volume.class.getSimpleName();
        }

        public String messageFullName()
        {
            return Volume.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(Volume message)
        {
            // No field is required, so writeTo never refuses a Volume for missing data.
            return true;
        }

        public void mergeFrom(Input input, Volume message) throws IOException
        {
            // Runs until readFieldNumber gives 0, the end of the message; scalar fields seen twice
            // keep the later value.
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
                        message.storagePoolId = input.readUInt64();
                        break;
                    case 4:
                        message.vtreeId = input.readUInt64();
                        break;
                    case 5:
                        // A type number other than 0 to 2 turns into null through
                        // VolumeType.valueOf, clearing any earlier volumeType.
                        message.volumeType = VolumeType.valueOf(input.readEnum());
                        break;
                    case 6:
                        message.volumeSizeInKb = input.readInt64();
                        break;
                    case 7:
                        message.isObfuscated = input.readBool();
                        break;
                    case 8:
                        message.creationTime = input.readInt64();
                        break;
                    case 9:
                        message.useRmcache = input.readBool();
                        break;
                    case 10:
                        // Each occurrence of field 10 adds one id; e.g. merging occurrences 7 and
                        // 9 into a Volume already holding [5] gives [5, 7, 9], not [7, 9].
                        if(message.mappedSdcIds == null)
                            message.mappedSdcIds = new ArrayList<Long>();
                        message.mappedSdcIds.add(input.readUInt64());
                        break;
                    case 11:
                        if(message.mappedScsiInitiatorIds == null)
                            message.mappedScsiInitiatorIds = new ArrayList<Long>();
                        message.mappedScsiInitiatorIds.add(input.readUInt64());
                        break;
                    default:
                        // Unknown field numbers are handed to the input, and the loop reads on.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, Volume message) throws IOException
        {
            // Scalars are written only when non-null, which keeps the unboxing of each Long and
            // Boolean from failing.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.storagePoolId != null)
                output.writeUInt64(3, message.storagePoolId, false);
            if(message.vtreeId != null)
                output.writeUInt64(4, message.vtreeId, false);
            if(message.volumeType != null)
                output.writeEnum(5, message.volumeType.number, false);
            if(message.volumeSizeInKb != null)
                output.writeInt64(6, message.volumeSizeInKb, false);
            if(message.isObfuscated != null)
                output.writeBool(7, message.isObfuscated, false);
            if(message.creationTime != null)
                output.writeInt64(8, message.creationTime, false);
            if(message.useRmcache != null)
                output.writeBool(9, message.useRmcache, false);
            // Each element goes out as a separate field 10 with the repeated flag set, and must be
            // non-null because it is unboxed to a long. An empty list writes nothing, so it reads
            // back as null.
            if(message.mappedSdcIds != null)
            {
                for(Long mappedSdcId : message.mappedSdcIds)
                    output.writeUInt64(10, mappedSdcId, true);
            }
            // Same per-element encoding under field 11 for the SCSI initiator ids.
            if(message.mappedScsiInitiatorIds != null)
            {
                for(Long mappedScsiInitiatorId : message.mappedScsiInitiatorIds)
                    output.writeUInt64(11, mappedScsiInitiatorId, true);
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "storagePoolId";
                case 4: return "vtreeId";
                case 5: return "volumeType";
                case 6: return "volumeSizeInKb";
                case 7: return "isObfuscated";
                case 8: return "creationTime";
                case 9: return "useRmcache";
                case 10: return "mappedSdcIds";
                case 11: return "mappedScsiInitiatorIds";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name yields 0, the number mergeFrom treats as end of message; e.g.
            // "mappedSdcIds" gives 10.
            return number == null ? 0 : number.intValue();
        }
    }
}
