/*
 * Carries a username string and password bytes, and converts them to and from protostuff's tagged
 * format through the nested schema. Both fields are required: isInitialized checks them, and
 * writeTo throws UninitializedMessageException when either is null. mergeFrom reads numbered
 * fields into an instance until the input reports 0. readExternal and writeExternal route Java
 * serialization through the same schema as a length-delimited record.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.ByteString;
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
 * Contains data for the login request.
 */
@SuppressWarnings("all")
public class LoginRequest
implements Request, Externalizable, Message<LoginRequest>
{

    public static Schema<LoginRequest> getSchema()
    {
        return SCHEMA;
    }

    /**
     * Returns a shared instance with both fields null; it fails isInitialized, and writing it
     * throws.
     */
    public static LoginRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final LoginRequest DEFAULT_INSTANCE = new LoginRequest();
    

    /**
     * These are field 1 and field 2 on the wire; null means not yet set.
     */
    String username;
    ByteString password;

    /**
     * Externalizable requires this no-argument constructor, and newMessage uses it as well.
     */
    public LoginRequest()
    {
        
    }

    /**
     * Sets both required fields, so the result passes isInitialized as long as neither argument is
     * null.
     */
    public LoginRequest(
        String username,
        ByteString password
    )
    {
        this.username = username;
        this.password = password;
    }

    // getters and setters

    // username

    public String getUsername()
    {
        return username;
    }

    
    public LoginRequest setUsername(String username)
    {
        this.username = username;
        return this;
    }

    // password

    public ByteString getPassword()
    {
        return password;
    }

    
    public LoginRequest setPassword(ByteString password)
    {
        this.password = password;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Fields found in the stream overwrite this instance's values; missing fields are kept.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Throws during writeTo if username or password is null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<LoginRequest> cachedSchema()
    {
        return SCHEMA;
    }

    // schema

    static final Schema<LoginRequest> SCHEMA = new LoginRequestSchema();


    /**
     * The one shared SCHEMA instance does all encoding and decoding; its only state is the
     * name-to-number map built once in the constructor.
     */
    public static class LoginRequestSchema implements Schema<LoginRequest>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public LoginRequestSchema()
        {
            
            // These numbers must match getFieldName and the cases in mergeFrom and writeTo.
            fieldMap.put( "username", 1 );
            fieldMap.put( "password", 2 );
        }
        
        // schema methods

        public LoginRequest newMessage()
        {
            return new LoginRequest();
        }

        public Class<LoginRequest> typeClass()
        {
            return LoginRequest.class;
        }

        public String messageName()
        {
            return LoginRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return LoginRequest.class.getName();
        }

        /**
         * Hands back the schema it is given, with no substitution.
         */
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * mergeFrom calls this hook with the message, field number, old value and new value just
         * before it replaces a field; as written it does nothing.
         */
        protected <T> void onMerge(T owner, Object key, Object previous, Object value ){} // override to track data!

        public boolean isInitialized(LoginRequest message)
        {
            // True only when both fields are non-null, which is the same test writeTo applies
            // field by field.
            return 
                message.username != null && 
                message.password != null;
        }

        public void mergeFrom(Input input, LoginRequest message) throws IOException
        {
            // Loops over field numbers until 0. Each known field replaces the current value, so if
            // username arrives twice the second string wins.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {    
                    case 0:
                        return;
                    
                    case 1:
                        final String username = input.readString();
                        onMerge(message, number, message.username, username);
                        message.username = username;
                        break;
                    
                    case 2:
                        final ByteString password = input.readBytes();
                        onMerge(message, number, message.password, password);
                        message.password = password;
                        break;
                    
                    default:
                        
                        // Any number other than 1 or 2 goes to the input's unknown-field handling,
                        // and reading goes on.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, LoginRequest message) throws IOException
        {
            // Username is checked and written before password, so a null password throws only
            // after field 1 has already gone to the output.
            if(message.username == null)
                throw new UninitializedMessageException(message);
            output.writeString(1, message.username, false);

            if(message.password == null)
                throw new UninitializedMessageException(message);
            output.writeBytes(2, message.password, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "username";
                case 2: return "password";
                // Returns null for numbers other than 1 and 2.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, which no field of this schema uses.
            return number == null ? 0 : number.intValue();
        }
        
    }
    
    
}
