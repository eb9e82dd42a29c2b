/*
 * Carries a list of device ids in one response and serializes it with protostuff, through the
 * nested schema directly or through Java Externalizable, which delegates to it via GraphIOUtil.
 * Each id is one occurrence of field 1, encoded as an unsigned 64-bit varint, and reading appends
 * one Long per occurrence. The list is created on demand; while it is null the count accessor
 * reports 0 and the indexed accessor returns null, and since no field is required isInitialized
 * always passes.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Response to a device errors query.
 */
public class QueryDeviceErrorsResponse implements Response, Externalizable, Message<QueryDeviceErrorsResponse>
{

    public static Schema<QueryDeviceErrorsResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryDeviceErrorsResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Has a null id list, reported as 0 ids and written as no fields.
     */
    static final QueryDeviceErrorsResponse DEFAULT_INSTANCE = new QueryDeviceErrorsResponse();

    /**
     * Ids of the devices reported by the query.
     */
    List<Long> devIds;

    public QueryDeviceErrorsResponse()
    {

    }

    // getters and setters

    // devIds

    /**
     * Ids of the devices reported by the query.
     */
    public List<Long> getDevIdsList()
    {
        return devIds;
    }

    /**
     * Ids of the devices reported by the query.
     */
    public QueryDeviceErrorsResponse setDevIdsList(List<Long> devIds)
    {
        // Stores the given list reference directly, so the caller's later edits show up here and
        // in what is written.
        this.devIds = devIds;
        return this;
    }

    /**
     * Ids of the devices reported by the query.
     */
    public Long getDevIds(int index)
    {
        // Returns null both when no list exists and when the stored element itself is null; an
        // index outside the list throws from List.get.
        return devIds == null ? null : devIds.get(index);
    }

    /**
     * Gets the number of devIds.
     */
    public int getDevIdsCount()
    {
        return devIds == null ? 0 : devIds.size();
    }

    /**
     * Ids of the devices reported by the query.
     */
    public QueryDeviceErrorsResponse addDevIds(Long devIds)
    {
        // The first add creates the list; a null id is accepted here but skipped by writeTo.
        if (this.devIds == null)
            this.devIds = new ArrayList<Long>();
        this.devIds.add(devIds);
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    @Override
    public Schema<QueryDeviceErrorsResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryDeviceErrorsResponse> SCHEMA = new QueryDeviceErrorsResponseSchema();

    public static class QueryDeviceErrorsResponseSchema implements Schema<QueryDeviceErrorsResponse>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QueryDeviceErrorsResponseSchema()
        {
            fieldMap.put("devIds", 1);
        }

        public QueryDeviceErrorsResponse newMessage()
        {
            return new QueryDeviceErrorsResponse();
        }

        public Class<QueryDeviceErrorsResponse> typeClass()
        {
            return QueryDeviceErrorsResponse.class;
        }

        public String messageName()
        {
            return QueryDeviceErrorsResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryDeviceErrorsResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(
                Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(
                T message,
                Object key,
                Object oldValue,
                Object newValue)
        {
        }

        public boolean isInitialized(
                QueryDeviceErrorsResponse message)
        {
            return true;
        }

        public void mergeFrom(
                Input input,
                QueryDeviceErrorsResponse message) throws IOException
        {
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                case 0:
                    return;
                case 1:
                    if (message.devIds == null)
                    {
                        // Created only when a field 1 arrives, so input without ids leaves the
                        // list null.
                        message.devIds = new ArrayList<Long>();
                    }
                    // Each occurrence is read as a uint64 into a Java long and boxed; values above
                    // Long.MAX_VALUE come out negative, for example 2^64-1 reads as -1.
                    message.devIds.add(input.readUInt64());
                    break;
                default:
                    input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(
                Output output,
                QueryDeviceErrorsResponse message) throws IOException
        {
            if (message.devIds != null)
            {
                for (Long devIds : message.devIds)
                {
                    // Null entries are skipped, so [5, null, 7] goes out as two occurrences and
                    // comes back as [5, 7].
                    if (devIds != null)
                    {
                        // Unboxes the Long; true marks field 1 as repeated with one occurrence per
                        // id, and a negative long goes out as its unsigned 64-bit pattern,
                        // matching readUInt64.
                        output.writeUInt64(1, devIds, true);
                    }
                }
            }
        }

        public String getFieldName(
                int number)
        {
            switch (number)
            {
            case 1:
                return "devIds";
            default:
                return null;
            }
        }

        public int getFieldNumber(
                String name)
        {
            final Integer n = fieldMap.get(name);
            // Names other than "devIds" give 0, the same value that ends mergeFrom.
            return n == null ? 0 : n.intValue();
        }
    }
}
