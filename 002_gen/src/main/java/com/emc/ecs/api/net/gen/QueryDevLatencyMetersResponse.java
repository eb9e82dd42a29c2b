/*
 * Collects any number of DevBwc entries in one response and serializes them with protostuff,
 * either directly through the nested schema or through Java Externalizable, which hands the same
 * schema to GraphIOUtil. The list is created lazily, by addDevBwcArr or by a read, or is supplied
 * through setDevBwcArrList, and the count accessor treats null as empty. On the wire each element
 * is a separate occurrence of field 1, so reading appends one DevBwc per occurrence. No field is
 * required, so isInitialized always passes.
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
 * Response to {@link QueryDevLatencyMetersRequest}.
 */
public class QueryDevLatencyMetersResponse implements Response, Externalizable, Message<QueryDevLatencyMetersResponse>
{

    public static Schema<QueryDevLatencyMetersResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryDevLatencyMetersResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Its list is null, which getDevBwcArrCount reports as 0 and writeTo emits as no fields.
     */
    static final QueryDevLatencyMetersResponse DEFAULT_INSTANCE = new QueryDevLatencyMetersResponse();

    /**
     * Device latency meters.
     */
    List<DevBwc> devBwcArr;

    public QueryDevLatencyMetersResponse()
    {

    }

    // getters and setters

    // devBwcArr

    /**
     * Device latency meters.
     */
    public List<DevBwc> getDevBwcArrList()
    {
        return devBwcArr;
    }

    /**
     * Device latency meters.
     */
    public QueryDevLatencyMetersResponse setDevBwcArrList(List<DevBwc> devBwcArr)
    {
        // Keeps the caller's list itself, not a copy, so later changes to that list also change
        // what this message writes.
        this.devBwcArr = devBwcArr;
        return this;
    }

    /**
     * Device latency meters.
     */
    public DevBwc getDevBwcArr(int index)
    {
        // Returns null when no list exists; with a list, an index outside 0 to count-1 throws
        // IndexOutOfBoundsException from List.get.
        return devBwcArr == null ? null : devBwcArr.get(index);
    }

    /**
     * Gets the number of devBwcArr.
     */
    public int getDevBwcArrCount()
    {
        // A null list counts as 0 entries, the same as an empty one.
        return devBwcArr == null ? 0 : devBwcArr.size();
    }

    /**
     * Device latency meters.
     */
    public QueryDevLatencyMetersResponse addDevBwcArr(DevBwc devBwcArr)
    {
        // Creates an ArrayList on first use; a null argument is stored too, although writeTo later
        // skips it.
        if (this.devBwcArr == null)
            this.devBwcArr = new ArrayList<DevBwc>();
        this.devBwcArr.add(devBwcArr);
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
    public Schema<QueryDevLatencyMetersResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryDevLatencyMetersResponse> SCHEMA = new QueryDevLatencyMetersResponseSchema();

    public static class QueryDevLatencyMetersResponseSchema implements Schema<QueryDevLatencyMetersResponse>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QueryDevLatencyMetersResponseSchema()
        {
            fieldMap.put("devBwcArr", 1);
        }

        public QueryDevLatencyMetersResponse newMessage()
        {
            return new QueryDevLatencyMetersResponse();
        }

        public Class<QueryDevLatencyMetersResponse> typeClass()
        {
            return QueryDevLatencyMetersResponse.class;
        }

        public String messageName()
        {
            return QueryDevLatencyMetersResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryDevLatencyMetersResponse.class.getName();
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
                QueryDevLatencyMetersResponse message)
        {
            // No field is required, so a message with a null or empty list counts as complete.
            return true;
        }

        public void mergeFrom(
                Input input,
                QueryDevLatencyMetersResponse message) throws IOException
        {
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                case 0:
                    return;
                case 1:
                    // The list is created on the first field 1 seen, so input with no occurrences
                    // leaves it null rather than empty.
                    if (message.devBwcArr == null)
                    {
                        message.devBwcArr = new ArrayList<DevBwc>();
                    }
                    // Passing null makes mergeObject build a fresh DevBwc for each occurrence, so
                    // entries append; reading into a message that already has a list adds to it
                    // instead of replacing it.
                    message.devBwcArr.add(input.mergeObject(null, DevBwc.getSchema()));
                    break;
                default:
                    input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(
                Output output,
                QueryDevLatencyMetersResponse message) throws IOException
        {
            // A null list writes nothing, which reads back as a null list.
            if (message.devBwcArr != null)
            {
                for (DevBwc devBwcArr : message.devBwcArr)
                {
                    // Null elements are dropped: a list [a, null, b] is written as two occurrences
                    // and reads back as a two-element list.
                    if (devBwcArr != null)
                    {
                        // true marks field 1 as repeated, with one occurrence per element.
                        output.writeObject(1, devBwcArr, DevBwc.getSchema(), true);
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
                return "devBwcArr";
            default:
                return null;
            }
        }

        public int getFieldNumber(
                String name)
        {
            final Integer n = fieldMap.get(name);
            // Only "devBwcArr" maps to 1; every other name gives 0, the value that also ends
            // mergeFrom.
            return n == null ? 0 : n.intValue();
        }
    }
}
