/*
 * Holds an event request with a required eventType and three optional string parameters, and
 * converts it to and from protostuff's tagged format. The nested CustomEventRequestSchema does the
 * encoding. writeTo emits field 1 from eventType's number, and emits fields 2 to 4 only when they
 * are set. mergeFrom reads tags until the input reports 0. Java serialization goes through the
 * same SCHEMA via GraphIOUtil, so both paths share one wire layout.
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

public class CustomEventRequest implements Request, Externalizable, Message<CustomEventRequest> {


    public static Schema<CustomEventRequest> getSchema() {
        return SCHEMA;
    }


    public static CustomEventRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared by every caller of getDefaultInstance, and the setters mutate it, so a change made
     * through it is seen by all callers; its eventType is null, so writeTo rejects it.
     */
    static final CustomEventRequest DEFAULT_INSTANCE = new CustomEventRequest();


    //FIELDS

    EventType eventType;
    String param1;
    String param2;
    String param3;

    /**
     * The public no-arg constructor is needed by Externalizable to build the object before
     * readExternal runs, and newMessage uses it too.
     */
    public CustomEventRequest() {

    }


    public CustomEventRequest(com.emc.ecs.api.net.gen.EventType eventType) {
        this.eventType = eventType;
    }

    // getters & setters for field: eventType

    public com.emc.ecs.api.net.gen.EventType getEventType() {
        return eventType;
    }


    /**
     * Each setter stores the value unchecked and returns this, so calls chain, for example new
     * CustomEventRequest(type).setParam1(a).setParam2(b).
     */
    public CustomEventRequest setEventType(com.emc.ecs.api.net.gen.EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    // getters & setters for field: param1

    public String getParam1() {
        return param1;
    }


    public CustomEventRequest setParam1(String param1) {
        this.param1 = param1;
        return this;
    }

    // getters & setters for field: param2

    public String getParam2() {
        return param2;
    }


    public CustomEventRequest setParam2(String param2) {
        this.param2 = param2;
        return this;
    }

    // getters & setters for field: param3

    public String getParam3() {
        return param3;
    }


    public CustomEventRequest setParam3(String param3) {
        this.param3 = param3;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException {
        // Reads a length-prefixed message and merges it into this instance, so fields absent from
        // the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<CustomEventRequest> cachedSchema() {
        return SCHEMA;
    }


    static final Schema<CustomEventRequest> SCHEMA = new CustomEventRequestSchema();

    static public class CustomEventRequestSchema implements Schema<CustomEventRequest> {

        /**
         * Name-to-tag lookup behind getFieldNumber; it must agree with getFieldName and with the
         * case numbers in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public CustomEventRequestSchema() {
            fieldMap.put("eventType", 1);
            fieldMap.put("param1", 2);
            fieldMap.put("param2", 3);
            fieldMap.put("param3", 4);
        }

        public CustomEventRequest newMessage() {
            return new CustomEventRequest();
        }

        public Class<CustomEventRequest> typeClass() {
            return CustomEventRequest.class;
        }

        public String messageName() {
            return CustomEventRequest.class.getSimpleName();
        }

        public String messageFullName() {
            return CustomEventRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema) {
            return schema;
        }

        /**
         * Empty hook called with the old and new value before each field is assigned in mergeFrom.
         * It does nothing here, but a subclass of this schema can override it.
         */
        protected <T> void onMerge(final T message, final Object key, final Object oldValue, final Object newValue) {
        }

        public boolean isInitialized(CustomEventRequest message) {
            return message.eventType != null;
        }

        public void mergeFrom(Input input, CustomEventRequest message) throws IOException {
            // readFieldNumber returns 0 at the end of the message, which ends the loop; if a tag
            // appears twice, the later value overwrites the earlier one.
            for (int number = input.readFieldNumber(this); number != 0; number = input.readFieldNumber(this)) {
                switch (number) {
                    case 1: {
                        // The wire carries the enum's number, and EventType.valueOf maps it back
                        // to a constant; writeTo sends eventType.number, so both sides use the
                        // same numbering.
                        final EventType newValue = EventType.valueOf(input.readEnum());
                        onMerge(message, number, message.eventType, newValue);
                        message.eventType = newValue;
                        break;
                    }
                    case 2: {
                        final String newValue = input.readString();
                        onMerge(message, number, message.param1, newValue);
                        message.param1 = newValue;
                        break;
                    }
                    case 3: {
                        final String newValue = input.readString();
                        onMerge(message, number, message.param2, newValue);
                        message.param2 = newValue;
                        break;
                    }
                    case 4: {
                        final String newValue = input.readString();
                        onMerge(message, number, message.param3, newValue);
                        message.param3 = newValue;
                        break;
                    }
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, CustomEventRequest message) throws IOException {
            // Only eventType is required, and it is checked before anything is written. The
            // trailing false on each write marks the field as not repeated.
            if (message.eventType == null)
                throw new UninitializedMessageException(message);
            output.writeEnum(1, message.eventType.number, false);

            // A null parameter is left out, so a reader that merges this output keeps its own
            // value for that field.
            if (message.param1 != null) {
                output.writeString(2, message.param1, false);
            }

            if (message.param2 != null) {
                output.writeString(3, message.param2, false);
            }

            if (message.param3 != null) {
                output.writeString(4, message.param3, false);
            }

        }

        public String getFieldName(int number) {
            switch (number) {
                case 1:
                    return "eventType";
                case 2:
                    return "param1";
                case 3:
                    return "param2";
                case 4:
                    return "param3";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name) {
            final Integer number = fieldMap.get(name);
            // An unknown name maps to 0, which is not a valid tag; for example "param2" gives 3
            // and "other" gives 0.
            return number == null ? 0 : number.intValue();
        }

    }


}
