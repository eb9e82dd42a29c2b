/*
 * Carries a request to rename a volume identified by a VolumeKey, serialized with protostuff and
 * also through Java's Externalizable hooks. A caller sets volKey and newName, then the nested
 * schema writes them as fields 1 and 2 and reads them back the same way. Both are required:
 * isInitialized is false, and writeTo throws UninitializedMessageException, while either is null.
 * Java serialization delegates to the same SCHEMA via GraphIOUtil, so both paths produce one wire
 * format.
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

public class RenameVolRequest implements Request, Externalizable, Message<RenameVolRequest>
{

    public static Schema<RenameVolRequest> getSchema()
    {
        return SCHEMA;
    }

    public static RenameVolRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with null fields; any setter call on it changes it for all users.
     */
    static final RenameVolRequest DEFAULT_INSTANCE = new RenameVolRequest();

    VolumeKey volKey;
    String newName;

    public RenameVolRequest()
    {
        
    }

    /**
     * Stores both values as given; nulls are accepted here and only rejected later when writing.
     */
    public RenameVolRequest(
            VolumeKey volKey,
            String newName
    )
    {
        this.volKey = volKey;
        this.newName = newName;
    }

    // getters and setters

    // volKey

    public VolumeKey getVolKey()
    {
        return volKey;
    }


    public RenameVolRequest setVolKey(VolumeKey volKey)
    {
        this.volKey = volKey;
        return this;
    }

    // newName

    public String getNewName()
    {
        return newName;
    }


    public RenameVolRequest setNewName(String newName)
    {
        this.newName = newName;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed graph-form message into this instance; fields not present in
        // the stream are left untouched.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<RenameVolRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<RenameVolRequest> SCHEMA = new RenameVolRequestSchema();

    public static class RenameVolRequestSchema implements Schema<RenameVolRequest>
    {

        /**
         * Name-to-number table filled once by the constructor and read only by getFieldNumber.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public RenameVolRequestSchema()
        {
            fieldMap.put("volKey", 1);
            fieldMap.put("newName", 2);
        }

        public RenameVolRequest newMessage()
        {
            return new RenameVolRequest();
        }

        public Class<RenameVolRequest> typeClass()
        {
            return RenameVolRequest.class;
        }

        public String messageName()
        {
            return RenameVolRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return RenameVolRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> existingSchema)
        {
            return existingSchema;
        }

        protected <T> void onMerge(T o, Object fieldId, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(RenameVolRequest message)
        {
            return message.volKey != null && message.newName != null;
        }

        public void mergeFrom(Input input, RenameVolRequest message) throws IOException
        {
            // Loops over tags until readFieldNumber yields 0, the end-of-message marker.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        
                        // Passing the current volKey lets several field 1 entries merge into one
                        // key.
                        message.volKey = (VolumeKey)input.mergeObject(message.volKey, VolumeKey.getSchema());
                        break;

                    case 2:
                        
                        // A repeated field 2 replaces the earlier name, so the last one read wins.
                        String newNameMergedValue = input.readString();
                        onMerge(message, number, message.newName, newNameMergedValue);
                        message.newName = newNameMergedValue;
                        break;

                    default:
                        // Tags other than 1 and 2 are handed to the input to skip.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, RenameVolRequest message) throws IOException
        {
            if(message.volKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.volKey, VolumeKey.getSchema(), false);

            // volKey has already been written by this point, so a null newName throws after part
            // of the message is out.
            if(message.newName == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.newName, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "volKey";
                case 2: return "newName";
                // Any number other than 1 or 2 has no name.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0, e.g. "volKey" gives 1 and "size" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
