/*
 * Holds two optional Integer percentages, a high and a critical capacity alert threshold, and
 * moves them to and from protostuff's tag-numbered format. The nested schema class does all the
 * encoding: writeTo emits tag 1 and tag 2 only when they are non-null, and mergeFrom reads tags
 * until it gets 0 and copies each value into the message. Java serialization goes through the same
 * schema by way of readExternal and writeExternal. getSchema, cachedSchema and SCHEMA all return
 * one shared schema object. Neither field is required, so every instance counts as initialized,
 * even an empty one.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

@SuppressWarnings("all")
public class SetCapAlrtThresholdRequest implements Request, Externalizable, Message<SetCapAlrtThresholdRequest>
{

    public static Schema<SetCapAlrtThresholdRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetCapAlrtThresholdRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared instance with both fields null; setters change it in place, so setting a value on
     * it changes what every later getDefaultInstance caller sees.
     */
    static final SetCapAlrtThresholdRequest DEFAULT_INSTANCE = new SetCapAlrtThresholdRequest();

    
    Integer capHighThresholdPct;
    
    Integer capCriticalThresholdPct;
    

    /**
     * Externalizable needs a public no-arg constructor to create the object before readExternal
     * fills it, and newMessage uses it too.
     */
    public SetCapAlrtThresholdRequest()
    {
        
    }

    
    public Integer getCapHighThresholdPct()
    {
        return capHighThresholdPct;
    }

    
    /**
     * Returns this so calls chain, e.g. new
     * SetCapAlrtThresholdRequest().setCapHighThresholdPct(80).setCapCriticalThresholdPct(95);
     * passing null makes writeTo leave tag 1 out.
     */
    public SetCapAlrtThresholdRequest setCapHighThresholdPct(Integer capHighThresholdPct)
    {
        this.capHighThresholdPct = capHighThresholdPct;
        return this;
    }
    
    public Integer getCapCriticalThresholdPct()
    {
        return capCriticalThresholdPct;
    }

    
    public SetCapAlrtThresholdRequest setCapCriticalThresholdPct(Integer capCriticalThresholdPct)
    {
        this.capCriticalThresholdPct = capCriticalThresholdPct;
        return this;
    }
    
// java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges rather than replaces: a field already set on this keeps its value unless the
        // delimited stream carries that tag.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

// message method

    public Schema<SetCapAlrtThresholdRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetCapAlrtThresholdRequest> SCHEMA = new SetCapAlrtThresholdRequestSchema();

    public static class SetCapAlrtThresholdRequestSchema implements Schema<SetCapAlrtThresholdRequest>
    {
    	/**
    	 * Name-to-tag map used only by getFieldNumber; when a field is added, it must be kept in
    	 * step with getFieldName, mergeFrom and writeTo.
    	 */
    	final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
    	
    	public SetCapAlrtThresholdRequestSchema(){
    		fieldMap.put("capHighThresholdPct", 1);
    		fieldMap.put("capCriticalThresholdPct", 2);
    	}

        public SetCapAlrtThresholdRequest newMessage()
        {
            return new SetCapAlrtThresholdRequest();
        }

        public Class<SetCapAlrtThresholdRequest> typeClass()
        {
            return SetCapAlrtThresholdRequest.class;
        }

        public String messageName()
        {
            return SetCapAlrtThresholdRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetCapAlrtThresholdRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty hook, called with the old and new value just before a field is overwritten; a
         * subclass can override it to observe merges.
         */
        protected <T> void onMerge(T message, Object fieldKey, Object oldValue, Object newValue) {
        }

        public boolean isInitialized(SetCapAlrtThresholdRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, SetCapAlrtThresholdRequest message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which ends the loop; if a tag
            // appears twice, the later value overwrites the earlier one.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                    	Integer capHighThresholdPct = input.readInt32();
                    	onMerge(message, number, message.capHighThresholdPct, capHighThresholdPct);
                    	message.capHighThresholdPct = capHighThresholdPct;
                        break;
                    
                    case 2:
                    	Integer capCriticalThresholdPct = input.readInt32();
                    	onMerge(message, number, message.capCriticalThresholdPct, capCriticalThresholdPct);
                    	message.capCriticalThresholdPct = capCriticalThresholdPct;
                        break;
                    
                    default:
                        // Tags other than 1 and 2 go to the input's own handler, so data with
                        // extra fields still decodes.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetCapAlrtThresholdRequest message) throws IOException
        {
            // A null field is left out entirely, so a round trip gives back null rather than 0;
            // the false argument marks the field as not repeated.
            if(message.capHighThresholdPct != null)
                output.writeInt32(1, message.capHighThresholdPct, false);
            
            if(message.capCriticalThresholdPct != null)
                output.writeInt32(2, message.capCriticalThresholdPct, false);
            
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "capHighThresholdPct";
                case 2: return "capCriticalThresholdPct";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
        	// Unknown names map to 0, the same number that ends mergeFrom; e.g. "foo" gives 0
        	// while "capCriticalThresholdPct" gives 2.
        	return fieldMap.get(name) == null ? 0 : fieldMap.get(name);
        }
    }
}
