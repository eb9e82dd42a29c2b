/*
 * Carries a table-shaped response: a list of column identifiers encoded as enum numbers and a list
 * of nested row messages, both serialized with the protostuff library. Callers build it through
 * the chained add and set methods, which create each list lazily, so either list stays null until
 * its first element arrives. The nested schema class drives both directions: writeTo emits every
 * non-null column as field 1 and every non-null row as field 2, and mergeFrom appends them back in
 * stream order. Java serialization goes through the same schema via GraphIOUtil, so the
 * Externalizable form and the protostuff form share one layout.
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

public class PropertiesSetResponse
implements com.emc.ecs.api.net.Response, Externalizable, Message<PropertiesSetResponse>
{

    /**
     * Returns the one schema object shared by every PropertiesSetResponse; cachedSchema hands out
     * the same object.
     */
    public static Schema<PropertiesSetResponse> getSchema()
    {
        return SCHEMA;
    }

    public static PropertiesSetResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One instance created at class load and returned to every caller of getDefaultInstance; it
     * starts with both lists null.
     */
    static final PropertiesSetResponse DEFAULT_INSTANCE = new PropertiesSetResponse();

    
    /**
     * Column identifiers in order; null until set or first added, and written as repeated field 1.
     */
    List<Property> columns;
    
    /**
     * Row messages in order; null until set or first added, and written as repeated field 2.
     */
    List<Row> rows;

    public PropertiesSetResponse()
    {
        
    }

    // columns

    public List<Property> getColumnsList()
    {
        // Returns the live list rather than a copy, so changes made through it change this
        // message; may be null.
        return columns;
    }

    public PropertiesSetResponse setColumnsList(List<Property> columns)
    {
        // Stores the caller's list as is, so later addColumns calls append into that same list
        // object.
        this.columns = columns;
        return this;
    }

    public Property getColumns(int index)
    {
        // A null list yields null for any index, while a non-null list throws
        // IndexOutOfBoundsException for an index outside 0 to size minus 1.
        return columns == null ? null : columns.get(index);
    }

    public int getColumnsCount()
    {
        // Reports 0 when the list was never created, so loops bounded by this count need no null
        // check.
        return columns == null ? 0 : columns.size();
    }

    public PropertiesSetResponse addColumns(Property columns)
    {
        // Creates the list on first add; two addColumns calls on a fresh message leave a list of
        // size 2.
        if(this.columns == null)
            this.columns = new ArrayList<Property>();
        this.columns.add(columns);
        return this;
    }

    // rows

    public List<Row> getRowsList()
    {
        return rows;
    }

    public PropertiesSetResponse setRowsList(List<Row> rows)
    {
        this.rows = rows;
        return this;
    }

    public Row getRows(int index)
    {
        return rows == null ? null : rows.get(index);
    }

    public int getRowsCount()
    {
        return rows == null ? 0 : rows.size();
    }

    public PropertiesSetResponse addRows(Row rows)
    {
        if(this.rows == null)
            this.rows = new ArrayList<Row>();
        this.rows.add(rows);
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed message and merges it into this object, so any elements already
        // in the lists stay and the read ones are appended after them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<PropertiesSetResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<PropertiesSetResponse> SCHEMA = new PropertiesSetResponseSchema();

    // schema

    public static class PropertiesSetResponseSchema implements Schema<PropertiesSetResponse>
    {
        
        /**
         * Maps field names to their numbers for getFieldNumber; filled once in the constructor.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        public PropertiesSetResponseSchema()
        {
            fieldMap.put("columns", 1);
            fieldMap.put("rows", 2);
        }
        
        public PropertiesSetResponse newMessage()
        {
            return new PropertiesSetResponse();
        }

        public Class<PropertiesSetResponse> typeClass()
        {
            return PropertiesSetResponse.class;
        }

        public String messageName()
        {
            return PropertiesSetResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return PropertiesSetResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> source)
        {
            return (Schema<T>)source;
        }

        protected <T> void onMerge(T owner, Object fId, Object dest, Object source)
        {
            
        }

        public boolean isInitialized(PropertiesSetResponse message)
        {
            // No field is required, so an empty message counts as complete.
            return true;
        }

        public void mergeFrom(Input input, PropertiesSetResponse message) throws IOException
        {
            // readFieldNumber returns 0 when the message ends, which leaves the loop through case
            // 0.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        if(message.columns == null)
                            message.columns = new ArrayList<Property>();
                        // Each field-1 entry carries one enum number, turned back into a column
                        // through Property.valueOf.
                        message.columns.add(Property.valueOf(input.readEnum()));
                        break;
                    case 2:
                        if(message.rows == null)
                            message.rows = new ArrayList<Row>();
                        // Passing null makes the input build a fresh row for each entry, so every
                        // occurrence of field 2 adds a new row instead of merging into an earlier
                        // one.
                        message.rows.add(input.mergeObject(null, Row.getSchema()));
                        break;
                    default:
                        // Field numbers other than 1 and 2 are handed to the input to skip, so
                        // extra fields do not stop the read.
                        input.handleUnknownField(number, this);
                }               
            }
        }


        public void writeTo(Output output, PropertiesSetResponse message) throws IOException
        {
            if(message.columns != null)
            {
                for(Property columns : message.columns)
                {
                    // Null entries are skipped, so a list of three columns with one null writes
                    // two and reads back as two.
                    if(columns != null)
                    {
                        // The true flag marks field 1 as repeated.
                        output.writeEnum(1, columns.number, true);
                    }
                }
            }

            if(message.rows != null)
            {
                for(Row rows : message.rows)
                {
                    if(rows != null)
                    {
                        // Also flagged as repeated; each row is written as its own nested message
                        // using the row schema.
                        output.writeObject(2, rows, Row.getSchema(), true);
                    }
                }
            }
        }
        
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1:
                    return "columns";
                case 2:
                    return "rows";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names absent from fieldMap give 0, a number no field uses.
            return number == null ? 0 : number.intValue();
        }
        
    }


    
}
