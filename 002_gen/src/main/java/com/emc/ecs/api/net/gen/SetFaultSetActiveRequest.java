/*
 * Carries an FSKey and an active flag as protostuff fields 1 and 2, and implements Request so it
 * can be sent as a Request. Both fields are optional: isInitialized always returns true, and
 * writeTo skips whichever field is null. Even an empty request therefore encodes without error, as
 * an empty body. Values are set through the chained setters, since only the no-argument
 * constructor exists. Decoding goes through mergeFrom, either directly or from readExternal via
 * GraphIOUtil.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to activate or inactivate a fault set.
 */
public class SetFaultSetActiveRequest implements Request, Externalizable, Message<SetFaultSetActiveRequest>
{

    public static Schema<SetFaultSetActiveRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetFaultSetActiveRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every getDefaultInstance caller gets this same mutable object, so a setter called on it
     * changes what all of them see.
     */
    static final SetFaultSetActiveRequest DEFAULT_INSTANCE = new SetFaultSetActiveRequest();

    FSKey fsKey;
    Boolean active;

    public SetFaultSetActiveRequest()
    {
        
    }

    // getters and setters

    // fsKey

    public FSKey getFsKey()
    {
        return fsKey;
    }

    public SetFaultSetActiveRequest setFsKey(FSKey fsKey)
    {
        this.fsKey = fsKey;
        return this;
    }

    // active

    public Boolean getActive()
    {
        return active;
    }

    public SetFaultSetActiveRequest setActive(Boolean active)
    {
        this.active = active;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object: a decoded active value replaces the current one, and a decoded
        // fsKey is merged into the current fsKey.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetFaultSetActiveRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetFaultSetActiveRequest> SCHEMA = new SetFaultSetActiveRequestSchema();

    public static class SetFaultSetActiveRequestSchema implements Schema<SetFaultSetActiveRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SetFaultSetActiveRequestSchema()
        {
            fieldMap.put("fsKey", 1);
            fieldMap.put("active", 2);
        }

        public SetFaultSetActiveRequest newMessage()
        {
            return new SetFaultSetActiveRequest();
        }

        public Class<SetFaultSetActiveRequest> typeClass()
        {
            return SetFaultSetActiveRequest.class;
        }

        public String messageName()
        {
            return SetFaultSetActiveRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetFaultSetActiveRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SetFaultSetActiveRequest message)
        {
            // Always true, because neither fsKey nor active is required. A decoded request may
            // have either or both null, and code that reads it has to allow for that.
            return true;
        }

        public void mergeFrom(Input input, SetFaultSetActiveRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Merges into any existing fsKey, so repeated occurrences of field 1
                        // combine instead of the last one winning.
                        message.fsKey = input.mergeObject(message.fsKey, FSKey.getSchema());
                        break;
                    case 2:
                        // Kept as a Boolean, so a false sent on the wire stays distinct from null,
                        // which means the field was not sent.
                        Boolean active = input.readBool();
                        onMerge(message, number, message.active, active);
                        message.active = active;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetFaultSetActiveRequest message) throws IOException
        {
            // Fields are written in number order. A null field is left out, and it stays null when
            // the message is read back.
            if(message.fsKey != null)
                output.writeObject(1, message.fsKey, FSKey.getSchema(), false);
            if(message.active != null)
                output.writeBool(2, message.active, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fsKey";
                case 2: return "active";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name not in fieldMap gives 0, a number used by neither field.
            return number == null ? 0 : number.intValue();
        }
    }

}
