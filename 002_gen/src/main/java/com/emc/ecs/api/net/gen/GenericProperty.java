/*
 * Holds one property identifier paired with its value and converts the pair to and from
 * protostuff's numbered-field form through the single schema instance in SCHEMA. Java
 * externalization and any protostuff IO that asks cachedSchema both use that schema. Writing
 * requires both fields to be set. Reading takes field 1 as an enum number and merges field 2 as a
 * nested PropertyValue message, and skips any other field number.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

// GenericProperty is a pair of Property and the property's value.
public class GenericProperty 
implements Externalizable, Message<GenericProperty>
{

	public static Schema<GenericProperty> getSchema()
	{
	    return SCHEMA;
	}

	public static GenericProperty getDefaultInstance()
	{
	    return DEFAULT_INSTANCE;
	}
	
	/**
	 * Shared empty instance with no guard against its setters, so changing it changes what every
	 * caller of getDefaultInstance sees.
	 */
	static final GenericProperty DEFAULT_INSTANCE = new GenericProperty();
	
    Property propertyId;
    PropertyValue value;

    /**
     * Leaves both fields null; newMessage and Java externalization build instances through this
     * form, and such an instance cannot be written until both fields are set.
     */
    public GenericProperty()
    {
        
    }
    
    public GenericProperty(
    	Property propertyId,
    	PropertyValue value
    )
    {
        this.propertyId = propertyId;
        this.value = value;
    }
    
    // getters and setters

    // propertyId

    public Property getPropertyId()
    {
        return propertyId;
    }
    
    public GenericProperty setPropertyId(Property propertyId)
    {
        this.propertyId = propertyId;
        return this;
    }

    // value

    public PropertyValue getValue()
    {
        return value;
    }
    
    public GenericProperty setValue(PropertyValue value)
    {
        this.value = value;
        return this;
    }

	// java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited, graph-encoded message into this instance, so fields absent
        // from the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<GenericProperty> cachedSchema()
    {
        return SCHEMA;
    }
    
    /**
     * Assigned during class initialization after DEFAULT_INSTANCE; the constructors never read it,
     * so that order causes no null here.
     */
    static final Schema<GenericProperty> SCHEMA = new GenericPropertySchema();

    // schema

    public static class GenericPropertySchema
    implements Schema<GenericProperty>
    {

        /**
         * Maps field names to the numbers used by writeTo and mergeFrom; getFieldName holds the
         * reverse mapping as a switch, so the two must change together.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        

        public GenericPropertySchema()
        {
            fieldMap.put("propertyId", 1);
            fieldMap.put("value", 2);
        }

        public GenericProperty newMessage()
        {
            return new GenericProperty();
        }

        public Class<GenericProperty> typeClass()
        {
            return GenericProperty.class;
        }
        
        public String messageName()
        {
            return GenericProperty.class.getSimpleName();
        }

        public String messageFullName()
        {
            return GenericProperty.class.getName();
        }
        
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
        	return schema;
        }

        /**
         * Receives the old and new value just before a scalar field is replaced; it does nothing
         * here, but a subclass of the schema can override it.
         */
        protected <T> void onMerge(T derived, Object key, Object old, Object merged)
        {
            // noop
        }

        public boolean isInitialized(GenericProperty message)
        {
            return 
            	message.propertyId != null && 
            	message.value != null;
        }

        public void mergeFrom(Input input, GenericProperty message) throws IOException
        {
			// readFieldNumber yields 0 at the end of the message, and that case is the loop's only
			// exit.
			for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
			{
			    
			    switch(number)
			    {
			        case 0:
			            return;
			        case 1:
			        {
			            Property _original_propertyId = message.propertyId;
			            // A later field 1 in the same stream replaces an earlier one.
			            Property merged = Property.valueOf(input.readEnum());

			            onMerge(message, number, _original_propertyId, merged);
			            message.propertyId = merged;
			            break;
			        }
			        case 2:
			            // Merges into any PropertyValue already present instead of replacing it,
			            // so two field-2 entries in one stream combine into one value.
			            message.value = input.mergeObject(message.value, PropertyValue.getSchema());
			
			            break;
			        default:
			            input.handleUnknownField(number, this);
			    }   
			}
        }

        public void writeTo(Output output, GenericProperty message) throws IOException
        {
            // Each check runs just before its own write, so a null value throws only after field 1
            // has already gone to the output.
            if(message.propertyId == null)
                throw new UninitializedMessageException(message);
            // The final false marks the field as not repeated.
            output.writeEnum(1, message.propertyId.number, false);

            if(message.value == null)
                throw new UninitializedMessageException(message);
            output.writeObject(2, message.value, PropertyValue.getSchema(), false);

        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "propertyId";
                case 2: return "value";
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
