/*
 * Holds the test results for one device, serialized with protostuff: a numeric devId, a deviceName
 * and two DevTestResults objects. It implements only Externalizable and Message. The message and
 * its Java serialization hooks share one SCHEMA, an instance of the nested schema class. That
 * schema reads fields 1 to 4 from an Input in any order until number 0 and writes them to an
 * Output in the order 1, 2, 3, 4. All four fields are required for isInitialized and for writeTo.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class SingleDevTestResults implements Externalizable, Message<SingleDevTestResults>
{

    public static Schema<SingleDevTestResults> getSchema()
    {
        return SCHEMA;
    }

    public static SingleDevTestResults getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final SingleDevTestResults DEFAULT_INSTANCE = new SingleDevTestResults();

    
    /**
     * All fields are object types so that null can mark an unset field; every one of them must be
     * set before writing.
     */
    Long devId;
    String deviceName;
    DevTestResults results1;
    DevTestResults results2;

    /**
     * Externalizable calls this public no-argument constructor before readExternal; newMessage
     * uses it too.
     */
    public SingleDevTestResults()
    {
        
    }

    /**
     * Sets all four fields at once; nulls are accepted here and only rejected when the message is
     * written.
     */
    public SingleDevTestResults(
        Long devId,
        String deviceName,
        DevTestResults results1,
        DevTestResults results2
    )
    {
        this.devId = devId;
        this.deviceName = deviceName;
        this.results1 = results1;
        this.results2 = results2;
    }

    // getters and setters

    // devId

    public Long getDevId()
    {
        return devId;
    }


    public SingleDevTestResults setDevId(Long devId)
    {
        this.devId = devId;
        return this;
    }

    // deviceName

    public String getDeviceName()
    {
        return deviceName;
    }


    public SingleDevTestResults setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
        return this;
    }

    // results1

    public DevTestResults getResults1()
    {
        return results1;
    }


    public SingleDevTestResults setResults1(DevTestResults results1)
    {
        this.results1 = results1;
        return this;
    }

    // results2

    public DevTestResults getResults2()
    {
        return results2;
    }


    public SingleDevTestResults setResults2(DevTestResults results2)
    {
        this.results2 = results2;
        return this;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited protostuff graph into this instance via SCHEMA.mergeFrom.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Serializes through SCHEMA.writeTo, so any null field raises
        // UninitializedMessageException.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    public Schema<SingleDevTestResults> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SingleDevTestResults> SCHEMA = new SingleDevTestResultsSchema();

    // schema methods

    public static class SingleDevTestResultsSchema implements Schema<SingleDevTestResults>
    {
        /**
         * Maps the four field names to the numbers 1 to 4 for getFieldNumber.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SingleDevTestResultsSchema()
        {
            fieldMap.put("devId", 1);
            fieldMap.put("deviceName", 2);
            fieldMap.put("results1", 3);
            fieldMap.put("results2", 4);
        }

        @Override
        public SingleDevTestResults newMessage()
        {
            return new SingleDevTestResults();
        }

        public Class<SingleDevTestResults> typeClass()
        {
            return SingleDevTestResults.class;
        }

        public String messageName()
        {
            return SingleDevTestResults.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SingleDevTestResults.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        @Override
        public boolean isInitialized(SingleDevTestResults message)
        {
            // False for the default instance and for any message missing even one field.
            return
                message.devId != null
                && message.deviceName != null
                && message.results1 != null
                && message.results2 != null;
        }

        @Override
        public void mergeFrom(Input input, SingleDevTestResults message) throws IOException
        {
            // Reads field numbers one at a time; number 0 ends the message and returns.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                    {
                        // Read as an unsigned 64-bit varint into a signed long, so wire values
                        // above Long.MAX_VALUE come out negative, e.g. 2^64-1 reads as -1. The
                        // onMerge hook after it is empty here.
                        Long devId = input.readUInt64();
                        onMerge(message, number, message.devId, devId);
                        message.devId = devId;
                        break;
                    }
                    case 2:
                    {
                        String deviceName = input.readString();
                        onMerge(message, number, message.deviceName, deviceName);
                        // Scalar fields are overwritten, so the last occurrence on the wire wins.
                        message.deviceName = deviceName;
                        break;
                    }
                    case 3:
                        // Nested results are merged into any existing object rather than replaced,
                        // and onMerge is not called for them; fields 3 and 4 use the same
                        // DevTestResults schema.
                        message.results1 = input.mergeObject(message.results1, DevTestResults.getSchema());
                        break;
                    case 4:
                        message.results2 = input.mergeObject(message.results2, DevTestResults.getSchema());
                        break;
                    default:
                        // Unknown field numbers are handed to the Input.
                        input.handleUnknownField(number, this);
                        break;
                }
            }
        }

        @Override
        public void writeTo(Output output, SingleDevTestResults message) throws IOException
        {
        // Each check happens just before its write, so a null later field throws only after the
        // earlier fields have already been written to the output.
        if(message.devId == null)
                throw new UninitializedMessageException(message);
            // Written unsigned, matching readUInt64, so a negative devId such as -1 goes out as
            // 2^64-1.
            output.writeUInt64(1, message.devId, false);


        if(message.deviceName == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.deviceName, false);


        if(message.results1 == null)
                throw new UninitializedMessageException(message);
            output.writeObject(3, message.results1, DevTestResults.getSchema(), false);


        if(message.results2 == null)
                throw new UninitializedMessageException(message);
            output.writeObject(4, message.results2, DevTestResults.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "devId";
                case 2: return "deviceName";
                case 3: return "results1";
                case 4: return "results2";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, e.g. "results2" gives 4 and "x" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }
}
