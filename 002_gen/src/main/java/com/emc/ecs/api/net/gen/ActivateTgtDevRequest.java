/*
 * Defines a request message with three optional fields (a target key, a device key and an
 * activate-all flag), along with its protostuff schema. Java serialization runs through
 * writeExternal and readExternal, which pass the shared SCHEMA to GraphIOUtil's length-delimited
 * read and write. The nested schema reads and writes the individual fields. No field is required:
 * isInitialized is always true, and writeTo leaves out any field that is null, so an empty message
 * writes no fields.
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
import java.util.HashMap;

public class ActivateTgtDevRequest implements Request, Externalizable, Message<ActivateTgtDevRequest>
{

    public static Schema<ActivateTgtDevRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ActivateTgtDevRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance, built with the implicit no-argument constructor,
     * which is the only constructor. Setters change objects in place, so it must not be changed.
     */
    static final ActivateTgtDevRequest DEFAULT_INSTANCE = new ActivateTgtDevRequest();

    TgtKey tgtKey;
    DevKey tgtDevKey;
    /**
     * Boxed so that an unset flag (null) is left out when writing, while an explicit false is
     * written.
     */
    Boolean activateAll;

    // getters and setters

    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    public ActivateTgtDevRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }

    public DevKey getTgtDevKey()
    {
        return tgtDevKey;
    }

    public ActivateTgtDevRequest setTgtDevKey(DevKey tgtDevKey)
    {
        this.tgtDevKey = tgtDevKey;
        return this;
    }

    public Boolean getActivateAll()
    {
        return activateAll;
    }

    /**
     * Each setter returns this so several fields can be set in one chained expression.
     */
    public ActivateTgtDevRequest setActivateAll(Boolean activateAll)
    {
        this.activateAll = activateAll;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads into this existing object, so a field missing from the stream keeps whatever value
        // it had before.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ActivateTgtDevRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ActivateTgtDevRequest> SCHEMA = new ActivateTgtDevRequestSchema();

    static public class ActivateTgtDevRequestSchema implements Schema<ActivateTgtDevRequest>
    {
    
        /**
         * Name-to-number table for getFieldNumber, with numbers 1 to 3. It must be kept in step
         * with getFieldName and with the case labels in mergeFrom and writeTo.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        
        public ActivateTgtDevRequestSchema()
        {
            fieldMap.put("tgtKey", 1);
            fieldMap.put("tgtDevKey", 2);
            fieldMap.put("activateAll", 3);
        }
    
        public ActivateTgtDevRequest newMessage()
        {
            return new ActivateTgtDevRequest();
        }
    
        public Class<ActivateTgtDevRequest> typeClass()
        {
            return ActivateTgtDevRequest.class;
        }
    
        public String messageName()
        {
            return ActivateTgtDevRequest.class.getSimpleName();
        }
    
        public String messageFullName()
        {
            return ActivateTgtDevRequest.class.getName();
        }
    
        public <T> Schema<T> getReferenceSchema(Schema<T> cyclicReference)
        {
            return cyclicReference;
        }
    
        protected <T> void onMerge(T msg, Object fieldNumber, Object oldValue, Object newValue)
        {
            
        }
    
        public boolean isInitialized(ActivateTgtDevRequest message)
        {
            // Every field is optional, so any instance counts as initialized, including one with
            // all fields null.
            return
                true;
        }
        
        public void mergeFrom(Input input, ActivateTgtDevRequest message) throws IOException
        {
            // Reads tags until readFieldNumber returns 0 at the end of the message. Fields may
            // arrive in any order, because each number is handled on its own.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        message.tgtKey = (TgtKey) input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
    
                    case 2:
                        // Passing the current tgtDevKey lets a repeated field 2 merge into it
                        // rather than replace it.
                        message.tgtDevKey = (DevKey) input.mergeObject(message.tgtDevKey, DevKey.getSchema());
                        break;
    
                    case 3:
                        final Boolean activateAll = input.readBool();
                        // Gives the old and new flag values to the onMerge hook, which is empty
                        // here, before storing the new value.
                        onMerge(message, number, message.activateAll, activateAll);
                        message.activateAll = activateAll;
                        break;
        
                    default:
                        
                        // Unknown numbers are skipped by the input, so a stream with extra fields
                        // still decodes.
                        input.handleUnknownField(number, this);
                        break;
                }
            }
        }
    
    
        public void writeTo(Output output, ActivateTgtDevRequest message) throws IOException
        {
            // Each field is written only when it is non-null. With only activateAll set, the
            // output holds just field 3.
            if(message.tgtKey != null)
                output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);
    
            if(message.tgtDevKey != null)
                output.writeObject(2, message.tgtDevKey, DevKey.getSchema(), false);
    
            if(message.activateAll != null)
                output.writeBool(3, message.activateAll, false);
        }
    
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "tgtDevKey";
                case 3: return "activateAll";
                default: return null;
            }
        }
    
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name gives 0; for example, "fdKey" gives 0 here.
            return number == null ? 0 : number.intValue();
        }
        
    }
}
