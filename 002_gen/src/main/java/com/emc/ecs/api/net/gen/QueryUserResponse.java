/*
 * Carries a reply holding one required User record in field 1 and serializes it with protostuff.
 * writeExternal and readExternal pass the object through GraphIOUtil to the nested schema, whose
 * writeTo writes the User as an embedded message with User's schema and whose mergeFrom reads it
 * back the same way. The record must be set, by the constructor or setUserData, before writing,
 * because writeTo throws on null.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.User;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Response holding information about a single user.
 */
@SuppressWarnings("serial")
public class QueryUserResponse
implements Response, Externalizable, Message<QueryUserResponse>
{

    public static Schema<QueryUserResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryUserResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance without a user, so it fails isInitialized and writeTo rejects it.
     */
    static final QueryUserResponse DEFAULT_INSTANCE = new QueryUserResponse();

    
    User userData;

    public QueryUserResponse()
    {
        
    }

    public QueryUserResponse(
            User userData)
    {
        // Supplying the user here makes the response ready to write.
        this.userData = userData;
    }

    
    // getters and setters

    // userData

    public User getUserData()
    {
        return userData;
    }


    public QueryUserResponse setUserData(User userData)
    {
        this.userData = userData;
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed message from the stream into this response; a user already
        // present is merged into, not replaced.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryUserResponse> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance shared by every response of this type and used by both Java
     * serialization methods.
     */
    static final Schema<QueryUserResponse> SCHEMA = new QueryUserResponseSchema();

    public static class QueryUserResponseSchema implements Schema<QueryUserResponse>
    {
    
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            // Maps the only field name to wire number 1, matching mergeFrom and getFieldName.
            fieldMap.put("userData", 1);
        }
        public QueryUserResponse newMessage()
        {
            return new QueryUserResponse();
        }

        public Class<QueryUserResponse> typeClass()
        {
            return QueryUserResponse.class;
        }

        public String messageName()
        {
            return QueryUserResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryUserResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            // do nothing
        }

        public boolean isInitialized(QueryUserResponse message)
        {
            // The user record is the only field and is required, the same rule writeTo enforces.
            return message.userData !=null;
        }

        public void mergeFrom(Input input, QueryUserResponse message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0, which marks the end of the
            // message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                    {
                        // userData
                        User val = input.mergeObject(message.userData, User.getSchema());
                        // mergeObject was given the current record, so a second field 1 merges
                        // into it; when it is null a fresh User is built through User's schema.
                        message.userData = val;
                        break;
                    }

                    default:
                        // Field numbers other than 1 are skipped by the input.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, QueryUserResponse message) throws IOException
        {
            if(message.userData == null)
                throw new UninitializedMessageException(message);
            // Writes the user as a nested message under field 1; false marks it as not repeated.
            output.writeObject(1, message.userData, User.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "userData";
                // Numbers other than 1 give null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names other than userData give 0, the same number that ends mergeFrom.
            return number == null ? 0 : number.intValue();
        }
    }


}
