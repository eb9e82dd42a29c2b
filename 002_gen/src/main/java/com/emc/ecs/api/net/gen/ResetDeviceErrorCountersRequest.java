/*
 * Carries a request naming an SPKey and two Boolean flags for which error counters to reset,
 * encoded as a protostuff message that Java serialization can also carry. Unlike requests with
 * required fields, every field here is optional: null means not set, writeTo just skips null
 * fields, and isInitialized is always true. The schema uses field numbers 2, 10 and 11, so numbers
 * 1 and 3 to 9 are read as unknown. Values are set through chained setters on the no-argument
 * instance, since no other constructor is declared.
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
import java.util.HashMap;

public class ResetDeviceErrorCountersRequest implements Request, Externalizable, Message<ResetDeviceErrorCountersRequest>
{

    public static Schema<ResetDeviceErrorCountersRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ResetDeviceErrorCountersRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance whose three fields are all null; setters on it would change it for every
     * caller.
     */
    static final ResetDeviceErrorCountersRequest DEFAULT_INSTANCE = new ResetDeviceErrorCountersRequest();

    SPKey spKey;
    /**
     * Boolean objects rather than booleans, so null can mean the flag was not sent, distinct from
     * false.
     */
    Boolean resetDataCompareErrorCounter;
    Boolean resetFixedReadErrorCounter;

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }


    public ResetDeviceErrorCountersRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // resetDataCompareErrorCounter

    public Boolean getResetDataCompareErrorCounter()
    {
        return resetDataCompareErrorCounter;
    }


    /**
     * Returns this, e.g. new
     * ResetDeviceErrorCountersRequest().setSpKey(k).setResetDataCompareErrorCounter(true).
     */
    public ResetDeviceErrorCountersRequest setResetDataCompareErrorCounter(Boolean resetDataCompareErrorCounter)
    {
        this.resetDataCompareErrorCounter = resetDataCompareErrorCounter;
        return this;
    }

    // resetFixedReadErrorCounter

    public Boolean getResetFixedReadErrorCounter()
    {
        return resetFixedReadErrorCounter;
    }


    public ResetDeviceErrorCountersRequest setResetFixedReadErrorCounter(Boolean resetFixedReadErrorCounter)
    {
        this.resetFixedReadErrorCounter = resetFixedReadErrorCounter;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed graph-form message into this object, leaving fields absent from
        // the stream unchanged.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ResetDeviceErrorCountersRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ResetDeviceErrorCountersRequest> SCHEMA = new ResetDeviceErrorCountersRequestSchema();

    public static class ResetDeviceErrorCountersRequestSchema implements Schema<ResetDeviceErrorCountersRequest>
    {

        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ResetDeviceErrorCountersRequestSchema()
        {
            // Wire numbers are not consecutive: spKey is 2, the flags 10 and 11, and both
            // mergeFrom and writeTo use these same numbers.
            fieldMap.put("spKey", 2);
            fieldMap.put("resetDataCompareErrorCounter", 10);
            fieldMap.put("resetFixedReadErrorCounter", 11);
        }

        public ResetDeviceErrorCountersRequest newMessage()
        {
            return new ResetDeviceErrorCountersRequest();
        }

        public Class<ResetDeviceErrorCountersRequest> typeClass()
        {
            return ResetDeviceErrorCountersRequest.class;
        }

        public String messageName()
        {
            return ResetDeviceErrorCountersRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ResetDeviceErrorCountersRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> existingSchema)
        {
            return existingSchema;
        }

        protected <T> void onMerge(T o, Object fieldId, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(ResetDeviceErrorCountersRequest message)
        {
            // No field is required, so a message with all fields null still counts as complete and
            // writes as an empty message.
            return true;
        }

        public void mergeFrom(Input input, ResetDeviceErrorCountersRequest message) throws IOException
        {
            // Reads tags until readFieldNumber returns 0, the end-of-message marker.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 2:
                        
                        // Merges into any spKey already held, so repeated field 2 entries combine.
                        message.spKey = (SPKey)input.mergeObject(message.spKey, SPKey.getSchema());
                        break;

                    case 10:
                        
                        // readBool yields a primitive that is boxed here; once read, the flag is
                        // never null.
                        Boolean resetDataCompareErrorCounterMergedValue = input.readBool();
                        onMerge(message, number, message.resetDataCompareErrorCounter, resetDataCompareErrorCounterMergedValue);
                        message.resetDataCompareErrorCounter = resetDataCompareErrorCounterMergedValue;
                        break;

                    case 11:
                        
                        Boolean resetFixedReadErrorCounterMergedValue = input.readBool();
                        onMerge(message, number, message.resetFixedReadErrorCounter, resetFixedReadErrorCounterMergedValue);
                        message.resetFixedReadErrorCounter = resetFixedReadErrorCounterMergedValue;
                        break;

                    default:
                        // Tags such as 1 or 3 are unknown and are skipped by the input.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, ResetDeviceErrorCountersRequest message) throws IOException
        {
            // Each null field is left out of the output instead of throwing, so the reader sees it
            // as unset.
            if(message.spKey != null)
            output.writeObject(2, message.spKey, SPKey.getSchema(), false);

            if(message.resetDataCompareErrorCounter != null)
            output.writeBool(10, message.resetDataCompareErrorCounter, false);

            if(message.resetFixedReadErrorCounter != null)
            output.writeBool(11, message.resetFixedReadErrorCounter, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 2: return "spKey";
                case 10: return "resetDataCompareErrorCounter";
                case 11: return "resetFixedReadErrorCounter";
                // Numbers outside 2, 10 and 11 have no name.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names not in fieldMap give 0, e.g. "resetFixedReadErrorCounter" gives 11 and "spkey"
            // gives 0, since the lookup is case-sensitive.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
