/*
 * Holds the measured outcome of one device test and moves it over the wire through the protostuff
 * library. The nested schema reads fields by number in mergeFrom, writes them in writeTo, and maps
 * field names to numbers. readExternal and writeExternal route Java serialization through that
 * same schema. All seven values start null, and each must be set through the constructor or the
 * chained setters before writing, since writeTo rejects any null.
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
 * Result of one device test. testTime is in seconds since the epoch, rc a ResultCode
 * number, totalKbs and numOfIos the totals over millis. All fields are required.
 */
public class DevTestResults implements Externalizable, Message<DevTestResults>
{

    public static Schema<DevTestResults> getSchema()
    {
        return SCHEMA;
    }

    public static DevTestResults getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with every field null; it is not copied, so setting fields on it is seen by
     * every caller of getDefaultInstance.
     */
    static final DevTestResults DEFAULT_INSTANCE = new DevTestResults();

    Integer testNum;
    Long testTime;
    Integer rc;
    DevTestPatternType pattern;
    Integer millis;
    Long totalKbs;
    Long numOfIos;

    /**
     * Must be public and take no arguments so Java serialization can build the object before
     * readExternal fills it, and so newMessage can create empty instances.
     */
    public DevTestResults()
    {
        
    }

    /**
     * Takes the fields in wire order, 1 to 7; passing any null leaves a message that writeTo will
     * refuse.
     */
    public DevTestResults(
            Integer testNum,
            Long testTime,
            Integer rc,
            DevTestPatternType pattern,
            Integer millis,
            Long totalKbs,
            Long numOfIos
    )
    {
        this.testNum = testNum;
        this.testTime = testTime;
        this.rc = rc;
        this.pattern = pattern;
        this.millis = millis;
        this.totalKbs = totalKbs;
        this.numOfIos = numOfIos;
    }

    // getters and setters

    // testNum

    public Integer getTestNum()
    {
        return testNum;
    }

    /**
     * Returns this so calls can chain, for example new
     * DevTestResults().setTestNum(1).setMillis(1000).
     */
    public DevTestResults setTestNum(Integer testNum)
    {
        this.testNum = testNum;
        return this;
    }

    // testTime

    public Long getTestTime()
    {
        return testTime;
    }

    public DevTestResults setTestTime(Long testTime)
    {
        this.testTime = testTime;
        return this;
    }

    // rc

    public Integer getRc()
    {
        return rc;
    }

    public DevTestResults setRc(Integer rc)
    {
        this.rc = rc;
        return this;
    }

    // pattern

    public DevTestPatternType getPattern()
    {
        return pattern;
    }

    public DevTestResults setPattern(DevTestPatternType pattern)
    {
        this.pattern = pattern;
        return this;
    }

    // millis

    public Integer getMillis()
    {
        return millis;
    }

    public DevTestResults setMillis(Integer millis)
    {
        this.millis = millis;
        return this;
    }

    // totalKbs

    public Long getTotalKbs()
    {
        return totalKbs;
    }

    public DevTestResults setTotalKbs(Long totalKbs)
    {
        this.totalKbs = totalKbs;
        return this;
    }

    // numOfIos

    public Long getNumOfIos()
    {
        return numOfIos;
    }

