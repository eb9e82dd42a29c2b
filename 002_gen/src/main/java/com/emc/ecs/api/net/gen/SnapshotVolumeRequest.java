/*
 * Carries a list of SnapshotDef entries as a Request and encodes it as protostuff repeated field
 * 1. The list is created lazily, either by addSnapDefs or by mergeFrom, and each wire occurrence
 * of field 1 becomes one new list element. writeTo emits one field-1 entry per non-null element.
 * There are no required fields, so a null or empty list encodes to nothing and the message still
 * counts as initialized.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  Snapshot Volume Request
 */
public class SnapshotVolumeRequest implements Request, Externalizable, Message<SnapshotVolumeRequest>
{

    public static Schema<SnapshotVolumeRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SnapshotVolumeRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * A shared empty instance whose list is null; getDefaultInstance returns this same object.
     */
    static final SnapshotVolumeRequest DEFAULT_INSTANCE = new SnapshotVolumeRequest();

    
    /**
     * Null until a first element is added or a list is set; the accessors below treat null as
     * empty.
     */
    List<SnapshotDef> snapDefs;
    

    public SnapshotVolumeRequest()
    {
        
    }

    // getters and setters

    // snapDefs

    public List<SnapshotDef> getSnapDefsList()
    {
        // Returns the field itself, or null if no list exists yet, so changes to the returned list
        // change this request.
        return snapDefs;
    }

    
    public SnapshotVolumeRequest setSnapDefsList(List<SnapshotDef> snapDefs)
    {
        this.snapDefs = snapDefs;
        return this;
    }

    // snapDefs

    public SnapshotDef getSnapDefs(int index)
    {
        // With no list, this returns null for any index; with a list, an out-of-range index fails
        // inside List.get.
        return snapDefs == null ? null : snapDefs.get(index);
    }

    public int getSnapDefsCount()
    {
        // Gives 0 both for a null list and for an empty one.
        return snapDefs == null ? 0 : snapDefs.size();
    }

    public SnapshotVolumeRequest addSnapDefs(SnapshotDef snapDefs)
    {
        // Creates the list on first use, so a fresh request with one add holds a list of size 1.
        if(this.snapDefs == null)
            this.snapDefs = new ArrayList<SnapshotDef>();
        this.snapDefs.add(snapDefs);
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message into this instance; decoded entries are appended to
        // any existing list.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SnapshotVolumeRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SnapshotVolumeRequest> SCHEMA = new SnapshotVolumeRequestSchema();

    public static class SnapshotVolumeRequestSchema implements Schema<SnapshotVolumeRequest>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        {
            
            fieldMap.put("snapDefs", 1);
            
        }

        public SnapshotVolumeRequestSchema()
        {
        }

        public SnapshotVolumeRequest newMessage()
        {
            return new SnapshotVolumeRequest();
        }

        public Class<SnapshotVolumeRequest> typeClass()
        {
            return SnapshotVolumeRequest.class;
        }

        public String messageName()
        {
            return SnapshotVolumeRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SnapshotVolumeRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {

        }

        /**
         * Repeateds do not have required rules.
         */
        public boolean isInitialized(SnapshotVolumeRequest message)
        {
            // Nothing is checked, not even the SnapshotDef elements; a missing srcVolKey in an
            // element surfaces only when SnapshotDefSchema.writeTo runs for it.
            return true;
        }

        public void mergeFrom(Input input, SnapshotVolumeRequest message) throws IOException
        {
            // Loops over field numbers until readFieldNumber returns 0.
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                    case 0:
                        // eof
                        return;

                    case 1:

                        {
                            // The list may still be null here, so it is created before the first
                            // append.
                            if(message.snapDefs == null)
                                message.snapDefs = new ArrayList<SnapshotDef>();
                            // Passing null makes each occurrence build a fresh SnapshotDef, so two
                            // field-1 entries on the wire add two elements after any existing
                            // ones.
                            message.snapDefs.add(input.mergeObject(null, SnapshotDef.getSchema()));
                        }
                        break;

                    default:

                        // Unknown field numbers are skipped rather than failing the read.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, SnapshotVolumeRequest message) throws IOException
        {
            if(message.snapDefs != null)
            {
                // Null elements are skipped, so a list [a, null, b] is written as two entries and
                // reads back with two elements.
                for(SnapshotDef snapDefs : message.snapDefs)
                {
                    // The true flag passed below marks field 1 as repeated.
                    if(snapDefs != null)
                        output.writeObject(1, snapDefs, SnapshotDef.getSchema(), true);
                }
            }
        }

        public String getFieldName(int number)
        {
            switch (number)
            {
                case 1:
                    return "snapDefs";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, e.g. "snapDefs" gives 1 and "defs" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
