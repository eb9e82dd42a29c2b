/*
 * Holds a request to rename a fault set, identified by an FSKey, and converts it to and from
 * protostuff binary form. All encoding goes through the nested schema. mergeFrom fills fields as
 * they arrive until the input reports field 0, and writeTo emits the key as field 1 and the name
 * as field 2. Both fields are required, so writing fails if either is null. Java serialization
 * uses the same shared SCHEMA through GraphIOUtil, so readExternal and writeExternal produce the
 * same field layout as direct protostuff calls.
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

public class RenameFaultSetRequest implements Request, Externalizable, Message<RenameFaultSetRequest>
{
    
    public static Schema<RenameFaultSetRequest> getSchema()
    {
        return SCHEMA;
    }
    
    public static RenameFaultSetRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * Shared empty instance with both fields null, so isInitialized reports false for it. Calling
     * a setter on it would change what every caller of getDefaultInstance sees.
     */
    static final RenameFaultSetRequest DEFAULT_INSTANCE = new RenameFaultSetRequest();
    
    
    FSKey fsKey;
    String newName;
    
    /**
     * Leaves both fields null. Both newMessage and Externalizable reading need this public no-arg
     * constructor, and both fields must be set before the message can be written.
     */
    public RenameFaultSetRequest()
    {
        
    }
    
    public RenameFaultSetRequest(
        FSKey fsKey,
        String newName
    )
    {
        this.fsKey = fsKey;
        this.newName = newName;
    }
    
    // getters and setters
    
    // fsKey
    
    public FSKey getFsKey()
    {
        return fsKey;
    }
    
    
    /**
     * Returns this so setters can be chained, e.g. new
     * RenameFaultSetRequest().setFsKey(k).setNewName(n).
     */
    public RenameFaultSetRequest setFsKey(FSKey fsKey)
    {
        this.fsKey = fsKey;
        return this;
    }
    
    // newName
    
    public String getNewName()
    {
        return newName;
    }
    
    
    public RenameFaultSetRequest setNewName(String newName)
    {
        this.newName = newName;
        return this;
    }
    
    // java serialization
    
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads one length-delimited message in graph form and merges it into this object, so a
        // field the stream does not carry keeps its current value.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Goes through writeTo, so a null fsKey or newName makes this call fail with
        // UninitializedMessageException.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }
    
    // message method
    
    public Schema<RenameFaultSetRequest> cachedSchema()
    {
        return SCHEMA;
    }
    
    /**
     * One stateless schema instance is shared by getSchema, cachedSchema and both serialization
     * methods. Its fieldMap is filled only in the constructor and afterwards only read.
     */
    static final Schema<RenameFaultSetRequest> SCHEMA = new RenameFaultSetRequestSchema();
    
    
    // schema implementation
    
    public static class RenameFaultSetRequestSchema implements Schema<RenameFaultSetRequest>
    {
        
        /**
         * Maps field names to wire numbers for getFieldNumber. getFieldName holds the reverse
         * mapping in a switch, so the two must agree whenever a field is added or renumbered.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        
        public RenameFaultSetRequestSchema()
        {
            
            fieldMap.put("fsKey", 1);
            fieldMap.put("newName", 2);
        }
        
        public RenameFaultSetRequest newMessage()
        {
            return new RenameFaultSetRequest();
        }
        
        public Class<RenameFaultSetRequest> typeClass()
        {
            return RenameFaultSetRequest.class;
        }
        
        public String messageName()
        {
            return RenameFaultSetRequest.class.getSimpleName();
        }
        
        public String messageFullName()
        {
            return RenameFaultSetRequest.class.getName();
        }
                 
        /**
         * Returns the given schema unchanged, so nested messages are handled by their own schema.
         */
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }
        
        /**
         * Hook that receives the old and incoming value just before a field is replaced. Here it
         * does nothing, and only the string field calls it.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T message, Object object, Object previousValue, Object nextValue) {
            // override in order to handle special cases i.e. adding to a map etc.
        }
        
        public boolean isInitialized(RenameFaultSetRequest message)
        {
            return
                message.fsKey != null
                    && message.newName != null;
        }
        
        public void mergeFrom(Input input, RenameFaultSetRequest message) throws IOException
        {
            // readFieldNumber yields 0 at the end of the message, and case 0 then returns. Any
            // other number is handled before the next one is read, so input carrying field 2 and
            // then field 1 sets the name first and the key second.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                        // Merges into the existing key rather than replacing it, so a key that was
                        // already set keeps any sub-fields the input does not carry.
                        message.fsKey = (FSKey) input.mergeObject(message.fsKey, FSKey.getSchema());
                        
                        break;
                    case 2:
                        // A repeated field 2 simply overwrites the name, so the last value read
                        // wins.
                        String newNew = input.readString();
                        
                        onMerge(message, number, message.newName, newNew);
                        message.newName = newNew;
                        
                        break;
                    
                    default:
                        // Numbers other than 1 and 2 are handed back to the input to deal with
                        // instead of stopping the loop.
                        input.handleUnknownField(number, this);
                }
            }
        }
        
        public void writeTo(Output output, RenameFaultSetRequest message) throws IOException
        {
            // Each required field is checked just before it is written. A null newName is
            // therefore only found after the key has already gone to the output.
            if(message.fsKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.fsKey, FSKey.getSchema(), false);
            
            if(message.newName == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.newName, false);
        }
        
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fsKey";
                case 2: return "newName";
                default: return null;
            }
        }
        
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name gives 0, which no field uses and which mergeFrom treats as the end
            // of the message.
            return number == null ? 0 : number.intValue();
        }
        
    }
    
    
}
