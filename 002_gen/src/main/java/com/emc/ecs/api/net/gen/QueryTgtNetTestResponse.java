/*
 * Returns a list of network test entries as a protostuff message with a single repeated field. No
 * field is required, so isInitialized is always true and an empty or never-filled response encodes
 * to no fields at all. Entries are added one at a time or through a replacement list, written in
 * list order under field 1, and rebuilt on decode by appending each occurrence to the list.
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

/**
 *  A response to query for network test.
 *
 */
public class QueryTgtNetTestResponse implements Response, Externalizable, Message<QueryTgtNetTestResponse>
{

    public static Schema<QueryTgtNetTestResponse> getSchema()
    {
        return SCHEMA;
    }

    /**
     * Returns the shared instance itself, not a copy, so entries added to it are seen by every
     * caller.
     */
    public static QueryTgtNetTestResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Its list is null, so getNetTestArrCount reports 0 for it.
     */
    static final QueryTgtNetTestResponse DEFAULT_INSTANCE = new QueryTgtNetTestResponse();

    
    /**
     * Null until the first add or decoded entry; the count and index getters treat null as empty.
     */
    List<NetTest> netTestArr;
    public List<NetTest> getNetTestArrList() {return netTestArr;}
    public QueryTgtNetTestResponse setNetTestArrList(List<NetTest> netTestArr) {this.netTestArr = netTestArr; return this;}
    /**
     * Returns null only while the list is null; with a list present, an out-of-range index throws
     * from List.get.
     */
    public NetTest getNetTestArr(int index) {return netTestArr == null ? null : netTestArr.get(index);}
    public int getNetTestArrCount() {return netTestArr == null ? 0 : netTestArr.size();}
    /**
     * Creates the ArrayList lazily; a list set through setNetTestArrList is appended to as it is,
     * so it must accept add.
     */
    public QueryTgtNetTestResponse addNetTestArr(NetTest netTestArr) {if (this.netTestArr == null) this.netTestArr = new ArrayList<NetTest>(); this.netTestArr.add(netTestArr); return this;}
    
    
    public QueryTgtNetTestResponse()
    {
        
    }
    
    // java serialization
    
    public void readExternal(ObjectInput in) throws IOException
    {
        // Appends decoded entries after any already in the list rather than clearing it first.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }
    
    // message method
    
    public Schema<QueryTgtNetTestResponse> cachedSchema()
    {
        return SCHEMA;
    }
    
    static final Schema<QueryTgtNetTestResponse> SCHEMA = new QueryTgtNetTestResponseSchema();
    
    public static class QueryTgtNetTestResponseSchema implements Schema<QueryTgtNetTestResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        public QueryTgtNetTestResponseSchema()
        {
            fieldMap.put("netTestArr", 1);
        }

        public QueryTgtNetTestResponse newMessage()
        {
            return new QueryTgtNetTestResponse();
        }

        public Class<QueryTgtNetTestResponse> typeClass()
        {
            return QueryTgtNetTestResponse.class;
        }

        public String messageName()
        {
            return QueryTgtNetTestResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryTgtNetTestResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object value){}

        public boolean isInitialized(QueryTgtNetTestResponse message)
        {
            // With no required fields, any instance, including one with a null list, can be
            // written.
            return true;
        }

        public void mergeFrom(Input input, QueryTgtNetTestResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    // netTestArr
                    case 1:
                    {
                        if (message.netTestArr == null) message.netTestArr = new ArrayList<NetTest>();
                        // Each occurrence decodes into a new NetTest and is appended, so list
                        // order follows wire order.
                        message.netTestArr.add(input.mergeObject(null, NetTest.getSchema()));
                        break;
                    }
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryTgtNetTestResponse message) throws IOException
        {
            if(message.netTestArr != null)
            {
                for(NetTest netTestArr : message.netTestArr)
                {
                    // Null entries are dropped and the true flag marks the field as repeated; a
                    // list of four with one null writes three entries and reads back as three.
                    if(netTestArr != null)
                        output.writeObject(1, netTestArr, NetTest.getSchema(), true);
                }
            }


        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "netTestArr";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, which mergeFrom treats as end of message and is never a field
            // number here.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
