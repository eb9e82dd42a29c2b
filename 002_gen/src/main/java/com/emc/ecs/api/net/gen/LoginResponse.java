/*
 * Carries a session token, a user role, a password-change flag and an optional system ID, encoded
 * and decoded with protostuff through the nested schema. mergeFrom walks numbered fields 1 to 4
 * into an instance. writeTo emits them, throwing UninitializedMessageException when the token,
 * role or flag is null. The Externalizable methods reuse the same schema to write and read a
 * length-delimited record, and the name map together with getFieldName translates between field
 * names and numbers.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.ByteString;
import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Contains data for the login response.
 */
@SuppressWarnings("all")
public class LoginResponse
implements Response, Externalizable, Message<LoginResponse>
{

    public static Schema<LoginResponse> getSchema()
    {
        return SCHEMA;
    }

    /**
     * Every caller receives this same object, with every field null, so it fails isInitialized and
     * any setter called on it affects all callers.
     */
    public static LoginResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final LoginResponse DEFAULT_INSTANCE = new LoginResponse();
    

    /**
     * Token, role and flag are fields 1 to 3 and are required when written; systemID is optional
     * field 4. Null stands for unset.
     */
    ByteString sessionToken;
    UserRole userRole;
    Boolean passwordChangeRequired;
    Long systemID;

    /**
     * Externalizable builds the object through a public no-argument constructor, and newMessage
     * uses it too.
     */
    public LoginResponse()
    {
        
    }

    /**
     * Fills only the three required fields. systemID stays null and writeTo then leaves it out.
     */
    public LoginResponse(
        ByteString sessionToken,
        UserRole userRole,
        Boolean passwordChangeRequired
    )
    {
        this.sessionToken = sessionToken;
        this.userRole = userRole;
        this.passwordChangeRequired = passwordChangeRequired;
    }

    // getters and setters

    // sessionToken

    public ByteString getSessionToken()
    {
        return sessionToken;
    }

    
    public LoginResponse setSessionToken(ByteString sessionToken)
    {
        this.sessionToken = sessionToken;
        return this;
    }

    // userRole

    public UserRole getUserRole()
    {
        return userRole;
    }

    
    public LoginResponse setUserRole(UserRole userRole)
    {
        this.userRole = userRole;
        return this;
    }

    // passwordChangeRequired

    public Boolean getPasswordChangeRequired()
    {
        return passwordChangeRequired;
    }

    
    public LoginResponse setPasswordChangeRequired(Boolean passwordChangeRequired)
    {
        this.passwordChangeRequired = passwordChangeRequired;
        return this;
    }

    // systemID

    public Long getSystemID()
    {
        return systemID;
    }

    
    /**
     * Setters return this, allowing chained calls such as setUserRole(r).setSystemID(id).
     */
    public LoginResponse setSystemID(Long systemID)
    {
        this.systemID = systemID;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the existing object: fields in the stream overwrite, and the others keep
        // their values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes a length-delimited record and fails with UninitializedMessageException if the
        // token, role or flag is null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<LoginResponse> cachedSchema()
    {
        return SCHEMA;
    }

    // schema

    static final Schema<LoginResponse> SCHEMA = new LoginResponseSchema();


    /**
     * Holds no per-message state beyond the name map built in its constructor, so the single
     * SCHEMA instance is reused for every LoginResponse.
     */
    public static class LoginResponseSchema implements Schema<LoginResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public LoginResponseSchema()
        {
            
            // Must match getFieldName and the numbers used in mergeFrom and writeTo.
            fieldMap.put( "sessionToken", 1 );
            fieldMap.put( "userRole", 2 );
            fieldMap.put( "passwordChangeRequired", 3 );
            fieldMap.put( "systemID", 4 );
        }
        
        // schema methods

        public LoginResponse newMessage()
        {
            return new LoginResponse();
        }

        public Class<LoginResponse> typeClass()
        {
            return LoginResponse.class;
        }

        public String messageName()
        {
            // For example, this yields LoginResponse, and messageFullName yields
            // com.emc.ecs.api.net.gen.LoginResponse.
            return LoginResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return LoginResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * mergeFrom calls this hook with the message, field number, previous value and incoming
         * value before each assignment; as written it does nothing.
         */
        protected <T> void onMerge(T owner, Object key, Object previous, Object value ){} // override to track data!

        public boolean isInitialized(LoginResponse message)
        {
            // systemID is not part of this test; only fields 1 to 3 must be non-null.
            return 
                message.sessionToken != null && 
                message.userRole != null && 
                message.passwordChangeRequired != null;
        }

        public void mergeFrom(Input input, LoginResponse message) throws IOException
        {
            // Ends when the input returns field number 0. Each known field replaces what was
            // there, so the last occurrence of a number wins.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {    
                    case 0:
                        return;
                    
                    case 1:
                        final ByteString sessionToken = input.readBytes();
                        onMerge(message, number, message.sessionToken, sessionToken);
                        message.sessionToken = sessionToken;
                        break;
                    
                    case 2:
                        // Reads the enum as an int and maps it with UserRole.valueOf; writing uses
                        // the role's number field.
                        final UserRole userRole = UserRole.valueOf(input.readEnum());
                        onMerge(message, number, message.userRole, userRole);
                        message.userRole = userRole;
                        break;
                    
                    case 3:
                        final Boolean passwordChangeRequired = input.readBool();
                        onMerge(message, number, message.passwordChangeRequired, passwordChangeRequired);
                        message.passwordChangeRequired = passwordChangeRequired;
                        break;
                    
                    case 4:
                        // The value is read as unsigned 64-bit into a signed Long, so values of
                        // 2^63 and up read back as negative numbers.
                        final Long systemID = input.readUInt64();
                        onMerge(message, number, message.systemID, systemID);
                        message.systemID = systemID;
                        break;
                    
                    default:
                        
                        // Other numbers are passed to the input's unknown-field handling before
                        // the next field is read.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, LoginResponse message) throws IOException
        {
            // Validation is interleaved with writing: if userRole is null, field 1 has already
            // been written when the exception is thrown.
            if(message.sessionToken == null)
                throw new UninitializedMessageException(message);
            output.writeBytes(1, message.sessionToken, false);

            if(message.userRole == null)
                throw new UninitializedMessageException(message);
            output.writeEnum(2, message.userRole.number, false);

            if(message.passwordChangeRequired == null)
                throw new UninitializedMessageException(message);
            // The final false on each write tells the output that the field is not repeated.
            output.writeBool(3, message.passwordChangeRequired, false);

            // systemID is written only when set.
            if(message.systemID != null)
                output.writeUInt64(4, message.systemID, false);
        }

        /**
         * Maps 1 to 4 back to names; any other number returns null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "sessionToken";
                case 2: return "userRole";
                case 3: return "passwordChangeRequired";
                case 4: return "systemID";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for names not in the map, a number that none of the fields use.
            return number == null ? 0 : number.intValue();
        }
        
    }
    
    
}
