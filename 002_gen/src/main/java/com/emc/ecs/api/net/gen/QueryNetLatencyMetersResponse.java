/*
 * Defines the reply to a latency-meter query: a list of NetBwc entries with no required fields,
 * serialized through protostuff. The nested schema reads tag 1 repeatedly until tag 0, and each
 * occurrence appends one new NetBwc to the list, creating the list on first use. writeTo writes
 * one tag-1 record per non-null entry and writes nothing for a null or empty list, so an empty
 * response is still valid to send. readExternal and writeExternal pass Java serialization through
 * the static SCHEMA using the delimited graph format.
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

public class QueryNetLatencyMetersResponse implements Response,
        Externalizable , Message<QueryNetLatencyMetersResponse>
{

    public static Schema<QueryNetLatencyMetersResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryNetLatencyMetersResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared and mutable: an addNetBwcArr call on it changes what every later getDefaultInstance
     * caller sees.
     */
    static final QueryNetLatencyMetersResponse DEFAULT_INSTANCE = new QueryNetLatencyMetersResponse();

    
    /**
     * Tag 1, repeated; it remains null until an entry is added, set through setNetBwcArrList, or
     * read from input.
     */
    List<NetBwc> netBwcArr;

    public QueryNetLatencyMetersResponse()
    {
        
    }

    // getters and setters

    // netBwcArr

    public List<NetBwc> getNetBwcArrList()
    {
        return netBwcArr;
    }


    /**
     * Stores the given list directly, so the caller and this message share the same list object.
     */
    public QueryNetLatencyMetersResponse setNetBwcArrList(List<NetBwc> netBwcArr)
    {
        this.netBwcArr = netBwcArr;
        return this;
    }

    public NetBwc getNetBwcArr(int index)
    {
        // When there is no list, gives null for any index; when there is one, List.get throws on
        // an out-of-range index.
        return netBwcArr == null ? null : netBwcArr.get(index);
    }

    public int getNetBwcArrCount()
    {
        // Reports 0 for a null list, so callers can loop from 0 to this count without checking for
        // null first.
        return netBwcArr == null ? 0 : netBwcArr.size();
    }

    public QueryNetLatencyMetersResponse addNetBwcArr(NetBwc netBwcArr)
    {
        // Lazy creation means that adding to a message whose list is null still works, starting a
        // new list.
        if(this.netBwcArr == null)
            this.netBwcArr = new ArrayList<NetBwc>();
        this.netBwcArr.add(netBwcArr);
        return this;
    }



    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so NetBwc entries already present stay and the ones read are
        // appended after them.
        GraphIOUtil.mergeDelimitedFrom(in, this, this.cachedSchema());
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this.cachedSchema());
    }

    // message method

    public Schema<QueryNetLatencyMetersResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryNetLatencyMetersResponse> SCHEMA = new QueryNetLatencyMetersResponseSchema();

    public static class QueryNetLatencyMetersResponseSchema implements Schema<QueryNetLatencyMetersResponse>
    {
        final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();

        public QueryNetLatencyMetersResponseSchema()
        {
            __fieldMap.put("netBwcArr", 1);
        }

        // schema methods

        public QueryNetLatencyMetersResponse newMessage()
        {
            return new QueryNetLatencyMetersResponse();
        }

        public Class<QueryNetLatencyMetersResponse> typeClass()
        {
            return QueryNetLatencyMetersResponse.class;
        }

        public String messageName()
        {
            return QueryNetLatencyMetersResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryNetLatencyMetersResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook called before a scalar field is overwritten while merging
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryNetLatencyMetersResponse message)
        {
            // Always reports true because no field is required; an empty list is a complete
            // message.
            return true;
        }

        public void mergeFrom(Input input, QueryNetLatencyMetersResponse message) throws IOException
        {
            // Stops when readFieldNumber returns 0, the end-of-message tag.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        if(message.netBwcArr == null)
                            message.netBwcArr = new ArrayList<NetBwc>();
                        // mergeObject gets null, so every tag-1 record becomes its own new entry;
                        // three records read give a list of three.
                        message.netBwcArr.add(input.<NetBwc>mergeObject(null, NetBwc.getSchema()));
                        break;
                    default:
                        // Any tag other than 0 and 1 goes to the input, and reading then carries
                        // on.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryNetLatencyMetersResponse message) throws IOException
        {
            if(message.netBwcArr != null)
            {
                for(NetBwc netBwcArr : message.netBwcArr)
                {
                    // Null entries are left out: writing [p, null, q] emits two records, which
                    // read back as [p, q] with a count of 2.
                    if(netBwcArr != null)
                        output.writeObject(1, netBwcArr, NetBwc.getSchema(), true);
                }
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "netBwcArr";
                // Only tag 1 has a name; every other number maps to null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = __fieldMap.get(name);
            // Unknown names map to 0, the end marker, so no field is ever numbered 0.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
