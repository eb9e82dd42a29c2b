/*
 * Describes a request for one object, identified by a required ObjectKey, with an optional numeric
 * system ID and an optional list of Property values, and converts it to and from the protostuff
 * wire format. The nested schema maps systemID to field 1, key to field 10 and the property list
 * to field 11. writeTo emits the fields in that order and throws if the key is missing, while
 * mergeFrom fills them in whatever order they arrive. readExternal and writeExternal send Java
 * serialization through the same schema.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuerySingleObjectRequest implements Request, Externalizable, Message<QuerySingleObjectRequest>
{

    public static Schema<QuerySingleObjectRequest> getSchema()
    {
        return SCHEMA;
    }

    public static QuerySingleObjectRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final QuerySingleObjectRequest DEFAULT_INSTANCE = new QuerySingleObjectRequest();

    
    /**
     * Optional. It travels as an unsigned 64-bit integer and is written only when it is non-null.
     */
    Long systemID;
    /**
     * Required: writeTo throws without it, and isInitialized reports false.
     */
    ObjectKey key;
    /**
     * Each element travels as its enum number under field 11, one occurrence per element.
     */
    List<Property> requestedOnDemandProperties;

    public QuerySingleObjectRequest()
    {
        
    }

    /**
     * Sets only the required key. systemID and the property list stay null until they are set.
     */
    public QuerySingleObjectRequest(
        ObjectKey key
    )
    {
        this.key = key;
    }

    // getters and setters

    // systemID

    public Long getSystemID()
    {
        return systemID;
    }


    public QuerySingleObjectRequest setSystemID(Long systemID)
    {
        this.systemID = systemID;
        return this;
    }

    // key

    public ObjectKey getKey()
    {
        return key;
    }


    public QuerySingleObjectRequest setKey(ObjectKey key)
    {
        this.key = key;
        return this;
    }

    // requestedOnDemandProperties

    public List<Property> getRequestedOnDemandPropertiesList()
    {
        // Returns the live list, so changes made through it reach the next write.
        return requestedOnDemandProperties;
    }


    public QuerySingleObjectRequest setRequestedOnDemandPropertiesList(List<Property> requestedOnDemandProperties)
    {
        this.requestedOnDemandProperties = requestedOnDemandProperties;
        return this;
    }

    public Property getRequestedOnDemandProperties(int index)
    {
        return requestedOnDemandProperties == null ? null : requestedOnDemandProperties.get(index);
    }

    public int getRequestedOnDemandPropertiesCount()
    {
        return requestedOnDemandProperties == null ? 0 : requestedOnDemandProperties.size();
    }

    /**
     * Creates the list on first use. A null argument is stored but skipped when the request is
     * written.
     */
    public QuerySingleObjectRequest addRequestedOnDemandProperties(Property requestedOnDemandProperties)
    {
        if(this.requestedOnDemandProperties == null)
             this.requestedOnDemandProperties = new ArrayList<Property>();
        this.requestedOnDemandProperties.add(requestedOnDemandProperties);
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so a key already present is updated from the stream, not
        // replaced.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QuerySingleObjectRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<QuerySingleObjectRequest> SCHEMA = new QuerySingleObjectRequestSchema();

    public static class QuerySingleObjectRequestSchema implements Schema<QuerySingleObjectRequest>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public QuerySingleObjectRequestSchema()
        {
            fieldMap.put("systemID", 1);
            // The numbers 1, 10 and 11 must agree with the cases in mergeFrom, writeTo and
            // getFieldName. A number changed in only one place would leave that field unread or
            // unnamed.
            fieldMap.put("key", 10);
            fieldMap.put("requestedOnDemandProperties", 11);
        }

        public QuerySingleObjectRequest newMessage()
        {
            return new QuerySingleObjectRequest();
        }

        public Class<QuerySingleObjectRequest> typeClass()
        {
            return QuerySingleObjectRequest.class;
        }

        public String messageName()
        {
            return QuerySingleObjectRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QuerySingleObjectRequest.class.getName();
        }

        public  <T> Schema<T> getReferenceSchema(Schema<T> schema) { return schema; }
        
        protected <T> void onMerge(T msg, Object field, Object oldValue, Object newValue) { }

        public boolean isInitialized(QuerySingleObjectRequest message)
        {
            // Only the key is checked, because systemID and the property list are optional.
            return message.key != null;
        }

        public void mergeFrom(Input input, QuerySingleObjectRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Read as an unsigned 64-bit value into a signed Long, so a value above
                        // Long.MAX_VALUE shows up as negative.
                        Long systemID = input.readUInt64();
                        onMerge(message, number, message.systemID, systemID);
                        message.systemID = systemID;
                        break;
                    case 10:
                        // Unlike the list fields, the key merges into the existing ObjectKey. A
                        // second field 10 in the input therefore updates the same object instead
                        // of creating a new one.
                        message.key = (ObjectKey) input.mergeObject(message.key, ObjectKey.getSchema());
                        break;
                    case 11:
                        if(message.requestedOnDemandProperties == null)
                            message.requestedOnDemandProperties = new ArrayList<Property>();
                        // The enum number from the input goes through Property.valueOf before it
                        // is appended, so repeated occurrences build the list in the order they
                        // arrive.
                        message.requestedOnDemandProperties.add(Property.valueOf(input.readEnum()));
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }

        
        public void writeTo(Output output, QuerySingleObjectRequest message) throws IOException
        {
            // systemID is written before the key is checked, so a request without a key throws
            // only after field 1 has already been passed to the output.
            if(message.systemID != null)
                output.writeUInt64(1, message.systemID, false);
            if(message.key == null)
                throw new UninitializedMessageException(message);
            // false marks the key as a single field. The enum writes below pass true because they
            // are elements of a repeated field.
            output.writeObject(10, message.key, ObjectKey.getSchema(), false);

            // A null list writes nothing for field 11, and null elements are skipped. A list [A,
            // null] therefore reads back as the single element A.
            if(message.requestedOnDemandProperties != null)
            {
                for(Property requestedOnDemandProperties : message.requestedOnDemandProperties)
                {
                    if(requestedOnDemandProperties != null)
                        output.writeEnum(11, requestedOnDemandProperties.number, true);
                }
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "systemID";
                case 10: return "key";
                case 11: return "requestedOnDemandProperties";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Returns 0 for unknown names. 0 is never a field here, because the numbers in use are
            // 1, 10 and 11.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
        
    }

    
}
