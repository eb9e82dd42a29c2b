/*
 * Carries one volume tree as a protostuff message: an id, a name, and the ids of its storage pool
 * and base volume, each null until set. Setters return this for chaining. VTreeSchema turns the
 * object into numbered fields 1 to 4 and back. Java serialization goes through the same schema via
 * GraphIOUtil, so both paths produce the same field layout.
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
 * A volume tree: a volume and its snapshots, in one storage pool.
 */
@SuppressWarnings("serial")
public class VTree extends AbstractHandled implements Externalizable, Message<VTree>
{

    public static Schema<VTree> getSchema()
    {
        return SCHEMA;
    }

    public static VTree getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Built once with every field null and handed out by each getDefaultInstance call.
     */
    static final VTree DEFAULT_INSTANCE = new VTree();

    /**
     * The three ids travel as unsigned 64-bit values in both mergeFrom and writeTo; reading and
     * writing must keep the same type for each number.
     */
    Long id;
    String name;
    Long storagePoolId;
    Long baseVolumeId;

    public VTree()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    public VTree setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public VTree setName(String name)
    {
        this.name = name;
        return this;
    }

    // storagePoolId

    public Long getStoragePoolId()
    {
        return storagePoolId;
    }

    public VTree setStoragePoolId(Long storagePoolId)
    {
        this.storagePoolId = storagePoolId;
        return this;
    }

    // baseVolumeId

    public Long getBaseVolumeId()
    {
        return baseVolumeId;
    }

    public VTree setBaseVolumeId(Long baseVolumeId)
    {
        this.baseVolumeId = baseVolumeId;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the existing object; fields missing from the stream are not cleared.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<VTree> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema, with no state beyond its fixed fieldMap, used by getSchema, cachedSchema and
     * both Externalizable methods.
     */
    static final Schema<VTree> SCHEMA = new VTreeSchema();

    public static class VTreeSchema implements Schema<VTree>
    {

        /**
         * Name-to-number index read by getFieldNumber; its entries must match getFieldName and the
         * case labels in mergeFrom.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public VTreeSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("storagePoolId", 3);
            fieldMap.put("baseVolumeId", 4);
        }

        public VTree newMessage()
        {
            return new VTree();
        }

        public Class<VTree> typeClass()
        {
            return VTree.class;
        }

        public String messageName()
        {
            return VTree.class.getSimpleName();
        }

        public String messageFullName()
        {
            return VTree.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(VTree message)
        {
            // With no required fields, any VTree, including an empty one, is treated as complete.
            return true;
        }

        public void mergeFrom(Input input, VTree message) throws IOException
        {
            // Loops until the input yields field number 0; repeated occurrences of a scalar field
            // overwrite one another, so the last one wins.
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
                        message.baseVolumeId = input.readUInt64();
                        break;
                    default:
                        // Fields with numbers this schema doesn't know go to the input's own
                        // handling, and reading continues.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, VTree message) throws IOException
        {
            // Null fields are skipped, so after a round trip they read back as null; the null
            // checks also guard the unboxing of the Long ids.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.storagePoolId != null)
                output.writeUInt64(3, message.storagePoolId, false);
            if(message.baseVolumeId != null)
                output.writeUInt64(4, message.baseVolumeId, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "storagePoolId";
                case 4: return "baseVolumeId";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for a name not in fieldMap, e.g. "baseVolumeId" gives 4 but "volumeId"
            // gives 0.
            return number == null ? 0 : number.intValue();
        }
    }
}
