/*
 * Holds one row as a required TypedKey plus a list of PropertyValue entries, and defines how that
 * pair is encoded with protostuff. Field 1 carries the key. Field 2 is repeated, with one
 * occurrence per list entry. Callers build a Row through the constructor, the setters or
 * addValues, and RowSchema's writeTo and mergeFrom move it to and from the wire. readExternal and
 * writeExternal send Java serialization through the same schema via GraphIOUtil. writeTo refuses a
 * Row without a key, but mergeFrom accepts input that lacks one, so isInitialized is the check to
 * use on a decoded row.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One row of a PropertiesSetResponse: the object's key and its values, in the order of the
 * response's columns. key is required.
 */
public class Row implements Externalizable, Message<Row>
{

    public static Schema<Row> getSchema()
    {
        return SCHEMA;
    }

    public static Row getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every getDefaultInstance caller gets this same object. Its fields are mutable, so a setter
     * called on it changes what every caller sees.
     */
    static final Row DEFAULT_INSTANCE = new Row();

    TypedKey key;
    List<PropertyValue> values;

    public Row()
    {
        
    }

    public Row(
            TypedKey key
    )
    {
        this.key = key;
    }

    // getters and setters

    // key

    public TypedKey getKey()
    {
        return key;
    }

    public Row setKey(TypedKey key)
    {
        this.key = key;
        return this;
    }

    // values

    public List<PropertyValue> getValuesList()
    {
        return values;
    }

    /**
     * Stores the given list itself, not a copy. Later addValues calls and wire merges therefore
     * append to the caller's list.
     */
    public Row setValuesList(List<PropertyValue> values)
    {
        this.values = values;
        return this;
    }

    public PropertyValue getValues(int index)
    {
        // With no list, any index yields null. With a list, an index outside 0..size-1 throws from
        // List.get.
        return values == null ? null : values.get(index);
    }

    public int getValuesCount()
    {
        return values == null ? 0 : values.size();
    }

    public Row addValues(PropertyValue values)
    {
        // The list is created on the first add. A Row that never gets values keeps values null and
        // writes no field 2.
        if(this.values == null)
            this.values = new ArrayList<PropertyValue>();
        this.values.add(values);
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges rather than replaces: the decoded key is merged into any existing key, and
        // decoded values are appended after the existing ones.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<Row> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<Row> SCHEMA = new RowSchema();

    public static class RowSchema implements Schema<Row>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public RowSchema()
        {
            fieldMap.put("key", 1);
            fieldMap.put("values", 2);
        }

        public Row newMessage()
        {
            return new Row();
        }

        public Class<Row> typeClass()
        {
            return Row.class;
        }

        public String messageName()
        {
            return Row.class.getSimpleName();
        }

        public String messageFullName()
        {
            return Row.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(Row message)
        {
            // Only the key is checked. A null or empty values list still counts as initialized.
            return message.key != null;
        }

        public void mergeFrom(Input input, Row message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Merges into the current key, so a key that appears twice on the wire
                        // combines both occurrences instead of keeping only the last.
                        message.key = input.mergeObject(message.key, TypedKey.getSchema());
                        break;
                    case 2:
                        if(message.values == null)
                            message.values = new ArrayList<PropertyValue>();
                        // Each occurrence of field 2 is one whole PropertyValue, decoded into a
                        // new object and appended. For example, three field-2 entries give a list
                        // of three, in wire order.
                        message.values.add(input.mergeObject(null, PropertyValue.getSchema()));
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, Row message) throws IOException
        {
            // The check runs before anything is written, so a keyless Row leaves the output
            // untouched.
            if(message.key == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.key, TypedKey.getSchema(), false);

            if(message.values != null)
            {
                for(PropertyValue values : message.values)
                {
                    // Null entries are skipped, so [a, null, b] is read back as [a, b]. The count
                    // drops from 3 to 2, and b moves from index 2 to index 1.
                    if(values != null)
                        output.writeObject(2, values, PropertyValue.getSchema(), true);
                }
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "key";
                case 2: return "values";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name not in fieldMap gives 0, a number used by none of this schema's fields.
            return number == null ? 0 : number.intValue();
        }
    }

}
