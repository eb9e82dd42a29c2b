/*
 * Carries a request to rename the item identified by an IniKey, and reads and writes it in
 * protostuff form. Reading, writing and name/number lookup all go through the nested schema held
 * in SCHEMA. On the wire the key is field 1 and the name is field 2, and both must be non-null for
 * writeTo to succeed. Java serialization wraps the same schema through GraphIOUtil's delimited
 * methods.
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

public class RenameIniRequest implements Request, Externalizable, Message<RenameIniRequest>
{
    
    public static Schema<RenameIniRequest> getSchema()
    {
        return SCHEMA;
    }
    
    public static RenameIniRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * Returned by getDefaultInstance. Its iniKey and newName are null, so isInitialized is false,
     * and it is the same object for all callers.
     */
    static final RenameIniRequest DEFAULT_INSTANCE = new RenameIniRequest();
    
    
    IniKey iniKey;
    String newName;
    
    /**
     * Public no-arg constructor needed for Externalizable and newMessage. It leaves both required
     * fields null.
     */
    public RenameIniRequest()
    {
        
    }
    
    public RenameIniRequest(
        IniKey iniKey,
        String newName
    )
    {
        this.iniKey = iniKey;
        this.newName = newName;
    }
    
    // getters and setters
    
    // iniKey
    
    public IniKey getIniKey()
    {
        return iniKey;
    }
    
    
    public RenameIniRequest setIniKey(IniKey iniKey)
    {
        this.iniKey = iniKey;
        return this;
    }
    
    // newName
    
    public String getNewName()
    {
        return newName;
    }
    
    
    /**
     * Returns this for chaining. Passing null here leaves the message unwritable until a name is
     * set again.
     */
    public RenameIniRequest setNewName(String newName)
    {
        this.newName = newName;
        return this;
    }
    
    // java serialization
    
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a delimited graph-form message into this object. Fields the input lacks are left
        // as they were.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Fails through writeTo with UninitializedMessageException if either required field is
        // null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }
    
    // message method
    
    public Schema<RenameIniRequest> cachedSchema()
    {
        return SCHEMA;
    }
    
    /**
     * Shared schema instance used for every encode and decode of this type. It keeps no state per
     * message, so one instance serves all calls.
     */
    static final Schema<RenameIniRequest> SCHEMA = new RenameIniRequestSchema();
    
    
    // schema implementation
    
    public static class RenameIniRequestSchema implements Schema<RenameIniRequest>
    {
        
        /**
         * Filled with the two name/number pairs in the constructor and then only read by
         * getFieldNumber. getFieldName keeps the reverse mapping by hand.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        
        public RenameIniRequestSchema()
        {
            
            fieldMap.put("iniKey", 1);
            fieldMap.put("newName", 2);
        }
        
        public RenameIniRequest newMessage()
        {
            return new RenameIniRequest();
        }
        
        public Class<RenameIniRequest> typeClass()
        {
            return RenameIniRequest.class;
        }
        
        public String messageName()
        {
            return RenameIniRequest.class.getSimpleName();
        }
        
        public String messageFullName()
        {
            return RenameIniRequest.class.getName();
        }
                 
        /**
         * Passes the schema through unchanged, so IniKey is encoded by its own schema.
         */
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }
        
        /**
         * Called for newName with the previous and new value right before the assignment. It has
         * no effect in this class.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T message, Object object, Object previousValue, Object nextValue) {
            // override in order to handle special cases i.e. adding to a map etc.
        }
        
        /**
         * Both iniKey and newName must be non-null; writeTo enforces the same rule when writing.
         */
        public boolean isInitialized(RenameIniRequest message)
        {
            return
                message.iniKey != null
                    && message.newName != null;
        }
        
        public void mergeFrom(Input input, RenameIniRequest message) throws IOException
        {
            // Reads field numbers until 0, which marks the end. Fields may come in any order, and
            // a number may repeat.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                        // Merges into the current iniKey instead of replacing it, so sub-fields
                        // already present survive unless the input overwrites them.
                        message.iniKey = (IniKey) input.mergeObject(message.iniKey, IniKey.getSchema());
                        
                        break;
                    case 2:
                        // Later occurrences of field 2 replace earlier ones.
                        String newNew = input.readString();
                        
                        onMerge(message, number, message.newName, newNew);
                        message.newName = newNew;
                        
                        break;
                    
                    default:
                        // Fields other than 1 and 2 go to the input's unknown-field handling, and
                        // reading goes on.
                        input.handleUnknownField(number, this);
                }
            }
        }
        
        public void writeTo(Output output, RenameIniRequest message) throws IOException
        {
            // iniKey is checked and written before newName is checked. A missing name is thus
            // detected only after field 1 is already in the output.
            if(message.iniKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.iniKey, IniKey.getSchema(), false);
            
            if(message.newName == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.newName, false);
        }
        
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "iniKey";
                case 2: return "newName";
                default: return null;
            }
        }
        
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0, a number no field uses.
            return number == null ? 0 : number.intValue();
        }
        
    }
    
    
}
