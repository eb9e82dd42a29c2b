/*
 * Carries a request to rename what a TgtKey identifies, encoded as a protostuff message that can
 * also pass through Java serialization. Callers fill it through the constructor or chained
 * setters. The nested schema maps tgtKey to field 1 and newName to field 2 for both writing and
 * reading. Both fields must be set: writeTo throws UninitializedMessageException and isInitialized
 * returns false when either is null. readExternal and writeExternal reuse SCHEMA through
 * GraphIOUtil.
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

public class RenameTgtRequest implements Request, Externalizable, Message<RenameTgtRequest>
{

    public static Schema<RenameTgtRequest> getSchema()
    {
        return SCHEMA;
    }

    public static RenameTgtRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance whose fields stay null unless a caller mutates it through the setters.
     */
    static final RenameTgtRequest DEFAULT_INSTANCE = new RenameTgtRequest();

    TgtKey tgtKey;
    String newName;

    public RenameTgtRequest()
    {
        
    }

    public RenameTgtRequest(
            TgtKey tgtKey,
            String newName
    )
    {
        this.tgtKey = tgtKey;
        this.newName = newName;
    }

    // getters and setters

    // tgtKey

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }


    /**
     * Returns this, so calls chain, e.g. new RenameTgtRequest().setTgtKey(k).setNewName("x").
     */
    public RenameTgtRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    // newName

    public String getNewName()
    {
        return newName;
    }


    public RenameTgtRequest setNewName(String newName)
    {
        this.newName = newName;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed graph-form message into this object rather than building a new
        // one.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<RenameTgtRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<RenameTgtRequest> SCHEMA = new RenameTgtRequestSchema();

    public static class RenameTgtRequestSchema implements Schema<RenameTgtRequest>
    {

        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public RenameTgtRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
            fieldMap.put("newName", 2);
        }

        public RenameTgtRequest newMessage()
        {
            return new RenameTgtRequest();
        }

        public Class<RenameTgtRequest> typeClass()
        {
            return RenameTgtRequest.class;
        }

        public String messageName()
        {
            return RenameTgtRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return RenameTgtRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> existingSchema)
        {
            return existingSchema;
        }

        /**
         * Receives the old and new name just before mergeFrom assigns it; its body is empty, so it
         * has no effect here.
         */
        protected <T> void onMerge(T o, Object fieldId, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(RenameTgtRequest message)
        {
            return message.tgtKey != null && message.newName != null;
        }

        public void mergeFrom(Input input, RenameTgtRequest message) throws IOException
        {
            // Each pass reads one tag; tag 0 means the message has ended and returns from the
            // loop.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        
                        // mergeObject is given the current tgtKey, so a second field 1 adds to the
                        // existing key instead of starting afresh.
                        message.tgtKey = (TgtKey)input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;

                    case 2:
                        
                        // Repeated field 2 entries overwrite each other; only the last name is
                        // kept.
                        String newNameMergedValue = input.readString();
                        onMerge(message, number, message.newName, newNameMergedValue);
                        message.newName = newNameMergedValue;
                        break;

                    default:
                        // Unrecognised tags are skipped through the input.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, RenameTgtRequest message) throws IOException
        {
            if(message.tgtKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

            // Field 1 is written before this check, so a null newName throws after partial output.
            if(message.newName == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.newName, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "newName";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for names absent from fieldMap, e.g. "tgtKey" gives 1 and "name" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
