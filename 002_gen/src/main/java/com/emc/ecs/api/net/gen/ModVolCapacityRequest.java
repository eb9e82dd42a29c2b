/*
 * Carries a volume key and a new capacity in megabytes, and converts both to and from protostuff
 * messages through the nested schema held in SCHEMA. Java serialization and cachedSchema both go
 * through that one schema object, so its field numbers (1 for the key, 2 for the capacity) define
 * the encoded form. Both fields are required: writeTo refuses to encode while either is null, and
 * isInitialized reports the same condition.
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

/**Modify volume capacity.*/
public class ModVolCapacityRequest 
implements Request, Externalizable, Message<ModVolCapacityRequest>
{

    public static Schema<ModVolCapacityRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ModVolCapacityRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance whose fields both stay null, so the schema reports it as not
     * initialized and would refuse to write it.
     */
    static final ModVolCapacityRequest DEFAULT_INSTANCE = new ModVolCapacityRequest();

    
    /**
     * Encoded as nested field 1 through VolumeKey.getSchema(); null until set.
     */
    VolumeKey volKey;
    Integer newCapacityMB;

    public ModVolCapacityRequest()
    {
        
    }

    public ModVolCapacityRequest(
        VolumeKey volKey,
        Integer newCapacityMB
    )
    {
        this.volKey = volKey;
        this.newCapacityMB = newCapacityMB;
    }

    // getters and setters

    // volKey

    public VolumeKey getVolKey()
    {
        return volKey;
    }

    /**
     * Returns this so calls chain, as in new
     * ModVolCapacityRequest().setVolKey(k).setNewCapacityMB(2048).
     */
    public ModVolCapacityRequest setVolKey(VolumeKey volKey)
    {
        this.volKey = volKey;
        return this;
    }

    // newCapacityMB

    public Integer getNewCapacityMB()
    {
        return newCapacityMB;
    }

    public ModVolCapacityRequest setNewCapacityMB(Integer newCapacityMB)
    {
        this.newCapacityMB = newCapacityMB;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message into this object, so fields absent from the stream
        // keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Goes through the schema's writeTo, so a null field surfaces here as
        // UninitializedMessageException.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ModVolCapacityRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ModVolCapacityRequest> SCHEMA = new ModVolCapacityRequestSchema();

    public static class ModVolCapacityRequestSchema 
    implements Schema<ModVolCapacityRequest>
    {

        /**
         * Name-to-number lookup for getFieldNumber; its numbers must match those used in
         * mergeFrom, writeTo and getFieldName.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ModVolCapacityRequestSchema()
        {
            fieldMap.put("volKey", 1);
            fieldMap.put("newCapacityMB", 2);
        }

        public ModVolCapacityRequest newMessage()
        {
            return new ModVolCapacityRequest();
        }

        public Class<ModVolCapacityRequest> typeClass()
        {
            return ModVolCapacityRequest.class;
        }

        public String messageName()
        {
            return ModVolCapacityRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ModVolCapacityRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> refSchema)
        {
            return refSchema;
        }

        /**
         * Called just before the capacity is replaced during a merge, with old and new values; it
         * does nothing here.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T ptr, Object key, Object oldvalue, Object newvalue)
        {
        }

        public boolean isInitialized(ModVolCapacityRequest obj)
        {
            return obj.volKey != null
                && obj.newCapacityMB != null;
        }

        public void mergeFrom(Input input, ModVolCapacityRequest obj) throws IOException
        {
            // Reads numbers until the input reports 0, which ends the message; each other number
            // is handled once per occurrence.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passing the current key lets mergeObject merge into an existing key
                        // instead of starting from nothing.
                        obj.volKey = input.mergeObject(obj.volKey, VolumeKey.getSchema());

                        break;
                    case 2:
                        // If field 2 appears more than once, each read overwrites the last, so the
                        // final occurrence wins.
                        Integer newCapacityMBNew = input.readInt32();
                        onMerge(obj, number, obj.newCapacityMB, newCapacityMBNew);
                        obj.newCapacityMB = newCapacityMBNew;
                        break;
                    default:
                        // Numbers other than 1 and 2 go to the input's unknown-field handling
                        // rather than ending the loop.
                        input.handleUnknownField(number, this);
                }   
            }
           
        }


        public void writeTo(Output output, ModVolCapacityRequest obj) throws IOException
        {
            // The key is checked and written before the capacity is checked, so a null capacity
            // throws after field 1 has already reached the output.
            if(obj.volKey == null)
                throw new UninitializedMessageException(obj);
            output.writeObject(1, obj.volKey, VolumeKey.getSchema(), false);

            if(obj.newCapacityMB == null)
                throw new UninitializedMessageException(obj);
            output.writeInt32(2, obj.newCapacityMB, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "volKey";
                case 2: return "newCapacityMB";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, the same number mergeFrom treats as the end of a message; for
            // example "newCapacityMB" gives 2 and "capacity" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }


}
