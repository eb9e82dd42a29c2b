/*
 * Carries a single target key as a protostuff message and defines how it is encoded. The key is
 * required: isInitialized reports false and writeTo throws UninitializedMessageException while it
 * is null, so callers set it through the constructor or setTgtKey before writing. The nested
 * schema held in SCHEMA writes the key as nested object field 1 and reads it back by merging into
 * any key already present. Java serialization goes through the same schema.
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
 * A request to query the network tests of a target.
 *
 */
public class QueryTgtNetTestRequest implements Request, Externalizable, Message<QueryTgtNetTestRequest>
{

    public static Schema<QueryTgtNetTestRequest> getSchema()
    {
        return SCHEMA;
    }

    /**
     * Returns the shared instance itself, so changes through setTgtKey are seen by every caller.
     */
    public static QueryTgtNetTestRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Its tgtKey is null, so writing this instance throws.
     */
    static final QueryTgtNetTestRequest DEFAULT_INSTANCE = new QueryTgtNetTestRequest();

    
    TgtKey tgtKey;
    public TgtKey getTgtKey() {return tgtKey;}
    public QueryTgtNetTestRequest setTgtKey(TgtKey tgtKey) {this.tgtKey = tgtKey; return this;}
    
    
    public QueryTgtNetTestRequest()
    {
        
    }
    
    /**
     * Supplies the one required field, giving an instance that writeTo accepts.
     */
    public QueryTgtNetTestRequest(
        TgtKey tgtKey
    )
    {
        this.tgtKey = tgtKey;
    }
    
    // java serialization
    
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this instance, so an existing tgtKey is updated field by field rather than
        // replaced.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }
    
    // message method
    
    public Schema<QueryTgtNetTestRequest> cachedSchema()
    {
        return SCHEMA;
    }
    
    static final Schema<QueryTgtNetTestRequest> SCHEMA = new QueryTgtNetTestRequestSchema();
    
    public static class QueryTgtNetTestRequestSchema implements Schema<QueryTgtNetTestRequest>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        public QueryTgtNetTestRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
        }

        public QueryTgtNetTestRequest newMessage()
        {
            return new QueryTgtNetTestRequest();
        }

        public Class<QueryTgtNetTestRequest> typeClass()
        {
            return QueryTgtNetTestRequest.class;
        }

        public String messageName()
        {
            return QueryTgtNetTestRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryTgtNetTestRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object value){}

        public boolean isInitialized(QueryTgtNetTestRequest message)
        {
            return message.tgtKey != null;
        }

        public void mergeFrom(Input input, QueryTgtNetTestRequest message) throws IOException
        {
            // Loops until readFieldNumber returns 0 at the end of the message; numbers other than
            // 1 are skipped by handleUnknownField.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    // tgtKey
                    case 1:
                    {
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    }
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryTgtNetTestRequest message) throws IOException
        {
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);

            // Written with the repeated flag false because the message holds exactly one key.
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for any name but tgtKey; 0 is the end-of-message marker in mergeFrom, not
            // a field.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
