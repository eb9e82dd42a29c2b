/*
 * Wraps one required Integer, encryptionSetReset, and encodes it as tag 1 of a protostuff message,
 * then reads it back the same way. The nested schema does the work: writeTo throws
 * UninitializedMessageException when the value is null, and mergeFrom loops over tags until it
 * gets 0 and stores tag 1. readExternal and writeExternal send Java serialization through the same
 * shared schema, and isInitialized reports whether the value is set.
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

@SuppressWarnings("all")
public class SetEncryptionPropertiesRequest implements Request, Externalizable, Message<SetEncryptionPropertiesRequest>
{

    public static Schema<SetEncryptionPropertiesRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetEncryptionPropertiesRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with the value null, so it fails isInitialized and writeTo throws for it;
     * setting a value on it changes it for every caller.
     */
    static final SetEncryptionPropertiesRequest DEFAULT_INSTANCE = new SetEncryptionPropertiesRequest();

    
    Integer encryptionSetReset;
    

    /**
     * Required by Externalizable and used by newMessage; the value stays null until it is set or
     * read.
     */
    public SetEncryptionPropertiesRequest()
    {
        
    }

    public SetEncryptionPropertiesRequest(
        Integer encryptionSetReset
    )
    {
        this.encryptionSetReset = encryptionSetReset;
    }
    
    public Integer getEncryptionSetReset()
    {
        return encryptionSetReset;
    }

    
    /**
     * Returns this for chaining; setting null makes a later write throw rather than leave the
     * field out.
     */
    public SetEncryptionPropertiesRequest setEncryptionSetReset(Integer encryptionSetReset)
    {
        this.encryptionSetReset = encryptionSetReset;
        return this;
    }
    
// java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this, so an existing value survives when the stream has no tag 1.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

// message method

    public Schema<SetEncryptionPropertiesRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetEncryptionPropertiesRequest> SCHEMA = new SetEncryptionPropertiesRequestSchema();

    public static class SetEncryptionPropertiesRequestSchema implements Schema<SetEncryptionPropertiesRequest>
    {
    	final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
    	
    	public SetEncryptionPropertiesRequestSchema(){
    		fieldMap.put("encryptionSetReset", 1);
    	}

        public SetEncryptionPropertiesRequest newMessage()
        {
            return new SetEncryptionPropertiesRequest();
        }

        public Class<SetEncryptionPropertiesRequest> typeClass()
        {
            return SetEncryptionPropertiesRequest.class;
        }

        public String messageName()
        {
            return SetEncryptionPropertiesRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetEncryptionPropertiesRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object fieldKey, Object oldValue, Object newValue) {
        }

        public boolean isInitialized(SetEncryptionPropertiesRequest message)
        {
            // The only check is for null, so any Integer, including 0 or a negative number, counts
            // as set.
            return message.encryptionSetReset != null;
        }

        public void mergeFrom(Input input, SetEncryptionPropertiesRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                    	// If tag 1 appears twice in one message, the later value overwrites the
                    	// earlier one.
                    	Integer encryptionSetReset = input.readInt32();
                    	onMerge(message, number, message.encryptionSetReset, encryptionSetReset);
                    	message.encryptionSetReset = encryptionSetReset;
                        break;
                    
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetEncryptionPropertiesRequest message) throws IOException
        {
            // A null here is an error rather than a field to leave out, so every message this
            // writes carries tag 1.
            if(message.encryptionSetReset == null)
                throw new UninitializedMessageException(message);
            // The false argument marks tag 1 as a single value, not a repeated one.
            output.writeInt32(1, message.encryptionSetReset, false);
            
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "encryptionSetReset";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
        	// Names other than "encryptionSetReset" map to 0, the tag that ends mergeFrom's loop.
        	return fieldMap.get(name) == null ? 0 : fieldMap.get(name);
        }
    }
}
