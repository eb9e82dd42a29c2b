/*
 * Carries a reply with two required values, a string in field 1 and an unsigned 32-bit count in
 * field 2, and moves it through protostuff. The nested schema is the single codec for this type:
 * writeExternal and readExternal hand the object to GraphIOUtil with SCHEMA, which calls writeTo
 * or mergeFrom to turn each field into a numbered wire field and back. writeTo refuses a message
 * that lacks either value, while mergeFrom accepts whatever fields arrive. Both setters, or the
 * two-argument constructor, must therefore have run before the object is written.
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
import java.util.HashMap;

/**
 * The response for QueryTraceFreqMap, which includes the frequency map (map) and its size (mapSize).
 */
@SuppressWarnings("serial")
public class QueryTraceFreqMapResponse
implements Response, Externalizable, Message<QueryTraceFreqMapResponse>
{

    public static Schema<QueryTraceFreqMapResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryTraceFreqMapResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance; both of its fields are null, so passing it to writeTo throws
     * UninitializedMessageException.
     */
    static final QueryTraceFreqMapResponse DEFAULT_INSTANCE = new QueryTraceFreqMapResponse();

    
    String map;
    Integer mapSize;

    public QueryTraceFreqMapResponse()
    {
        
    }

    /**
     * Sets both required fields at once, which is enough for isInitialized and writeTo to accept
     * the message.
     */
    public QueryTraceFreqMapResponse(
            String map,
            Integer mapSize)
    {
        this.map = map;
        this.mapSize = mapSize;
    }

    
    // getters and setters

    // map

    public String getMap()
    {
        return map;
    }


    /**
     * Setters return this so calls chain, as in new
     * QueryTraceFreqMapResponse().setMap(m).setMapSize(2).
     */
    public QueryTraceFreqMapResponse setMap(String map)
    {
        this.map = map;
        return this;
    }

    // mapSize

    public Integer getMapSize()
    {
        return mapSize;
    }


    public QueryTraceFreqMapResponse setMapSize(Integer mapSize)
    {
        this.mapSize = mapSize;
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff message from the Java stream and merges its fields
        // into this object, overwriting any value already set.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryTraceFreqMapResponse> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance serves every message of this type; getSchema, cachedSchema and both Java
     * serialization methods all use it.
     */
    static final Schema<QueryTraceFreqMapResponse> SCHEMA = new QueryTraceFreqMapResponseSchema();

    public static class QueryTraceFreqMapResponseSchema implements Schema<QueryTraceFreqMapResponse>
    {
    
        /**
         * Name-to-number table used by getFieldNumber; it has to stay in step with the switch in
         * getFieldName and the case labels in mergeFrom.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("map", 1);
            fieldMap.put("mapSize", 2);
        }
        public QueryTraceFreqMapResponse newMessage()
        {
            return new QueryTraceFreqMapResponse();
        }

        public Class<QueryTraceFreqMapResponse> typeClass()
        {
            return QueryTraceFreqMapResponse.class;
        }

        public String messageName()
        {
            return QueryTraceFreqMapResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryTraceFreqMapResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Hook called before each field is replaced in mergeFrom, given the field number and the
         * old and new values; here it does nothing.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            // do nothing
        }

        public boolean isInitialized(QueryTraceFreqMapResponse message)
        {
            // Both fields are required, matching the null checks in writeTo.
            return message.map !=null
                    &&  message.mapSize !=null;
        }

        public void mergeFrom(Input input, QueryTraceFreqMapResponse message) throws IOException
        {
            // readFieldNumber yields the next field number from the input, and 0 marks the end of
            // the message, which leaves the loop.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                    {
                        // map
                        String val = input.readString();
                        onMerge(message, number, message.map, val);
                        // Each read assigns over the previous value, so if field 1 appears twice
                        // the last string wins.
                        message.map = val;
                        break;
                    }

                    case 2:
                    {
                        // mapSize
                        Integer val = input.readUInt32();
                        onMerge(message, number, message.mapSize, val);
                        message.mapSize = val;
                        break;
                    }

                    default:
                        // Field numbers other than 1 and 2 are passed back to the input to be
                        // skipped, so extra fields from a sender don't stop parsing.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, QueryTraceFreqMapResponse message) throws IOException
        {
            // map is checked and written before mapSize is checked, so with map set and mapSize
            // null field 1 is already in the output when the exception is thrown.
            if(message.map == null)
                throw new UninitializedMessageException(message);
            // The final false marks the field as not repeated.
            output.writeString(1, message.map, false);

            if(message.mapSize == null)
                throw new UninitializedMessageException(message);
            output.writeUInt32(2, message.mapSize, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "map";
                case 2: return "mapSize";
                // Numbers outside 1 and 2 have no name and give null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names missing from fieldMap give 0, the same number mergeFrom treats as end of
            // message.
            return number == null ? 0 : number.intValue();
        }
    }


}
