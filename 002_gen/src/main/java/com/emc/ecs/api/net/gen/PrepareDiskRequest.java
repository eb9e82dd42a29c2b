/*
 * Request message carrying one required disk name, serialized by protostuff as string field 1. The
 * nested schema's isInitialized and writeTo both require a non-null diskName. A message built with
 * the no-arg constructor therefore needs setDiskName before it is written. mergeFrom keeps the
 * last field-1 string it reads and passes other fields to the input's unknown-field handler.
 * readExternal and writeExternal use the same SCHEMA for Java serialization.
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

public class PrepareDiskRequest implements Request, Externalizable, Message<PrepareDiskRequest>
{


    public static Schema<PrepareDiskRequest> getSchema()
    {
        return SCHEMA;
    }

    public static PrepareDiskRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance whose diskName is null. It fails isInitialized, and writing it throws.
     */
    static final PrepareDiskRequest DEFAULT_INSTANCE = new PrepareDiskRequest();

    
    String diskName;
    

    public PrepareDiskRequest()
    {
        
    }

    /**
     * Fills the required field at construction. Passing null leaves a message that writeTo
     * rejects.
     */
    public PrepareDiskRequest(
            String diskName
            )
    {
        this.diskName = diskName;
    }
    
    // getters and setters

    // diskName

    public String getDiskName()
    {
        return diskName;
    }


    /**
     * Returns this so calls can be chained. Setting null makes the message fail isInitialized
     * again.
     */
    public PrepareDiskRequest setDiskName(String diskName)
    {
        this.diskName = diskName;
        return this;
    }
    
    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this instance: a diskName in the stream replaces the current one, while a
        // stream without field 1 leaves it unchanged.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    @Override
    public Schema<PrepareDiskRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<PrepareDiskRequest> SCHEMA = new PrepareDiskRequestSchema();
    
    // schema methods

    public static class PrepareDiskRequestSchema implements Schema<PrepareDiskRequest>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public PrepareDiskRequestSchema()
        {
            fieldMap.put("diskName", 1);
        }

        @Override
        public PrepareDiskRequest newMessage()
        {
            return new PrepareDiskRequest();
        }

        @Override
        public Class<PrepareDiskRequest> typeClass()
        {
            return PrepareDiskRequest.class;
        }
        
        @Override
        public String messageName()
        {
            return PrepareDiskRequest.class.getSimpleName();
        }
        
        @Override
        public String messageFullName()
        {
            return PrepareDiskRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook invoked before a scalar field is overwritten during merge
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        @Override
        public boolean isInitialized(PrepareDiskRequest message)
        {
            return 
                message.diskName != null 
            ;
        }
        
        @Override
        public void mergeFrom(Input input, PrepareDiskRequest message) throws IOException
        {
            // Reads until field number 0 marks the end. If field 1 appears twice, the later string
            // wins.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        String diskName = input.readString();
                        // The hook sees the previous and new name before the overwrite. It is a
                        // no-op here but can be overridden by a schema subclass.
                        onMerge(message, number, message.diskName, diskName);
                        message.diskName = diskName;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        @Override
        public void writeTo(Output output, PrepareDiskRequest message) throws IOException
        {
            // Checked before anything is written, so an incomplete request raises
            // UninitializedMessageException with no partial output.
            if(message.diskName == null)
                throw new UninitializedMessageException(message);
            output.writeString(1, message.diskName, false);
        }
        
        @Override
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "diskName";
                default: return null;
            }
        }
        
        @Override
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, which is not a field number of this message.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
