/*
 * Holds a request to rename a storage pool, identified by an SPKey, and converts it to and from
 * protostuff binary form. The nested schema drives all reading and writing through the shared
 * SCHEMA. The key uses field number 1 and the name uses field number 3, so number 2 is not
 * assigned here. Both fields are required, and writeTo throws when either is null. readExternal
 * and writeExternal reuse the same schema through GraphIOUtil, so Java serialization matches the
 * direct protostuff layout.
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

public class RenameStoragePoolRequest implements Request, Externalizable, Message<RenameStoragePoolRequest>
{
    
    public static Schema<RenameStoragePoolRequest> getSchema()
    {
        return SCHEMA;
    }
    
    public static RenameStoragePoolRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * Shared empty instance whose spKey and newName are null. It fails isInitialized, and any
     * setter call on it affects every caller of getDefaultInstance.
     */
    static final RenameStoragePoolRequest DEFAULT_INSTANCE = new RenameStoragePoolRequest();
    
    
    SPKey spKey;
    String newName;
    
    /**
     * Needed by Externalizable and by newMessage. Both fields stay null until set.
     */
    public RenameStoragePoolRequest()
    {
        
    }
    
    public RenameStoragePoolRequest(
        SPKey spKey,
        String newName
    )
    {
        this.spKey = spKey;
        this.newName = newName;
    }
    
    // getters and setters
    
    // spKey
    
    public SPKey getSpKey()
    {
        return spKey;
    }
    
    
    /**
     * Returns this so both setters can be chained when building a request.
     */
    public RenameStoragePoolRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }
    
    // newName
    
    public String getNewName()
    {
        return newName;
    }
    
    
    public RenameStoragePoolRequest setNewName(String newName)
    {
        this.newName = newName;
        return this;
    }
    
    // java serialization
    
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited graph-form message into this instance. Values absent from the
        // stream are kept.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Fails through writeTo with UninitializedMessageException when spKey or newName is null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }
    
    // message method
    
    public Schema<RenameStoragePoolRequest> cachedSchema()
    {
        return SCHEMA;
    }
    
    /**
     * Single shared schema used by getSchema, cachedSchema and both Externalizable methods. It
     * holds no per-message state.
     */
    static final Schema<RenameStoragePoolRequest> SCHEMA = new RenameStoragePoolRequestSchema();
    
    
    // schema implementation
    
    public static class RenameStoragePoolRequestSchema implements Schema<RenameStoragePoolRequest>
    {
        
        /**
         * Name-to-number map for getFieldNumber, filled only in the constructor. It must agree
         * with getFieldName, which maps 1 and 3 back to names.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        
        public RenameStoragePoolRequestSchema()
        {
            
            fieldMap.put("spKey", 1);
            // newName is field 3, not 2. mergeFrom, writeTo and getFieldName all use 3 for it as
            // well.
            fieldMap.put("newName", 3);
        }
        
        public RenameStoragePoolRequest newMessage()
        {
            return new RenameStoragePoolRequest();
        }
        
        public Class<RenameStoragePoolRequest> typeClass()
        {
            return RenameStoragePoolRequest.class;
        }
        
        public String messageName()
        {
            return RenameStoragePoolRequest.class.getSimpleName();
        }
        
        public String messageFullName()
        {
            return RenameStoragePoolRequest.class.getName();
        }
                 
        /**
         * Hands back the given schema unchanged, so SPKey is processed with its own schema.
         */
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }
        
        /**
         * Empty hook called only for newName, with the value before and after the read.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T message, Object object, Object previousValue, Object nextValue) {
            // override in order to handle special cases i.e. adding to a map etc.
        }
        
        /**
         * Requires both fields to be non-null, the same condition writeTo checks field by field.
         */
        public boolean isInitialized(RenameStoragePoolRequest message)
        {
            return
                message.spKey != null
                    && message.newName != null;
        }
        
        public void mergeFrom(Input input, RenameStoragePoolRequest message) throws IOException
        {
            // Reads numbers until 0 ends the message. Input with fields 1 and 3 sets the key and
            // name, while a field numbered 2 reaches the default case like any unknown number.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                        // mergeObject combines the incoming key with any existing spKey instead of
                        // discarding it.
                        message.spKey = (SPKey) input.mergeObject(message.spKey, SPKey.getSchema());
                        
                        break;
                    // If field 3 repeats, the last string read is the one kept.
                    case 3:
                        String newNew = input.readString();
                        
                        onMerge(message, number, message.newName, newNew);
                        message.newName = newNew;
                        
                        break;
                    
                    default:
                        // Any number other than 0, 1 and 3 is passed to the input's unknown-field
                        // handling before the next number is read.
                        input.handleUnknownField(number, this);
                }
            }
        }
        
        public void writeTo(Output output, RenameStoragePoolRequest message) throws IOException
        {
            // spKey is verified and written before newName is verified. A message with only a key
            // therefore fails after field 1 has been written.
            if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);
            
            if(message.newName == null)
                throw new UninitializedMessageException(message);
            output.writeString(3, message.newName, false);
        }
        
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                // Maps 3 back to "newName". Every other number, including 2, gives null.
                case 3: return "newName";
                default: return null;
            }
        }
        
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // For example, getFieldNumber("newName") returns 3 and getFieldNumber("x") returns 0.
            return number == null ? 0 : number.intValue();
        }
        
    }
    
    
}
