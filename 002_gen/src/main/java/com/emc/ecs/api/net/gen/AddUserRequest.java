/*
 * Holds a new user's name, role and first password and converts them to and from protostuff fields
 * 1 to 3. Serialization runs only through the nested schema: writeTo skips null fields, mergeFrom
 * assigns each field it meets, and readExternal and writeExternal wrap the same calls for Java
 * serialization. The password travels as a raw ByteString in a bytes field. The role goes over the
 * wire as its enum number and is mapped back with UserRole.valueOf. No field is required, since
 * isInitialized returns true.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.ByteString;
import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to add a user with a role and a first password.
 */
public class AddUserRequest implements Request, Externalizable, Message<AddUserRequest>
{

    public static Schema<AddUserRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddUserRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance. Its setters mutate it in place, so filling it in would change it for
     * every caller of getDefaultInstance.
     */
    static final AddUserRequest DEFAULT_INSTANCE = new AddUserRequest();

    String username;
    UserRole userRole;
    ByteString password;

    /**
     * Needed by Externalizable and by newMessage, which both start from an empty instance.
     */
    public AddUserRequest()
    {
        
    }

    // getters and setters

    // username

    public String getUsername()
    {
        return username;
    }

    public AddUserRequest setUsername(String username)
    {
        this.username = username;
        return this;
    }

    // userRole

    public UserRole getUserRole()
    {
        return userRole;
    }

    public AddUserRequest setUserRole(UserRole userRole)
    {
        this.userRole = userRole;
        return this;
    }

    // password

    public ByteString getPassword()
    {
        return password;
    }

    /**
     * Keeps the given ByteString reference as it is. The password stays in this object until
     * writeTo writes it as field 3.
     */
    public AddUserRequest setPassword(ByteString password)
    {
        this.password = password;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddUserRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddUserRequest> SCHEMA = new AddUserRequestSchema();

    public static class AddUserRequestSchema implements Schema<AddUserRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddUserRequestSchema()
        {
            fieldMap.put("username", 1);
            fieldMap.put("userRole", 2);
            fieldMap.put("password", 3);
        }

        public AddUserRequest newMessage()
        {
            return new AddUserRequest();
        }

        public Class<AddUserRequest> typeClass()
        {
            return AddUserRequest.class;
        }

        public String messageName()
        {
            return AddUserRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddUserRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty hook that mergeFrom calls with the field number and the old and new values before
         * each assignment. A schema subclass can override it to see every change.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddUserRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, AddUserRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Each case reads into a local, passes the old and new values to onMerge,
                        // and only then overwrites the field. If a field number appears twice in
                        // the input, the last value read is kept.
                        String username = input.readString();
                        onMerge(message, number, message.username, username);
                        message.username = username;
                        break;
                    case 2:
                        // The wire holds the enum's number. valueOf maps it back to a UserRole,
                        // the reverse of writeTo's use of userRole.number.
                        UserRole userRole = UserRole.valueOf(input.readEnum());
                        onMerge(message, number, message.userRole, userRole);
                        message.userRole = userRole;
                        break;
                    case 3:
                        ByteString password = input.readBytes();
                        onMerge(message, number, message.password, password);
                        message.password = password;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddUserRequest message) throws IOException
        {
            if(message.username != null)
                output.writeString(1, message.username, false);
            // Writes the role's number, not its name, so renaming a UserRole constant keeps
            // earlier encoded data readable while renumbering it does not.
            if(message.userRole != null)
                output.writeEnum(2, message.userRole.number, false);
            if(message.password != null)
                output.writeBytes(3, message.password, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "username";
                case 2: return "userRole";
                case 3: return "password";
                default: return null;
            }
        }

        /**
         * Unknown names give 0, the same value readFieldNumber uses for the end of a message, so 0
         * never names a real field.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
