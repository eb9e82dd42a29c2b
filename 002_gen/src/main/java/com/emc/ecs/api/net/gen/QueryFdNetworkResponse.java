/*
 * Carries a list of TgtNetworkResponse entries as repeated field 1 of a protostuff response
 * message. The accessors treat a missing list as empty, and the first add allocates an ArrayList.
 * When reading, the nested schema appends one element per field-1 occurrence; when writing, it
 * emits one occurrence per non-null element, so null entries are lost in a round trip. No field is
 * required, and Java serialization goes through GraphIOUtil with the same schema.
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

public class QueryFdNetworkResponse  implements Response, Externalizable, Message<QueryFdNetworkResponse>
{

    public static Schema<QueryFdNetworkResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryFdNetworkResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    
    static final QueryFdNetworkResponse DEFAULT_INSTANCE = new QueryFdNetworkResponse();
    

    /**
     * Null until it is set, added to or read; setNetworkResponseList stores the caller's list
     * reference, so later changes the caller makes to that list show up here.
     */
    List<TgtNetworkResponse> networkResponse;
    
    public QueryFdNetworkResponse()
    {
        
    }
    
    
    // getters and setters
    
    // repeated TgtNetworkResponse networkResponse = 1;

    public List<TgtNetworkResponse> getNetworkResponseList()
    {
        return networkResponse;
    }

    public QueryFdNetworkResponse setNetworkResponseList(List<TgtNetworkResponse> networkResponse)
    {
        this.networkResponse = networkResponse;
        return this;
    }

    public TgtNetworkResponse getNetworkResponse(int index)
    {
        // Returns null when there is no list; otherwise the list's own get decides what an
        // out-of-range index does.
        return networkResponse == null ? null : networkResponse.get(index);
    }

    public int getNetworkResponseCount()
    {
        // Returns 0 for both a null list and an empty one.
        return networkResponse == null ? 0 : networkResponse.size();
    }

    public QueryFdNetworkResponse addNetworkResponse(TgtNetworkResponse networkResponse)
    {
        // Lazily creates the list, so one call on a fresh message makes the count 1; a null
        // argument is stored as given.
        if(this.networkResponse == null)
            this.networkResponse = new ArrayList<TgtNetworkResponse>();
        this.networkResponse.add(networkResponse);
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

    public Schema<QueryFdNetworkResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryFdNetworkResponse> SCHEMA = new QueryFdNetworkResponseSchema();

    // schema methods

    public static class QueryFdNetworkResponseSchema implements Schema<QueryFdNetworkResponse>
    {
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public QueryFdNetworkResponseSchema()
        {
            fieldMap.put("networkResponse", 1);
        }

        public QueryFdNetworkResponse newMessage()
        {
            return new QueryFdNetworkResponse();
        }

        public Class<QueryFdNetworkResponse> typeClass()
        {
            return QueryFdNetworkResponse.class;
        }

        public String messageName()
        {
            return QueryFdNetworkResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryFdNetworkResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // merge hook, does nothing here
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryFdNetworkResponse message)
        {
            // No field is required, so every message passes, the default instance included.
            return true;
        }

        public void mergeFrom(Input input, QueryFdNetworkResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; 
                    number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;

                    case 1:
                        // The list is created on the first field-1 occurrence, so a message with
                        // no entries leaves it null.
                        if(message.networkResponse == null)
                            message.networkResponse = new ArrayList<TgtNetworkResponse>();
                        // Each occurrence is read into a new object, because mergeObject is given
                        // null, and appended in wire order; for example, two occurrences give a
                        // list of size 2.
                        message.networkResponse.add(input.mergeObject(null, TgtNetworkResponse.getSchema()));

                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryFdNetworkResponse message) throws IOException
        {
            // A null list writes no fields, which reads back as a null list.
            if(message.networkResponse != null)
            {
                for(TgtNetworkResponse networkResponse : message.networkResponse)
                {
                    // Null elements are skipped, so [r, null] encodes one entry; true flags field
                    // 1 as repeated.
                    if(networkResponse != null)
                        output.writeObject(1, networkResponse, TgtNetworkResponse.getSchema(), true);
                }
            }
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "networkResponse";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // 0 stands for an unknown name, because 0 is reserved as the end-of-message marker.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
