/*
 * Describes a request that sets up to three kbps limits, for rebuild, rebalance and overall
 * traffic, on the target named by an FDKey, together with the protostuff schema that encodes it.
 * The key is a nested message. writeTo encodes it as field 1 with FDKey's own schema and fails if
 * it is null, then writes each Integer limit as fields 2 to 4 only when it is non-null. mergeFrom
 * reads tags until field number 0, merging field 1 into the existing key and overwriting the
 * limits. Java serialization goes through the shared SCHEMA with GraphIOUtil.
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

public class SetNetCopyLimitRequest
implements
    Request,
    Externalizable,
    Message<SetNetCopyLimitRequest>
{

    public static Schema<SetNetCopyLimitRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetNetCopyLimitRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with a null key, so it fails isInitialized.
     */
    static final SetNetCopyLimitRequest DEFAULT_INSTANCE = new SetNetCopyLimitRequest();

    /**
     * Required nested message, field 1; FDKey's schema is used for it on both read and write.
     */
    FDKey fdKey;
    /**
     * Optional limits, fields 2 to 4; null means the limit is left out of the encoded message, not
     * that it is zero.
     */
    Integer rebuildLimitInKbps;
    Integer rebalanceLimitInKbps;
    Integer overallLimitInKbps;

    public SetNetCopyLimitRequest()
    {
        
    }

    /**
     * Sets only the required key; every limit starts null and is written only after its setter
     * gives it a value.
     */
    public SetNetCopyLimitRequest(
        FDKey fdKey
    )
    {
        this.fdKey = fdKey;
    }

    // getters and setters

    // fdKey

    public FDKey getFdKey()
    {
        return fdKey;
    }

    public SetNetCopyLimitRequest setFdKey(FDKey fdKey)
    {
        this.fdKey = fdKey;
        return this;
    }

    // rebuildLimitInKbps

    public Integer getRebuildLimitInKbps()
    {
        return rebuildLimitInKbps;
    }

    /**
     * Chained, e.g. new
     * SetNetCopyLimitRequest(key).setRebuildLimitInKbps(1000).setOverallLimitInKbps(5000) leaves
     * rebalance null, so only fields 1, 2 and 4 are written.
     */
    public SetNetCopyLimitRequest setRebuildLimitInKbps(Integer rebuildLimitInKbps)
    {
        this.rebuildLimitInKbps = rebuildLimitInKbps;
        return this;
    }

    // rebalanceLimitInKbps

    public Integer getRebalanceLimitInKbps()
    {
        return rebalanceLimitInKbps;
    }

    public SetNetCopyLimitRequest setRebalanceLimitInKbps(Integer rebalanceLimitInKbps)
    {
        this.rebalanceLimitInKbps = rebalanceLimitInKbps;
        return this;
    }

    // overallLimitInKbps

    public Integer getOverallLimitInKbps()
    {
        return overallLimitInKbps;
    }

    public SetNetCopyLimitRequest setOverallLimitInKbps(Integer overallLimitInKbps)
    {
        this.overallLimitInKbps = overallLimitInKbps;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited stream into this instance; limits missing from the stream keep
        // their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetNetCopyLimitRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Single schema shared by getSchema, cachedSchema and Java serialization.
     */
    static final Schema<SetNetCopyLimitRequest> SCHEMA = new SetNetCopyLimitRequestSchema();

    public static class SetNetCopyLimitRequestSchema implements Schema<SetNetCopyLimitRequest>
    {
        // schema methods

        public SetNetCopyLimitRequest newMessage()
        {
            return new SetNetCopyLimitRequest();
        }

        public Class<SetNetCopyLimitRequest> typeClass()
        {
            return SetNetCopyLimitRequest.class;
        }

        public String messageName()
        {
            return SetNetCopyLimitRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetNetCopyLimitRequest.class.getName();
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
         * Only the key is required; any combination of the three limits may be missing.
         */
        public boolean isInitialized(SetNetCopyLimitRequest message)
        {
          return message.fdKey != null;
        }

        public void mergeFrom(Input input, SetNetCopyLimitRequest message) throws IOException
        {
          // Loops until readFieldNumber returns 0 at the end of the message.
          for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
          {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // Unlike the scalar fields, the key is merged into the current value passed
                    // in, and onMerge is not called for it.
                    message.fdKey = input.mergeObject(message.fdKey, FDKey.getSchema());

                    break;

                case 2:
                {
                    // readInt32 returns a primitive int, boxed here, so a read limit is never
                    // null.
                    Integer rebuildLimitInKbps = input.readInt32();
                    onMerge(message, number, message.rebuildLimitInKbps, rebuildLimitInKbps);
                    message.rebuildLimitInKbps = rebuildLimitInKbps;
                    break;
                }
                case 3:
                {
                    Integer rebalanceLimitInKbps = input.readInt32();
                    onMerge(message, number, message.rebalanceLimitInKbps, rebalanceLimitInKbps);
                    message.rebalanceLimitInKbps = rebalanceLimitInKbps;
                    break;
                }
                case 4:
                {
                    Integer overallLimitInKbps = input.readInt32();
                    onMerge(message, number, message.overallLimitInKbps, overallLimitInKbps);
                    message.overallLimitInKbps = overallLimitInKbps;
                    break;
                }
                default:
                    // Tags other than 1 to 4 are handed back to the input instead of ending the
                    // loop.
                    input.handleUnknownField(number, this);
            }   
          }
        }


        public void writeTo(Output output, SetNetCopyLimitRequest message) throws IOException
        {
            // A null key throws before anything is written.
            if(message.fdKey == null)
                throw new UninitializedMessageException(message);
            // Encodes the key as a nested message with FDKey's schema; false marks it as not
            // repeated.
            output.writeObject(1, message.fdKey, FDKey.getSchema(), false);


            // Each limit is checked on its own, so any subset of fields 2 to 4 can appear; a limit
            // of 0 is still written because only null is skipped.
            if(message.rebuildLimitInKbps != null)
                output.writeInt32(2, message.rebuildLimitInKbps, false);

            if(message.rebalanceLimitInKbps != null)
                output.writeInt32(3, message.rebalanceLimitInKbps, false);

            if(message.overallLimitInKbps != null)
                output.writeInt32(4, message.overallLimitInKbps, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fdKey";
                case 2: return "rebuildLimitInKbps";
                case 3: return "rebalanceLimitInKbps";
                case 4: return "overallLimitInKbps";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0; e.g. "overallLimitInKbps" gives 4 and "overallLimit" gives 0.
            return number == null ? 0 : number.intValue();
        }

        /**
         * Keys match getFieldName case by case, so the two lookups stay inverse for numbers 1 to
         * 4.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("fdKey", 1);
            fieldMap.put("rebuildLimitInKbps", 2);
            fieldMap.put("rebalanceLimitInKbps", 3);
            fieldMap.put("overallLimitInKbps", 4);
        }
    }

}
