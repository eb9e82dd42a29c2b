/*
 * Carries a single license key string as a request message and tells protostuff how to encode and
 * decode it. The nested schema holds all the wire logic. writeTo emits the key as field 1 and
 * refuses to write when it is null. mergeFrom reads tagged fields until field number 0. The name
 * and number lookups map "licenseKey" to 1. Java serialization goes through the same shared SCHEMA
 * via GraphIOUtil, so both paths give the same field layout.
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

public class SetLicenseRequest
implements
    Request,
    Externalizable,
    Message<SetLicenseRequest>
{

    public static Schema<SetLicenseRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetLicenseRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance whose licenseKey is null, so isInitialized reports false for it and
     * writeTo would reject it.
     */
    static final SetLicenseRequest DEFAULT_INSTANCE = new SetLicenseRequest();

    /**
     * Required field 1; null means not yet set, which the schema treats as an incomplete message.
     */
    String licenseKey;

    public SetLicenseRequest()
    {
        
    }

    public SetLicenseRequest(
        String licenseKey
    )
    {
        this.licenseKey = licenseKey;
    }

    // getters and setters

    // licenseKey

    public String getLicenseKey()
    {
        return licenseKey;
    }

    /**
     * Returns this so calls can be chained, e.g. new SetLicenseRequest().setLicenseKey(key).
     */
    public SetLicenseRequest setLicenseKey(String licenseKey)
    {
        this.licenseKey = licenseKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited message and merges it into this instance, so a field absent
        // from the stream keeps its current value.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes the length prefix and then the fields through SCHEMA, so a null licenseKey
        // surfaces here as UninitializedMessageException from writeTo.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetLicenseRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance shared by getSchema, cachedSchema and both Java serialization methods.
     */
    static final Schema<SetLicenseRequest> SCHEMA = new SetLicenseRequestSchema();

    public static class SetLicenseRequestSchema implements Schema<SetLicenseRequest>
    {
        // schema methods

        public SetLicenseRequest newMessage()
        {
            return new SetLicenseRequest();
        }

        public Class<SetLicenseRequest> typeClass()
        {
            return SetLicenseRequest.class;
        }

        public String messageName()
        {
            return SetLicenseRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetLicenseRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook called before a scalar field is overwritten during a merge
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            
        }

        /**
         * Only licenseKey is required, so this is false exactly when it is null.
         */
        public boolean isInitialized(SetLicenseRequest message)
        {
          return message.licenseKey != null;
        }

        public void mergeFrom(Input input, SetLicenseRequest message) throws IOException
        {
          // readFieldNumber yields 0 once the message ends, and case 0 turns that into a return;
          // any other number is dispatched, then the next tag is read.
          for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
          {
            String object;
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    object = input.readString();
                    // The hook sees the previous key (null on the first read) before it is
                    // replaced, so a repeated field 1 leaves the last value read.
                    onMerge(message, number, message.licenseKey, object);
                    message.licenseKey = object;
                    break;
                default:
                    // Field numbers other than 1 are handed back to the input instead of ending
                    // the loop.
                    input.handleUnknownField(number, this);
            }   
          }
        }


        public void writeTo(Output output, SetLicenseRequest message) throws IOException
        {
            if(message.licenseKey == null)
                throw new UninitializedMessageException(message);
            // The false argument marks the field as not repeated.
            output.writeString(1, message.licenseKey, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "licenseKey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0, the same value readFieldNumber uses for end of message; e.g.
            // "licenseKey" gives 1 and "key" gives 0.
            return number == null ? 0 : number.intValue();
        }

        /**
         * Filled by the instance initializer below each time a schema is constructed; the shared
         * SCHEMA builds it once.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("licenseKey", 1);
        }
    }

}
