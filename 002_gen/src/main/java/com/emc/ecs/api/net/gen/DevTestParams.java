/*
 * Bundles the settings for one device test (an access pattern plus an optional I/O size, total
 * size and time limit) and encodes them as protostuff fields 1 to 4. pattern is the required
 * field: isInitialized checks it, and writeTo throws UninitializedMessageException before writing
 * anything when it is null. The other three are nullable Integers that writeTo skips when null and
 * mergeFrom sets only when present. A convenience constructor takes the pattern, and the setters
 * return this so optional values can be chained onto it.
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

/**
 * Parameters of a device test. pattern is required; a timeLimitInSecs of 0 means no limit.
 */
public class DevTestParams implements Externalizable, Message<DevTestParams>
{

    public static Schema<DevTestParams> getSchema()
    {
        return SCHEMA;
    }

    public static DevTestParams getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with pattern null, so it fails isInitialized, and writeTo throws if it is
     * written.
     */
    static final DevTestParams DEFAULT_INSTANCE = new DevTestParams();

    DevTestPatternType pattern;
    Integer ioSizeInKb;
    Integer totalIoSizeInMb;
    /**
     * A signed 32-bit value, so the largest limit is Integer.MAX_VALUE seconds. A null value
     * leaves field 4 out entirely, which differs on the wire from sending 0.
     */
    Integer timeLimitInSecs;

    /**
     * Leaves pattern null. It is needed by Externalizable and newMessage, and pattern must be set
     * before the message is written, or writeTo throws.
     */
    public DevTestParams()
    {
        
    }

    /**
     * Sets only the required field. For example, new DevTestParams(p).setIoSizeInKb(64) gives a
     * message that passes isInitialized.
     */
    public DevTestParams(
            DevTestPatternType pattern
    )
    {
        this.pattern = pattern;
    }

    // getters and setters

    // pattern

    public DevTestPatternType getPattern()
    {
        return pattern;
    }

    public DevTestParams setPattern(DevTestPatternType pattern)
    {
        this.pattern = pattern;
        return this;
    }

    // ioSizeInKb

    public Integer getIoSizeInKb()
    {
        return ioSizeInKb;
    }

    public DevTestParams setIoSizeInKb(Integer ioSizeInKb)
    {
        this.ioSizeInKb = ioSizeInKb;
        return this;
    }

    // totalIoSizeInMb

    public Integer getTotalIoSizeInMb()
    {
        return totalIoSizeInMb;
    }

    public DevTestParams setTotalIoSizeInMb(Integer totalIoSizeInMb)
    {
        this.totalIoSizeInMb = totalIoSizeInMb;
        return this;
    }

    // timeLimitInSecs

    public Integer getTimeLimitInSecs()
    {
        return timeLimitInSecs;
    }

    public DevTestParams setTimeLimitInSecs(Integer timeLimitInSecs)
    {
        this.timeLimitInSecs = timeLimitInSecs;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object. Java deserialization starts from the constructor without
        // arguments, so fields absent from the stream stay null.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<DevTestParams> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<DevTestParams> SCHEMA = new DevTestParamsSchema();

    public static class DevTestParamsSchema implements Schema<DevTestParams>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public DevTestParamsSchema()
        {
            fieldMap.put("pattern", 1);
            fieldMap.put("ioSizeInKb", 2);
            fieldMap.put("totalIoSizeInMb", 3);
            fieldMap.put("timeLimitInSecs", 4);
        }

        public DevTestParams newMessage()
        {
            return new DevTestParams();
        }

        public Class<DevTestParams> typeClass()
        {
            return DevTestParams.class;
        }

        public String messageName()
        {
            return DevTestParams.class.getSimpleName();
        }

        public String messageFullName()
        {
            return DevTestParams.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        /**
         * True exactly when pattern is set. The three Integer fields never affect it.
         */
        public boolean isInitialized(DevTestParams message)
        {
            return message.pattern != null;
        }

        public void mergeFrom(Input input, DevTestParams message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Maps the wire number back through DevTestPatternType.valueOf, the
                        // reverse of writeTo's use of pattern.number.
                        DevTestPatternType pattern = DevTestPatternType.valueOf(input.readEnum());
                        onMerge(message, number, message.pattern, pattern);
                        message.pattern = pattern;
                        break;
                    case 2:
                        // readInt32 fills each optional size the same way: it reads into a local,
                        // reports the old and new values to onMerge, then assigns the field.
                        Integer ioSizeInKb = input.readInt32();
                        onMerge(message, number, message.ioSizeInKb, ioSizeInKb);
                        message.ioSizeInKb = ioSizeInKb;
                        break;
                    case 3:
                        Integer totalIoSizeInMb = input.readInt32();
                        onMerge(message, number, message.totalIoSizeInMb, totalIoSizeInMb);
                        message.totalIoSizeInMb = totalIoSizeInMb;
                        break;
                    case 4:
                        Integer timeLimitInSecs = input.readInt32();
                        onMerge(message, number, message.timeLimitInSecs, timeLimitInSecs);
                        message.timeLimitInSecs = timeLimitInSecs;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, DevTestParams message) throws IOException
        {
            // Checked first, so an invalid message writes nothing at all instead of a partial set
            // of fields.
            if(message.pattern == null)
                throw new UninitializedMessageException(message);
            output.writeEnum(1, message.pattern.number, false);

            // Each optional field is written only when non-null. For example, a message with only
            // pattern and timeLimitInSecs set emits fields 1 and 4.
            if(message.ioSizeInKb != null)
                output.writeInt32(2, message.ioSizeInKb, false);

            if(message.totalIoSizeInMb != null)
                output.writeInt32(3, message.totalIoSizeInMb, false);

            if(message.timeLimitInSecs != null)
                output.writeInt32(4, message.timeLimitInSecs, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "pattern";
                case 2: return "ioSizeInKb";
                case 3: return "totalIoSizeInMb";
                case 4: return "timeLimitInSecs";
                default: return null;
            }
        }

        /**
         * Names not in fieldMap give 0, the end-of-message marker, which never names a field.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
