/*
 * Carries a session token, a user role, a password-change flag and an optional system ID, and
 * moves them to and from protostuff's tagged format. The nested schema is the single codec for the
 * class. mergeFrom reads numbered fields into an instance. writeTo emits fields 1 to 3, throws if
 * any of them is null, and adds field 4 only when it is set. Java serialization in readExternal
 * and writeExternal goes through the same schema as a length-delimited record, so both paths apply
 * the same required-field rules.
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
 * Contains data for the login on behalf response.
 */
@SuppressWarnings("all")
public class LoginOnBehalfResponse
implements Response, Externalizable, Message<LoginOnBehalfResponse>
{

    /**
     * Returns the one shared schema instance; cachedSchema hands back the same object.
     */
    public static Schema<LoginOnBehalfResponse> getSchema()
    {
        return SCHEMA;
    }

    public static LoginOnBehalfResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One instance is shared by every caller and starts with all fields null, so a setter called
     * on it changes the object every caller sees.
     */
    static final LoginOnBehalfResponse DEFAULT_INSTANCE = new LoginOnBehalfResponse();
    

    /**
     * Fields 1 to 3 are required when written and field 4 is optional. Null means unset, which is
     * why wrapper types are used here instead of primitives.
     */
    ByteString sessionToken;
    UserRole userRole;
    Boolean passwordChangeRequired;
    Long systemID;

    /**
     * Externalizable deserialization needs this public no-argument constructor, and newMessage
     * uses it too; it leaves every field null.
     */
    public LoginOnBehalfResponse()
    {
        
    }

    /**
     * Sets the three required fields but leaves systemID null, so the result passes isInitialized
     * yet writes no field 4.
     */
    public LoginOnBehalfResponse(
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

    
    /**
     * Setters return this so calls can be chained, for example new
     * LoginOnBehalfResponse().setSessionToken(t).setSystemID(7L).
     */
    public LoginOnBehalfResponse setSessionToken(ByteString sessionToken)
    {
        this.sessionToken = sessionToken;
        return this;
    }

    // userRole

    public UserRole getUserRole()
    {
        return userRole;
    }

    
    public LoginOnBehalfResponse setUserRole(UserRole userRole)
    {
        this.userRole = userRole;
        return this;
    }

    // passwordChangeRequired

    public Boolean getPasswordChangeRequired()
    {
        return passwordChangeRequired;
    }

    
    public LoginOnBehalfResponse setPasswordChangeRequired(Boolean passwordChangeRequired)
    {
        this.passwordChangeRequired = passwordChangeRequired;
        return this;
    }

    // systemID

    public Long getSystemID()
    {
        return systemID;
    }

    
    public LoginOnBehalfResponse setSystemID(Long systemID)
    {
        this.systemID = systemID;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited record from the stream into this instance. Fields present in
        // the stream replace current values, and absent ones stay as they were.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes this instance as a length-delimited record; the schema's writeTo throws
        // UninitializedMessageException here if a required field is null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<LoginOnBehalfResponse> cachedSchema()
    {
        return SCHEMA;
    }

    // schema

    static final Schema<LoginOnBehalfResponse> SCHEMA = new LoginOnBehalfResponseSchema();


    /**
     * Its only state is the name-to-number map filled in its constructor, so the single SCHEMA
     * instance can serve all messages of this type.
     */
    public static class LoginOnBehalfResponseSchema implements Schema<LoginOnBehalfResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public LoginOnBehalfResponseSchema()
        {
            
            // Must agree with getFieldName and with the case labels in mergeFrom and writeTo, or a
            // lookup by name would reach a different field than the codec reads and writes.
            fieldMap.put( "sessionToken", 1 );
            fieldMap.put( "userRole", 2 );
            fieldMap.put( "passwordChangeRequired", 3 );
            fieldMap.put( "systemID", 4 );
        }
        
        // schema methods

        public LoginOnBehalfResponse newMessage()
        {
            return new LoginOnBehalfResponse();
        }

        public Class<LoginOnBehalfResponse> typeClass()
        {
            return LoginOnBehalfResponse.class;
        }

        public String messageName()
        {
            // For example, this yields LoginOnBehalfResponse, while messageFullName yields
            // com.emc.ecs.api.net.gen.LoginOnBehalfResponse.
            return LoginOnBehalfResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return LoginOnBehalfResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            // Returns the given schema unchanged; referenced types get no substitute schema.
            return schema;
        }

        /**
         * mergeFrom calls this hook before it overwrites each field, passing the message, the
         * field number, the old value and the new one; as written it does nothing.
         */
        protected <T> void onMerge(T owner, Object key, Object previous, Object value ){} // override to track data!

        public boolean isInitialized(LoginOnBehalfResponse message)
        {
            // True only when fields 1 to 3 are all non-null, and systemID is not checked. writeTo
            // refuses to write the same set of fields when they are null.
            return 
                message.sessionToken != null && 
                message.userRole != null && 
                message.passwordChangeRequired != null;
        }

        public void mergeFrom(Input input, LoginOnBehalfResponse message) throws IOException
        {
            // Reads field numbers until the input reports 0, which ends the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {    
                    case 0:
                        return;
                    
                    // Each case reads the value, lets onMerge see the old and new values, then
                    // replaces the field. A repeated field number therefore keeps its last value:
                    // reading field 3 as true and then false leaves passwordChangeRequired false.
                    case 1:
                        final ByteString sessionToken = input.readBytes();
                        onMerge(message, number, message.sessionToken, sessionToken);
                        message.sessionToken = sessionToken;
                        break;
                    
                    case 2:
                        // UserRole.valueOf turns the wire int into a UserRole; writeTo sends the
                        // role's number field.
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
                        // The unsigned 64-bit wire value is held in a signed Long, so values above
                        // 9223372036854775807 come back negative.
                        final Long systemID = input.readUInt64();
                        onMerge(message, number, message.systemID, systemID);
                        message.systemID = systemID;
                        break;
                    
                    default:
                        
                        // Unknown field numbers go to the input's own unknown-field handling, and
                        // the loop then reads the next field.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, LoginOnBehalfResponse message) throws IOException
        {
            // Each check happens just before its field is written. A message with fields 1 and 2
            // set but passwordChangeRequired null has fields 1 and 2 written before the exception
            // is thrown.
            if(message.sessionToken == null)
                throw new UninitializedMessageException(message);
            output.writeBytes(1, message.sessionToken, false);

            if(message.userRole == null)
                throw new UninitializedMessageException(message);
            // The final false marks each write as a non-repeated field.
            output.writeEnum(2, message.userRole.number, false);

            if(message.passwordChangeRequired == null)
                throw new UninitializedMessageException(message);
            output.writeBool(3, message.passwordChangeRequired, false);

            // Optional field 4 is left out when null.
            if(message.systemID != null)
                output.writeUInt64(4, message.systemID, false);
        }

        /**
         * Reverse of fieldMap; returns null for any number outside 1 to 4.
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
            // Unknown names map to 0, which is never one of this schema's field numbers.
            return number == null ? 0 : number.intValue();
        }
        
    }
    
    
}
