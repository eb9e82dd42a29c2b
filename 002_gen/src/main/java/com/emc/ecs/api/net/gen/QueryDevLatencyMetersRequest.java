/*
 * Carries one TgtKey in a request message and serializes it with protostuff, either directly
 * through the nested schema or via Java Externalizable, which passes that schema to GraphIOUtil.
 * tgtKey is field number 1 on the wire and is required: while it is null, isInitialized is false
 * and writeTo throws UninitializedMessageException. Reading merges field 1 into any TgtKey already
 * present and skips field numbers this schema does not know.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request answered by {@link QueryDevLatencyMetersResponse}.
 */
public class QueryDevLatencyMetersRequest implements Request, Externalizable, Message<QueryDevLatencyMetersRequest>
{

    public static Schema<QueryDevLatencyMetersRequest> getSchema()
    {
        return SCHEMA;
    }

    public static QueryDevLatencyMetersRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Holds a null tgtKey, so it fails isInitialized and writing it throws.
     */
    static final QueryDevLatencyMetersRequest DEFAULT_INSTANCE = new QueryDevLatencyMetersRequest();

    /**
     * Target key
     */
    TgtKey tgtKey;

    public QueryDevLatencyMetersRequest()
    {

    }

    public QueryDevLatencyMetersRequest(
            TgtKey tgtKey)
    {
        // A null tgtKey here still produces a message that writeTo rejects.
        this.tgtKey = tgtKey;
    }

    // getters and setters

    // tgtKey

    /**
     * Target key
     */
    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    /**
     * Target key
     */
    public QueryDevLatencyMetersRequest setTgtKey(TgtKey tgtKey)
    {
        // Assigned by reference and returned as this for chaining.
        this.tgtKey = tgtKey;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the delimited stream contents into this instance, leaving untouched any field the
        // stream does not set.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Delimited graph output; the required-field check in writeTo runs before any field is
        // emitted.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    @Override
    public Schema<QueryDevLatencyMetersRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryDevLatencyMetersRequest> SCHEMA = new QueryDevLatencyMetersRequestSchema();

    public static class QueryDevLatencyMetersRequestSchema implements Schema<QueryDevLatencyMetersRequest>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QueryDevLatencyMetersRequestSchema()
        {
            // Maps "tgtKey" to 1 for getFieldNumber; the map is not changed after this
            // constructor.
            fieldMap.put("tgtKey", 1);
        }

        public QueryDevLatencyMetersRequest newMessage()
        {
            return new QueryDevLatencyMetersRequest();
        }

        public Class<QueryDevLatencyMetersRequest> typeClass()
        {
            return QueryDevLatencyMetersRequest.class;
        }

        public String messageName()
        {
            return QueryDevLatencyMetersRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryDevLatencyMetersRequest.class.getName();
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
                QueryDevLatencyMetersRequest message)
        {
            return message.tgtKey != null;
        }

        public void mergeFrom(
                Input input,
                QueryDevLatencyMetersRequest message) throws IOException
        {
            // Each pass reads the next field number; 0 signals the end of this message and returns
            // through case 0.
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                case 0:
                    return;
                case 1:
                    // mergeObject uses the current tgtKey as its target when one exists, otherwise
                    // creates one from the TgtKey schema, and the result is stored back.
                    message.tgtKey = (TgtKey)input.mergeObject(message.tgtKey, TgtKey.getSchema());
                    break;
                default:
                    // Unrecognized numbers are handed to the input to be skipped.
                    input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(
                Output output,
                QueryDevLatencyMetersRequest message) throws IOException
        {
            if (message.tgtKey == null)
            {
                throw new UninitializedMessageException(message);
            }

            // false because tgtKey is a single value, not a repeated field.
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);
        }

        public String getFieldName(
                int number)
        {
            switch (number)
            {
            case 1:
                return "tgtKey";
            default:
                return null;
            }
        }

        public int getFieldNumber(
                String name)
        {
            final Integer n = fieldMap.get(name);
            // For example "tgtKey" yields 1, and any other name, including a misspelling, yields
            // 0.
            return n == null ? 0 : n.intValue();
        }
    }
}
