/*
 * Carries a reply with a list of User records, all under the repeated field 1, and serializes it
 * with protostuff. The list starts as null; addUserData and mergeFrom create an ArrayList on first
 * use, and the count and index getters treat null as empty. writeTo sends each non-null element as
 * its own field 1 entry, and mergeFrom appends one new User per entry read, so a list round-trips
 * in order without its null elements. Because no field is required, any instance, including the
 * empty default, can be written.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.gen.User;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Response containing list of User objects.
 */
@SuppressWarnings("serial")
public class QueryUsersResponse
implements Response, Externalizable, Message<QueryUsersResponse>
{

    public static Schema<QueryUsersResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryUsersResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance whose list is null; it writes as a message with no fields.
     */
    static final QueryUsersResponse DEFAULT_INSTANCE = new QueryUsersResponse();

    
    List<User> userData;

    public QueryUsersResponse()
    {
        
    }

    
    // getters and setters

    // userData

    public List<User> getUserDataList()
    {
        // Returns the internal list itself, so changes made through it show up in this response.
        return userData;
    }

    public QueryUsersResponse setUserDataList(List<User> userData)
    {
        this.userData = userData;
        return this;
    }
    
    public User getUserData(int index)
    {
        // With a null list this gives null for every index; with a list, an index outside it
        // throws from List.get.
        return userData == null ? null : userData.get(index);
    }
    
    public int getUserDataCount()
    {
        // A null list counts as 0 elements, the same as an empty one.
        return userData == null ? 0 : userData.size();
    }
    
    public QueryUsersResponse addUserData(User userData)
    {
        // Creates the list on first use so a fresh response can be filled by repeated calls; a
        // list passed to setUserDataList is appended to in place.
        if(this.userData == null)
            this.userData = new ArrayList<User>();
        this.userData.add(userData);
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reading into a response that already holds users appends the decoded users after them,
        // since mergeFrom adds and never clears.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryUsersResponse> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance shared by every response of this type.
     */
    static final Schema<QueryUsersResponse> SCHEMA = new QueryUsersResponseSchema();

    public static class QueryUsersResponseSchema implements Schema<QueryUsersResponse>
    {
    
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("userData", 1);
        }
        public QueryUsersResponse newMessage()
        {
            return new QueryUsersResponse();
        }

        public Class<QueryUsersResponse> typeClass()
        {
            return QueryUsersResponse.class;
        }

        public String messageName()
        {
            return QueryUsersResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryUsersResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            // do nothing
        }

        public boolean isInitialized(QueryUsersResponse message)
        {
            // No field is required, so every message passes, including one with a null list.
            return true;
        }

        public void mergeFrom(Input input, QueryUsersResponse message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0 at the end of the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                    {
                        // userData
                        if(message.userData == null)
                            message.userData = new ArrayList<User>();
                        // Each entry gets a new User from User's schema rather than merging into
                        // an existing one, so three field 1 entries yield three list elements.
                        User val = input.mergeObject(null, User.getSchema());
                        message.userData.add(val);
                        break;
                    }

                    default:
                        // Field numbers other than 1 are skipped by the input.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, QueryUsersResponse message) throws IOException
        {
            if(message.userData != null)
            {
                for(User val : message.userData)
                {
                    // Null elements are skipped, so a list [a, null, b] is written as two field 1
                    // entries, marked repeated by true, and reads back as [a, b].
                    if(val != null)
                        output.writeObject(1, val, User.getSchema(), true);
                }
            }

        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "userData";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names other than userData give 0, the number that ends mergeFrom.
            return number == null ? 0 : number.intValue();
        }
    }


}
