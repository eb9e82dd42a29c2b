/*
 * Defines a request message that carries one required device key under wire field number 2, along
 * with its protostuff schema. Both Java serialization and protostuff use the single static SCHEMA.
 * writeExternal and readExternal wrap it in length-delimited graph I/O, and the nested schema's
 * writeTo and mergeFrom encode the individual fields. A message can be created empty and filled in
 * with setters, but tgtDevKey must be set before writing, or writeTo throws
 * UninitializedMessageException.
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

public class AbortRemTgtDevRequest implements Request, Externalizable, Message<AbortRemTgtDevRequest>
{

    public static Schema<AbortRemTgtDevRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AbortRemTgtDevRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance returned by getDefaultInstance. Setters change the object in place, so
     * setting a field on it changes it for every caller.
     */
    static final AbortRemTgtDevRequest DEFAULT_INSTANCE = new AbortRemTgtDevRequest();

    /**
     * Required field: isInitialized and writeTo both reject null. Its wire number is 2, and this
     * message uses no field 1.
     */
    DevKey tgtDevKey;

    public AbortRemTgtDevRequest()
    {
        
    }
    
    public AbortRemTgtDevRequest(final DevKey tgtDevKey)
    {
        this.tgtDevKey = tgtDevKey;
    }

    // getters and setters

    public DevKey getTgtDevKey()
    {
        return tgtDevKey;
    }

    /**
     * Changes this object and returns it for chaining, for example new
     * AbortRemTgtDevRequest().setTgtDevKey(key).
     */
    public AbortRemTgtDevRequest setTgtDevKey(DevKey tgtDevKey)
    {
        this.tgtDevKey = tgtDevKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current object rather than replacing it, so fields already set are kept
        // unless the stream overwrites or merges them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AbortRemTgtDevRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AbortRemTgtDevRequest> SCHEMA = new AbortRemTgtDevRequestSchema();

    static public class AbortRemTgtDevRequestSchema implements Schema<AbortRemTgtDevRequest>
    {
    
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        
        public AbortRemTgtDevRequestSchema()
        {
            fieldMap.put("tgtDevKey", 2);
        }
    
        public AbortRemTgtDevRequest newMessage()
        {
            return new AbortRemTgtDevRequest();
        }
    
        public Class<AbortRemTgtDevRequest> typeClass()
        {
            return AbortRemTgtDevRequest.class;
        }
    
        public String messageName()
        {
            return AbortRemTgtDevRequest.class.getSimpleName();
        }
    
        public String messageFullName()
        {
            return AbortRemTgtDevRequest.class.getName();
        }
    
        public <T> Schema<T> getReferenceSchema(Schema<T> cyclicReference)
        {
            return cyclicReference;
        }
    
        protected <T> void onMerge(T msg, Object fieldNumber, Object oldValue, Object newValue)
        {
            
        }
    
        public boolean isInitialized(AbortRemTgtDevRequest message)
        {
            return
                message.tgtDevKey != null;
        }
        
        public void mergeFrom(Input input, AbortRemTgtDevRequest message) throws IOException
        {
            // readFieldNumber returns 0 when the message ends, which ends the loop. Any other
            // number is handled and then the next tag is read.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 2:
                        // The current value is passed to mergeObject, so a second field 2 in the
                        // stream merges into the existing DevKey.
                        message.tgtDevKey = (DevKey) input.mergeObject(message.tgtDevKey, DevKey.getSchema());
                        break;
                    default:
                        
                        // Numbers this schema does not know, such as a field 1, are passed to the
                        // input to skip instead of failing the read.
                        input.handleUnknownField(number, this);
                        break;
                }
            }
        }
    
    
        public void writeTo(Output output, AbortRemTgtDevRequest message) throws IOException
        {
            
            if(message.tgtDevKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(2, message.tgtDevKey, DevKey.getSchema(), false);
        }
    
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 2: return "tgtDevKey";
                default: return null;
            }
        }
    
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, which this schema never uses as a field number; for example,
            // getFieldNumber("tgtKey") returns 0 here.
            return number == null ? 0 : number.intValue();
        }
        
    }
}
