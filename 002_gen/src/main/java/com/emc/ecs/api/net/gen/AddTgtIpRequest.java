/*
 * Asks for an IP to be added to a target, built from two required nested messages, a TgtKey as
 * field 1 and a TgtHostName as field 2, each written and read through its own class's schema. The
 * static SCHEMA drives every read and write: Java serialization goes through GraphIOUtil to
 * mergeFrom and writeTo, and protostuff callers reach it through getSchema or cachedSchema. Both
 * fields must be non-null for writeTo to finish, while mergeFrom fills whatever the stream holds
 * and leaves isInitialized to tell whether both arrived.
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

/**
 * Request to add an IP to a target (SDS). Both fields are required.
 */
public class AddTgtIpRequest implements Request, Externalizable, Message<AddTgtIpRequest>
{

    public static Schema<AddTgtIpRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddTgtIpRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Built with the no-argument constructor, so both fields are null and isInitialized is false
     * for it; every call to getDefaultInstance returns this one object.
     */
    static final AddTgtIpRequest DEFAULT_INSTANCE = new AddTgtIpRequest();

    TgtKey tgtKey;
    TgtHostName tgtHostName;

    /**
     * Needed by Java serialization, which creates the object this way before readExternal fills
     * it.
     */
    public AddTgtIpRequest()
    {
        
    }

    /**
     * Sets both required fields at once, which is enough for writeTo to succeed as long as neither
     * argument is null.
     */
    public AddTgtIpRequest(
            TgtKey tgtKey,
            TgtHostName tgtHostName
    )
    {
        this.tgtKey = tgtKey;
        this.tgtHostName = tgtHostName;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    /**
     * Setters return this so calls can be chained while building a request.
     */
    public AddTgtIpRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // tgtHostName

    public TgtHostName getTgtHostName()
    {
        return tgtHostName;
    }

    public AddTgtIpRequest setTgtHostName(TgtHostName tgtHostName)
    {
        this.tgtHostName = tgtHostName;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed message into this object; nested messages already present are
        // merged into, not replaced.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddTgtIpRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddTgtIpRequest> SCHEMA = new AddTgtIpRequestSchema();

    public static class AddTgtIpRequestSchema implements Schema<AddTgtIpRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddTgtIpRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
            fieldMap.put("tgtHostName", 2);
        }

        public AddTgtIpRequest newMessage()
        {
            return new AddTgtIpRequest();
        }

        public Class<AddTgtIpRequest> typeClass()
        {
            return AddTgtIpRequest.class;
        }

        public String messageName()
        {
            return AddTgtIpRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddTgtIpRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddTgtIpRequest message)
        {
            // True only when both nested messages are present; writeTo throws on the same
            // condition.
            return message.tgtKey != null && message.tgtHostName != null;
        }

        public void mergeFrom(Input input, AddTgtIpRequest message) throws IOException
        {
            // The loop ends only when readFieldNumber returns 0 at the end of the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject merges into the existing tgtKey, or makes a new one when it
                        // is null, so a repeated field 1 combines its contents instead of
                        // replacing them.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    case 2:
                        message.tgtHostName = input.mergeObject(message.tgtHostName, TgtHostName.getSchema());
                        break;
                    default:
                        // Unknown field numbers are skipped by the input rather than failing the
                        // read.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddTgtIpRequest message) throws IOException
        {
            // Fields are checked in number order, so a message that has tgtKey but lacks
            // tgtHostName throws only after field 1 has already gone to the output.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            // The final false marks a single-valued field rather than a list element.
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

            if(message.tgtHostName == null)
                throw new UninitializedMessageException(message);
            output.writeObject(2, message.tgtHostName, TgtHostName.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "tgtHostName";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for a name not in fieldMap; "tgtKey" gives 1 and "tgtHostName" gives 2.
            return number == null ? 0 : number.intValue();
        }
    }

}
