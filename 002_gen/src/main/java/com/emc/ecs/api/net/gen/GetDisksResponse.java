/*
 * Carries a list of disk name strings as the repeated protostuff field 1, serialized through
 * SCHEMA for both protostuff IO and Java externalization. The list stays null until a setter or
 * addDisks supplies or creates one, and the count and index accessors treat null as empty. Reading
 * appends each field-1 entry in stream order. Writing emits one entry per non-null element.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetDisksResponse 
implements Response, Externalizable, Message<GetDisksResponse>
{

	public static Schema<GetDisksResponse> getSchema()
	{
	    return SCHEMA;
	}

	public static GetDisksResponse getDefaultInstance()
	{
	    return DEFAULT_INSTANCE;
	}
	
	static final GetDisksResponse DEFAULT_INSTANCE = new GetDisksResponse();
	
    List<String> disks;

    
    // getters and setters

    // disks

    public List<String> getDisksList()
    {
        return disks;
    }
    
    /**
     * Stores the caller's list reference as is, so later addDisks calls and stream merges add to
     * that same list.
     */
    public GetDisksResponse setDisksList(List<String> disks)
    {
        this.disks = disks;
        return this;
    }

    /**
     * With no list, returns null for any index; with a list, an out-of-range index throws
     * IndexOutOfBoundsException from List.get.
     */
    public String getDisks(int index)
    {
        return disks == null ? null : disks.get(index);
    }

    public int getDisksCount()
    {
        return disks == null ? 0 : disks.size();
    }
    
    /**
     * Creates an ArrayList on first use; a null argument is stored here but dropped by writeTo.
     */
    public GetDisksResponse addDisks(String disks)
    {
        if(this.disks == null)
            this.disks = new ArrayList<String>();
        this.disks.add(disks);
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

    public Schema<GetDisksResponse> cachedSchema()
    {
        return SCHEMA;
    }
    
    static final Schema<GetDisksResponse> SCHEMA = new GetDisksResponseSchema();

    // schema

    public static class GetDisksResponseSchema
    implements Schema<GetDisksResponse>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        

        public GetDisksResponseSchema()
        {
            fieldMap.put("disks", 1);
        }

        public GetDisksResponse newMessage()
        {
            return new GetDisksResponse();
        }

        public Class<GetDisksResponse> typeClass()
        {
            return GetDisksResponse.class;
        }
        
        public String messageName()
        {
            return GetDisksResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return GetDisksResponse.class.getName();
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
         * Always true, because the only field is repeated and may be absent or empty.
         */
        public boolean isInitialized(GetDisksResponse message)
        {
            return true;
        }

        public void mergeFrom(Input input, GetDisksResponse message) throws IOException
        {
			for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
			{
			    
			    switch(number)
			    {
			        case 0:
			            return;

			        case 1:
			            // Each occurrence appends, so merging into a message that already has
			            // entries keeps them: existing ["a"] plus stream entries "b" and "c" gives
			            // ["a","b","c"].
			            if(message.disks == null)
			                message.disks = new ArrayList<String>();
			            message.disks.add(input.readString());
			            break;

			        default:
			            input.handleUnknownField(number, this);
			    }   
			}
        }

        public void writeTo(Output output, GetDisksResponse message) throws IOException
        {
            if(message.disks != null)
            {
	             // Null elements are skipped, so ["a", null, "b"] writes two entries and reads
	             // back as ["a","b"]; the true argument marks field 1 as repeated.
	             for(String disks : message.disks)
	             {
	                 if(disks != null)
	                     output.writeString(1, disks, true);
	             }
            }

        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "disks";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

    }

}
