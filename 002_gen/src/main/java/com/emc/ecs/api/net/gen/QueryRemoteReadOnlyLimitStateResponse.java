/*
 * Carries one required Boolean flag in a response and converts it to and from the protostuff wire
 * format. The nested schema is created once as SCHEMA and returned by both getSchema and
 * cachedSchema. Its mergeFrom reads the flag as field number 1, and its writeTo writes it.
 * readExternal and writeExternal send Java serialization through the same schema as a
 * length-delimited graph. Writing fails until the flag has been set, either through the
 * one-argument constructor or through setBEnabled.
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

public class QueryRemoteReadOnlyLimitStateResponse implements Response, Externalizable, Message<QueryRemoteReadOnlyLimitStateResponse>
{

    public static Schema<QueryRemoteReadOnlyLimitStateResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryRemoteReadOnlyLimitStateResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * A shared instance built by the no-argument constructor, so its flag is null and writing it
     * throws. A setter called on it changes the one object that every caller of getDefaultInstance
     * receives.
     */
    static final QueryRemoteReadOnlyLimitStateResponse DEFAULT_INSTANCE = new QueryRemoteReadOnlyLimitStateResponse();

    
    Boolean bEnabled;

    /**
     * Externalizable needs this public no-argument constructor to create the object before
     * readExternal fills it in.
     */
    public QueryRemoteReadOnlyLimitStateResponse()
    {
        
    }

    public QueryRemoteReadOnlyLimitStateResponse(
        Boolean bEnabled
    )
    {
        this.bEnabled = bEnabled;
    }

    // getters and setters

    // bEnabled

    public Boolean getBEnabled()
    {
        return bEnabled;
    }


    /**
     * Returns this so that calls can be chained. Passing null puts the message back into the state
     * that writeTo rejects.
     */
    public QueryRemoteReadOnlyLimitStateResponse setBEnabled(Boolean bEnabled)
    {
        this.bEnabled = bEnabled;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current object, so the value read overwrites any flag that is already
        // set.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryRemoteReadOnlyLimitStateResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryRemoteReadOnlyLimitStateResponse> SCHEMA = new QueryRemoteReadOnlyLimitStateResponseSchema();

    public static class QueryRemoteReadOnlyLimitStateResponseSchema implements Schema<QueryRemoteReadOnlyLimitStateResponse>
    {
        /**
         * Holds only the name bEnabled mapped to 1. getFieldNumber answers 0 for every other name,
         * which is the same value that ends the read loop.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QueryRemoteReadOnlyLimitStateResponseSchema()
        {
            fieldMap.put("bEnabled", 1);
        }

        public QueryRemoteReadOnlyLimitStateResponse newMessage()
        {
            return new QueryRemoteReadOnlyLimitStateResponse();
        }

        public Class<QueryRemoteReadOnlyLimitStateResponse> typeClass()
        {
            return QueryRemoteReadOnlyLimitStateResponse.class;
        }

        public String messageName()
        {
            return QueryRemoteReadOnlyLimitStateResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryRemoteReadOnlyLimitStateResponse.class.getName();
        }

        public  <T> Schema<T> getReferenceSchema(Schema<T> schema) { return schema; }
        
        protected <T> void onMerge(T msg, Object field, Object oldValue, Object newValue) { }

        public boolean isInitialized(QueryRemoteReadOnlyLimitStateResponse message)
        {
            // Matches the check in writeTo: the message counts as complete only when the flag is
            // non-null.
            return message.bEnabled != null;
        }

        public void mergeFrom(Input input, QueryRemoteReadOnlyLimitStateResponse message) throws IOException
        {
            // Loops until the input reports field number 0, which marks the end of the message. If
            // field 1 appears twice, the last value read wins, because each one replaces the one
            // before.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        Boolean bEnabled = input.readBool();
                        // A hook that receives the old and new values before the field is
                        // replaced. It does nothing here, so overriding it in a subclass is the
                        // way to observe merges.
                        onMerge(message, number, message.bEnabled, bEnabled);
                        message.bEnabled = bEnabled;
                        break;
                    default:
                        // Unknown field numbers are handed back to the input to deal with.
                        input.handleUnknownField(number, this);
                }   
            }
        }

        
        public void writeTo(Output output, QueryRemoteReadOnlyLimitStateResponse message) throws IOException
        {
            if(message.bEnabled == null)
                throw new UninitializedMessageException(message);
            // Both true and false are passed to the output under number 1. The final false marks
            // this as a single field, not a repeated one.
            output.writeBool(1, message.bEnabled, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "bEnabled";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
        
    }

    
}
