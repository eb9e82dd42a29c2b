/*
 * Carries a list of RemoteSyslogWriter entries in a response and converts it to and from the
 * protostuff wire format. Each entry travels as a separate occurrence of field number 1. writeTo
 * emits the entries one by one with the writer's own schema, and mergeFrom appends every
 * occurrence it reads, creating the list when the first one arrives. No field is required, so a
 * null or empty list still makes a valid message. readExternal and writeExternal send Java
 * serialization through the same schema.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueryRemoteSyslogResponse implements Response, Externalizable, Message<QueryRemoteSyslogResponse>
{

    public static Schema<QueryRemoteSyslogResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryRemoteSyslogResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final QueryRemoteSyslogResponse DEFAULT_INSTANCE = new QueryRemoteSyslogResponse();

    
    /**
     * Stays null until an entry is added or a list is set. The count and index accessors treat
     * null as an empty list.
     */
    List<RemoteSyslogWriter> writers;

    public QueryRemoteSyslogResponse()
    {
        
    }

    

    // getters and setters

    // writers

    public List<RemoteSyslogWriter> getWritersList()
    {
        // Returns the stored list itself, so changes made through it show up in this message.
        return writers;
    }


    public QueryRemoteSyslogResponse setWritersList(List<RemoteSyslogWriter> writers)
    {
        // Keeps the caller's list reference, so later changes to that list also change this
        // message.
        this.writers = writers;
        return this;
    }

    public RemoteSyslogWriter getWriters(int index)
    {
        // Returns null when no list exists, but an index outside a non-null list still throws from
        // List.get.
        return writers == null ? null : writers.get(index);
    }

    public int getWritersCount()
    {
        return writers == null ? 0 : writers.size();
    }

    public QueryRemoteSyslogResponse addWriters(RemoteSyslogWriter writers)
    {
        // Creates the list on first use. addWriters(null) stores a null entry, which writeTo later
        // leaves out.
        if(this.writers == null)
             this.writers = new ArrayList<RemoteSyslogWriter>();
        this.writers.add(writers);
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reading merges into this object, so entries read are appended after any that are already
        // in the list.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryRemoteSyslogResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryRemoteSyslogResponse> SCHEMA = new QueryRemoteSyslogResponseSchema();

    public static class QueryRemoteSyslogResponseSchema implements Schema<QueryRemoteSyslogResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QueryRemoteSyslogResponseSchema()
        {
            fieldMap.put("writers", 1);
        }

        public QueryRemoteSyslogResponse newMessage()
        {
            return new QueryRemoteSyslogResponse();
        }

        public Class<QueryRemoteSyslogResponse> typeClass()
        {
            return QueryRemoteSyslogResponse.class;
        }

        public String messageName()
        {
            return QueryRemoteSyslogResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryRemoteSyslogResponse.class.getName();
        }

        public  <T> Schema<T> getReferenceSchema(Schema<T> schema) { return schema; }
        
        protected <T> void onMerge(T msg, Object field, Object oldValue, Object newValue) { }

        public boolean isInitialized(QueryRemoteSyslogResponse message)
        {
            // Always true, because the only field is an optional list.
            return true;
        }

        public void mergeFrom(Input input, QueryRemoteSyslogResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                        
                    case 1:
                        if(message.writers == null)
                            message.writers = new ArrayList<RemoteSyslogWriter>();
                        // Passing null as the target makes each occurrence build a fresh writer
                        // object instead of merging into an earlier one.
                        message.writers.add(input.mergeObject(null, RemoteSyslogWriter.getSchema()));
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }

        
        public void writeTo(Output output, QueryRemoteSyslogResponse message) throws IOException
        {
            // Null entries are skipped, so a list [a, null, b] is written as two entries and reads
            // back with size 2. A null or empty list writes nothing and reads back as a null list,
            // because mergeFrom never sees field 1.
            if(message.writers != null)
            {
                for(RemoteSyslogWriter writers : message.writers)
                {
                    if(writers != null)
                        output.writeObject(1, writers, RemoteSyslogWriter.getSchema(), true);
                }
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "writers";
                default: return null;
            }
        }

        /**
         * Looks the name up in fieldMap and returns 0 for any name it does not hold.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
        
    }

    
}
