/*
 * Carries one user of the MDM as a protostuff message with four optional fields, each null until
 * set, and setters that return this so calls can be chained. Java serialization and protostuff
 * both go through the one shared UserSchema. Its writeTo emits only non-null fields under numbers
 * 1 to 4, and its mergeFrom reads them back by the same numbers. The numbers in fieldMap,
 * getFieldName, mergeFrom and writeTo must therefore match.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.AbstractHandled;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * A user of the MDM.
 */
@SuppressWarnings("serial")
public class User extends AbstractHandled implements Externalizable, Message<User>
{

    public static Schema<User> getSchema()
    {
        return SCHEMA;
    }

    public static User getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Built once with every field null, and every getDefaultInstance call returns this same
     * object.
     */
    static final User DEFAULT_INSTANCE = new User();

    /**
     * Boxed types let null mean absent: writeTo skips a null field, and a field missing from the
     * input keeps whatever value the target already had.
     */
    Long id;
    String name;
    UserRole userRole;
    Boolean passwordChangeRequired;

    public User()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    public User setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public User setName(String name)
    {
        this.name = name;
        return this;
    }

    // userRole

    public UserRole getUserRole()
    {
        return userRole;
    }

    public User setUserRole(UserRole userRole)
    {
        this.userRole = userRole;
        return this;
    }

    // passwordChangeRequired

    public Boolean getPasswordChangeRequired()
    {
        return passwordChangeRequired;
    }

    public User setPasswordChangeRequired(Boolean passwordChangeRequired)
    {
        this.passwordChangeRequired = passwordChangeRequired;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object rather than replacing it, so fields absent from the stream keep
        // their current values; the stream must hold a length-delimited message of the kind
        // writeExternal produces.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<User> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<User> SCHEMA = new UserSchema();

    public static class UserSchema implements Schema<User>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public UserSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("userRole", 3);
            fieldMap.put("passwordChangeRequired", 4);
        }

        public User newMessage()
        {
            return new User();
        }

        public Class<User> typeClass()
        {
            return User.class;
        }

        public String messageName()
        {
            return User.class.getSimpleName();
        }

        public String messageFullName()
        {
            return User.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * No field is required, so every User counts as complete, even one with all fields null.
         */
        public boolean isInitialized(User message)
        {
            return true;
        }

        public void mergeFrom(Input input, User message) throws IOException
        {
            // Reads field numbers until 0, which ends the message; a field that appears twice
            // leaves the later value in place.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        message.id = input.readUInt64();
                        break;
                    case 2:
                        message.name = input.readString();
                        break;
                    case 3:
                        // A role number outside 0 to 2 makes UserRole.valueOf return null, so
                        // userRole becomes null even if it held a role before.
                        message.userRole = UserRole.valueOf(input.readEnum());
                        break;
                    case 4:
                        message.passwordChangeRequired = input.readBool();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, User message) throws IOException
        {
            // Each field is written only when non-null, which also keeps the unboxing of id and
            // passwordChangeRequired from failing; the role goes out as its number, e.g.
            // USER_ROLE_ADMIN as 2.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.userRole != null)
                output.writeEnum(3, message.userRole.number, false);
            if(message.passwordChangeRequired != null)
                output.writeBool(4, message.passwordChangeRequired, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "userRole";
                case 4: return "passwordChangeRequired";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name maps to 0, the same number mergeFrom treats as end of message; e.g.
            // "name" gives 2 but "email" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }
}
