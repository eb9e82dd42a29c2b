/*
 * Request message with three fields. Field 1 is a repeated list of Property enum values to output,
 * field 2 is a repeated list of TypedKey selection keys, and field 3 is an optional ObjectType.
 * Callers fill the lists with the add methods or the whole-list setters, and the nested schema
 * writes each non-null element as its own repeated field. mergeFrom appends to both lists and
 * overwrites bringAllOfThisType, so merging two streams combines their lists. No field is
 * required, and readExternal and writeExternal reuse the same SCHEMA for Java serialization.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PropertiesSetRequest implements com.emc.ecs.api.net.Request, Externalizable, Message<PropertiesSetRequest>
{


    public static Schema<PropertiesSetRequest> getSchema()
    {
        return SCHEMA;
    }

    public static PropertiesSetRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final PropertiesSetRequest DEFAULT_INSTANCE = new PropertiesSetRequest();

    
    /**
     * Null until the first add or merge. The count method treats null as 0.
     */
    List<Property> outputProperties;
    /**
     * Each TypedKey is serialized as a nested message through TypedKey's own schema.
     */
    List<TypedKey> selectionKey;
    /**
     * Optional, and left out of the output when null.
     */
    ObjectType bringAllOfThisType;
    

    public PropertiesSetRequest()
    {
        
    }

    
    // getters and setters

    // outputProperties

    public List<Property> getOutputPropertiesList()
    {
        return outputProperties;
    }


    /**
     * Keeps the given list by reference, so later changes to it affect what writeTo emits.
     */
    public PropertiesSetRequest setOutputPropertiesList(List<Property> outputProperties)
    {
        this.outputProperties = outputProperties;
        return this;
    }
    

    /**
     * Returns null when the list is absent. Otherwise List.get throws for an index outside
     * 0..size-1.
     */
    public Property getOutputProperties(int index)
    {
        return outputProperties == null ? null : outputProperties.get(index);
    }
    

    public int getOutputPropertiesCount()
    {
        return outputProperties == null ? 0 : outputProperties.size();
    }
    

    /**
     * Creates the list on first use. A null element is stored here but skipped by writeTo.
     */
    public PropertiesSetRequest addOutputProperties(Property outputProperties)
    {
        if (this.outputProperties == null)
            this.outputProperties = new ArrayList<Property>();
        this.outputProperties.add(outputProperties);
        return this;
    }
    

    // selectionKey

    public List<TypedKey> getSelectionKeyList()
    {
        return selectionKey;
    }


    public PropertiesSetRequest setSelectionKeyList(List<TypedKey> selectionKey)
    {
        this.selectionKey = selectionKey;
        return this;
    }
    

    public TypedKey getSelectionKey(int index)
    {
        return selectionKey == null ? null : selectionKey.get(index);
    }
    

    public int getSelectionKeyCount()
    {
        return selectionKey == null ? 0 : selectionKey.size();
    }
    

    /**
     * Creates the list on first use. A null key is stored here but not written.
     */
    public PropertiesSetRequest addSelectionKey(TypedKey selectionKey)
    {
        if (this.selectionKey == null)
            this.selectionKey = new ArrayList<TypedKey>();
        this.selectionKey.add(selectionKey);
        return this;
    }
    

    // bringAllOfThisType

    public ObjectType getBringAllOfThisType()
    {
        return bringAllOfThisType;
    }


    public PropertiesSetRequest setBringAllOfThisType(ObjectType bringAllOfThisType)
    {
        this.bringAllOfThisType = bringAllOfThisType;
        return this;
    }
    
    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merging appends list entries from the stream to those already present and overwrites
        // bringAllOfThisType only if field 3 appears.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    @Override
    public Schema<PropertiesSetRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<PropertiesSetRequest> SCHEMA = new PropertiesSetRequestSchema();
    
    // schema methods

    public static class PropertiesSetRequestSchema implements Schema<PropertiesSetRequest>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public PropertiesSetRequestSchema()
        {
            fieldMap.put("outputProperties", 1);
            fieldMap.put("selectionKey", 2);
            fieldMap.put("bringAllOfThisType", 3);
        }

        @Override
        public PropertiesSetRequest newMessage()
        {
            return new PropertiesSetRequest();
        }

        @Override
        public Class<PropertiesSetRequest> typeClass()
        {
            return PropertiesSetRequest.class;
        }
        
        @Override
        public String messageName()
        {
            return PropertiesSetRequest.class.getSimpleName();
        }
        
        @Override
        public String messageFullName()
        {
            return PropertiesSetRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook invoked before a scalar field is overwritten during merge
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        @Override
        public boolean isInitialized(PropertiesSetRequest message)
        {
            return true;
        }
        
        @Override
        public void mergeFrom(Input input, PropertiesSetRequest message) throws IOException
        {
            // Stops when readFieldNumber returns 0. Fields 1 and 2 may appear many times, each
            // adding one element, while field 3 keeps the last value read.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        if(message.outputProperties == null)
                            message.outputProperties = new ArrayList<Property>();
                        // Each occurrence is an enum number converted by Property.valueOf and
                        // appended in stream order.
                        message.outputProperties.add(Property.valueOf(input.readEnum()));
                        break;
                    case 2:
                        if(message.selectionKey == null)
                            message.selectionKey = new ArrayList<TypedKey>();
                        // Passing null makes mergeObject build a new TypedKey for each occurrence.
                        // Each field-2 entry therefore becomes its own list element instead of
                        // merging into the previous one.
                        message.selectionKey.add(input.mergeObject(null, TypedKey.getSchema()));
                        break;
                    case 3:
                        // ObjectType.valueOf yields null for unlisted numbers. An unknown type
                        // therefore sets bringAllOfThisType to null, and writeTo then omits field
                        // 3.
                        ObjectType bringAllOfThisType = ObjectType.valueOf(input.readEnum());
                        onMerge(message, number, message.bringAllOfThisType, bringAllOfThisType);
                        message.bringAllOfThisType = bringAllOfThisType;
                        break;

                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        @Override
        public void writeTo(Output output, PropertiesSetRequest message) throws IOException
        {
            if(message.outputProperties != null)
            {
                for(Property outputProperties : message.outputProperties)
                {
                    // Written by the enum's number field with the repeated flag set. Null entries
                    // are dropped, so a list [A, null, B] goes out as two field-1 values.
                    if(outputProperties != null)
                        output.writeEnum(1, outputProperties.number, true);
                }
            }

            if(message.selectionKey != null)
            {
                for(TypedKey selectionKey : message.selectionKey)
                {
                    // Each key is written nested with TypedKey's schema; null keys are skipped.
                    if(selectionKey != null)
                        output.writeObject(2, selectionKey, TypedKey.getSchema(), true);
                }
            }

            // The false flag marks field 3 as a single, non-repeated value.
            if(message.bringAllOfThisType != null)
                output.writeEnum(3, message.bringAllOfThisType.number, false);
        }
        
        @Override
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "outputProperties";
                case 2: return "selectionKey";
                case 3: return "bringAllOfThisType";
                default: return null;
            }
        }
        
        @Override
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for unknown names, a number none of the three fields uses.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
