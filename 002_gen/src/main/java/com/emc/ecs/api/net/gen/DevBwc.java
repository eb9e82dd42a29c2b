/*
 * Carries one record of seven required values: a device file name, four BandwidthCounter
 * sub-messages for read and write size and latency, and the Long values sampleGrn and tgtDevId.
 * DevBwcSchema writes the fields under tags 1 to 7 in order. It reads them back in any order until
 * the input signals the end, merging sub-messages into existing counters. isInitialized and
 * writeTo both require every field to be non-null. Java serialization delegates to the same schema
 * through GraphIOUtil.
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

public class DevBwc implements Externalizable, Message<DevBwc> {


    public static Schema<DevBwc> getSchema() {
        return SCHEMA;
    }


    public static DevBwc getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared, mutable instance with every field null, so it fails isInitialized and cannot be
     * written.
     */
    static final DevBwc DEFAULT_INSTANCE = new DevBwc();


    //FIELDS

    String devFileName;
    BandwidthCounter readSize;
    BandwidthCounter readLatency;
    BandwidthCounter writeSize;
    BandwidthCounter writeLatency;
    Long sampleGrn;
    Long tgtDevId;

    /**
     * Used by Externalizable and by newMessage; the object it builds has every field null until
     * the fields are set or read.
     */
    public DevBwc() {

    }


    /**
     * Sets all seven fields in tag order; if any argument is null, writeTo will reject the object.
     */
    public DevBwc(String devFileName, com.emc.ecs.api.model.gen.BandwidthCounter readSize, com.emc.ecs.api.model.gen.BandwidthCounter readLatency, com.emc.ecs.api.model.gen.BandwidthCounter writeSize, com.emc.ecs.api.model.gen.BandwidthCounter writeLatency, Long sampleGrn, Long tgtDevId) {
        this.devFileName = devFileName;
        this.readSize = readSize;
        this.readLatency = readLatency;
        this.writeSize = writeSize;
        this.writeLatency = writeLatency;
        this.sampleGrn = sampleGrn;
        this.tgtDevId = tgtDevId;
    }

    // getters & setters for field: devFileName

    public String getDevFileName() {
        return devFileName;
    }


    /**
     * Setters accept null without complaint and return this for chaining; a missing value only
     * shows up as an exception at write time.
     */
    public DevBwc setDevFileName(String devFileName) {
        this.devFileName = devFileName;
        return this;
    }

    // getters & setters for field: readSize

    public com.emc.ecs.api.model.gen.BandwidthCounter getReadSize() {
        return readSize;
    }


    public DevBwc setReadSize(com.emc.ecs.api.model.gen.BandwidthCounter readSize) {
        this.readSize = readSize;
        return this;
    }

    // getters & setters for field: readLatency

    public com.emc.ecs.api.model.gen.BandwidthCounter getReadLatency() {
        return readLatency;
    }


    public DevBwc setReadLatency(com.emc.ecs.api.model.gen.BandwidthCounter readLatency) {
        this.readLatency = readLatency;
        return this;
    }

    // getters & setters for field: writeSize

    public com.emc.ecs.api.model.gen.BandwidthCounter getWriteSize() {
        return writeSize;
    }


    public DevBwc setWriteSize(com.emc.ecs.api.model.gen.BandwidthCounter writeSize) {
        this.writeSize = writeSize;
        return this;
    }

    // getters & setters for field: writeLatency

    public com.emc.ecs.api.model.gen.BandwidthCounter getWriteLatency() {
        return writeLatency;
    }


    public DevBwc setWriteLatency(com.emc.ecs.api.model.gen.BandwidthCounter writeLatency) {
        this.writeLatency = writeLatency;
        return this;
    }

    // getters & setters for field: sampleGrn

    public Long getSampleGrn() {
        return sampleGrn;
    }


    public DevBwc setSampleGrn(Long sampleGrn) {
        this.sampleGrn = sampleGrn;
        return this;
    }

    // getters & setters for field: tgtDevId

    public Long getTgtDevId() {
        return tgtDevId;
    }


    public DevBwc setTgtDevId(Long tgtDevId) {
        this.tgtDevId = tgtDevId;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException {
        // Merges a length-prefixed message into this object. Fields missing from the stream keep
        // their current values, so a fresh instance can still fail isInitialized afterwards.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<DevBwc> cachedSchema() {
        return SCHEMA;
    }


    static final Schema<DevBwc> SCHEMA = new DevBwcSchema();

    static public class DevBwcSchema implements Schema<DevBwc> {

        /**
         * Maps names to tags 1 to 7, and must agree with getFieldName and with the cases in
         * mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public DevBwcSchema() {
            fieldMap.put("devFileName", 1);
            fieldMap.put("readSize", 2);
            fieldMap.put("readLatency", 3);
            fieldMap.put("writeSize", 4);
            fieldMap.put("writeLatency", 5);
            fieldMap.put("sampleGrn", 6);
            fieldMap.put("tgtDevId", 7);
        }

        public DevBwc newMessage() {
            return new DevBwc();
        }

        public Class<DevBwc> typeClass() {
            return DevBwc.class;
        }

        public String messageName() {
            return DevBwc.class.getSimpleName();
        }

        public String messageFullName() {
            return DevBwc.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema) {
            return schema;
        }

        protected <T> void onMerge(final T message, final Object key, final Object oldValue, final Object newValue) {
        }

        public boolean isInitialized(DevBwc message) {
            // All seven fields are required; this mirrors the null checks in writeTo one field at
            // a time.
            return message.devFileName != null && message.readSize != null && message.readLatency != null && message.writeSize != null && message.writeLatency != null && message.sampleGrn != null && message.tgtDevId != null;
        }

        public void mergeFrom(Input input, DevBwc message) throws IOException {
            // The loop ends when readFieldNumber returns 0; tags may arrive in any order, and a
            // repeated scalar tag overwrites the earlier value.
            for (int number = input.readFieldNumber(this); number != 0; number = input.readFieldNumber(this)) {
                switch (number) {
                    case 1: {
                        final String newValue = input.readString();
                        onMerge(message, number, message.devFileName, newValue);
                        message.devFileName = newValue;
                        break;
                    }
                    case 2: {
                        // Counters are merged into the existing object through mergeObject with
                        // BandwidthCounter's schema; unlike the string and Long fields, no onMerge
                        // call is made.
                        message.readSize = (com.emc.ecs.api.model.gen.BandwidthCounter) input.mergeObject(message.readSize, com.emc.ecs.api.model.gen.BandwidthCounter.getSchema());
                        break;
                    }
                    case 3: {
                        message.readLatency = (com.emc.ecs.api.model.gen.BandwidthCounter) input.mergeObject(message.readLatency, com.emc.ecs.api.model.gen.BandwidthCounter.getSchema());
                        break;
                    }
                    case 4: {
                        message.writeSize = (com.emc.ecs.api.model.gen.BandwidthCounter) input.mergeObject(message.writeSize, com.emc.ecs.api.model.gen.BandwidthCounter.getSchema());
                        break;
                    }
                    case 5: {
                        message.writeLatency = (com.emc.ecs.api.model.gen.BandwidthCounter) input.mergeObject(message.writeLatency, com.emc.ecs.api.model.gen.BandwidthCounter.getSchema());
                        break;
                    }
                    case 6: {
                        // sampleGrn uses signed int64 while tgtDevId uses uint64; each read must
                        // use the same encoding as the matching write in writeTo, or the values
                        // decode wrongly.
                        final Long newValue = input.readInt64();
                        onMerge(message, number, message.sampleGrn, newValue);
                        message.sampleGrn = newValue;
                        break;
                    }
                    case 7: {
                        // Java has no unsigned 64-bit type, so a uint64 above Long.MAX_VALUE
                        // arrives as a negative Long; for example 2^64 - 1 reads back as -1.
                        final Long newValue = input.readUInt64();
                        onMerge(message, number, message.tgtDevId, newValue);
                        message.tgtDevId = newValue;
                        break;
                    }
                    default:
                        // Tags outside 1 to 7 go to the input's unknown-field handling.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, DevBwc message) throws IOException {
            // Fields are checked and written one at a time, so if a later field is null, the
            // exception is thrown after the earlier fields have already reached output.
            if (message.devFileName == null)
                throw new UninitializedMessageException(message);
            output.writeString(1, message.devFileName, false);

            if (message.readSize == null)
                throw new UninitializedMessageException(message);
            // Each counter is written with BandwidthCounter's schema so mergeFrom can decode it
            // the same way; false marks the field as not repeated.
            output.writeObject(2, message.readSize, com.emc.ecs.api.model.gen.BandwidthCounter.getSchema(), false);


            if (message.readLatency == null)
                throw new UninitializedMessageException(message);
            output.writeObject(3, message.readLatency, com.emc.ecs.api.model.gen.BandwidthCounter.getSchema(), false);


            if (message.writeSize == null)
                throw new UninitializedMessageException(message);
            output.writeObject(4, message.writeSize, com.emc.ecs.api.model.gen.BandwidthCounter.getSchema(), false);


            if (message.writeLatency == null)
                throw new UninitializedMessageException(message);
            output.writeObject(5, message.writeLatency, com.emc.ecs.api.model.gen.BandwidthCounter.getSchema(), false);


            if (message.sampleGrn == null)
                throw new UninitializedMessageException(message);
            // The signed write here and the unsigned write for tgtDevId mirror readInt64 and
            // readUInt64 in mergeFrom.
            output.writeInt64(6, message.sampleGrn, false);

            if (message.tgtDevId == null)
                throw new UninitializedMessageException(message);
            output.writeUInt64(7, message.tgtDevId, false);

        }

        public String getFieldName(int number) {
            switch (number) {
                case 1:
                    return "devFileName";
                case 2:
                    return "readSize";
                case 3:
                    return "readLatency";
                case 4:
                    return "writeSize";
                case 5:
                    return "writeLatency";
                case 6:
                    return "sampleGrn";
                case 7:
                    return "tgtDevId";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name) {
            final Integer number = fieldMap.get(name);
            // An unknown name gives 0; for example "writeSize" gives 4 and "size" gives 0.
            return number == null ? 0 : number.intValue();
        }

    }


}
