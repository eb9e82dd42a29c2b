/*
 * Carries one required Boolean flag in a response and converts it to and from the protostuff wire
 * format. The flag is field number 1. The nested schema, shared as SCHEMA, reads it in mergeFrom
 * and writes it in writeTo, and throws UninitializedMessageException when the flag was never set.
 * Java serialization through readExternal and writeExternal goes through the same schema, so it
 * also needs the flag before writing.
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

public class QueryRestrictedSdcModeResponse implements Response, Externalizable, Message<QueryRestrictedSdcModeResponse>
{

    public static Schema<QueryRestrictedSdcModeResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryRestrictedSdcModeResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * A shared object with a null flag. Writing it as it stands throws, and any setter called on
     * it affects every caller of getDefaultInstance.
     */
    static final QueryRestrictedSdcModeResponse DEFAULT_INSTANCE = new QueryRestrictedSdcModeResponse();

    
    Boolean bEnabled;

    /**
     * Required by Externalizable, which creates the object this way and then calls readExternal.
     */
    public QueryRestrictedSdcModeResponse()
    {
        
    }

    /**
     * The usual way to build a writable message, since it supplies the only required field.
     */
    public QueryRestrictedSdcModeResponse(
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
     * Returns this for chaining. A null argument makes the next write throw.
     */
    public QueryRestrictedSdcModeResponse setBEnabled(Boolean bEnabled)
    {
        this.bEnabled = bEnabled;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Fills this object from a length-delimited stream. A flag already present is replaced by
        // the one read.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryRestrictedSdcModeResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryRestrictedSdcModeResponse> SCHEMA = new QueryRestrictedSdcModeResponseSchema();

    public static class QueryRestrictedSdcModeResponseSchema implements Schema<QueryRestrictedSdcModeResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QueryRestrictedSdcModeResponseSchema()
        {
            // Field number 1 here has to match the cases in mergeFrom and getFieldName and the
            // number used in writeTo.
            fieldMap.put("bEnabled", 1);
        }

        public QueryRestrictedSdcModeResponse newMessage()
        {
            return new QueryRestrictedSdcModeResponse();
        }

        public Class<QueryRestrictedSdcModeResponse> typeClass()
        {
            return QueryRestrictedSdcModeResponse.class;
        }

        public String messageName()
        {
            return QueryRestrictedSdcModeResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryRestrictedSdcModeResponse.class.getName();
        }

        public  <T> Schema<T> getReferenceSchema(Schema<T> schema) { return schema; }
        
        protected <T> void onMerge(T msg, Object field, Object oldValue, Object newValue) { }

        public boolean isInitialized(QueryRestrictedSdcModeResponse message)
        {
            // Complete only when the flag is non-null, which is the same condition writeTo
            // enforces.
            return message.bEnabled != null;
        }

        public void mergeFrom(Input input, QueryRestrictedSdcModeResponse message) throws IOException
        {
            // Field number 0 from the input ends the message. A repeated field 1 leaves the value
            // of its last occurrence.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        Boolean bEnabled = input.readBool();
                        // A no-op hook called with the previous and incoming values just before
                        // the assignment.
                        onMerge(message, number, message.bEnabled, bEnabled);
                        message.bEnabled = bEnabled;
                        break;
                    default:
                        // Any field number other than 0 or 1 is handed to the input, and the loop
                        // goes on.
                        input.handleUnknownField(number, this);
                }   
            }
        }

        
        public void writeTo(Output output, QueryRestrictedSdcModeResponse message) throws IOException
        {
            if(message.bEnabled == null)
                throw new UninitializedMessageException(message);
            // The value is written even when it is false. The last argument false means it is not
            // an element of a repeated field.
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