    public DevTestResults setNumOfIos(Long numOfIos)
    {
        this.numOfIos = numOfIos;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the length-delimited message into this object, so fields already set keep their
        // values unless the stream carries them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes a length-prefixed message; it fails with UninitializedMessageException if any
        // field is null, because writeTo checks each one.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<DevTestResults> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Created once when the class loads and used for every read and write of this type.
     */
    static final Schema<DevTestResults> SCHEMA = new DevTestResultsSchema();

    public static class DevTestResultsSchema implements Schema<DevTestResults>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        /**
         * Registers the same name-to-number pairs as getFieldName, from testNum as 1 to numOfIos
         * as 7.
         */
        public DevTestResultsSchema()
        {
            fieldMap.put("testNum", 1);
            fieldMap.put("testTime", 2);
            fieldMap.put("rc", 3);
            fieldMap.put("pattern", 4);
            fieldMap.put("millis", 5);
            fieldMap.put("totalKbs", 6);
            fieldMap.put("numOfIos", 7);
        }

        public DevTestResults newMessage()
        {
            return new DevTestResults();
        }

        public Class<DevTestResults> typeClass()
        {
            return DevTestResults.class;
        }

        public String messageName()
        {
            return DevTestResults.class.getSimpleName();
        }

        public String messageFullName()
        {
            return DevTestResults.class.getName();
        }

        /**
         * This message has no nested message fields, so the given schema is returned unchanged.
         */
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty hook called before each field is replaced, with the field number, old value and
         * new value; a subclass may override it to observe merges.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        /**
         * True only when all seven fields are non-null, which matches the checks writeTo makes
         * before writing.
         */
        public boolean isInitialized(DevTestResults message)
        {
            return message.testNum != null && message.testTime != null && message.rc != null && message.pattern != null && message.millis != null && message.totalKbs != null && message.numOfIos != null;
        }

        public void mergeFrom(Input input, DevTestResults message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which ends the loop through
            // case 0; otherwise the next number is read after each case.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // A field seen twice overwrites the earlier value, so the last one read
                        // wins.
                        Integer testNum = input.readInt32();
                        onMerge(message, number, message.testNum, testNum);
                        message.testNum = testNum;
                        break;
                    case 2:
                        Long testTime = input.readUInt64();
                        onMerge(message, number, message.testTime, testTime);
                        message.testTime = testTime;
                        break;
                    case 3:
                        Integer rc = input.readInt32();
                        onMerge(message, number, message.rc, rc);
                        message.rc = rc;
                        break;
                    case 4:
                        // An enum number outside 0 to 3 gives null from valueOf, so pattern stays
                        // null and a later writeTo of this message throws.
                        DevTestPatternType pattern = DevTestPatternType.valueOf(input.readEnum());
                        onMerge(message, number, message.pattern, pattern);
                        message.pattern = pattern;
                        break;
                    case 5:
                        Integer millis = input.readInt32();
                        onMerge(message, number, message.millis, millis);
                        message.millis = millis;
                        break;
                    case 6:
                        Long totalKbs = input.readUInt64();
                        onMerge(message, number, message.totalKbs, totalKbs);
                        message.totalKbs = totalKbs;
                        break;
                    case 7:
                        Long numOfIos = input.readUInt64();
                        onMerge(message, number, message.numOfIos, numOfIos);
                        message.numOfIos = numOfIos;
                        break;
                    default:
                        // Any number other than 0 to 7 is handed to the input, which decides what
                        // to do with that unknown field.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, DevTestResults message) throws IOException
        {
            // Fields are checked and written one at a time in number order, so a null in a later
            // field throws after the earlier fields have already gone to the output.
            if(message.testNum == null)
                throw new UninitializedMessageException(message);
            output.writeInt32(1, message.testNum, false);

            if(message.testTime == null)
                throw new UninitializedMessageException(message);
            // testTime, totalKbs and numOfIos use unsigned 64-bit encoding; a negative long still
            // round-trips through readUInt64 as the same bit pattern.
            output.writeUInt64(2, message.testTime, false);

            if(message.rc == null)
                throw new UninitializedMessageException(message);
            output.writeInt32(3, message.rc, false);

            if(message.pattern == null)
                throw new UninitializedMessageException(message);
            // The enum goes out as its number field, which valueOf in mergeFrom turns back into
            // the constant.
            output.writeEnum(4, message.pattern.number, false);

            if(message.millis == null)
                throw new UninitializedMessageException(message);
            output.writeInt32(5, message.millis, false);

            if(message.totalKbs == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(6, message.totalKbs, false);

            if(message.numOfIos == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(7, message.numOfIos, false);
        }

        /**
         * Returns null for any number other than 1 to 7.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "testNum";
                case 2: return "testTime";
                case 3: return "rc";
                case 4: return "pattern";
                case 5: return "millis";
                case 6: return "totalKbs";
                case 7: return "numOfIos";
                default: return null;
            }
        }

        /**
         * Unknown names return 0, a number no field uses, so 0 marks a name that is not part of
         * this message.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
