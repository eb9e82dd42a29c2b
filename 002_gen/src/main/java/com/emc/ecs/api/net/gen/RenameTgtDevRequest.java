/*
 * Carries a rename request made of a DevKey and a new name, as a protostuff message that also goes
 * through Java object serialization. Values come from the two-argument constructor or from chained
 * setters. The nested schema writes tgtDevKey as field 1 and newName as field 2, and reads those
 * numbers back into an existing instance. Both fields are required: isInitialized is false and
 * writeTo throws UninitializedMessageException while either is null. readExternal and
 * writeExternal route through the same SCHEMA, so both serialization paths share one wire layout.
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

public class RenameTgtDevRequest implements Request, Externalizable, Message<RenameTgtDevRequest>
{

    public static Schema<RenameTgtDevRequest> getSchema()
    {
        return SCHEMA;
    }

    public static RenameTgtDevRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Single shared instance with both fields null; because the setters mutate and return this,
     * changing it affects every caller of getDefaultInstance.
     */
    static final RenameTgtDevRequest DEFAULT_INSTANCE = new RenameTgtDevRequest();

    DevKey tgtDevKey;
    String newName;

    public RenameTgtDevRequest()
    {
        
    }

    public RenameTgtDevRequest(
            DevKey tgtDevKey,
            String newName
    )
    {
        this.tgtDevKey = tgtDevKey;
        this.newName = newName;
    }

    // getters and setters

    // tgtDevKey

    public DevKey getTgtDevKey()
    {
        return tgtDevKey;
    }


    public RenameTgtDevRequest setTgtDevKey(DevKey tgtDevKey)
    {
        this.tgtDevKey = tgtDevKey;
        return this;
    }

    // newName

    public String getNewName()
    {
        return newName;
    }


    public RenameTgtDevRequest setNewName(String newName)
    {
        this.newName = newName;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed message in graph form and merges it into this object, so fields
        // missing from the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes this object length-prefixed through SCHEMA, so it throws
        // UninitializedMessageException when tgtDevKey or newName is null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<RenameTgtDevRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<RenameTgtDevRequest> SCHEMA = new RenameTgtDevRequestSchema();

    public static class RenameTgtDevRequestSchema implements Schema<RenameTgtDevRequest>
    {

        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public RenameTgtDevRequestSchema()
        {
            fieldMap.put("tgtDevKey", 1);
            fieldMap.put("newName", 2);
        }

        public RenameTgtDevRequest newMessage()
        {
            return new RenameTgtDevRequest();
        }

        public Class<RenameTgtDevRequest> typeClass()
        {
            return RenameTgtDevRequest.class;
        }

        public String messageName()
        {
            return RenameTgtDevRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return RenameTgtDevRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> existingSchema)
        {
            return existingSchema;
        }

        protected <T> void onMerge(T o, Object fieldId, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(RenameTgtDevRequest message)
        {
            return message.tgtDevKey != null && message.newName != null;
        }

        public void mergeFrom(Input input, RenameTgtDevRequest message) throws IOException
        {
            // readFieldNumber gives the next field tag and 0 at the end of the message, so the
            // loop only ends through the case 0 return.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        
                        // Merges into the key already held instead of replacing it, so repeated
                        // field 1 entries combine into one DevKey.
                        message.tgtDevKey = (DevKey)input.mergeObject(message.tgtDevKey, DevKey.getSchema());
                        break;

                    case 2:
                        
                        // A later field 2 overwrites an earlier one; the last name read wins.
                        String newNameMergedValue = input.readString();
                        onMerge(message, number, message.newName, newNameMergedValue);
                        message.newName = newNameMergedValue;
                        break;

                    default:
                        // Tags other than 1 and 2 go back to the input to be skipped, so extra
                        // fields do not stop parsing.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, RenameTgtDevRequest message) throws IOException
        {
            if(message.tgtDevKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.tgtDevKey, DevKey.getSchema(), false);

            // The checks run per field, so when only newName is null, field 1 has already gone to
            // output before this exception.
            if(message.newName == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.newName, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtDevKey";
                case 2: return "newName";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name not in fieldMap gives 0, the same value that marks end of message, e.g.
            // "newName" gives 2 and "other" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
