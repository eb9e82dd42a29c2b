/*
 * Carries a snapshot group id and a list of volume ids as a protostuff message that is also a
 * Response. Both fields travel as unsigned 64-bit integers. Field 1, snapGroupId, is required, and
 * field 2 is repeated, with each id written as its own entry. mergeFrom rebuilds the list by
 * appending one Long per field-2 entry. writeTo refuses a message without a group id by throwing
 * UninitializedMessageException before writing any field.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SnapshotVolumeResponse implements Response,Externalizable, Message<SnapshotVolumeResponse>
{

    public static Schema<SnapshotVolumeResponse> getSchema()
    {
        return SCHEMA;
    }

    public static SnapshotVolumeResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * A shared empty instance with both fields null; getDefaultInstance returns it on every call.
     */
    static final SnapshotVolumeResponse DEFAULT_INSTANCE = new SnapshotVolumeResponse();

    
    /**
     * Required field 1, boxed so that null can mean unset.
     */
    Long snapGroupId;
    
    /**
     * Repeated field 2; null until the first id is added or a list is set.
     */
    List<Long> volIds;
    

    public SnapshotVolumeResponse()
    {
        
    }

    /**
     * Sets only the required group id; volIds stays null and encodes to nothing.
     */
    public SnapshotVolumeResponse(Long snapGroupId)
    {
        this.snapGroupId = snapGroupId;
    }

    // getters and setters

    // snapGroupId

    public Long getSnapGroupId()
    {
        return snapGroupId;
    }

    
    public SnapshotVolumeResponse setSnapGroupId(Long snapGroupId)
    {
        this.snapGroupId = snapGroupId;
        return this;
    }

    // volIds

    public List<Long> getVolIdsList()
    {
        // Returns the field itself, or null if no id was ever added or set.
        return volIds;
    }

    
    public SnapshotVolumeResponse setVolIdsList(List<Long> volIds)
    {
        this.volIds = volIds;
        return this;
    }

    // volIds

    public Long getVolIds(int index)
    {
        // Gives null for any index when there is no list; with a list, a bad index fails in
        // List.get.
        return volIds == null ? null : volIds.get(index);
    }

    public int getVolIdsCount()
    {
        // Gives 0 for both a null list and an empty one.
        return volIds == null ? 0 : volIds.size();
    }

    public SnapshotVolumeResponse addVolIds(Long volIds)
    {
        // Creates the list lazily on the first add.
        if(this.volIds == null)
            this.volIds = new ArrayList<Long>();
        this.volIds.add(volIds);
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message into this instance, appending any decoded ids to the
        // current list.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SnapshotVolumeResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SnapshotVolumeResponse> SCHEMA = new SnapshotVolumeResponseSchema();

    public static class SnapshotVolumeResponseSchema implements Schema<SnapshotVolumeResponse>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        {
            
            fieldMap.put("snapGroupId", 1);
            
            fieldMap.put("volIds", 2);
            
        }

        public SnapshotVolumeResponseSchema()
        {
        }

        public SnapshotVolumeResponse newMessage()
        {
            return new SnapshotVolumeResponse();
        }

        public Class<SnapshotVolumeResponse> typeClass()
        {
            return SnapshotVolumeResponse.class;
        }

        public String messageName()
        {
            return SnapshotVolumeResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SnapshotVolumeResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {

        }

        public boolean isInitialized(SnapshotVolumeResponse message)
        {
            // True exactly when the group id is set; the id list may be null or empty.
            return message.snapGroupId != null;
        }

        public void mergeFrom(Input input, SnapshotVolumeResponse message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0 at the end of input.
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                    case 0:
                        // eof
                        return;

                    case 1:

                        // primitive

                        Long snapGroupId = input.readUInt64();
                        // readUInt64 returns a long that is boxed into Long; if field 1 appears
                        // twice, the later value replaces the earlier one.
                        onMerge(message, number, message.snapGroupId, message.snapGroupId = snapGroupId);
                        break;

                    case 2:

                        {
                            // The list may not exist yet, so it is created before the first id is
                            // appended.
                            if(message.volIds == null)
                                message.volIds = new ArrayList<Long>();
                            // Each entry appends, so ids 5 then 7 on the wire add [5, 7] after any
                            // ids already present.
                            message.volIds.add(input.readUInt64());
                        }
                        break;

                    default:

                        // Field numbers other than 1 and 2 are skipped by the input.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, SnapshotVolumeResponse message) throws IOException
        {
            if (message.snapGroupId == null)
                throw new UninitializedMessageException(message);
            // The null check just above lets the Long unbox here without a NullPointerException.
            output.writeUInt64(1, message.snapGroupId, false);

            if(message.volIds != null)
            {
                for(Long volIds : message.volIds)
                {
                    // Null ids are skipped, so [3, null, 4] is sent as two entries; the true flag
                    // marks field 2 as repeated.
                    if(volIds != null)
                        output.writeUInt64(2, volIds, true);
                }
            }
        }

        public String getFieldName(int number)
        {
            switch (number)
            {
                case 1:
                    return "snapGroupId";
                case 2:
                    return "volIds";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, e.g. "volIds" gives 2 and "ids" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
