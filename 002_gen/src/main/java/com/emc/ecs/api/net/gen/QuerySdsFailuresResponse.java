/*
 * Carries a list of SdsDisconnectionInfo entries in a response and converts it to and from the
 * protostuff wire format. Every entry is a separate occurrence of field number 1, encoded with
 * SdsDisconnectionInfo's own schema. writeTo walks the list, and mergeFrom appends each occurrence
 * it reads, creating the list when the first one appears. No field is required, so isInitialized
 * always holds. readExternal and writeExternal send Java serialization through the same schema.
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

public class QuerySdsFailuresResponse implements Response, Externalizable, Message<QuerySdsFailuresResponse>
{

    public static Schema<QuerySdsFailuresResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QuerySdsFailuresResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final QuerySdsFailuresResponse DEFAULT_INSTANCE = new QuerySdsFailuresResponse();

    
    /**
     * Null until something is set or added. getSdsDisconnInfoCount reports 0 in that case rather
     * than throwing.
     */
    List<SdsDisconnectionInfo> sdsDisconnInfo;

    public QuerySdsFailuresResponse()
    {
        
    }

    

    // getters and setters

    // sdsDisconnInfo

    public List<SdsDisconnectionInfo> getSdsDisconnInfoList()
    {
        // Hands out the live list, not a copy, so edits through it change this response.
        return sdsDisconnInfo;
    }


    /**
     * Stores the given reference as is. Passing null clears the entries, and the next write then
     * emits nothing for field 1.
     */
    public QuerySdsFailuresResponse setSdsDisconnInfoList(List<SdsDisconnectionInfo> sdsDisconnInfo)
    {
        this.sdsDisconnInfo = sdsDisconnInfo;
        return this;
    }

    public SdsDisconnectionInfo getSdsDisconnInfo(int index)
    {
        // Null is returned only when there is no list. A bad index on an existing list throws from
        // List.get.
        return sdsDisconnInfo == null ? null : sdsDisconnInfo.get(index);
    }

    public int getSdsDisconnInfoCount()
    {
        return sdsDisconnInfo == null ? 0 : sdsDisconnInfo.size();
    }

    /**
     * Builds the list on first use. A null argument is stored, but writeTo drops it.
     */
    public QuerySdsFailuresResponse addSdsDisconnInfo(SdsDisconnectionInfo sdsDisconnInfo)
    {
        if(this.sdsDisconnInfo == null)
             this.sdsDisconnInfo = new ArrayList<SdsDisconnectionInfo>();
        this.sdsDisconnInfo.add(sdsDisconnInfo);
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reading appends to the existing entries rather than starting a new list.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QuerySdsFailuresResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QuerySdsFailuresResponse> SCHEMA = new QuerySdsFailuresResponseSchema();

    public static class QuerySdsFailuresResponseSchema implements Schema<QuerySdsFailuresResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QuerySdsFailuresResponseSchema()
        {
            fieldMap.put("sdsDisconnInfo", 1);
        }

        public QuerySdsFailuresResponse newMessage()
        {
            return new QuerySdsFailuresResponse();
        }

        public Class<QuerySdsFailuresResponse> typeClass()
        {
            return QuerySdsFailuresResponse.class;
        }

        public String messageName()
        {
            return QuerySdsFailuresResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QuerySdsFailuresResponse.class.getName();
        }

        public  <T> Schema<T> getReferenceSchema(Schema<T> schema) { return schema; }
        
        protected <T> void onMerge(T msg, Object field, Object oldValue, Object newValue) { }

        public boolean isInitialized(QuerySdsFailuresResponse message)
        {
            // There is nothing to check, because the only field is an optional list.
            return true;
        }

        public void mergeFrom(Input input, QuerySdsFailuresResponse message) throws IOException
        {
            // Each pass reads one field number. Number 0 means the input is finished.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                        
                    case 1:
                        if(message.sdsDisconnInfo == null)
                            message.sdsDisconnInfo = new ArrayList<SdsDisconnectionInfo>();
                        // The null target gives every occurrence its own new SdsDisconnectionInfo,
                        // and the list keeps the order in which they arrive.
                        message.sdsDisconnInfo.add(input.mergeObject(null, SdsDisconnectionInfo.getSchema()));
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }

        
        public void writeTo(Output output, QuerySdsFailuresResponse message) throws IOException
        {
            // Null elements are left out, so a list [x, null] writes one entry and reads back with
            // size 1. A null or empty list writes nothing, and reading that back leaves the field
            // null.
            if(message.sdsDisconnInfo != null)
            {
                for(SdsDisconnectionInfo sdsDisconnInfo : message.sdsDisconnInfo)
                {
                    if(sdsDisconnInfo != null)
                        output.writeObject(1, sdsDisconnInfo, SdsDisconnectionInfo.getSchema(), true);
                }
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "sdsDisconnInfo";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Unknown names map to 0, which is not a field number of this message.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
        
    }

    
}
