/*
 * Defines the batch query reply: a required system ID plus a list of single-object responses,
 * serialized through protostuff. The nested schema reads tags in a loop until tag 0, storing tag 1
 * as the ID and appending each tag-10 message to the list. Writing enforces the ID: writeTo throws
 * UninitializedMessageException when it is null, and isInitialized reports false in the same case.
 * Reading does not check it, so a stream without tag 1 produces an object whose ID stays null.
 * Java serialization goes through readExternal and writeExternal using the delimited graph format
 * and the static SCHEMA.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueryMultipleObjectsResponse implements Response,
        Externalizable , Message<QueryMultipleObjectsResponse>
{

    public static Schema<QueryMultipleObjectsResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryMultipleObjectsResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Built with the no-argument constructor, so its ID is null, and writing it through writeTo
     * would throw. It is also mutable and shared by every caller.
     */
    static final QueryMultipleObjectsResponse DEFAULT_INSTANCE = new QueryMultipleObjectsResponse();

    
    /**
     * Tag 1 and required: both isInitialized and writeTo treat a null value here as an incomplete
     * message.
     */
    Long systemID;
    
    /**
     * Tag 10, repeated; null and empty lists both write no records.
     */
    List<QuerySingleObjectResponse> objects;

    public QueryMultipleObjectsResponse()
    {
        
    }

    // constructors

    public QueryMultipleObjectsResponse(
        Long systemID)
    {
        this.systemID = systemID;
    }

    // getters and setters

    // systemID

    public Long getSystemID()
    {
        return systemID;
    }


    public QueryMultipleObjectsResponse setSystemID(Long systemID)
    {
        this.systemID = systemID;
        return this;
    }

    // objects

    public List<QuerySingleObjectResponse> getObjectsList()
    {
        return objects;
    }


    /**
     * Keeps the caller's list object as it is, so changes made to it later are seen by this
     * response.
     */
    public QueryMultipleObjectsResponse setObjectsList(List<QuerySingleObjectResponse> objects)
    {
        this.objects = objects;
        return this;
    }

    public QuerySingleObjectResponse getObjects(int index)
    {
        // Gives null for every index when no list exists; otherwise List.get throws on an
        // out-of-range index.
        return objects == null ? null : objects.get(index);
    }

    public int getObjectsCount()
    {
        return objects == null ? 0 : objects.size();
    }

    public QueryMultipleObjectsResponse addObjects(QuerySingleObjectResponse objects)
    {
        // The list is created on the first add; until then getObjectsCount returns 0 and
        // getObjectsList returns null.
        if(this.objects == null)
            this.objects = new ArrayList<QuerySingleObjectResponse>();
        this.objects.add(objects);
        return this;
    }



    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current object: list entries already present are kept and new ones are
        // appended after them.
        GraphIOUtil.mergeDelimitedFrom(in, this, this.cachedSchema());
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this.cachedSchema());
    }

    // message method

    public Schema<QueryMultipleObjectsResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QueryMultipleObjectsResponse> SCHEMA = new QueryMultipleObjectsResponseSchema();

    public static class QueryMultipleObjectsResponseSchema implements Schema<QueryMultipleObjectsResponse>
    {
        final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();

        public QueryMultipleObjectsResponseSchema()
        {
            __fieldMap.put("systemID", 1);
            __fieldMap.put("objects", 10);
        }

        // schema methods

        public QueryMultipleObjectsResponse newMessage()
        {
            return new QueryMultipleObjectsResponse();
        }

        public Class<QueryMultipleObjectsResponse> typeClass()
        {
            return QueryMultipleObjectsResponse.class;
        }

        public String messageName()
        {
            return QueryMultipleObjectsResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryMultipleObjectsResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook called before a scalar field is overwritten while merging
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(QueryMultipleObjectsResponse message)
        {
            // Only the ID is required; an empty or missing list still counts as initialized.
            return 
                message.systemID != null;
        }

        public void mergeFrom(Input input, QueryMultipleObjectsResponse message) throws IOException
        {
            // Loops until readFieldNumber gives 0, the end-of-message marker.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                    {
                        Long systemID = input.readUInt64();
                        // The hook does nothing here, so when tag 1 appears twice, the second
                        // value wins.
                        onMerge(message, number, message.systemID, systemID);
                        message.systemID = systemID;
                        break;
                    }
                    case 10:
                        if(message.objects == null)
                            message.objects = new ArrayList<QuerySingleObjectResponse>();
                        // Each tag-10 record becomes a new entry, because mergeObject gets null
                        // rather than an existing object to merge into.
                        message.objects.add(input.<QuerySingleObjectResponse>mergeObject(null, QuerySingleObjectResponse.getSchema()));
                        break;
                    default:
                        // Any tag other than 0, 1 and 10 is passed to the input to deal with, and
                        // reading then resumes.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QueryMultipleObjectsResponse message) throws IOException
        {
            // Throws before anything is written, so an incomplete response never emits a partial
            // record.
            if(message.systemID == null)
                throw new UninitializedMessageException(message);
            // The final false marks tag 1 as a single, non-repeated value.
            output.writeUInt64(1, message.systemID, false);

            if(message.objects != null)
            {
                for(QuerySingleObjectResponse objects : message.objects)
                {
                    // Null entries are skipped: the list [x, null] is written as one record and
                    // reads back as a one-entry list.
                    if(objects != null)
                        output.writeObject(10, objects, QuerySingleObjectResponse.getSchema(), true);
                }
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "systemID";
                case 10: return "objects";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = __fieldMap.get(name);
            // A name not in the map gives 0, which is the same value used to mark the end of a
            // message.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
