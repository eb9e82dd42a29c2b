/*
 * Defines a request with no fields for the cluster information, with a nested schema used by both
 * protostuff and Java serialization. writeTo emits an empty body. mergeFrom discards any field
 * number it meets until readFieldNumber signals the end, so a populated input still yields an
 * empty request.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request for the cluster information. It has no fields.
 */
public class QueryClusterMdmRequest implements Request, Externalizable, Message<QueryClusterMdmRequest>
{

    public static Schema<QueryClusterMdmRequest> getSchema()
    {
        return SCHEMA;
    }

    public static QueryClusterMdmRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance; with no state, it is equivalent to any new
     * instance.
     */
    static final QueryClusterMdmRequest DEFAULT_INSTANCE = new QueryClusterMdmRequest();

    /**
     * Externalizable requires this public no-argument constructor so the object can exist before
     * readExternal runs.
     */
    public QueryClusterMdmRequest()
    {
        
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff body from the stream and merges it through SCHEMA,
        // which ignores every field.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryClusterMdmRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Single schema instance returned by getSchema and cachedSchema and used by both Java
     * serialization methods.
     */
    static final Schema<QueryClusterMdmRequest> SCHEMA = new QueryClusterMdmRequestSchema();

    public static class QueryClusterMdmRequestSchema implements Schema<QueryClusterMdmRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QueryClusterMdmRequestSchema()
        {
        }

        public QueryClusterMdmRequest newMessage()
        {
            return new QueryClusterMdmRequest();
        }

        public Class<QueryClusterMdmRequest> typeClass()
        {
            return QueryClusterMdmRequest.class;
        }

        public String messageName()
        {
            return QueryClusterMdmRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryClusterMdmRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryClusterMdmRequest message)
        {
            // With nothing required, every instance is ready to write.
            return true;
        }

        public void mergeFrom(Input input, QueryClusterMdmRequest message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which returns; any other number
            // is unknown and is skipped by handleUnknownField before the next read.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        /**
         * Writes nothing, so the body is always empty.
         */
        public void writeTo(Output output, QueryClusterMdmRequest message) throws IOException
        {
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // No field numbers exist, so every number maps to null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // fieldMap stays empty, so each name yields 0, the end-of-message value rather than a
            // field.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
