/*
 * Defines a latency-meter query that wraps a single required TgtKey and serializes it through
 * protostuff. The nested schema reads tag 1 as a nested TgtKey message and stops at tag 0. Writing
 * requires the key: writeTo throws UninitializedMessageException when it is null, and
 * isInitialized reports false in the same case. readExternal and writeExternal route Java
 * serialization through the same static SCHEMA in the delimited graph format.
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

public class QueryNetLatencyMetersRequest implements Request,
        Externalizable , Message<QueryNetLatencyMetersRequest>
{

    public static Schema<QueryNetLatencyMetersRequest> getSchema()
    {
        return SCHEMA;
    }

    public static QueryNetLatencyMetersRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Its key is null, so writing this shared instance through writeTo throws; it is also mutable,
     * so setters called on it affect every caller.
     */
    static final QueryNetLatencyMetersRequest DEFAULT_INSTANCE = new QueryNetLatencyMetersRequest();

    
    /**
     * Tag 1, required, and stored as a nested message rather than a scalar.
     */
    TgtKey tgtKey;

    public QueryNetLatencyMetersRequest()
    {
        
    }

    // constructors

    public QueryNetLatencyMetersRequest(
        TgtKey tgtKey)
    {
        // Stores the reference passed in, so later changes to that TgtKey object are visible
        // through this request.
        this.tgtKey = tgtKey;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }


    public QueryNetLatencyMetersRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }



    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads into this instance; when a key is already set, the tag-1 record is merged into
        // that key rather than replacing it.
        GraphIOUtil.mergeDelimitedFrom(in, this, this.cachedSchema());
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this.cachedSchema());
    }

    // message method

    public Schema<QueryNetLatencyMetersRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryNetLatencyMetersRequest> SCHEMA = new QueryNetLatencyMetersRequestSchema();

    public static class QueryNetLatencyMetersRequestSchema implements Schema<QueryNetLatencyMetersRequest>
    {
        final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();

        public QueryNetLatencyMetersRequestSchema()
        {
            __fieldMap.put("tgtKey", 1);
        }

        // schema methods

        public QueryNetLatencyMetersRequest newMessage()
        {
            return new QueryNetLatencyMetersRequest();
        }

        public Class<QueryNetLatencyMetersRequest> typeClass()
        {
            return QueryNetLatencyMetersRequest.class;
        }

        public String messageName()
        {
            return QueryNetLatencyMetersRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryNetLatencyMetersRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook called before a scalar field is overwritten while merging
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryNetLatencyMetersRequest message)
        {
            // Matches the check writeTo makes, so a message that passes this test can be written
            // without throwing.
            return 
                message.tgtKey != null;
        }

        public void mergeFrom(Input input, QueryNetLatencyMetersRequest message) throws IOException
        {
            // readFieldNumber yields 0 at the end of the message, which ends the loop.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passes the current key to mergeObject, so a second tag-1 record updates
                        // the existing TgtKey object instead of creating a new one, which differs
                        // from how the list fields are read.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    default:
                        // Every tag except 0 and 1 is handed to the input, and the loop then
                        // continues.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryNetLatencyMetersRequest message) throws IOException
        {
            // Fails before any output is produced, so a request without a key is never partly
            // written.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            // The final false marks tag 1 as a single nested message, not a repeated one.
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                // Any number other than 1 has no name here.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = __fieldMap.get(name);
            // Names not in the map return 0, which can never match a real tag.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
