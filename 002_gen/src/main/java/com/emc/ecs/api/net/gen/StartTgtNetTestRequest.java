/*
 * Carries one required tgtKey and three optional int32 settings through protostuff. The nested
 * schema writes tgtKey as field 1 and then each non-null setting under numbers 2 to 4, and
 * mergeFrom fills the same fields back by number. isInitialized and writeTo agree that only tgtKey
 * must be present. Java serialization is delegated to the same SCHEMA via GraphIOUtil, and the
 * package-private fields let the schema bypass the chained setters.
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

/**
 * Request to start a network test on a target (SDS). Only tgtKey is required; a
 * testLengthInSecs of 0 means no limit.
 */
public class StartTgtNetTestRequest implements Request, Externalizable, Message<StartTgtNetTestRequest>
{

    public static Schema<StartTgtNetTestRequest> getSchema()
    {
        return SCHEMA;
    }

    public static StartTgtNetTestRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every getDefaultInstance call returns this same mutable object, so a setter applied to it is
     * seen by all later callers.
     */
    static final StartTgtNetTestRequest DEFAULT_INSTANCE = new StartTgtNetTestRequest();

    TgtKey tgtKey;
    Integer parallelMessages;
    Integer networkTestSizeInGb;
    Integer testLengthInSecs;

    public StartTgtNetTestRequest()
    {
        
    }

    /**
     * Sets only the required field; parallelMessages, networkTestSizeInGb and testLengthInSecs
     * stay null and are left out of the wire form until set.
     */
    public StartTgtNetTestRequest(
            TgtKey tgtKey
    )
    {
        this.tgtKey = tgtKey;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    public StartTgtNetTestRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // parallelMessages

    public Integer getParallelMessages()
    {
        return parallelMessages;
    }

    public StartTgtNetTestRequest setParallelMessages(Integer parallelMessages)
    {
        this.parallelMessages = parallelMessages;
        return this;
    }

    // networkTestSizeInGb

    public Integer getNetworkTestSizeInGb()
    {
        return networkTestSizeInGb;
    }

    public StartTgtNetTestRequest setNetworkTestSizeInGb(Integer networkTestSizeInGb)
    {
        this.networkTestSizeInGb = networkTestSizeInGb;
        return this;
    }

    // testLengthInSecs

    public Integer getTestLengthInSecs()
    {
        return testLengthInSecs;
    }

    public StartTgtNetTestRequest setTestLengthInSecs(Integer testLengthInSecs)
    {
        this.testLengthInSecs = testLengthInSecs;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the delimited stream into this object; settings not present in the stream keep
        // whatever value they already had.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<StartTgtNetTestRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<StartTgtNetTestRequest> SCHEMA = new StartTgtNetTestRequestSchema();

    public static class StartTgtNetTestRequestSchema implements Schema<StartTgtNetTestRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public StartTgtNetTestRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
            fieldMap.put("parallelMessages", 2);
            fieldMap.put("networkTestSizeInGb", 3);
            fieldMap.put("testLengthInSecs", 4);
        }

        public StartTgtNetTestRequest newMessage()
        {
            return new StartTgtNetTestRequest();
        }

        public Class<StartTgtNetTestRequest> typeClass()
        {
            return StartTgtNetTestRequest.class;
        }

        public String messageName()
        {
            return StartTgtNetTestRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return StartTgtNetTestRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(StartTgtNetTestRequest message)
        {
            // Only tgtKey is checked, matching the single throw in writeTo; the three int fields
            // may be null.
            return message.tgtKey != null;
        }

        public void mergeFrom(Input input, StartTgtNetTestRequest message) throws IOException
        {
            // Runs until readFieldNumber returns 0 at the end of the message; numbers may repeat
            // and come in any order.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // An existing tgtKey becomes the merge target, so repeated field 1 data is
                        // combined into it rather than replacing it.
                        message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    case 2:
                        // Each optional int is read with readInt32 and replaces any earlier value
                        // for the same number; onMerge is an empty hook.
                        Integer parallelMessages = input.readInt32();
                        onMerge(message, number, message.parallelMessages, parallelMessages);
                        message.parallelMessages = parallelMessages;
                        break;
                    case 3:
                        Integer networkTestSizeInGb = input.readInt32();
                        onMerge(message, number, message.networkTestSizeInGb, networkTestSizeInGb);
                        message.networkTestSizeInGb = networkTestSizeInGb;
                        break;
                    case 4:
                        Integer testLengthInSecs = input.readInt32();
                        onMerge(message, number, message.testLengthInSecs, testLengthInSecs);
                        message.testLengthInSecs = testLengthInSecs;
                        break;
                    default:
                        // Numbers above 4, or any other unlisted number, are skipped by the input
                        // instead of aborting the read.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, StartTgtNetTestRequest message) throws IOException
        {
            // tgtKey is checked and written first, so a missing key throws before anything reaches
            // the output.
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

            // The checks test for null, not zero, so an explicit 0, for example testLengthInSecs
            // 0, is still written and reads back as 0 rather than null.
            if(message.parallelMessages != null)
                output.writeInt32(2, message.parallelMessages, false);

            if(message.networkTestSizeInGb != null)
                output.writeInt32(3, message.networkTestSizeInGb, false);

            if(message.testLengthInSecs != null)
                output.writeInt32(4, message.testLengthInSecs, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "parallelMessages";
                case 3: return "networkTestSizeInGb";
                case 4: return "testLengthInSecs";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name missing from the map yields 0, the value that mergeFrom reads as end of
            // message.
            return number == null ? 0 : number.intValue();
        }
    }

}
