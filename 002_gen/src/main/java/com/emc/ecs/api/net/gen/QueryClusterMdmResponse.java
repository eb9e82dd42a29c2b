/*
 * Carries one MdmClusterInfo as a protostuff message that can also travel through Java
 * serialization. Both paths go through the single shared SCHEMA: readExternal and writeExternal
 * hand it to GraphIOUtil, and its mergeFrom and writeTo map clusterInfo to wire field 1. The field
 * is required, so writeTo refuses a message whose clusterInfo is null, and isInitialized reports
 * that same condition.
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
 * Response carrying the MDM cluster information.
 */
public class QueryClusterMdmResponse implements Response, Externalizable, Message<QueryClusterMdmResponse>
{

    public static Schema<QueryClusterMdmResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryClusterMdmResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Made by the no-argument constructor, so its clusterInfo is null and writing this instance
     * throws UninitializedMessageException.
     */
    static final QueryClusterMdmResponse DEFAULT_INSTANCE = new QueryClusterMdmResponse();

    /**
     * MDM cluster information.
     */
    MdmClusterInfo clusterInfo;

    public QueryClusterMdmResponse()
    {

    }

    /**
     * Keeps the given reference as is; a null argument leaves the message as incomplete as the
     * no-argument constructor does.
     */
    public QueryClusterMdmResponse(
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
    public QueryClusterMdmResponse setClusterInfo(MdmClusterInfo clusterInfo)
    {
        this.clusterInfo = clusterInfo;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited protostuff graph from the stream into this object, so an
        // existing clusterInfo is merged into instead of replaced.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Fails with the UninitializedMessageException raised in writeTo when clusterInfo is null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    @Override
    public Schema<QueryClusterMdmResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryClusterMdmResponse> SCHEMA = new QueryClusterMdmResponseSchema();

    public static class QueryClusterMdmResponseSchema implements Schema<QueryClusterMdmResponse>
    {

        /**
         * Name-to-number table for getFieldNumber, filled once in the constructor and only read
         * afterwards.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QueryClusterMdmResponseSchema()
        {
            fieldMap.put("clusterInfo", 1);
        }

        public QueryClusterMdmResponse newMessage()
        {
            return new QueryClusterMdmResponse();
        }

        public Class<QueryClusterMdmResponse> typeClass()
        {
            return QueryClusterMdmResponse.class;
        }

        public String messageName()
        {
            return QueryClusterMdmResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryClusterMdmResponse.class.getName();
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
                QueryClusterMdmResponse message)
        {
            return message.clusterInfo != null;
        }

        public void mergeFrom(
                Input input,
                QueryClusterMdmResponse message) throws IOException
        {
            // readFieldNumber yields 0 when the message has no more fields, and the case 0 branch
            // turns that into a return.
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                case 0:
                    return;
                case 1:
                    // When clusterInfo is already set, mergeObject merges into it, so a field 1
                    // that appears twice combines both occurrences instead of keeping only the
                    // last.
                    message.clusterInfo = (MdmClusterInfo)input.mergeObject(message.clusterInfo, MdmClusterInfo.getSchema());
                    break;
                default:
                    // Field numbers other than 1 go back to the input to be skipped, so extra
                    // fields in the data do not stop the read.
                    input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(
                Output output,
                QueryClusterMdmResponse message) throws IOException
        {
            if (message.clusterInfo == null)
            {
                throw new UninitializedMessageException(message);
            }

            // Nested message number 1, written with its own schema; false marks it as a single
            // field, not a repeated one.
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
            // Unknown names give 0, the same number that ends mergeFrom; for example "clusterInfo"
            // gives 1 and "clusterinfo" gives 0.
            return n == null ? 0 : n.intValue();
        }
    }
}
