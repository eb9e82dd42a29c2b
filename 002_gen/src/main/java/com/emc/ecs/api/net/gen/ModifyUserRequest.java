/*
 * Carries a user key and a new user role as a protostuff message, and serializes it either through
 * an Output via the nested schema or through Java Externalizable streams that go through the same
 * schema. The single SCHEMA instance is shared by getSchema, cachedSchema and both Externalizable
 * methods, so field numbers 1 and 2 are defined only in the schema class. Both fields are required
 * on write: isInitialized and writeTo reject a message where either is null. Reading leaves absent
 * fields null.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to change a user's role.
 */
public class ModifyUserRequest
implements Request, Externalizable, Message<ModifyUserRequest>
{

    public static Schema<ModifyUserRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ModifyUserRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance built by the no-arg constructor, so both fields are null and writing it
     * throws UninitializedMessageException. Class initialization creates it before SCHEMA is
     * assigned, so constructors must not use SCHEMA.
     */
    static final ModifyUserRequest DEFAULT_INSTANCE = new ModifyUserRequest();

    
	/**
	 * User identifier of the user whose role is being modified.
	 */
    UserKey userKey;
    
	/**
	 * New role to assign to the user.
	 */
    UserRole userRole;
    

    /**
     * Needed by Externalizable deserialization and by the schema's newMessage; both fields stay
     * null until set or merged.
     */
    public ModifyUserRequest()
    {
        
    }

    public ModifyUserRequest(
        UserKey userKey,
        UserRole userRole
    )
    {
        this.userKey = userKey;
        this.userRole = userRole;
    }

	/**
	 * User identifier of the user whose role is being modified.
	 */
    public UserKey getUserKey()
    {
        return userKey;
    }

	/**
	 * User identifier of the user whose role is being modified.
	 */
    public ModifyUserRequest setUserKey(UserKey userKey)
    {
        this.userKey = userKey;
        // Returns this so calls chain, e.g. new ModifyUserRequest().setUserKey(k).setUserRole(r).
        return this;
    }

	/**
	 * New role to assign to the user.
	 */
    public UserRole getUserRole()
    {
        return userRole;
    }

	/**
	 * New role to assign to the user.
	 */
    public ModifyUserRequest setUserRole(UserRole userRole)
    {
        this.userRole = userRole;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited message and merges it into this instance through SCHEMA, so
        // fields missing from the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes this message length-delimited through SCHEMA; it throws if either field is null,
        // since writeTo requires both.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ModifyUserRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ModifyUserRequest> SCHEMA = new ModifyUserRequest.ModifyUserRequestSchema();

    // schema implementation

    public static class ModifyUserRequestSchema implements Schema<ModifyUserRequest>
    {
    	/**
    	 * Maps field names to wire numbers for getFieldNumber; it is filled once in the
    	 * constructor and must agree with the switch in getFieldName.
    	 */
    	final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();


        public ModifyUserRequestSchema() {
        	fieldMap.put("userKey", 1);
        	fieldMap.put("userRole", 2);
        }
        

        public ModifyUserRequest newMessage()
        {
            return new ModifyUserRequest();
        }

        public Class<ModifyUserRequest> typeClass()
        {
            return ModifyUserRequest.class;
        }

        public String messageName()
        {
            return ModifyUserRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ModifyUserRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Hook called with the old and new value before a scalar field is overwritten in
         * mergeFrom; here it does nothing, and the nested userKey field never reaches it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            // do nothing
        }

        public boolean isInitialized(ModifyUserRequest message)
        {
            return message.userKey != null 
                && message.userRole != null;
        }

        public void mergeFrom(Input input, ModifyUserRequest message) throws IOException
        {
            // Reads field numbers until the input returns 0, which ends the message. If the role
            // appears twice in the stream the later value wins, while a repeated userKey is merged
            // into the existing object.
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {                
                switch(number)
                {
                    case 0:
                        return;
                    case 1:                    	
                        // Passing the current userKey lets the input merge the nested message into
                        // it rather than discard it.
                        message.userKey = (UserKey)input.mergeObject(message.userKey, UserKey.getSchema());
                        break;
                    case 2:
                        // The wire carries the enum's number; UserRole.valueOf maps it back to a
                        // constant, the reverse of what writeTo emits.
                        UserRole userRoleValue = UserRole.valueOf(input.readEnum());
                        onMerge(message, number,message.userRole, userRoleValue); message.userRole = userRoleValue;
                        break;
                    default:
                        // Any other field number is handed back to the input to skip, so
                        // unrecognized fields do not stop the loop.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, ModifyUserRequest message) throws IOException
        {
            // Each field is checked just before it is written, so a null userRole throws only
            // after userKey has already gone to the output.
            if(message.userKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.userKey, UserKey.getSchema(), false);

            if(message.userRole == null)
                throw new UninitializedMessageException(message);
            // Writes the constant's number field; valueOf in mergeFrom turns it back into the
            // enum.
            output.writeEnum(2, message.userRole.number, false);

        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "userKey";
                case 2: return "userRole";
                // Numbers other than 1 and 2 have no name, and callers receive null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
        	Integer number = fieldMap.get(name);
        	// Example: "userRole" gives 2, while a name such as "role" that is not in fieldMap
        	// gives 0, the same number that ends mergeFrom.
        	return number == null ? 0 : number.intValue();
        }

    }
    

}
