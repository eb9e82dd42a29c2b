/*
 * Pairs a FaultSet in field 1, which must be present, with an optional list of TgtShortInfo
 * entries in field 2, as a protostuff response message. The nested schema reads fields in whatever
 * order they arrive until the end marker 0. It merges field 1 into any existing FaultSet and
 * appends each field-2 occurrence to the list. writeTo checks the FaultSet first and throws
 * UninitializedMessageException when it is null, then writes the list entries. The list accessors
 * treat a null list as empty and create it on the first add.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.FaultSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueryFaultSetResponse  implements com.emc.ecs.api.net.Response, Externalizable, Message<QueryFaultSetResponse>
{

    public static Schema<QueryFaultSetResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryFaultSetResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Has no FaultSet, so writing this shared instance fails the required-field check.
     */
    static final QueryFaultSetResponse DEFAULT_INSTANCE = new QueryFaultSetResponse();
    
    /**
     * Field 1; must be non-null before writeTo is called.
     */
    FaultSet faultSet;
    /**
     * Field 2; null until the first element arrives through addTgtInfo, setTgtInfoList or
     * mergeFrom.
     */
    List<TgtShortInfo> tgtInfo;
    
    public QueryFaultSetResponse()
    {
        
    }
    
    // constructor
    public QueryFaultSetResponse(FaultSet faultSet)
    {
        this.faultSet = faultSet;
    }
    
    // getters and setters
    
    // required FaultSet faultSet = 1;
    public FaultSet getFaultSet()
    {
        return faultSet;
    }
    
    public QueryFaultSetResponse setFaultSet(FaultSet faultSet)
    {
        this.faultSet = faultSet;
        return this;
    }
    // repeated TgtShortInfo tgtInfo = 2;

    public List<TgtShortInfo> getTgtInfoList()
    {
        return tgtInfo;
    }

    public QueryFaultSetResponse setTgtInfoList(List<TgtShortInfo> tgtInfo)
    {
        this.tgtInfo = tgtInfo;
        return this;
    }

    public TgtShortInfo getTgtInfo(int index)
    {
        // With no list, every index gives null; with a list, that list's get does the bounds
        // checking.
        return tgtInfo == null ? null : tgtInfo.get(index);
    }

    public int getTgtInfoCount()
    {
        // Reports 0 for both a missing list and an empty one.
        return tgtInfo == null ? 0 : tgtInfo.size();
    }

    public QueryFaultSetResponse addTgtInfo(TgtShortInfo tgtInfo)
    {
        // The first call allocates the ArrayList, so getTgtInfoCount goes from 0 to 1.
        if(this.tgtInfo == null)
            this.tgtInfo = new ArrayList<TgtShortInfo>();
        this.tgtInfo.add(tgtInfo);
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

    public Schema<QueryFaultSetResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryFaultSetResponse> SCHEMA = new QueryFaultSetResponseSchema();

    // schema methods

    public static class QueryFaultSetResponseSchema implements Schema<QueryFaultSetResponse>
    {
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public QueryFaultSetResponseSchema()
        {
            fieldMap.put("faultSet", 1);
            fieldMap.put("tgtInfo", 2);
        }

        public QueryFaultSetResponse newMessage()
        {
            return new QueryFaultSetResponse();
        }

        public Class<QueryFaultSetResponse> typeClass()
        {
            return QueryFaultSetResponse.class;
        }

        public String messageName()
        {
            return QueryFaultSetResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryFaultSetResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // merge hook, does nothing here
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryFaultSetResponse message)
        {
            // Only the FaultSet is checked; a missing or empty target list still counts as
            // initialized.
            return message.faultSet != null;
        }

        public void mergeFrom(Input input, QueryFaultSetResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; 
                    number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passing the current FaultSet makes a repeated field-1 occurrence merge
                        // into it; when there is none yet, a new one is created from the schema.
                        message.faultSet = input.mergeObject(message.faultSet, FaultSet.getSchema());
                        break;

                    case 2:
                        if(message.tgtInfo == null)
                            message.tgtInfo = new ArrayList<TgtShortInfo>();
                        // Every occurrence becomes a new element built from null and appended in
                        // wire order.
                        message.tgtInfo.add(input.mergeObject(null, TgtShortInfo.getSchema()));
                        break;

                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryFaultSetResponse message) throws IOException
        {
            // The check runs before any output call, so this method writes nothing for a message
            // that lacks a FaultSet.
            if(message.faultSet == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.faultSet, FaultSet.getSchema(), false);

            if(message.tgtInfo != null)
            {
                for(TgtShortInfo tgtInfo : message.tgtInfo)
                {
                    // Null entries are dropped, so a list [x, null] reads back with one element;
                    // true flags field 2 as repeated.
                    if(tgtInfo != null)
                        output.writeObject(2, tgtInfo, TgtShortInfo.getSchema(), true);
                }
            }
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "faultSet";
                case 2: return "tgtInfo";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name outside faultSet and tgtInfo maps to 0, the end-of-message number.
            return number == null ? 0 : number.intValue();
        }
    }

}
