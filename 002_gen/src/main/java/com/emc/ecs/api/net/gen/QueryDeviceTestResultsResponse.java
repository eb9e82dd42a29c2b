/*
 * Holds a list of SingleDevTestResults entries that the nested schema encodes as repeated field 2.
 * The accessors treat a null list as empty: the count is 0, an indexed get returns null, and the
 * first addDeviceTestResults call creates an ArrayList. mergeFrom appends one element for each
 * incoming field-2 occurrence, while writeTo emits one occurrence for each non-null element. No
 * field is required, so any instance can be written, including the shared default. Java
 * serialization passes through GraphIOUtil with the same schema.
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

public class QueryDeviceTestResultsResponse  implements Response, Externalizable, Message<QueryDeviceTestResultsResponse>
{

    public static Schema<QueryDeviceTestResultsResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryDeviceTestResultsResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    
    static final QueryDeviceTestResultsResponse DEFAULT_INSTANCE = new QueryDeviceTestResultsResponse();
    

    /**
     * Stays null until an entry is added, read or set; the set method stores the caller's list
     * reference, so later changes the caller makes to that list show up here.
     */
    List<SingleDevTestResults> deviceTestResults;
    
    public QueryDeviceTestResultsResponse()
    {
        
    }
    
    // getters and setters
    
    // repeated SingleDevTestResults deviceTestResults = 2;

    public List<SingleDevTestResults> getDeviceTestResultsList()
    {
        return deviceTestResults;
    }

    public QueryDeviceTestResultsResponse setDeviceTestResultsList(List<SingleDevTestResults> deviceTestResults)
    {
        this.deviceTestResults = deviceTestResults;
        return this;
    }

    public SingleDevTestResults getDeviceTestResults(int index)
    {
        // Returns null only when no list exists; when a list is present, an out-of-range index is
        // left to the list's own get to reject.
        return deviceTestResults == null ? null : deviceTestResults.get(index);
    }

    public int getDeviceTestResultsCount()
    {
        // A null list and an empty list both report 0.
        return deviceTestResults == null ? 0 : deviceTestResults.size();
    }

    public QueryDeviceTestResultsResponse addDeviceTestResults(SingleDevTestResults deviceTestResults)
    {
        // The list is created on first use, so one call on a fresh message moves the count from 0
        // to 1; a null argument is stored as given.
        if(this.deviceTestResults == null)
            this.deviceTestResults = new ArrayList<SingleDevTestResults>();
        this.deviceTestResults.add(deviceTestResults);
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

    public Schema<QueryDeviceTestResultsResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryDeviceTestResultsResponse> SCHEMA = new QueryDeviceTestResultsResponseSchema();

    // schema methods

    public static class QueryDeviceTestResultsResponseSchema implements Schema<QueryDeviceTestResultsResponse>
    {
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public QueryDeviceTestResultsResponseSchema()
        {
            fieldMap.put("deviceTestResults", 2);
        }

        public QueryDeviceTestResultsResponse newMessage()
        {
            return new QueryDeviceTestResultsResponse();
        }

        public Class<QueryDeviceTestResultsResponse> typeClass()
        {
            return QueryDeviceTestResultsResponse.class;
        }

        public String messageName()
        {
            return QueryDeviceTestResultsResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryDeviceTestResultsResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // merge hook, does nothing here
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryDeviceTestResultsResponse message)
        {
            // No field is required here, so every message passes.
            return true;
        }

        public void mergeFrom(Input input, QueryDeviceTestResultsResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; 
                    number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;

                    // Each field-2 occurrence is one element: mergeObject with null builds a fresh
                    // object, which is appended, so three occurrences on the wire give three
                    // entries in wire order.
                    case 2:
                        if(message.deviceTestResults == null)
                            message.deviceTestResults = new ArrayList<SingleDevTestResults>();
                        message.deviceTestResults.add(input.mergeObject(null, SingleDevTestResults.getSchema()));

                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryDeviceTestResultsResponse message) throws IOException
        {
            // A null list writes nothing, and mergeFrom then leaves the list null when the message
            // is read back.
            if(message.deviceTestResults != null)
            {
                for(SingleDevTestResults deviceTestResults : message.deviceTestResults)
                {
                    // Null elements are skipped, so [a, null, b] encodes two entries and reads
                    // back with size 2; true marks field 2 as repeated.
                    if(deviceTestResults != null)
                        output.writeObject(2, deviceTestResults, SingleDevTestResults.getSchema(), true);
                }
            }
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 2: return "deviceTestResults";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // 0 means the name is not a known field, since 0 also ends a message.
            return number == null ? 0 : number.intValue();
        }
    }

}
