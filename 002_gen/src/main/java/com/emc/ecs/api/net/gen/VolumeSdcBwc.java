/*
 * Carries read and write bandwidth counters for one volume paired with one SDC id, and serializes
 * them with protostuff. Unlike the key types, all four fields are required. isInitialized reports
 * whether each is set, and writeTo throws UninitializedMessageException at the first null.
 * mergeFrom reads ids as plain values and merges nested counters through BandwidthCounter's
 * schema. Java serialization goes through GraphIOUtil with the shared SCHEMA.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.BandwidthCounter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class VolumeSdcBwc implements Externalizable, Message<VolumeSdcBwc>
{

    public static Schema<VolumeSdcBwc> getSchema()
    {
        return SCHEMA;
    }

    public static VolumeSdcBwc getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance built by the no-arg constructor, so all four fields are null and it fails
     * isInitialized; writing it throws.
     */
    static final VolumeSdcBwc DEFAULT_INSTANCE = new VolumeSdcBwc();
    

    /**
     * Tags 1 and 2 hold the volume and SDC ids; tags 3 and 4 hold the nested read and write
     * counters.
     */
    Long volId;
    Long sdcId;
    BandwidthCounter readBwc;
    BandwidthCounter writeBwc;

    public VolumeSdcBwc()
    {
        
    }

    /**
     * Stores the four references as given, without null checks; a null passed here surfaces only
     * when the message is written.
     */
    public VolumeSdcBwc(
        Long volId,
        Long sdcId,
        BandwidthCounter readBwc,
        BandwidthCounter writeBwc
    )
    {
        this.volId = volId;
        this.sdcId = sdcId;
        this.readBwc = readBwc;
        this.writeBwc = writeBwc;
    }

    // getters and setters

    // volId

    public Long getVolId()
    {
        return volId;
    }

    public VolumeSdcBwc setVolId(Long volId)
    {
        this.volId = volId;
        return this;
    }

    // sdcId

    public Long getSdcId()
    {
        return sdcId;
    }

    public VolumeSdcBwc setSdcId(Long sdcId)
    {
        this.sdcId = sdcId;
        return this;
    }

    // readBwc

    public BandwidthCounter getReadBwc()
    {
        return readBwc;
    }

    public VolumeSdcBwc setReadBwc(BandwidthCounter readBwc)
    {
        this.readBwc = readBwc;
        return this;
    }

    // writeBwc

    public BandwidthCounter getWriteBwc()
    {
        return writeBwc;
    }

    public VolumeSdcBwc setWriteBwc(BandwidthCounter writeBwc)
    {
        this.writeBwc = writeBwc;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so fields absent from the stream keep their prior values
        // instead of being cleared.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<VolumeSdcBwc> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<VolumeSdcBwc> SCHEMA = new VolumeSdcBwcSchema();

    public static class VolumeSdcBwcSchema implements Schema<VolumeSdcBwc>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public VolumeSdcBwcSchema()
        {
            fieldMap.put("volId", 1);
            fieldMap.put("sdcId", 2);
            fieldMap.put("readBwc", 3);
            fieldMap.put("writeBwc", 4);
        }

        // schema methods

        public VolumeSdcBwc newMessage()
        {
            return new VolumeSdcBwc();
        }

        public Class<VolumeSdcBwc> typeClass()
        {
            return VolumeSdcBwc.class;
        }

        public String messageName()
        {
            return VolumeSdcBwc.class.getSimpleName();
        }

        public String messageFullName()
        {
            return VolumeSdcBwc.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook invoked before each field is overwritten during a merge
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(VolumeSdcBwc message)
        {
            // True only when all four fields are non-null. For example, a message with volId and
            // sdcId set but no counters reports false.
            return 
                message.volId != null && 
                message.sdcId != null && 
                message.readBwc != null && 
                message.writeBwc != null;
        }

        public void mergeFrom(Input input, VolumeSdcBwc message) throws IOException
        {
            // Reads tags until readFieldNumber returns 0, the end-of-message marker. Repeated id
            // tags overwrite, while repeated counter tags merge into the counter already held.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        Long volId = input.readUInt64();
                        this.onMerge(message, number, message.volId, volId);
                        message.volId = volId;
                        break;
                    case 2:
                        Long sdcId = input.readUInt64();
                        this.onMerge(message, number, message.sdcId, sdcId);
                        message.sdcId = sdcId;
                        break;
                    case 3:
                        // mergeObject receives the current counter, so existing counter data is
                        // merged with the incoming data rather than discarded. This path does not
                        // call onMerge.
                        message.readBwc = input.mergeObject(message.readBwc, BandwidthCounter.getSchema());
                        break;

                    case 4:
                        message.writeBwc = input.mergeObject(message.writeBwc, BandwidthCounter.getSchema());
                        break;

                    default:
                        // Any tag outside 1 to 4 is handed to the input's own handling and not
                        // kept on the message.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, VolumeSdcBwc message) throws IOException
        {
            // Each field is checked just before it is written, in tag order. For example, with
            // volId set but sdcId null, tag 1 is emitted and then the exception is thrown.
            if(message.volId == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(1, message.volId, false);
            if(message.sdcId == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(2, message.sdcId, false);
            if(message.readBwc == null)
                throw new UninitializedMessageException(message);
            // Nested counters are written through BandwidthCounter's own schema as field 3 and,
            // below, field 4.
            output.writeObject(3, message.readBwc, BandwidthCounter.getSchema(), false);

            if(message.writeBwc == null)
                throw new UninitializedMessageException(message);
            output.writeObject(4, message.writeBwc, BandwidthCounter.getSchema(), false);

        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "volId";
                case 2: return "sdcId";
                case 3: return "readBwc";
                case 4: return "writeBwc";
                // Numbers outside 1 to 4 map to null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unmapped names give 0. For example, "readBwc" gives 3 and "bwc" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
