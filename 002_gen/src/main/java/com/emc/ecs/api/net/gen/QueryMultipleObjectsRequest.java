/*
 * Defines a batch query message that carries an optional system ID and a list of single-object
 * query requests, and serializes it with protostuff. The nested schema maps each field to a tag:
 * tag 1 is the ID and tag 10 is one list entry. On read, mergeFrom loops over tags until tag 0 and
 * appends each tag-10 entry to the list. On write, writeTo emits the ID only if it is set and
 * emits one tag-10 record per non-null entry. readExternal and writeExternal pass Java
 * serialization through the same static SCHEMA using the delimited graph format.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueryMultipleObjectsRequest implements Request,
        Externalizable , Message<QueryMultipleObjectsRequest>
{

    public static Schema<QueryMultipleObjectsRequest> getSchema()
    {
        return SCHEMA;
    }

    public static QueryMultipleObjectsRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared mutable instance: calling a setter or addRequests on it changes what every caller of
     * getDefaultInstance sees.
     */
    static final QueryMultipleObjectsRequest DEFAULT_INSTANCE = new QueryMultipleObjectsRequest();

    
    /**
     * Tag 1; a null value means the field is absent, and writeTo then omits it.
     */
    Long systemID;
    
    /**
     * Tag 10, repeated; a null list and an empty list both serialize to nothing, and reading such
     * a message back leaves this field null.
     */
    List<QuerySingleObjectRequest> requests;

    public QueryMultipleObjectsRequest()
    {
        
    }

    // getters and setters

    // systemID

    public Long getSystemID()
    {
        return systemID;
    }


    public QueryMultipleObjectsRequest setSystemID(Long systemID)
    {
        this.systemID = systemID;
        return this;
    }

    // requests

    public List<QuerySingleObjectRequest> getRequestsList()
    {
        return requests;
    }


    /**
     * Stores the given list itself, so later changes the caller makes to that list show up in this
     * message.
     */
    public QueryMultipleObjectsRequest setRequestsList(List<QuerySingleObjectRequest> requests)
    {
        this.requests = requests;
        return this;
    }

    public QuerySingleObjectRequest getRequests(int index)
    {
        // With no list, returns null for any index; with a list, an out-of-range index throws from
        // List.get.
        return requests == null ? null : requests.get(index);
    }

    public int getRequestsCount()
    {
        return requests == null ? 0 : requests.size();
    }

    public QueryMultipleObjectsRequest addRequests(QuerySingleObjectRequest requests)
    {
        // Creates the list lazily on the first add, so the field stays null until something is
        // added.
        if(this.requests == null)
            this.requests = new ArrayList<QuerySingleObjectRequest>();
        this.requests.add(requests);
        return this;
    }



    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object rather than replacing it, so entries already in the list stay
        // and the read entries are appended after them.
        GraphIOUtil.mergeDelimitedFrom(in, this, this.cachedSchema());
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this.cachedSchema());
    }

    // message method

    public Schema<QueryMultipleObjectsRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryMultipleObjectsRequest> SCHEMA = new QueryMultipleObjectsRequestSchema();

    public static class QueryMultipleObjectsRequestSchema implements Schema<QueryMultipleObjectsRequest>
    {
        /**
         * Reverse of getFieldName, used by getFieldNumber for name-based formats.
         */
        final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();

        public QueryMultipleObjectsRequestSchema()
        {
            __fieldMap.put("systemID", 1);
            __fieldMap.put("requests", 10);
        }

        // schema methods

        public QueryMultipleObjectsRequest newMessage()
        {
            return new QueryMultipleObjectsRequest();
        }

        public Class<QueryMultipleObjectsRequest> typeClass()
        {
            return QueryMultipleObjectsRequest.class;
        }

        public String messageName()
        {
            return QueryMultipleObjectsRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryMultipleObjectsRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook called before a scalar field is overwritten while merging
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryMultipleObjectsRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, QueryMultipleObjectsRequest message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which the case-0 branch below
            // turns into the loop exit.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                    {
                        Long systemID = input.readUInt64();
                        // Called before the overwrite; the hook is empty here, so a repeated tag 1
                        // simply keeps the last value read.
                        onMerge(message, number, message.systemID, systemID);
                        message.systemID = systemID;
                        break;
                    }
                    case 10:
                        if(message.requests == null)
                            message.requests = new ArrayList<QuerySingleObjectRequest>();
                        // Passing null to mergeObject builds a fresh entry for each tag-10
                        // occurrence, so two occurrences add two list entries instead of merging
                        // into one.
                        message.requests.add(input.<QuerySingleObjectRequest>mergeObject(null, QuerySingleObjectRequest.getSchema()));
                        break;
                    default:
                        // Tags other than 0, 1 and 10 go to the input, and the loop then continues
                        // with the next tag.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryMultipleObjectsRequest message) throws IOException
        {
            if(message.systemID != null)
                output.writeUInt64(1, message.systemID, false);

            if(message.requests != null)
            {
                for(QuerySingleObjectRequest requests : message.requests)
                {
                    // Null entries are dropped: the list [a, null, b] is written as two records
                    // and reads back as [a, b], with a count of 2 instead of 3.
                    if(requests != null)
                        output.writeObject(10, requests, QuerySingleObjectRequest.getSchema(), true);
                }
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "systemID";
                case 10: return "requests";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = __fieldMap.get(name);
            // Unknown names map to 0, which is also the end-of-message tag, so 0 never names a
            // real field.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
