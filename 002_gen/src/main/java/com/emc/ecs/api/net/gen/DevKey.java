/*
 * Holds four optional values (a Long id, a nested TgtKey, a path and a name) and encodes them with
 * protostuff under tags 1, 2, 4 and 5. DevKeySchema writes only the fields that are non-null and
 * reads back whatever tags appear. Any combination of set fields therefore round-trips, including
 * none at all. Java serialization uses the same schema through GraphIOUtil.
 */
package com.emc.ecs.api.net.gen;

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
 * No constructor is declared, so Java supplies the public no-arg one that Externalizable and
 * newMessage rely on.
 */
public class DevKey implements Externalizable, Message<DevKey> {


    public static Schema<DevKey> getSchema() {
        return SCHEMA;
    }


    public static DevKey getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with every field null; unlike the request types, it can still be written and
     * produces an empty message.
     */
    static final DevKey DEFAULT_INSTANCE = new DevKey();


    //FIELDS

    Long id;
    TgtKey tgtKey;
    String path;
    String name;

    // getters & setters for field: id

    public Long getId() {
        return id;
    }


    public DevKey setId(Long id) {
        this.id = id;
        return this;
    }

    // getters & setters for field: tgtKey

    public TgtKey getTgtKey() {
        return tgtKey;
    }


    public DevKey setTgtKey(TgtKey tgtKey) {
        this.tgtKey = tgtKey;
        return this;
    }

    // getters & setters for field: path

    public String getPath() {
        return path;
    }


    public DevKey setPath(String path) {
        this.path = path;
        return this;
    }

    // getters & setters for field: name

    public String getName() {
        return name;
    }


    public DevKey setName(String name) {
        this.name = name;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException {
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<DevKey> cachedSchema() {
        return SCHEMA;
    }


    static final Schema<DevKey> SCHEMA = new DevKeySchema();

    static public class DevKeySchema implements Schema<DevKey> {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        /**
         * Tag 3 has no field. A 3 in the input falls to handleUnknownField, getFieldName(3)
         * returns null, and giving 3 a field would need the same number in all four lookups.
         */
        public DevKeySchema() {
            fieldMap.put("id", 1);
            fieldMap.put("tgtKey", 2);
            fieldMap.put("path", 4);
            fieldMap.put("name", 5);
        }

        public DevKey newMessage() {
            return new DevKey();
        }

        public Class<DevKey> typeClass() {
            return DevKey.class;
        }

        public String messageName() {
            return DevKey.class.getSimpleName();
        }

        public String messageFullName() {
            return DevKey.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema) {
            return schema;
        }

        protected <T> void onMerge(final T message, final Object key, final Object oldValue, final Object newValue) {
        }

        public boolean isInitialized(DevKey message) {
            // No field is required, so every DevKey passes, even an empty one.
            return true;
        }

        public void mergeFrom(Input input, DevKey message) throws IOException {
            for (int number = input.readFieldNumber(this); number != 0; number = input.readFieldNumber(this)) {
                switch (number) {
                    case 1: {
                        // id is decoded as uint64, so values past Long.MAX_VALUE come back as
                        // negative Longs.
                        final Long newValue = input.readUInt64();
                        onMerge(message, number, message.id, newValue);
                        message.id = newValue;
                        break;
                    }
                    case 2: {
                        // The nested TgtKey is merged into any existing value using TgtKey's
                        // schema, and no onMerge call is made for it.
                        message.tgtKey = (TgtKey) input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    }
                    case 4: {
                        final String newValue = input.readString();
                        onMerge(message, number, message.path, newValue);
                        message.path = newValue;
                        break;
                    }
                    case 5: {
                        final String newValue = input.readString();
                        onMerge(message, number, message.name, newValue);
                        message.name = newValue;
                        break;
                    }
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, DevKey message) throws IOException {
            // Each field is emitted only when it is non-null, so an unset field is absent from the
            // output and a reader merging it keeps its own value.
            if (message.id != null) {
                output.writeUInt64(1, message.id, false);
            }

            if (message.tgtKey != null) {
                output.writeObject(2, message.tgtKey, TgtKey.getSchema(), false);
            }

            if (message.path != null) {
                output.writeString(4, message.path, false);
            }

            if (message.name != null) {
                output.writeString(5, message.name, false);
            }

        }

        public String getFieldName(int number) {
            switch (number) {
                case 1:
                    return "id";
                case 2:
                    return "tgtKey";
                case 4:
                    return "path";
                case 5:
                    return "name";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name) {
            final Integer number = fieldMap.get(name);
            // For example "path" gives 4, "tgtKey" gives 2, and a name not in fieldMap gives 0.
            return number == null ? 0 : number.intValue();
        }

    }


}
