/*
 * Response message listing fault-set entries, each a nested QueryFaultSetResponse message held in
 * one repeated field. The list is created lazily by addFaultSetInfo or mergeFrom and stays null
 * until then, while the count accessor treats null as zero. writeTo emits one field-1 entry per
 * non-null element in list order, and mergeFrom builds one new element per entry, so order
 * survives a round trip while null elements are dropped. No field is required, so an empty
 * response can be written.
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

public class QueryAllFaultSetsResponse
implements com.emc.ecs.api.net.Response, Externalizable, Message<QueryAllFaultSetsResponse>
{

    public static Schema<QueryAllFaultSetsResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryAllFaultSetsResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One instance created at class load and returned to every caller of getDefaultInstance; its
     * list starts null.
     */
    static final QueryAllFaultSetsResponse DEFAULT_INSTANCE = new QueryAllFaultSetsResponse();

    
    /**
     * Entries in the order they were added or read; null until first set or added.
     */
    List<QueryFaultSetResponse> faultSetInfo;

    public QueryAllFaultSetsResponse()
    {
        
    }

    // faultSetInfo

    public List<QueryFaultSetResponse> getFaultSetInfoList()
    {
        // Returns the live list rather than a copy; may be null.
        return faultSetInfo;
    }

    public QueryAllFaultSetsResponse setFaultSetInfoList(List<QueryFaultSetResponse> faultSetInfo)
    {
        // Replaces the whole list and keeps the caller's list object as is.
        this.faultSetInfo = faultSetInfo;
        return this;
    }

    public QueryFaultSetResponse getFaultSetInfo(int index)
    {
        // A null list yields null for any index; otherwise an index outside 0 to size minus 1
        // throws IndexOutOfBoundsException.
        return faultSetInfo == null ? null : faultSetInfo.get(index);
    }

    public int getFaultSetInfoCount()
    {
        // Reports 0 when the list was never created.
        return faultSetInfo == null ? 0 : faultSetInfo.size();
    }

    public QueryAllFaultSetsResponse addFaultSetInfo(QueryFaultSetResponse faultSetInfo)
    {
        // Creates the list on first add; two calls on a fresh response leave a list of size 2.
        if(this.faultSetInfo == null)
            this.faultSetInfo = new ArrayList<QueryFaultSetResponse>();
        this.faultSetInfo.add(faultSetInfo);
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed message and merges it in, so entries already present stay and
        // the read ones follow them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryAllFaultSetsResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryAllFaultSetsResponse> SCHEMA = new QueryAllFaultSetsResponseSchema();

    // schema

    public static class QueryAllFaultSetsResponseSchema implements Schema<QueryAllFaultSetsResponse>
    {
        
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        public QueryAllFaultSetsResponseSchema()
        {
            fieldMap.put("faultSetInfo", 1);
        }
        
        public QueryAllFaultSetsResponse newMessage()
        {
            return new QueryAllFaultSetsResponse();
        }

        public Class<QueryAllFaultSetsResponse> typeClass()
        {
            return QueryAllFaultSetsResponse.class;
        }

        public String messageName()
        {
            return QueryAllFaultSetsResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryAllFaultSetsResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> source)
        {
            return (Schema<T>)source;
        }

        protected <T> void onMerge(T owner, Object fId, Object dest, Object source)
        {
            
        }

        public boolean isInitialized(QueryAllFaultSetsResponse message)
        {
            // No field is required, so any instance passes, including one with a null list.
            return true;
        }

        public void mergeFrom(Input input, QueryAllFaultSetsResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The list is created on the first field-1 entry, so a message with none
                        // leaves it null rather than empty.
                        if(message.faultSetInfo == null)
                            message.faultSetInfo = new ArrayList<QueryFaultSetResponse>();
                        // Null as the target makes each entry decode into a new object rather than
                        // merging into a previous one.
                        message.faultSetInfo.add(input.mergeObject(null, QueryFaultSetResponse.getSchema()));
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }               
            }
        }


        public void writeTo(Output output, QueryAllFaultSetsResponse message) throws IOException
        {
            if(message.faultSetInfo != null)
            {
                for(QueryFaultSetResponse faultSetInfo : message.faultSetInfo)
                {
                    // Null elements are skipped, so a list of three with one null is written as
                    // two entries.
                    if(faultSetInfo != null)
                    {
                        // The true flag marks field 1 as repeated; each element is written as its
                        // own nested message.
                        output.writeObject(1, faultSetInfo, QueryFaultSetResponse.getSchema(), true);
                    }
                }
            }
        }
        
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1:
                    return "faultSetInfo";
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
