/*
 * Carries a version reply made of four 32-bit numbers, a debug flag and a ComponentType, each
 * optional, and serializes it with protostuff. The nested schema maps these to wire fields 1 to 6:
 * writeTo emits only the fields that are non-null, and mergeFrom sets only the fields it finds, so
 * anything absent stays null on the receiving side. writeExternal and readExternal route Java
 * serialization through GraphIOUtil with that schema. Since no field is required, even the empty
 * default instance can be written, and callers have to expect null from every getter.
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
import java.util.HashMap;

/**
 * Represents the version queried.
 */
@SuppressWarnings("serial")
public class QueryVersionResponse
implements Response, Externalizable, Message<QueryVersionResponse>
{

    public static Schema<QueryVersionResponse> getSchema()
    {
        return SCHEMA;
    }

    public static QueryVersionResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with all six fields null; it writes as an empty message.
     */
    static final QueryVersionResponse DEFAULT_INSTANCE = new QueryVersionResponse();

    
    /**
     * Boxed types let null stand for a value that was not sent; writeTo skips null fields and
     * mergeFrom leaves unsent ones null.
     */
    Integer majorHigh;
    Integer majorLow;
    Integer minorHigh;
    Integer minorLow;
    Boolean isDebug;
    ComponentType componentType;

    public QueryVersionResponse()
    {
        
    }

    
    // getters and setters

    // majorHigh

    public Integer getMajorHigh()
    {
        return majorHigh;
    }


    /**
     * Setters return this so calls chain, as in new
     * QueryVersionResponse().setMajorHigh(1).setMajorLow(2).setIsDebug(false).
     */
    public QueryVersionResponse setMajorHigh(Integer majorHigh)
    {
        this.majorHigh = majorHigh;
        return this;
    }

    // majorLow

    public Integer getMajorLow()
    {
        return majorLow;
    }


    public QueryVersionResponse setMajorLow(Integer majorLow)
    {
        this.majorLow = majorLow;
        return this;
    }

    // minorHigh

    public Integer getMinorHigh()
    {
        return minorHigh;
    }


    public QueryVersionResponse setMinorHigh(Integer minorHigh)
    {
        this.minorHigh = minorHigh;
        return this;
    }

    // minorLow

    public Integer getMinorLow()
    {
        return minorLow;
    }


    public QueryVersionResponse setMinorLow(Integer minorLow)
    {
        this.minorLow = minorLow;
        return this;
    }

    // isDebug

    public Boolean getIsDebug()
    {
        return isDebug;
    }


    public QueryVersionResponse setIsDebug(Boolean isDebug)
    {
        this.isDebug = isDebug;
        return this;
    }

    // componentType

    public ComponentType getComponentType()
    {
        return componentType;
    }


    public QueryVersionResponse setComponentType(ComponentType componentType)
    {
        this.componentType = componentType;
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed message from the stream; fields present in it overwrite current
        // values and absent ones keep theirs.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<QueryVersionResponse> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance shared by every response of this type and used by both Java
     * serialization methods.
     */
    static final Schema<QueryVersionResponse> SCHEMA = new QueryVersionResponseSchema();

    public static class QueryVersionResponseSchema implements Schema<QueryVersionResponse>
    {
    
        /**
         * These numbers must match the case labels in mergeFrom, the write calls in writeTo and
         * the getFieldName switch; changing one alters the wire format.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("majorHigh", 1);
            fieldMap.put("majorLow", 2);
            fieldMap.put("minorHigh", 3);
            fieldMap.put("minorLow", 4);
            fieldMap.put("isDebug", 5);
            fieldMap.put("componentType", 6);
        }
        public QueryVersionResponse newMessage()
        {
            return new QueryVersionResponse();
        }

        public Class<QueryVersionResponse> typeClass()
        {
            return QueryVersionResponse.class;
        }

        public String messageName()
        {
            return QueryVersionResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QueryVersionResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            // do nothing
        }

        public boolean isInitialized(QueryVersionResponse message)
        {
            // All six fields are optional, so every message passes.
            return true;
        }

        public void mergeFrom(Input input, QueryVersionResponse message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0, which marks the end of the
            // message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                    {
                        // majorHigh
                        Integer val = input.readInt32();
                        // Each scalar case hands the old and new value to the no-op onMerge hook
                        // and then assigns, so a field sent twice keeps the last value read.
                        onMerge(message, number, message.majorHigh, val);
                        message.majorHigh = val;
                        break;
                    }

                    case 2:
                    {
                        // majorLow
                        Integer val = input.readInt32();
                        onMerge(message, number, message.majorLow, val);
                        message.majorLow = val;
                        break;
                    }

                    case 3:
                    {
                        // minorHigh
                        Integer val = input.readInt32();
                        onMerge(message, number, message.minorHigh, val);
                        message.minorHigh = val;
                        break;
                    }

                    case 4:
                    {
                        // minorLow
                        Integer val = input.readInt32();
                        onMerge(message, number, message.minorLow, val);
                        message.minorLow = val;
                        break;
                    }

                    case 5:
                    {
                        // isDebug
                        Boolean val = input.readBool();
                        // The debug flag is read as a protobuf bool and boxed.
                        onMerge(message, number, message.isDebug, val);
                        message.isDebug = val;
                        break;
                    }

                    case 6:
                    {
                        // componentType
                        ComponentType val = ComponentType.valueOf(input.readEnum());
                        // The enum travels as a number: writeTo sends componentType.number and
                        // this case turns the read number back into a constant through
                        // ComponentType.valueOf.
                        onMerge(message, number, message.componentType, val);
                        message.componentType = val;
                        break;
                    }

                    default:
                        // Field numbers outside 1 to 6 are skipped by the input.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, QueryVersionResponse message) throws IOException
        {
            // Every field is written only when non-null, so a response with just majorHigh = 3 and
            // isDebug = true writes fields 1 and 5 and nothing else.
            if(message.majorHigh != null)
                output.writeInt32(1, message.majorHigh, false);

            if(message.majorLow != null)
                output.writeInt32(2, message.majorLow, false);

            if(message.minorHigh != null)
                output.writeInt32(3, message.minorHigh, false);

            if(message.minorLow != null)
                output.writeInt32(4, message.minorLow, false);

            if(message.isDebug != null)
                output.writeBool(5, message.isDebug, false);

            // Writes the constant's number field as the enum value under field 6, the number
            // mergeFrom hands to valueOf.
            if(message.componentType != null)
                output.writeEnum(6, message.componentType.number, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "majorHigh";
                case 2: return "majorLow";
                case 3: return "minorHigh";
                case 4: return "minorLow";
                case 5: return "isDebug";
                case 6: return "componentType";
                // Numbers outside 1 to 6 have no name and give null.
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
