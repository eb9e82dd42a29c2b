/*
 * Carries a snapshot key, typed as VolumeKey, and a disposable flag, and converts them to and from
 * protostuff messages through the nested schema held in SCHEMA. The key is nested field 1, encoded
 * with VolumeKey.getSchema(), and the flag is bool field 2. Both are required: writeTo throws
 * UninitializedMessageException when either is null, and isInitialized checks the same pair. Java
 * serialization and cachedSchema share that schema.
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

/**Modify snapshot state (such as disposable)*/
public class ModifySnapshotRequest 
implements Request, Externalizable, Message<ModifySnapshotRequest>
{

    public static Schema<ModifySnapshotRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ModifySnapshotRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with both fields null; isInitialized is false for it.
     */
    static final ModifySnapshotRequest DEFAULT_INSTANCE = new ModifySnapshotRequest();

    
    VolumeKey snapKey;
    /**
     * Null means unset, which writeTo rejects, so a request meaning "not disposable" must set
     * false explicitly.
     */
    Boolean disposable;

    public ModifySnapshotRequest()
    {
        
    }

    /**
     * Either argument may be null; nothing is checked until isInitialized or writeTo.
     */
    public ModifySnapshotRequest(
        VolumeKey snapKey,
        Boolean disposable
    )
    {
        this.snapKey = snapKey;
        this.disposable = disposable;
    }

    // getters and setters

    // snapKey

    public VolumeKey getSnapKey()
    {
        return snapKey;
    }

    public ModifySnapshotRequest setSnapKey(VolumeKey snapKey)
    {
        this.snapKey = snapKey;
        return this;
    }

    // disposable

    public Boolean getDisposable()
    {
        return disposable;
    }

    /**
     * Returns this so calls chain, as in new
     * ModifySnapshotRequest().setSnapKey(k).setDisposable(true).
     */
    public ModifySnapshotRequest setDisposable(Boolean disposable)
    {
        this.disposable = disposable;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message into this object; fields missing from the stream keep
        // their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ModifySnapshotRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ModifySnapshotRequest> SCHEMA = new ModifySnapshotRequestSchema();

    public static class ModifySnapshotRequestSchema 
    implements Schema<ModifySnapshotRequest>
    {

        /**
         * Lookup for getFieldNumber; its numbers must match those in mergeFrom, writeTo and
         * getFieldName.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ModifySnapshotRequestSchema()
        {
            fieldMap.put("snapKey", 1);
            fieldMap.put("disposable", 2);
        }

        public ModifySnapshotRequest newMessage()
        {
            return new ModifySnapshotRequest();
        }

        public Class<ModifySnapshotRequest> typeClass()
        {
            return ModifySnapshotRequest.class;
        }

        public String messageName()
        {
            return ModifySnapshotRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ModifySnapshotRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> refSchema)
        {
            return refSchema;
        }

        /**
         * Receives the old and new flag just before the flag is replaced; it does nothing here.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T ptr, Object key, Object oldvalue, Object newvalue)
        {
        }

        public boolean isInitialized(ModifySnapshotRequest obj)
        {
            return obj.snapKey != null
                && obj.disposable != null;
        }

        public void mergeFrom(Input input, ModifySnapshotRequest obj) throws IOException
        {
            // Stops when the input reports 0; each other field number is handled once per
            // occurrence.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passing the current key lets mergeObject merge into an existing key
                        // rather than start from nothing.
                        obj.snapKey = input.mergeObject(obj.snapKey, VolumeKey.getSchema());

                        break;
                    case 2:
                        // readBool returns a primitive, so a decoded flag is never null; a
                        // repeated field 2 overwrites the earlier value.
                        Boolean disposableNew = input.readBool();
                        onMerge(obj, number, obj.disposable, disposableNew);
                        obj.disposable = disposableNew;
                        break;
                    default:
                        // Numbers other than 1 and 2 go to the input's unknown-field handling.
                        input.handleUnknownField(number, this);
                }   
            }
           
        }


        public void writeTo(Output output, ModifySnapshotRequest obj) throws IOException
        {
            // The key is written before the flag is checked, so a null flag throws after field 1
            // is already in the output.
            if(obj.snapKey == null)
                throw new UninitializedMessageException(obj);
            output.writeObject(1, obj.snapKey, VolumeKey.getSchema(), false);

            if(obj.disposable == null)
                throw new UninitializedMessageException(obj);
            output.writeBool(2, obj.disposable, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "snapKey";
                case 2: return "disposable";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // "disposable" gives 2 and an unknown name gives 0, the same value mergeFrom treats as
            // the end of a message.
            return number == null ? 0 : number.intValue();
        }
    }


}
