/*
 * Carries one required Long, installationId, encoded under tag 1 as an unsigned 64-bit value. The
 * nested schema writes it with writeUInt64 and reads it with readUInt64. writeTo throws
 * UninitializedMessageException when the id is null, and isInitialized makes the same null check.
 * readExternal and writeExternal send Java serialization through that same schema.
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
public class SetInstallationIdRequest implements Request, Externalizable, Message<SetInstallationIdRequest>
{

    public static Schema<SetInstallationIdRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetInstallationIdRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with installationId null, so writing it throws; setting an id on it changes
     * it for all callers.
     */
    static final SetInstallationIdRequest DEFAULT_INSTANCE = new SetInstallationIdRequest();

    
    Long installationId;
    

    /**
     * Needed by Externalizable and by newMessage; the id stays null until it is set or read.
     */
    public SetInstallationIdRequest()
    {
        
    }

    /**
     * Sets the one required field, so the new request can be written as it is.
     */
    public SetInstallationIdRequest(
        Long installationId
    )
    {
        this.installationId = installationId;
    }
    
    public Long getInstallationId()
    {
        return installationId;
    }

    
    public SetInstallationIdRequest setInstallationId(Long installationId)
    {
        this.installationId = installationId;
        return this;
    }
    
// java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this, so an id already set stays if the stream has no tag 1.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

// message method

    public Schema<SetInstallationIdRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetInstallationIdRequest> SCHEMA = new SetInstallationIdRequestSchema();

    public static class SetInstallationIdRequestSchema implements Schema<SetInstallationIdRequest>
    {
    	final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
    	
    	public SetInstallationIdRequestSchema(){
    		fieldMap.put("installationId", 1);
    	}

        public SetInstallationIdRequest newMessage()
        {
            return new SetInstallationIdRequest();
        }

        public Class<SetInstallationIdRequest> typeClass()
        {
            return SetInstallationIdRequest.class;
        }

        public String messageName()
        {
            return SetInstallationIdRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetInstallationIdRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object fieldKey, Object oldValue, Object newValue) {
        }

        public boolean isInitialized(SetInstallationIdRequest message)
        {
            return message.installationId != null;
        }

        public void mergeFrom(Input input, SetInstallationIdRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                    	// Java's long is signed, so wire values above Long.MAX_VALUE come back
                    	// negative: 2^63 reads as Long.MIN_VALUE, and -1 stands for 2^64-1.
                    	// Writing the value again with writeUInt64 gives the same 64 bits.
                    	Long installationId = input.readUInt64();
                    	onMerge(message, number, message.installationId, installationId);
                    	message.installationId = installationId;
                        break;
                    
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetInstallationIdRequest message) throws IOException
        {
            // A null here is an error rather than a field to leave out, so every message this
            // writes carries tag 1.
            if(message.installationId == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(1, message.installationId, false);
            
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "installationId";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
        	// Maps "installationId" to 1 and any other name to 0.
        	return fieldMap.get(name) == null ? 0 : fieldMap.get(name);
        }
    }
}
