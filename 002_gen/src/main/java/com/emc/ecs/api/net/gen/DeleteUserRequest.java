/*
 * Wraps one required userKey and serializes it with protostuff, nesting the key as a sub-message
 * that is encoded by UserKey's own schema. DeleteUserRequestSchema writes field 1 and fails when
 * the key is null. mergeFrom reads the key back by merging into any existing one. readExternal and
 * writeExternal reuse the same schema through GraphIOUtil.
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

public class DeleteUserRequest implements Request, Externalizable, Message<DeleteUserRequest> {


    public static Schema<DeleteUserRequest> getSchema() {
        return SCHEMA;
    }


    public static DeleteUserRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance whose userKey is null, so writing it throws UninitializedMessageException;
     * setUserKey on it changes it for every caller.
     */
    static final DeleteUserRequest DEFAULT_INSTANCE = new DeleteUserRequest();


    //FIELDS

    UserKey userKey;

    /**
     * Needed by Externalizable to create the object before readExternal, and by newMessage.
     */
    public DeleteUserRequest() {

    }


    public DeleteUserRequest(com.emc.ecs.api.net.gen.UserKey userKey) {
        this.userKey = userKey;
    }

    // getters & setters for field: userKey

    public com.emc.ecs.api.net.gen.UserKey getUserKey() {
        return userKey;
    }


    public DeleteUserRequest setUserKey(com.emc.ecs.api.net.gen.UserKey userKey) {
        this.userKey = userKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException {
        // Merges into this instance rather than replacing it, so a key already set is combined
        // with the incoming one.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<DeleteUserRequest> cachedSchema() {
        return SCHEMA;
    }


    static final Schema<DeleteUserRequest> SCHEMA = new DeleteUserRequestSchema();

    static public class DeleteUserRequestSchema implements Schema<DeleteUserRequest> {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public DeleteUserRequestSchema() {
            fieldMap.put("userKey", 1);
        }

        public DeleteUserRequest newMessage() {
            return new DeleteUserRequest();
        }

        public Class<DeleteUserRequest> typeClass() {
            return DeleteUserRequest.class;
        }

        public String messageName() {
            return DeleteUserRequest.class.getSimpleName();
        }

        public String messageFullName() {
            return DeleteUserRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema) {
            return schema;
        }

        protected <T> void onMerge(final T message, final Object key, final Object oldValue, final Object newValue) {
        }

        public boolean isInitialized(DeleteUserRequest message) {
            return message.userKey != null;
        }

        public void mergeFrom(Input input, DeleteUserRequest message) throws IOException {
            for (int number = input.readFieldNumber(this); number != 0; number = input.readFieldNumber(this)) {
                switch (number) {
                    case 1: {
                        // mergeObject decodes the nested message into the current userKey using
                        // UserKey's schema; no onMerge call is made for this field.
                        message.userKey = (com.emc.ecs.api.net.gen.UserKey) input.mergeObject(message.userKey, com.emc.ecs.api.net.gen.UserKey.getSchema());
                        break;
                    }
                    default:
                        // Any other tag is handed to the input's unknown-field handling instead of
                        // failing the read.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, DeleteUserRequest message) throws IOException {
            // A null key throws before anything is written. The key is written with UserKey's
            // schema, which matches how mergeFrom decodes it.
            if (message.userKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.userKey, com.emc.ecs.api.net.gen.UserKey.getSchema(), false);

        }

        public String getFieldName(int number) {
            switch (number) {
                case 1:
                    return "userKey";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name) {
            final Integer number = fieldMap.get(name);
            // Returns 1 for "userKey" and 0 for any other name.
            return number == null ? 0 : number.intValue();
        }

    }


}
