/*
 * Carries a request holding a single required UserKey in field 1 and serializes it with
 * protostuff. writeExternal and readExternal delegate through GraphIOUtil to the nested schema,
 * whose writeTo and mergeFrom encode the key as an embedded message using UserKey's own schema and
 * decode it the same way. The key must be set, by the constructor or setUserKey, before writing,
 * because writeTo throws when it is null.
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
 * Request to query a user by key (userKey).
 */
@SuppressWarnings("serial")
public class QueryUserRequest
implements Request, Externalizable, Message<QueryUserRequest>
{

    public static Schema<QueryUserRequest> getSchema()
    {
        return SCHEMA;
    }

    public static QueryUserRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with no key, so it fails isInitialized and cannot be written.
     */
    static final QueryUserRequest DEFAULT_INSTANCE = new QueryUserRequest();

    
    UserKey userKey;

    public QueryUserRequest()
    {
        
    }

    public QueryUserRequest(
            UserKey userKey)
    {
        // Setting the key here is all a request needs to be written.
        this.userKey = userKey;
    }

    
    // getters and setters

    // userKey

    public UserKey getUserKey()
    {
        return userKey;
    }


    public QueryUserRequest setUserKey(UserKey userKey)
    {
        this.userKey = userKey;
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed message from the stream into this request; an existing key is
        // merged into rather than dropped.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryUserRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance shared by every request of this type and used by both Java serialization
     * methods.
     */
    static final Schema<QueryUserRequest> SCHEMA = new QueryUserRequestSchema();

    public static class QueryUserRequestSchema implements Schema<QueryUserRequest>
    {
    
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            // Maps the only field name to wire number 1, matching mergeFrom and getFieldName.
            fieldMap.put("userKey", 1);
        }
        public QueryUserRequest newMessage()
        {
            return new QueryUserRequest();
        }

        public Class<QueryUserRequest> typeClass()
        {
            return QueryUserRequest.class;
        }

        public String messageName()
        {
            return QueryUserRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryUserRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            // do nothing
        }

        public boolean isInitialized(QueryUserRequest message)
        {
            // The key is the only field and is required, matching the null check in writeTo.
            return message.userKey !=null;
        }

        public void mergeFrom(Input input, QueryUserRequest message) throws IOException
        {
            // Loops over field numbers until readFieldNumber returns 0 at the end of the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                    {
                        // userKey
                        UserKey val = input.mergeObject(message.userKey, UserKey.getSchema());
                        // mergeObject receives the current key, so a repeated field 1 merges into
                        // the existing UserKey; on the first read the key is null and a new one is
                        // built through UserKey's schema.
                        message.userKey = val;
                        break;
                    }

                    default:
                        // Any field number other than 1 is skipped by the input.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, QueryUserRequest message) throws IOException
        {
            if(message.userKey == null)
                throw new UninitializedMessageException(message);
            // Writes the key as a nested message under field 1; false marks it as not repeated.
            output.writeObject(1, message.userKey, UserKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "userKey";
                // Numbers other than 1 have no name and give null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names other than userKey give 0, the number that also ends mergeFrom.
            return number == null ? 0 : number.intValue();
        }
    }


}
