/*
 * Holds three optional counters and encodes them with Protostuff through the one shared SCHEMA.
 * writeTo emits each set field under its number, and mergeFrom reads numbers until 0 and fills the
 * matching field. readExternal and writeExternal run Java serialization through the same schema as
 * a length-delimited message. A null field means unset and is not written.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Activity counted over a number of seconds: the number of I/Os and their total weight in KB.
 */
@SuppressWarnings("serial")
public class BandwidthCounter implements Externalizable, Message<BandwidthCounter>
{

    public static Schema<BandwidthCounter> getSchema()
    {
        return SCHEMA;
    }

    public static BandwidthCounter getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Built during class initialization before SCHEMA is assigned, which works because the
     * constructor does not touch SCHEMA.
     */
    static final BandwidthCounter DEFAULT_INSTANCE = new BandwidthCounter();

    /**
     * Package-private so the nested schema reads and writes them directly; null marks a field
     * absent from the message.
     */
    Integer numSeconds;
    Long numOccured;
    Long totalWeight;

    public BandwidthCounter()
    {
        
    }

    // getters and setters

    // numSeconds

    public Integer getNumSeconds()
    {
        return numSeconds;
    }

    /**
     * Setters return this, so a counter can be built in one chained expression.
     */
    public BandwidthCounter setNumSeconds(Integer numSeconds)
    {
        this.numSeconds = numSeconds;
        return this;
    }

    // numOccured

    public Long getNumOccured()
    {
        return numOccured;
    }

    public BandwidthCounter setNumOccured(Long numOccured)
    {
        this.numOccured = numOccured;
        return this;
    }

    // totalWeight

    public Long getTotalWeight()
    {
        return totalWeight;
    }

    public BandwidthCounter setTotalWeight(Long totalWeight)
    {
        this.totalWeight = totalWeight;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object: fields present in the stream overwrite, and fields absent from
        // it keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The length prefix tells readExternal where this message ends inside the object stream.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<BandwidthCounter> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<BandwidthCounter> SCHEMA = new BandwidthCounterSchema();

    public static class BandwidthCounterSchema implements Schema<BandwidthCounter>
    {

        /**
         * Maps a field name to its number; filled once in the constructor and read by
         * getFieldNumber.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public BandwidthCounterSchema()
        {
            // These numbers must agree with mergeFrom, writeTo and getFieldName. Changing one here
            // alone breaks reading of data written with the other number.
            fieldMap.put("numSeconds", 1);
            fieldMap.put("numOccured", 2);
            fieldMap.put("totalWeight", 3);
        }

        public BandwidthCounter newMessage()
        {
            return new BandwidthCounter();
        }

        public Class<BandwidthCounter> typeClass()
        {
            return BandwidthCounter.class;
        }

        public String messageName()
        {
            return BandwidthCounter.class.getSimpleName();
        }

        public String messageFullName()
        {
            return BandwidthCounter.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(BandwidthCounter message)
        {
            // No field is required, so any message, even an empty one, counts as complete.
            return true;
        }

        public void mergeFrom(Input input, BandwidthCounter message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    // Field number 0 marks the end of the message.
                    case 0:
                        return;
                    case 1:
                        message.numSeconds = input.readInt32();
                        break;
                    case 2:
                        message.numOccured = input.readInt64();
                        break;
                    case 3:
                        message.totalWeight = input.readInt64();
                        break;
                    default:
                        // Numbers other than 1 to 3 are passed to the Input's handleUnknownField,
                        // and the loop then goes on to the next field.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, BandwidthCounter message) throws IOException
        {
            // The last argument false marks each field as not repeated. Skipping nulls keeps unset
            // fields unset after a round trip.
            if(message.numSeconds != null)
                output.writeInt32(1, message.numSeconds, false);
            if(message.numOccured != null)
                output.writeInt64(2, message.numOccured, false);
            if(message.totalWeight != null)
                output.writeInt64(3, message.totalWeight, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "numSeconds";
                case 2: return "numOccured";
                case 3: return "totalWeight";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name gives 0, the same value that means no field.
            return number == null ? 0 : number.intValue();
        }
    }
}
