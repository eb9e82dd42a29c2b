/*
 * Carries a password-reset request holding a single UserKey, as a protostuff message that also
 * supports Java serialization. The nested schema writes userKey as field 1 and merges it back on
 * reading. userKey is required: writeTo throws UninitializedMessageException and isInitialized
 * returns false while it is null. readExternal and writeExternal go through the same SCHEMA with
 * GraphIOUtil.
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

public class ResetPasswordRequest implements Request, Externalizable, Message<ResetPasswordRequest>
{

    public static Schema<ResetPasswordRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ResetPasswordRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with a null userKey; setUserKey on it changes it for every caller.
     */
    static final ResetPasswordRequest DEFAULT_INSTANCE = new ResetPasswordRequest();

    UserKey userKey;

    public ResetPasswordRequest()
    {
        
    }

    /**
     * Accepts null here; the missing key is only reported when the message is written.
     */
    public ResetPasswordRequest(
            UserKey userKey
    )
    {
        this.userKey = userKey;
    }

    // getters and setters

    // userKey

    public UserKey getUserKey()
    {
        return userKey;
    }


    public ResetPasswordRequest setUserKey(UserKey userKey)
    {
        this.userKey = userKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed graph-form message into this object; when the stream has no
        // field 1, the current userKey is kept.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ResetPasswordRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ResetPasswordRequest> SCHEMA = new ResetPasswordRequestSchema();

    public static class ResetPasswordRequestSchema implements Schema<ResetPasswordRequest>
    {

        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ResetPasswordRequestSchema()
        {
            fieldMap.put("userKey", 1);
        }

        public ResetPasswordRequest newMessage()
        {
            return new ResetPasswordRequest();
        }

        public Class<ResetPasswordRequest> typeClass()
        {
            return ResetPasswordRequest.class;
        }

        public String messageName()
        {
            return ResetPasswordRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ResetPasswordRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> existingSchema)
        {
            return existingSchema;
        }

        protected <T> void onMerge(T o, Object fieldId, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(ResetPasswordRequest message)
        {
            // The only required field is userKey, so this is true exactly when it is set.
            return message.userKey != null;
        }

        public void mergeFrom(Input input, ResetPasswordRequest message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which is the loop's only exit.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        
                        // mergeObject gets the current key, so several field 1 entries merge into
                        // one UserKey.
                        message.userKey = (UserKey)input.mergeObject(message.userKey, UserKey.getSchema());
                        break;

                    default:
                        // Any tag other than 1 is skipped through the input.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, ResetPasswordRequest message) throws IOException
        {
            // Throws before anything is written, since userKey is the only field.
            if(message.userKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.userKey, UserKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "userKey";
                // Only field 1 has a name.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names missing from fieldMap give 0, e.g. "userKey" gives 1 and "user" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
