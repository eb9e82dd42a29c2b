/*
 * Defines a request message that carries a required fault-domain key (field 1) and an optional
 * fault-set name (field 2), along with its protostuff schema. Java serialization goes through
 * writeExternal and readExternal, which hand the shared SCHEMA to GraphIOUtil. The schema's
 * mergeFrom and writeTo do the field-level decoding and encoding. The one-argument constructor
 * sets only the key, so the name stays null and is left out on the wire unless setFaultSetName is
 * called.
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

public class AddFaultSetRequest implements Request, Externalizable, Message<AddFaultSetRequest>
{

    public static Schema<AddFaultSetRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddFaultSetRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance. Setters change objects in place, so setting fields
     * on it would affect every caller.
     */
    static final AddFaultSetRequest DEFAULT_INSTANCE = new AddFaultSetRequest();

    FDKey fdKey;
    /**
     * Optional: null leaves field 2 out of the output and does not affect isInitialized.
     */
    String faultSetName;

    public AddFaultSetRequest()
    {
        
    }
    
    /**
     * Sets only the required key, which is enough for writeTo to succeed if fdKey is non-null.
     */
    public AddFaultSetRequest(final FDKey fdKey)
    {
        this.fdKey = fdKey;
    }

    // getters and setters

    public FDKey getFdKey()
    {
        return fdKey;
    }

    public AddFaultSetRequest setFdKey(FDKey fdKey)
    {
        this.fdKey = fdKey;
        return this;
    }

    public String getFaultSetName()
    {
        return faultSetName;
    }

    /**
     * Returns this for chaining, for example new AddFaultSetRequest(k).setFaultSetName(name).
     */
    public AddFaultSetRequest setFaultSetName(String faultSetName)
    {
        this.faultSetName = faultSetName;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the stream into this object, so a faultSetName set earlier stays if the stream
        // has no field 2.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddFaultSetRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddFaultSetRequest> SCHEMA = new AddFaultSetRequestSchema();

    static public class AddFaultSetRequestSchema implements Schema<AddFaultSetRequest>
    {
    
        /**
         * Table from name to number, "fdKey" to 1 and "faultSetName" to 2, used by getFieldNumber.
         * It must match getFieldName.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        
        public AddFaultSetRequestSchema()
        {
            fieldMap.put("fdKey", 1);
            fieldMap.put("faultSetName", 2);
        }
    
        public AddFaultSetRequest newMessage()
        {
            return new AddFaultSetRequest();
        }
    
        public Class<AddFaultSetRequest> typeClass()
        {
            return AddFaultSetRequest.class;
        }
    
        public String messageName()
        {
            return AddFaultSetRequest.class.getSimpleName();
        }
    
        public String messageFullName()
        {
            return AddFaultSetRequest.class.getName();
        }
    
        public <T> Schema<T> getReferenceSchema(Schema<T> cyclicReference)
        {
            return cyclicReference;
        }
    
        protected <T> void onMerge(T msg, Object fieldNumber, Object oldValue, Object newValue)
        {
            
        }
    
        public boolean isInitialized(AddFaultSetRequest message)
        {
            // Only fdKey is checked, because faultSetName is optional.
            return
                message.fdKey != null;
        }
        
        public void mergeFrom(Input input, AddFaultSetRequest message) throws IOException
        {
            // The loop returns only when readFieldNumber gives 0, meaning the message has ended.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject receives the current key, so a second field 1 merges into
                        // it.
                        message.fdKey = (FDKey) input.mergeObject(message.fdKey, FDKey.getSchema());
                        break;
    
                    case 2:
                        final String faultSetName = input.readString();
                        // Passes the previous and incoming names to the onMerge hook, which is
                        // empty here, and then overwrites. A repeated field 2 keeps the last
                        // value.
                        onMerge(message, number, message.faultSetName, faultSetName);
                        message.faultSetName = faultSetName;
                        break;
        
                    default:
                        
                        // Field numbers outside 1 and 2 are skipped by the input instead of
                        // causing an error.
                        input.handleUnknownField(number, this);
                        break;
                }
            }
        }
    
    
        public void writeTo(Output output, AddFaultSetRequest message) throws IOException
        {
            
            // A missing key stops the write with UninitializedMessageException before anything is
            // written.
            if(message.fdKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.fdKey, FDKey.getSchema(), false);
    
            // The name is written only when present; false marks it as not repeated.
            if(message.faultSetName != null)
                output.writeString(2, message.faultSetName, false);
        }
    
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fdKey";
                case 2: return "faultSetName";
                default: return null;
            }
        }
    
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for a name not in fieldMap, for example "tgtKey".
            return number == null ? 0 : number.intValue();
        }
        
    }
}
