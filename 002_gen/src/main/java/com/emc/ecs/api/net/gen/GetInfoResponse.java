/*
 * Wraps one required byte payload, held as a protostuff ByteString, as field 1 and serializes it
 * through SCHEMA for both protostuff IO and Java externalization. Reading replaces the payload
 * with each field-1 occurrence and skips any other field. Writing rejects a message whose payload
 * is null.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.ByteString;
import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class GetInfoResponse 
implements Response, Externalizable, Message<GetInfoResponse>
{

	public static Schema<GetInfoResponse> getSchema()
	{
	    return SCHEMA;
	}

	public static GetInfoResponse getDefaultInstance()
	{
	    return DEFAULT_INSTANCE;
	}
	
	/**
	 * Shared instance whose file is null, so writing it throws UninitializedMessageException.
	 */
	static final GetInfoResponse DEFAULT_INSTANCE = new GetInfoResponse();
	
    ByteString file;

    /**
     * Leaves file null; newMessage and Java externalization build instances through this form
     * before filling them.
     */
    public GetInfoResponse()
    {
        
    }
    
    public GetInfoResponse(
    	ByteString file
    )
    {
        this.file = file;
    }
    
    // getters and setters

    // file

    public ByteString getFile()
    {
        return file;
    }
    
    public GetInfoResponse setFile(ByteString file)
    {
        this.file = file;
        return this;
    }
    
	// java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited, graph-encoded message into this instance; if the stream lacks
        // field 1, the current payload stays.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<GetInfoResponse> cachedSchema()
    {
        return SCHEMA;
    }
    
    static final Schema<GetInfoResponse> SCHEMA = new GetInfoResponseSchema();

    // schema

    public static class GetInfoResponseSchema
    implements Schema<GetInfoResponse>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        

        public GetInfoResponseSchema()
        {
            fieldMap.put("file", 1);
        }

        public GetInfoResponse newMessage()
        {
            return new GetInfoResponse();
        }

        public Class<GetInfoResponse> typeClass()
        {
            return GetInfoResponse.class;
        }
        
        public String messageName()
        {
            return GetInfoResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return GetInfoResponse.class.getName();
        }
        
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
        	return schema;
        }

        protected <T> void onMerge(T derived, Object key, Object old, Object merged)
        {
            // noop
        }

        /**
         * The payload is the only field, so a null file alone makes the message uninitialized.
         */
        public boolean isInitialized(GetInfoResponse message)
        {
            return 
            	message.file != null;
        }

        public void mergeFrom(Input input, GetInfoResponse message) throws IOException
        {
			// Field number 0 marks the end of the message and is the loop's only exit.
			for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
			{
			    
			    switch(number)
			    {
			        case 0:
			            return;
			        case 1:
			        {
			            ByteString _original_file = message.file;
			            // readBytes returns the whole payload of this occurrence; a later
			            // occurrence replaces it instead of appending, so a 3-byte entry followed
			            // by a 5-byte entry leaves only the 5 bytes.
			            ByteString merged = input.readBytes();

			            onMerge(message, number, _original_file, merged);
			            message.file = merged;
			            break;
			        }
			        default:
			            input.handleUnknownField(number, this);
			    }   
			}
        }

        public void writeTo(Output output, GetInfoResponse message) throws IOException
        {
            // Because this is the only field, the exception is thrown before anything is written
            // to the output.
            if(message.file == null)
                throw new UninitializedMessageException(message);
            output.writeBytes(1, message.file, false);

        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "file";
                default: return null;
            }
        }

        /**
         * Names not in the map give 0, a number no field uses.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

    }

}
