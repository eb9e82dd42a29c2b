/*
 * Wraps one FDKey as field 1 of a protostuff request message. When reading, the nested schema
 * merges that field into any key already present, skips unknown fields, and stops at the end
 * marker 0. The key must be set before writing: writeTo throws UninitializedMessageException when
 * fdKey is null, which matches isInitialized. Java serialization hands the same shared schema to
 * GraphIOUtil, so both paths use one layout.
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

public class QueryFdNetworkRequest  implements Request, Externalizable, Message<QueryFdNetworkRequest>
{

    public static Schema<QueryFdNetworkRequest> getSchema()
    {
        return SCHEMA;
    }

    public static QueryFdNetworkRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * Has a null key, so writing it fails and isInitialized returns false.
     */
    static final QueryFdNetworkRequest DEFAULT_INSTANCE = new QueryFdNetworkRequest();
    

    /**
     * Field 1; null means unset, and writeTo will not encode the message in that state.
     */
    FDKey fdKey;
    
    public QueryFdNetworkRequest()
    {
        
    }
    
    // constructor
    public QueryFdNetworkRequest(FDKey fdKey)
    {
        this.fdKey = fdKey;
    }
    
    // getters and setters
    
    // required FDKey fdKey = 1;
    public FDKey getFdKey()
    {
        return fdKey;
    }
    
    public QueryFdNetworkRequest setFdKey(FDKey fdKey)
    {
        // Returns this so that setter calls can be chained after construction.
        this.fdKey = fdKey;
        return this;
    }
    
    
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this instance rather than clearing it first, so fields not present in the
        // stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryFdNetworkRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryFdNetworkRequest> SCHEMA = new QueryFdNetworkRequestSchema();

    // schema methods

    public static class QueryFdNetworkRequestSchema implements Schema<QueryFdNetworkRequest>
    {
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public QueryFdNetworkRequestSchema()
        {
            fieldMap.put("fdKey", 1);
        }

        public QueryFdNetworkRequest newMessage()
        {
            return new QueryFdNetworkRequest();
        }

        public Class<QueryFdNetworkRequest> typeClass()
        {
            return QueryFdNetworkRequest.class;
        }

        public String messageName()
        {
            return QueryFdNetworkRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryFdNetworkRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // merge hook, does nothing here
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryFdNetworkRequest message)
        {
            // The key is the only field, so the message is complete exactly when it is non-null.
            return message.fdKey != null;
        }

        public void mergeFrom(Input input, QueryFdNetworkRequest message) throws IOException
        {
            // The loop runs until readFieldNumber returns 0, which marks the end of the message.
            for(int number = input.readFieldNumber(this);; 
                    number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passing the current key means repeated occurrences merge into one FDKey;
                        // with no key yet, a new one is created from the schema.
                        message.fdKey = input.mergeObject(message.fdKey, FDKey.getSchema());
                        break;

                    
                    default:
                        // Unknown field numbers are skipped through the input, so reading
                        // continues past them.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryFdNetworkRequest message) throws IOException
        {
            if(message.fdKey == null)
                throw new UninitializedMessageException(message);
            // false marks field 1 as single-valued.
            output.writeObject(1, message.fdKey, FDKey.getSchema(), false);
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fdKey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, which no real field uses.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
