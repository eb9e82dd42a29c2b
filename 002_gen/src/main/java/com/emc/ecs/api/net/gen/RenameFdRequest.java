/*
 * Holds a request to rename the item identified by an FDKey and serializes it with protostuff. The
 * nested schema reads fields in a loop until field number 0 and writes the key as field 1 and the
 * name as field 2. It refuses to write a message in which either field is null. Externalizable
 * support delegates to GraphIOUtil with the same shared SCHEMA, so Java serialization and
 * protostuff calls give one wire format.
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

public class RenameFdRequest implements Request, Externalizable, Message<RenameFdRequest>
{
    
    public static Schema<RenameFdRequest> getSchema()
    {
        return SCHEMA;
    }
    
    public static RenameFdRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * Empty shared instance with null fields. It never passes isInitialized, and any change made
     * to it is seen by every caller of getDefaultInstance.
     */
    static final RenameFdRequest DEFAULT_INSTANCE = new RenameFdRequest();
    
    
    FDKey fdKey;
    String newName;
    
    /**
     * Required by Externalizable and by newMessage. Both fields start null and must be filled
     * before writeTo will accept the message.
     */
    public RenameFdRequest()
    {
        
    }
    
    public RenameFdRequest(
        FDKey fdKey,
        String newName
    )
    {
        this.fdKey = fdKey;
        this.newName = newName;
    }
    
    // getters and setters
    
    // fdKey
    
    public FDKey getFdKey()
    {
        return fdKey;
    }
    
    
    /**
     * Returns this so that setFdKey and setNewName can be chained in one expression.
     */
    public RenameFdRequest setFdKey(FDKey fdKey)
    {
        this.fdKey = fdKey;
        return this;
    }
    
    // newName
    
    public String getNewName()
    {
        return newName;
    }
    
    
    public RenameFdRequest setNewName(String newName)
    {
        this.newName = newName;
        return this;
    }
    
    // java serialization
    
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited graph-form message from the stream into this instance instead
        // of building a new one, so fields absent from the stream keep their values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Throws UninitializedMessageException through writeTo when fdKey or newName is null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }
    
    // message method
    
    public Schema<RenameFdRequest> cachedSchema()
    {
        return SCHEMA;
    }
    
    /**
     * Created once at class load and reused by getSchema, cachedSchema, readExternal and
     * writeExternal. The schema keeps no per-message state.
     */
    static final Schema<RenameFdRequest> SCHEMA = new RenameFdRequestSchema();
    
    
    // schema implementation
    
    public static class RenameFdRequestSchema implements Schema<RenameFdRequest>
    {
        
        /**
         * Name-to-number lookup used by getFieldNumber, filled only in the constructor. It must
         * stay in step with the switch in getFieldName.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        
        public RenameFdRequestSchema()
        {
            
            fieldMap.put("fdKey", 1);
            fieldMap.put("newName", 2);
        }
        
        public RenameFdRequest newMessage()
        {
            return new RenameFdRequest();
        }
        
        public Class<RenameFdRequest> typeClass()
        {
            return RenameFdRequest.class;
        }
        
        public String messageName()
        {
            return RenameFdRequest.class.getSimpleName();
        }
        
        public String messageFullName()
        {
            return RenameFdRequest.class.getName();
        }
                 
        /**
         * Returns its argument as is, so no schema is substituted for nested types.
         */
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }
        
        /**
         * Called only for the newName field, with the value it had before and the value about to
         * be stored. This version is empty.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T message, Object object, Object previousValue, Object nextValue) {
            // override in order to handle special cases i.e. adding to a map etc.
        }
        
        /**
         * Same two null checks that writeTo applies before writing.
         */
        public boolean isInitialized(RenameFdRequest message)
        {
            return
                message.fdKey != null
                    && message.newName != null;
        }
        
        public void mergeFrom(Input input, RenameFdRequest message) throws IOException
        {
            // Loops until readFieldNumber returns 0. For example, input holding field 1 and then
            // field 2 runs case 1, then case 2, then case 0, which returns.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                        // mergeObject folds the incoming key into any existing fdKey, so reading
                        // into a message that already has a key combines the two instead of
                        // discarding the old one.
                        message.fdKey = (FDKey) input.mergeObject(message.fdKey, FDKey.getSchema());
                        
                        break;
                    case 2:
                        // When field 2 appears more than once, each read replaces the previous
                        // name, and only the last one is kept.
                        String newNew = input.readString();
                        
                        onMerge(message, number, message.newName, newNew);
                        message.newName = newNew;
                        
                        break;
                    
                    default:
                        // Every number other than 0, 1 and 2 is passed to the input's
                        // unknown-field handling, and the loop continues.
                        input.handleUnknownField(number, this);
                }
            }
        }
        
        public void writeTo(Output output, RenameFdRequest message) throws IOException
        {
            // Checks fdKey before the key is written and newName only after that. A message with a
            // key but no name therefore fails partway through the output.
            if(message.fdKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.fdKey, FDKey.getSchema(), false);
            
            if(message.newName == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.newName, false);
        }
        
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fdKey";
                case 2: return "newName";
                default: return null;
            }
        }
        
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for any name not in fieldMap. No field has number 0.
            return number == null ? 0 : number.intValue();
        }
        
    }
    
    
}
