/*
 * Pairs a TgtKey with a buffer count as a request message and supplies its protostuff schema. Both
 * fields are required. isInitialized checks both, and writeTo encodes the key as nested field 1
 * through TgtKey's schema and the count as int32 field 2, throwing UninitializedMessageException
 * when either is null. mergeFrom reads tags until field number 0, merging the key and overwriting
 * the count. Java serialization uses the same shared SCHEMA via GraphIOUtil.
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

public class SetNumberOfIoBuffersRequest
implements
    Request,
    Externalizable,
    Message<SetNumberOfIoBuffersRequest>
{

    public static Schema<SetNumberOfIoBuffersRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetNumberOfIoBuffersRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with both fields null, so it fails isInitialized.
     */
    static final SetNumberOfIoBuffersRequest DEFAULT_INSTANCE = new SetNumberOfIoBuffersRequest();

    /**
     * Required field 1, a nested message handled by TgtKey's schema.
     */
    TgtKey tgtKey;
    /**
     * Required field 2; null means unset.
     */
    Integer numOfIoBuffers;

    public SetNumberOfIoBuffersRequest()
    {
        
    }

    /**
     * Sets both required fields, so a request built here with non-null arguments passes
     * isInitialized.
     */
    public SetNumberOfIoBuffersRequest(
        TgtKey tgtKey,
        Integer numOfIoBuffers
    )
    {
        this.tgtKey = tgtKey;
        this.numOfIoBuffers = numOfIoBuffers;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    public SetNumberOfIoBuffersRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // numOfIoBuffers

    public Integer getNumOfIoBuffers()
    {
        return numOfIoBuffers;
    }

    public SetNumberOfIoBuffersRequest setNumOfIoBuffers(Integer numOfIoBuffers)
    {
        this.numOfIoBuffers = numOfIoBuffers;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited stream into this instance; fields absent from the stream keep
        // their values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetNumberOfIoBuffersRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Single schema shared by getSchema, cachedSchema and Java serialization.
     */
    static final Schema<SetNumberOfIoBuffersRequest> SCHEMA = new SetNumberOfIoBuffersRequestSchema();

    public static class SetNumberOfIoBuffersRequestSchema implements Schema<SetNumberOfIoBuffersRequest>
    {
        // schema methods

        public SetNumberOfIoBuffersRequest newMessage()
        {
            return new SetNumberOfIoBuffersRequest();
        }

        public Class<SetNumberOfIoBuffersRequest> typeClass()
        {
            return SetNumberOfIoBuffersRequest.class;
        }

        public String messageName()
        {
            return SetNumberOfIoBuffersRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetNumberOfIoBuffersRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook called before a scalar field is overwritten during a merge
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            
        }

        public boolean isInitialized(SetNumberOfIoBuffersRequest message)
        {
          // Both fields must be set; either being null makes the message incomplete.
          return message.tgtKey != null
              && message.numOfIoBuffers != null;
        }

        public void mergeFrom(Input input, SetNumberOfIoBuffersRequest message) throws IOException
        {
          // Reads tags until readFieldNumber returns 0 at the end of the message.
          for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
          {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // The current key is passed in so the input merges into it, and onMerge is not
                    // called for this nested field.
                    message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());

                    break;

                case 2:
                {
                    // readInt32 yields a primitive int, boxed here, and the hook sees the old
                    // count first.
                    Integer numOfIoBuffers = input.readInt32();
                    onMerge(message, number, message.numOfIoBuffers, numOfIoBuffers);
                    message.numOfIoBuffers = numOfIoBuffers;
                    break;
                }
                default:
                    // Tags other than 1 and 2 are handed back to the input instead of ending the
                    // loop.
                    input.handleUnknownField(number, this);
            }   
          }
        }


        public void writeTo(Output output, SetNumberOfIoBuffersRequest message) throws IOException
        {
            // Checks run in field order, so when only numOfIoBuffers is null, field 1 has already
            // been passed to the output by the time the exception is thrown.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);


            if(message.numOfIoBuffers == null)
                throw new UninitializedMessageException(message);
            // The count is written as int32 with the repeated flag false.
            output.writeInt32(2, message.numOfIoBuffers, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "numOfIoBuffers";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0; e.g. "numOfIoBuffers" gives 2 and "tgt" gives 0.
            return number == null ? 0 : number.intValue();
        }

        /**
         * Keys mirror getFieldName, so each name and number maps back to the other.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("tgtKey", 1);
            fieldMap.put("numOfIoBuffers", 2);
        }
    }

}
