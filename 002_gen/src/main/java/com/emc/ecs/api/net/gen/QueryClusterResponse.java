/*
 * Wraps a single MdmClusterInfo in a response message that protostuff reads and writes through the
 * nested schema, with Java Externalizable support delegating to that same schema. Data comes in
 * through mergeFrom, which loops over wire fields, and goes out through writeTo, which emits
 * clusterInfo as field 1. clusterInfo has no default, so a message built without it can be
 * constructed but fails when written.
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
import java.util.HashMap;

/**
 * Response carrying the cluster information.
 */
public class QueryClusterResponse implements Response, Externalizable, Message<QueryClusterResponse>
{

    public static Schema<QueryClusterResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryClusterResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with a null clusterInfo, so it fails isInitialized and cannot be
     * written.
     */
    static final QueryClusterResponse DEFAULT_INSTANCE = new QueryClusterResponse();

    /**
     * MDM cluster information.
     */
    MdmClusterInfo clusterInfo;

    public QueryClusterResponse()
    {

    }

    public QueryClusterResponse(
            MdmClusterInfo clusterInfo)
    {
        this.clusterInfo = clusterInfo;
    }

    // getters and setters

    // clusterInfo

    /**
     * MDM cluster information.
     */
    public MdmClusterInfo getClusterInfo()
    {
        return clusterInfo;
    }

    /**
     * MDM cluster information.
     */
    public QueryClusterResponse setClusterInfo(MdmClusterInfo clusterInfo)
    {
        // Stores the reference without copying and returns this for chaining, so later changes to
        // the passed object show in this message.
        this.clusterInfo = clusterInfo;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads the length-delimited graph form that writeExternal produces and merges it into
        // this instance rather than into a fresh one.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    @Override
    public Schema<QueryClusterResponse> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Every method of this class that needs a schema returns or passes this one instance.
     */
    static final Schema<QueryClusterResponse> SCHEMA = new QueryClusterResponseSchema();

    public static class QueryClusterResponseSchema implements Schema<QueryClusterResponse>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QueryClusterResponseSchema()
        {
            fieldMap.put("clusterInfo", 1);
        }

        public QueryClusterResponse newMessage()
        {
            return new QueryClusterResponse();
        }

        public Class<QueryClusterResponse> typeClass()
        {
            return QueryClusterResponse.class;
        }

        public String messageName()
        {
            return QueryClusterResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryClusterResponse.class.getName();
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
                QueryClusterResponse message)
        {
            // False exactly when writeTo would throw for this message.
            return message.clusterInfo != null;
        }

        public void mergeFrom(
                Input input,
                QueryClusterResponse message) throws IOException
        {
            // The loop ends only through case 0, which readFieldNumber returns at the end of the
            // message.
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                case 0:
                    return;
                case 1:
                    // Passing the current clusterInfo makes repeated occurrences of field 1 merge
                    // into one object; when it is null, a new object is made from the given
                    // schema.
                    message.clusterInfo = (MdmClusterInfo)input.mergeObject(message.clusterInfo, MdmClusterInfo.getSchema());
                    break;
                default:
                    input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(
                Output output,
                QueryClusterResponse message) throws IOException
        {
            if (message.clusterInfo == null)
            {
                // Thrown before anything is written for this message, so an incomplete message
                // emits no fields.
                throw new UninitializedMessageException(message);
            }

            // false marks clusterInfo as one value rather than a repeated field.
            output.writeObject(1, message.clusterInfo, MdmClusterInfo.getSchema(), false);
        }

        public String getFieldName(
                int number)
        {
            switch (number)
            {
            case 1:
                return "clusterInfo";
            default:
                return null;
            }
        }

        public int getFieldNumber(
                String name)
        {
            final Integer n = fieldMap.get(name);
            // Returns 0 for names not in fieldMap; for example "devIds" gives 0 while
            // "clusterInfo" gives 1.
            return n == null ? 0 : n.intValue();
        }
    }
}
