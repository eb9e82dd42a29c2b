/*
 * Defines a request message that carries one required target key under wire field number 1, along
 * with its protostuff schema. Java serialization goes through writeExternal and readExternal,
 * which hand the shared SCHEMA to GraphIOUtil's length-delimited read and write. The nested schema
 * then decodes the fields in mergeFrom and encodes them in writeTo. A message can be built with
 * the no-argument constructor and setTgtKey, but it cannot be written until tgtKey is non-null.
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

public class AbortRemTgtRequest implements Request, Externalizable, Message<AbortRemTgtRequest>
{

    public static Schema<AbortRemTgtRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AbortRemTgtRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance. setTgtKey changes objects in place, so calling it
     * on this one affects every holder.
     */
    static final AbortRemTgtRequest DEFAULT_INSTANCE = new AbortRemTgtRequest();

    /**
     * Required: a null value makes isInitialized return false and makes writeTo throw.
     */
    TgtKey tgtKey;

    public AbortRemTgtRequest()
    {
        
    }
    
    public AbortRemTgtRequest(final TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
    }

    // getters and setters

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    /**
     * Returns this so construction and setting can be chained.
     */
    public AbortRemTgtRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Fills this existing object from a length-delimited stream. It does not create a new one,
        // so earlier field values can survive a read that omits them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AbortRemTgtRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AbortRemTgtRequest> SCHEMA = new AbortRemTgtRequestSchema();

    static public class AbortRemTgtRequestSchema implements Schema<AbortRemTgtRequest>
    {
    
        /**
         * Map from name to number used by getFieldNumber. It must match getFieldName by hand:
         * "tgtKey" is 1 in both.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        
        public AbortRemTgtRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
        }
    
        public AbortRemTgtRequest newMessage()
        {
            return new AbortRemTgtRequest();
        }
    
        public Class<AbortRemTgtRequest> typeClass()
        {
            return AbortRemTgtRequest.class;
        }
    
        public String messageName()
        {
            return AbortRemTgtRequest.class.getSimpleName();
        }
    
        public String messageFullName()
        {
            return AbortRemTgtRequest.class.getName();
        }
    
        public <T> Schema<T> getReferenceSchema(Schema<T> cyclicReference)
        {
            return cyclicReference;
        }
    
        protected <T> void onMerge(T msg, Object fieldNumber, Object oldValue, Object newValue)
        {
            
        }
    
        public boolean isInitialized(AbortRemTgtRequest message)
        {
            return
                message.tgtKey != null;
        }
        
        public void mergeFrom(Input input, AbortRemTgtRequest message) throws IOException
        {
            // The loop ends only when readFieldNumber returns 0, meaning the end of this message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Merges a repeated field 1 into the TgtKey already held instead of
                        // replacing it.
                        message.tgtKey = (TgtKey) input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    default:
                        
                        // Unrecognised field numbers are skipped by the input, so extra fields
                        // from a sender do not break decoding.
                        input.handleUnknownField(number, this);
                        break;
                }
            }
        }
    
    
        public void writeTo(Output output, AbortRemTgtRequest message) throws IOException
        {
            
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            // Writes tgtKey as a nested message under number 1; false marks it as not repeated.
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);
        }
    
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                default: return null;
            }
        }
    
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for a name not in fieldMap, for example "tgtDevKey".
            return number == null ? 0 : number.intValue();
        }
        
    }
}
