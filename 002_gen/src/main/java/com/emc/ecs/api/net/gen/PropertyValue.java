/*
 * Holds one property value tagged by a required kind, with optional slots for a 64-bit counter, a
 * bandwidth counter message, an id-list message and repeated strings. The kind is the only
 * mandatory field: writeTo refuses to run without it and isInitialized reports false while it is
 * null. mergeFrom reads fields by number and replaces scalar slots, merges into existing nested
 * messages, or appends strings, so reading twice into one object combines both inputs. Nothing
 * here ties which optional slot is filled to the kind; the caller sets whichever fits.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.BandwidthCounter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PropertyValue
implements Externalizable, Message<PropertyValue>
{

    public static Schema<PropertyValue> getSchema()
    {
        return SCHEMA;
    }

    public static PropertyValue getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final PropertyValue DEFAULT_INSTANCE = new PropertyValue();

    
    /**
     * Required kind; always written first, as field 1.
     */
    PropertyValType valType;
    
    /**
     * Boxed so that null means absent; only a non-null value is written, as field 2.
     */
    Long counter;
    
    /**
     * Nested message written as field 3 only when set; read data is merged into an existing
     * object.
     */
    BandwidthCounter bwCounter;
    
    /**
     * Nested message written as field 4 only when set; read data is merged into an existing
     * object.
     */
    ObjectIdsList idsList;
    
    /**
     * Repeated field 5; null until set or first added.
     */
    List<String> stringVal;

    public PropertyValue()
    {
        
    }

    /**
     * Sets only the required kind and leaves every optional slot null, giving a message that can
     * be written right away.
     */
    public PropertyValue(
        PropertyValType valType
    )
    {
        this.valType = valType;
    }

    // valType

    public PropertyValType getValType()
    {
        return valType;
    }

    public PropertyValue setValType(PropertyValType valType)
    {
        this.valType = valType;
        return this;
    }

    // counter

    public Long getCounter()
    {
        return counter;
    }

    public PropertyValue setCounter(Long counter)
    {
        this.counter = counter;
        return this;
    }

    // bwCounter

    public BandwidthCounter getBwCounter()
    {
        return bwCounter;
    }

    public PropertyValue setBwCounter(BandwidthCounter bwCounter)
    {
        this.bwCounter = bwCounter;
        return this;
    }

    // idsList

    public ObjectIdsList getIdsList()
    {
        return idsList;
    }

    public PropertyValue setIdsList(ObjectIdsList idsList)
    {
        this.idsList = idsList;
        return this;
    }

    // stringVal

    public List<String> getStringValList()
    {
        // Returns the live list rather than a copy; may be null.
        return stringVal;
    }

    public PropertyValue setStringValList(List<String> stringVal)
    {
        this.stringVal = stringVal;
        return this;
    }

    public String getStringVal(int index)
    {
        // A null list yields null for any index; otherwise an index outside 0 to size minus 1
        // throws IndexOutOfBoundsException.
        return stringVal == null ? null : stringVal.get(index);
    }

    public int getStringValCount()
    {
        return stringVal == null ? 0 : stringVal.size();
    }

    public PropertyValue addStringVal(String stringVal)
    {
        // Creates the list on first add, so a message with no strings keeps it null rather than
        // empty.
        if(this.stringVal == null)
            this.stringVal = new ArrayList<String>();
        this.stringVal.add(stringVal);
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

    public Schema<PropertyValue> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<PropertyValue> SCHEMA = new PropertyValueSchema();

    // schema

    public static class PropertyValueSchema implements Schema<PropertyValue>
    {
        
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        public PropertyValueSchema()
        {
            fieldMap.put("valType", 1);
            fieldMap.put("counter", 2);
            fieldMap.put("bwCounter", 3);
            fieldMap.put("idsList", 4);
            fieldMap.put("stringVal", 5);
        }
        
        public PropertyValue newMessage()
        {
            return new PropertyValue();
        }

        public Class<PropertyValue> typeClass()
        {
            return PropertyValue.class;
        }

        public String messageName()
        {
            return PropertyValue.class.getSimpleName();
        }

        public String messageFullName()
        {
            return PropertyValue.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> source)
        {
            return (Schema<T>)source;
        }

        protected <T> void onMerge(T owner, Object fId, Object dest, Object source)
        {
            
        }

        public boolean isInitialized(PropertyValue message)
        {
            // Only the kind is checked; a message with valType null fails even when every other
            // field is set.
            return message.valType != null;
        }

        public void mergeFrom(Input input, PropertyValue message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        {
                            // An enum number outside 0 to 30 gives null from valueOf, which leaves
                            // valType null and the message uninitialized.
                            final PropertyValType valType = PropertyValType.valueOf(input.readEnum());
                            // onMerge has an empty body in this schema, so the assignment below is
                            // what updates the field.
                            onMerge(message, number, message.valType, valType);
                            message.valType = valType;
                        }
                        break;
                    case 2:
                        {
                            final Long counter = input.readInt64();
                            onMerge(message, number, message.counter, counter);
                            // A later field 2 replaces an earlier one, so the last counter read
                            // wins.
                            message.counter = counter;
                        }
                        break;
                    case 3:
                        // Passing the current value merges new data into an existing bandwidth
                        // counter; when none exists a new one is built.
                        message.bwCounter = input.mergeObject(message.bwCounter, BandwidthCounter.getSchema());
                        break;
                    case 4:
                        // Same merge rule as the bandwidth counter: an existing id list is merged
                        // into, a null one is created.
                        message.idsList = input.mergeObject(message.idsList, ObjectIdsList.getSchema());
                        break;
                    case 5:
                        if(message.stringVal == null)
                            message.stringVal = new ArrayList<String>();
                        // Each field-5 entry appends one string, keeping the order they were read
                        // in.
                        message.stringVal.add(input.readString());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }               
            }
        }


        public void writeTo(Output output, PropertyValue message) throws IOException
        {
            // The kind is checked before anything is written, so a message without it emits none
            // of its fields.
            if(message.valType == null)
                throw new UninitializedMessageException(message);
            // The false flag marks the field as not repeated.
            output.writeEnum(1, message.valType.number, false);

            if(message.counter != null)
                output.writeInt64(2, message.counter, false);

            if(message.bwCounter != null)
                output.writeObject(3, message.bwCounter, BandwidthCounter.getSchema(), false);


            if(message.idsList != null)
                output.writeObject(4, message.idsList, ObjectIdsList.getSchema(), false);


            if(message.stringVal != null)
            {
                for(String stringVal : message.stringVal)
                {
                    // Null strings are skipped, so they vanish after a write and read.
                    if(stringVal != null)
                        output.writeString(5, stringVal, true);
                }
            }
        }
        
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1:
                    return "valType";
                case 2:
                    return "counter";
                case 3:
                    return "bwCounter";
                case 4:
                    return "idsList";
                case 5:
                    return "stringVal";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
        
    }


    
}
