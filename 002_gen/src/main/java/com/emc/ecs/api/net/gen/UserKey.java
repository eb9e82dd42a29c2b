/*
 * Holds a user key made of a nullable numeric id and a nullable name, and serializes it with
 * protostuff. One shared SCHEMA object drives every path. readExternal and writeExternal pass it
 * to GraphIOUtil for length-delimited Java serialization, mergeFrom reads tagged fields 1 and 2
 * into an existing object, and writeTo emits whichever of those fields are set. Setters return
 * this, so calls can be chained.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class UserKey implements Externalizable, Message<UserKey>
{

    public static Schema<UserKey> getSchema()
    {
        return SCHEMA;
    }

    public static UserKey getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with both fields null, returned as is by getDefaultInstance, so
     * setting a field on it changes what every later caller sees.
     */
    static final UserKey DEFAULT_INSTANCE = new UserKey();
    

    /**
     * userId travels as tag 1 and username as tag 2; null means absent and is skipped on write.
     */
    Long userId;
    String username;

    public UserKey()
    {
        
    }

    // getters and setters

    // userId

    public Long getUserId()
    {
        return userId;
    }

    public UserKey setUserId(Long userId)
    {
        this.userId = userId;
        return this;
    }

    // username

    public String getUsername()
    {
        return username;
    }

    public UserKey setUsername(String username)
    {
        this.username = username;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object rather than resetting it, so fields missing from the stream keep
        // their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<UserKey> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Static fields initialize in textual order, so this is assigned after DEFAULT_INSTANCE; that
     * is harmless because the no-arg constructor never touches SCHEMA.
     */
    static final Schema<UserKey> SCHEMA = new UserKeySchema();

    public static class UserKeySchema implements Schema<UserKey>
    {
        /**
         * Name-to-tag table filled once in the constructor and only read afterward by
         * getFieldNumber.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public UserKeySchema()
        {
            fieldMap.put("userId", 1);
            fieldMap.put("username", 2);
        }

        // schema methods

        public UserKey newMessage()
        {
            return new UserKey();
        }

        public Class<UserKey> typeClass()
        {
            return UserKey.class;
        }

        public String messageName()
        {
            return UserKey.class.getSimpleName();
        }

        public String messageFullName()
        {
            return UserKey.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook invoked before each field is overwritten during a merge
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(UserKey message)
        {
            // Always true, so a key with both fields null counts as complete and writes as an
            // empty message.
            return true;
        }

        public void mergeFrom(Input input, UserKey message) throws IOException
        {
            // The loop ends only when readFieldNumber yields 0, the end-of-message marker. A tag
            // seen twice overwrites the earlier value, so the last one wins.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        Long userId = input.readUInt64();
                        this.onMerge(message, number, message.userId, userId);
                        message.userId = userId;
                        break;
                    case 2:
                        String username = input.readString();
                        this.onMerge(message, number, message.username, username);
                        message.username = username;
                        break;
                    default:
                        // Tags other than 1 and 2 are left to the input's own handling and are not
                        // stored on the message.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, UserKey message) throws IOException
        {
            // The null check also guards the unboxing from Long to long that writeUInt64 needs.
            if(message.userId != null)
                 output.writeUInt64(1, message.userId, false);

            if(message.username != null)
                 output.writeString(2, message.username, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "userId";
                case 2: return "username";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0. For example, "username" gives 2 but "email" gives 0, the
            // same number mergeFrom treats as end of message.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
