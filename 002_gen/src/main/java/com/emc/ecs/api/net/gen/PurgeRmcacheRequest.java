/*
 * Request message that carries a single required target key, serialized with protostuff. The key
 * can be given to the constructor or set later; writeTo throws UninitializedMessageException if it
 * is still null, and isInitialized reports the same condition. Java serialization reuses the same
 * schema through GraphIOUtil.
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

public class PurgeRmcacheRequest
implements Request, Externalizable, Message<PurgeRmcacheRequest>
{

    public static Schema<PurgeRmcacheRequest> getSchema()
    {
        return SCHEMA;
    }

    public static PurgeRmcacheRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final PurgeRmcacheRequest DEFAULT_INSTANCE = new PurgeRmcacheRequest();

    
    /**
     * The only field, numbered 1; must be non-null before writing.
     */
    TgtKey tgtKey;

    public PurgeRmcacheRequest()
    {
        
    }

    /**
     * Builds a request that is ready to write in one step.
     */
    public PurgeRmcacheRequest(
        TgtKey tgtKey
    )
    {
        this.tgtKey = tgtKey;
    }

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    public PurgeRmcacheRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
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

    public Schema<PurgeRmcacheRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema object serves every instance and is also what cachedSchema returns.
     */
    static final Schema<PurgeRmcacheRequest> SCHEMA = new PurgeRmcacheRequestSchema();

    // schema

    public static class PurgeRmcacheRequestSchema implements Schema<PurgeRmcacheRequest>
    {
        
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        public PurgeRmcacheRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
        }
        
        public PurgeRmcacheRequest newMessage()
        {
            return new PurgeRmcacheRequest();
        }

        public Class<PurgeRmcacheRequest> typeClass()
        {
            return PurgeRmcacheRequest.class;
        }

        public String messageName()
        {
            return PurgeRmcacheRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return PurgeRmcacheRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> source)
        {
            return (Schema<T>)source;
        }

        protected <T> void onMerge(T owner, Object fId, Object dest, Object source)
        {
            
        }

        public boolean isInitialized(PurgeRmcacheRequest message)
        {
            // True as soon as a key is present; the key's own contents are not inspected here.
            return message.tgtKey != null;
        }

        public void mergeFrom(Input input, PurgeRmcacheRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Merges into an existing key object instead of replacing it; when the
                        // field is null a new key is built.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    default:
                        // Any other field number is handed to the input to skip.
                        input.handleUnknownField(number, this);
                }               
            }
        }


        public void writeTo(Output output, PurgeRmcacheRequest message) throws IOException
        {
            // A missing key stops the write before any field of this message is produced.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            // Written as a single, non-repeated nested message using the key's own schema.
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);
        }
        
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1:
                    return "tgtKey";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names absent from fieldMap give 0, a number no field uses.
            return number == null ? 0 : number.intValue();
        }
        
    }


    
}
