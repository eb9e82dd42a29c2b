/*
 * Holds a request that names a target by its key, a host name and a role, and moves it to and from
 * protostuff form. The nested schema maps the three fields to numbers 1 to 3. mergeFrom fills them
 * from an Input in whatever order they arrive. writeTo emits them in number order and throws
 * UninitializedMessageException as soon as one is null. Java serialization goes through the same
 * schema via GraphIOUtil, so both paths share one layout, and the setters return this so a request
 * can be built by chaining.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.SdsIpRole;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to change the role of one IP of a target (SDS). All fields are required.
 */
public class ModifyTgtIpRoleRequest implements Request, Externalizable, Message<ModifyTgtIpRoleRequest>
{

    public static Schema<ModifyTgtIpRoleRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ModifyTgtIpRoleRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance; its fields start null, so isInitialized is false
     * for it and writeTo throws on it, and the public setters would change it for every caller.
     */
    static final ModifyTgtIpRoleRequest DEFAULT_INSTANCE = new ModifyTgtIpRoleRequest();

    /**
     * Package-private so the schema below can read and assign the fields directly; all three must
     * be non-null before writeTo succeeds.
     */
    TgtKey tgtKey;
    String hostName;
    SdsIpRole role;

    /**
     * Public no-argument constructor required by Externalizable and used by newMessage; it leaves
     * every field null.
     */
    public ModifyTgtIpRoleRequest()
    {
        
    }

    /**
     * Stores the arguments as given; a null is accepted here and only rejected when the request is
     * written.
     */
    public ModifyTgtIpRoleRequest(
            TgtKey tgtKey,
            String hostName,
            SdsIpRole role
    )
    {
        this.tgtKey = tgtKey;
        this.hostName = hostName;
        this.role = role;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    /**
     * Returns this so setters can be chained, e.g. new
     * ModifyTgtIpRoleRequest().setTgtKey(k).setHostName(h).setRole(r).
     */
    public ModifyTgtIpRoleRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // hostName

    public String getHostName()
    {
        return hostName;
    }

    public ModifyTgtIpRoleRequest setHostName(String hostName)
    {
        this.hostName = hostName;
        return this;
    }

    // role

    public SdsIpRole getRole()
    {
        return role;
    }

    public ModifyTgtIpRoleRequest setRole(SdsIpRole role)
    {
        this.role = role;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff body from the stream and merges it into this object
        // through SCHEMA.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ModifyTgtIpRoleRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance, created when the class loads, serves getSchema, cachedSchema,
     * readExternal and writeExternal.
     */
    static final Schema<ModifyTgtIpRoleRequest> SCHEMA = new ModifyTgtIpRoleRequestSchema();

    public static class ModifyTgtIpRoleRequestSchema implements Schema<ModifyTgtIpRoleRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public ModifyTgtIpRoleRequestSchema()
        {
            // These name-to-number pairs match getFieldName and the case labels in mergeFrom and
            // writeTo; for example getFieldNumber("hostName") gives 2.
            fieldMap.put("tgtKey", 1);
            fieldMap.put("hostName", 2);
            fieldMap.put("role", 3);
        }

        public ModifyTgtIpRoleRequest newMessage()
        {
            return new ModifyTgtIpRoleRequest();
        }

        public Class<ModifyTgtIpRoleRequest> typeClass()
        {
            return ModifyTgtIpRoleRequest.class;
        }

        public String messageName()
        {
            return ModifyTgtIpRoleRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ModifyTgtIpRoleRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Called with the old and new value just before hostName or role is replaced; the body is
         * empty, but a subclass of this public schema can override it. The nested tgtKey is
         * assigned without passing through it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(ModifyTgtIpRoleRequest message)
        {
            // True only when all three fields are set, the same condition writeTo enforces field
            // by field.
            return message.tgtKey != null && message.hostName != null && message.role != null;
        }

        public void mergeFrom(Input input, ModifyTgtIpRoleRequest message) throws IOException
        {
            // readFieldNumber gives 0 at the end of the message, which returns; numbers other than
            // 1 to 3 go to handleUnknownField and the loop continues.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject receives the current tgtKey, so a second field 1 merges into
                        // the existing key, whereas a second hostName or role simply overwrites
                        // the earlier value.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    case 2:
                        String hostName = input.readString();
                        onMerge(message, number, message.hostName, hostName);
                        message.hostName = hostName;
                        break;
                    case 3:
                        // The role travels as an integer, and SdsIpRole.valueOf maps it back to a
                        // constant.
                        SdsIpRole role = SdsIpRole.valueOf(input.readEnum());
                        onMerge(message, number, message.role, role);
                        message.role = role;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, ModifyTgtIpRoleRequest message) throws IOException
        {
            // Each field is checked just before it is written, so if hostName or role is null, the
            // output already holds the earlier fields when the exception is thrown.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

            if(message.hostName == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.hostName, false);

            if(message.role == null)
                throw new UninitializedMessageException(message);
            // Writes the enum's number field, the integer that mergeFrom turns back into a
            // constant with SdsIpRole.valueOf.
            output.writeEnum(3, message.role.number, false);
        }

        /**
         * Inverse of fieldMap: 3 gives "role", and any number outside 1 to 3 gives null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "hostName";
                case 3: return "role";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name not in fieldMap gives 0, a number that no field uses.
            return number == null ? 0 : number.intValue();
        }
    }

}
