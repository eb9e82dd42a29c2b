/*
 * Holds a request carrying only a new system name and converts it to and from protostuff form. The
 * nested schema reads field 1 as the name until the input reports 0, and it writes that field only
 * when the name is non-null. Java serialization delegates to GraphIOUtil with the same shared
 * SCHEMA, so both paths use one layout.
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

public class RenameSystemRequest implements Request, Externalizable, Message<RenameSystemRequest>
{
    
    public static Schema<RenameSystemRequest> getSchema()
    {
        return SCHEMA;
    }
    
    public static RenameSystemRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * Shared instance with a null name, so it fails isInitialized and cannot be written.
     */
    static final RenameSystemRequest DEFAULT_INSTANCE = new RenameSystemRequest();
    
    
    String newName;
    
    /**
     * Leaves newName null. It is used by newMessage and required by Externalizable.
     */
    public RenameSystemRequest()
    {
        
    }
    
    public RenameSystemRequest(
        String newName
    )
    {
        this.newName = newName;
    }
    
    // getters and setters
    
    // newName
    
    public String getNewName()
    {
        return newName;
    }
    
    
    /**
     * Returns this for chaining. A null argument makes the message unwritable until a name is set
     * again.
     */
    public RenameSystemRequest setNewName(String newName)
    {
        this.newName = newName;
        return this;
    }
    
    // java serialization
    
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a delimited graph-form message into this object. If the stream has no field 1,
        // the current name is kept.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Throws UninitializedMessageException through writeTo when newName is null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }
    
    // message method
    
    public Schema<RenameSystemRequest> cachedSchema()
    {
        return SCHEMA;
    }
    
    /**
     * One schema instance reused for all reads and writes of this type.
     */
    static final Schema<RenameSystemRequest> SCHEMA = new RenameSystemRequestSchema();
    
    
    // schema implementation
    
    public static class RenameSystemRequestSchema implements Schema<RenameSystemRequest>
    {
        
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        
        public RenameSystemRequestSchema()
        {
            
            // The map's only entry, so getFieldNumber returns 1 for "newName" and 0 for any other
            // name.
            fieldMap.put("newName", 1);
        }
        
        public RenameSystemRequest newMessage()
        {
            return new RenameSystemRequest();
        }
        
        public Class<RenameSystemRequest> typeClass()
        {
            return RenameSystemRequest.class;
        }
        
        public String messageName()
        {
            return RenameSystemRequest.class.getSimpleName();
        }
        
        public String messageFullName()
        {
            return RenameSystemRequest.class.getName();
        }
                 
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }
        
        /**
         * No-op hook called with the previous and incoming name before each assignment.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T message, Object object, Object previousValue, Object nextValue) {
            // override in order to handle special cases i.e. adding to a map etc.
        }
        
        /**
         * The name is the sole required field, and writeTo applies the same check.
         */
        public boolean isInitialized(RenameSystemRequest message)
        {
            return
                message.newName != null;
        }
        
        public void mergeFrom(Input input, RenameSystemRequest message) throws IOException
        {
            // Loops until readFieldNumber returns 0. Each field 1 found along the way replaces the
            // name.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                        // With field 1 present twice, the second string read is the one stored.
                        String newNew = input.readString();
                        
                        onMerge(message, number, message.newName, newNew);
                        message.newName = newNew;
                        
                        break;
                    
                    default:
                        // Any number other than 0 and 1 is passed to the input's unknown-field
                        // handling, and reading continues.
                        input.handleUnknownField(number, this);
                }
            }
        }
        
        public void writeTo(Output output, RenameSystemRequest message) throws IOException
        {
            // With only one field, this check runs before anything is written to the output.
            if(message.newName == null)
                throw new UninitializedMessageException(message);
            output.writeString(1, message.newName, false);
        }
        
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "newName";
                // Every number except 1 gives null.
                default: return null;
            }
        }
        
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Converts a missing map entry into 0 rather than returning null.
            return number == null ? 0 : number.intValue();
        }
        
    }
    
    
}
