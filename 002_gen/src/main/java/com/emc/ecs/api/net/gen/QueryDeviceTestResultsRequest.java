/*
 * Carries one DeviceFilterCriteria object as a protostuff message, and the nested schema moves it
 * to and from field 1 of the wire format. Java serialization also goes through that schema,
 * because readExternal and writeExternal pass this instance and the shared SCHEMA to GraphIOUtil.
 * The criteria must be set before writing: writeTo throws UninitializedMessageException when it is
 * null, and isInitialized reports the same condition.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class QueryDeviceTestResultsRequest  implements Request, Externalizable, Message<QueryDeviceTestResultsRequest>
{

    /**
     * Every caller gets the same static schema object that cachedSchema and the Externalizable
     * methods use.
     */
    public static Schema<QueryDeviceTestResultsRequest> getSchema()
    {
        return SCHEMA;
    }

    public static QueryDeviceTestResultsRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * Created with no criteria, so isInitialized is false for it and writing it raises
     * UninitializedMessageException.
     */
    static final QueryDeviceTestResultsRequest DEFAULT_INSTANCE = new QueryDeviceTestResultsRequest();
    

    /**
     * Field number 1 on the wire; null means unset, and in that state writeTo refuses to encode
     * the message.
     */
    DeviceFilterCriteria deviceFilterCriteria;
    
    public QueryDeviceTestResultsRequest()
    {
        
    }
    
    // constructor
    public QueryDeviceTestResultsRequest(DeviceFilterCriteria deviceFilterCriteria)
    {
        this.deviceFilterCriteria = deviceFilterCriteria;
    }
    
    // getters and setters
    public DeviceFilterCriteria getDeviceFilterCriteria()
    {
        return deviceFilterCriteria;
    }
    
    /**
     * Returns this so that calls can be chained, for example new
     * QueryDeviceTestResultsRequest().setDeviceFilterCriteria(c).
     */
    public QueryDeviceTestResultsRequest setDeviceFilterCriteria(DeviceFilterCriteria deviceFilterCriteria)
    {
        this.deviceFilterCriteria = deviceFilterCriteria;
        return this;
    }
    
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads one length-delimited message and merges it into this instance, so a field that is
        // already set keeps its value unless the stream carries that field.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryDeviceTestResultsRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryDeviceTestResultsRequest> SCHEMA = new QueryDeviceTestResultsRequestSchema();

    // schema methods

    public static class QueryDeviceTestResultsRequestSchema implements Schema<QueryDeviceTestResultsRequest>
    {
        /**
         * Maps field names to wire numbers for getFieldNumber; the constructor fills it once and
         * later calls only read it.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public QueryDeviceTestResultsRequestSchema()
        {
            fieldMap.put("deviceFilterCriteria", 1);
        }

        public QueryDeviceTestResultsRequest newMessage()
        {
            return new QueryDeviceTestResultsRequest();
        }

        public Class<QueryDeviceTestResultsRequest> typeClass()
        {
            return QueryDeviceTestResultsRequest.class;
        }

        public String messageName()
        {
            return QueryDeviceTestResultsRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryDeviceTestResultsRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // merge hook, does nothing here
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryDeviceTestResultsRequest message)
        {
            // The criteria is the only field checked, so the message counts as complete exactly
            // when it is non-null.
            return message.deviceFilterCriteria != null;
        }

        public void mergeFrom(Input input, QueryDeviceTestResultsRequest message) throws IOException
        {
            // readFieldNumber returns 0 when the message ends, and the case 0 branch uses that to
            // leave the loop.
            for(int number = input.readFieldNumber(this);; 
                    number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passing the current value means a second field-1 occurrence merges into
                        // the existing criteria; when the field is still null, a new object is
                        // built from the schema.
                        message.deviceFilterCriteria = input.mergeObject(message.deviceFilterCriteria, DeviceFilterCriteria.getSchema());
                        break;
                    default:
                        // Any number other than 0 or 1 is handed back to the input to skip, so the
                        // rest of the message can still be read.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryDeviceTestResultsRequest message) throws IOException
        {
            if(message.deviceFilterCriteria == null)
                 throw new UninitializedMessageException(message);

            // false marks field 1 as a single value rather than a repeated one.
            output.writeObject(1, message.deviceFilterCriteria, DeviceFilterCriteria.getSchema(), false);
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "deviceFilterCriteria";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name gives 0, which cannot clash with a real field because 0 is the
            // end-of-message marker.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
