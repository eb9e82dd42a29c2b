/*
 * Holds an SP key and a Boolean flag as a protostuff message, which the nested schema encodes as
 * field 1 (nested object) and field 2 (bool). Java serialization through readExternal and
 * writeExternal uses the same SCHEMA as getSchema and cachedSchema, so both paths produce the same
 * field layout. Both fields are required for writing: isInitialized reports false and writeTo
 * throws when either is null. mergeFrom leaves a field null when the stream omits it.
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

/**
 * Request to enable or disable zero padding for the policy identified by spKey.
 */
public class ModifyZeroPadPolicyRequest
implements Request, Externalizable, Message<ModifyZeroPadPolicyRequest>
{

    public static Schema<ModifyZeroPadPolicyRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ModifyZeroPadPolicyRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance whose fields are both null, so it fails isInitialized. It is built before
     * SCHEMA is assigned, so the no-arg constructor must not use SCHEMA.
     */
    static final ModifyZeroPadPolicyRequest DEFAULT_INSTANCE = new ModifyZeroPadPolicyRequest();

    
    SPKey spKey;
    
    /**
     * Boxed so that null can mean not set; false is a real value and is still written.
     */
    Boolean bZeroPadEnabled;
    

    /**
     * Required by Externalizable and by newMessage; the fields start null.
     */
    public ModifyZeroPadPolicyRequest()
    {
        
    }

    public ModifyZeroPadPolicyRequest(
        SPKey spKey,
        Boolean bZeroPadEnabled
    )
    {
        this.spKey = spKey;
        this.bZeroPadEnabled = bZeroPadEnabled;
    }

    public SPKey getSpKey()
    {
        return spKey;
    }

    public ModifyZeroPadPolicyRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    public Boolean getBZeroPadEnabled()
    {
        return bZeroPadEnabled;
    }

    public ModifyZeroPadPolicyRequest setBZeroPadEnabled(Boolean bZeroPadEnabled)
    {
        this.bZeroPadEnabled = bZeroPadEnabled;
        // Returns this so setSpKey and setBZeroPadEnabled can be chained.
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message from the stream into this object; values already set
        // survive when the stream lacks that field.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Encodes through the same schema, so a null field raises UninitializedMessageException
        // here as well.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ModifyZeroPadPolicyRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ModifyZeroPadPolicyRequest> SCHEMA = new ModifyZeroPadPolicyRequest.ModifyZeroPadPolicyRequestSchema();

    // schema implementation

    public static class ModifyZeroPadPolicyRequestSchema implements Schema<ModifyZeroPadPolicyRequest>
    {
    	/**
    	 * Name-to-number lookup for getFieldNumber, filled only in the constructor; getFieldName
    	 * uses a switch instead, and both must list the same pairs.
    	 */
    	final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();


        public ModifyZeroPadPolicyRequestSchema() {
        	fieldMap.put("spKey", 1);
        	fieldMap.put("bZeroPadEnabled", 2);
        }
        

        public ModifyZeroPadPolicyRequest newMessage()
        {
            return new ModifyZeroPadPolicyRequest();
        }

        public Class<ModifyZeroPadPolicyRequest> typeClass()
        {
            return ModifyZeroPadPolicyRequest.class;
        }

        public String messageName()
        {
            return ModifyZeroPadPolicyRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ModifyZeroPadPolicyRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * No-op hook that receives the old and new value of field 2 before assignment; spKey is
         * merged without calling it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            // do nothing
        }

        public boolean isInitialized(ModifyZeroPadPolicyRequest message)
        {
            return message.spKey != null 
                && message.bZeroPadEnabled != null;
        }

        public void mergeFrom(Input input, ModifyZeroPadPolicyRequest message) throws IOException
        {
            // A field number of 0 marks the end of the message and returns. A field sent twice is
            // applied twice, so the bool keeps the later value.
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {                
                switch(number)
                {
                    case 0:
                        return;
                    case 1:                    	
                        // The current spKey is passed in so the input can merge the nested message
                        // into it.
                        message.spKey = (SPKey)input.mergeObject(message.spKey, SPKey.getSchema());
                        break;
                    case 2:                                        	
                        // readBool returns a primitive; the cast boxes it to match the field.
                        Boolean bZeroPadEnabledValue = (Boolean)input.readBool();
                        onMerge(message, number,message.bZeroPadEnabled, bZeroPadEnabledValue); message.bZeroPadEnabled = bZeroPadEnabledValue;
                        break;
                    default:
                        // Unknown numbers are passed to the input to skip, and the loop keeps
                        // reading.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, ModifyZeroPadPolicyRequest message) throws IOException
        {
            // Field 1 is written before field 2 is checked, so a missing flag throws after spKey
            // has already reached the output.
            if(message.spKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.spKey, SPKey.getSchema(), false);

            if(message.bZeroPadEnabled == null)
                throw new UninitializedMessageException(message);
            // Unboxes the flag; the null check above is what keeps this from throwing
            // NullPointerException.
            output.writeBool(2, message.bZeroPadEnabled, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                case 2: return "bZeroPadEnabled";
                // Numbers other than 1 and 2 map to null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
        	Integer number = fieldMap.get(name);
        	// Example: "bZeroPadEnabled" yields 2, and a name not in fieldMap yields 0.
        	return number == null ? 0 : number.intValue();
        }

    }
    

}
