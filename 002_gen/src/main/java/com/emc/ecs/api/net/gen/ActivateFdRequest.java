/*
 * Defines a request message with two required fields, a fault-domain key (field 1) and a force
 * flag (field 2), along with its protostuff schema. The shared SCHEMA drives Java serialization
 * through GraphIOUtil in writeExternal and readExternal, and protostuff encoding through writeTo
 * and mergeFrom. Both fields must be non-null before writing, and isInitialized reports that same
 * condition. The flag is a Boolean object, so null means "not set" and is different from false.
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

public class ActivateFdRequest implements Request, Externalizable, Message<ActivateFdRequest>
{

    public static Schema<ActivateFdRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ActivateFdRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance. Setters change objects in place, so it must not be
     * changed.
     */
    static final ActivateFdRequest DEFAULT_INSTANCE = new ActivateFdRequest();

    FDKey fdKey;
    /**
     * Boxed so that "unset" (null) can be told apart from false. Null makes the message
     * uninitialized.
     */
    Boolean forceActivate;

    public ActivateFdRequest()
    {
        
    }
    
    /**
     * Setting both fields here yields a message that writeTo accepts, provided neither argument is
     * null.
     */
    public ActivateFdRequest(
            final FDKey fdKey,
            final Boolean forceActivate)
    {
        this.fdKey = fdKey;
        this.forceActivate = forceActivate;
    }

    // getters and setters

    public FDKey getFdKey()
    {
        return fdKey;
    }

    public ActivateFdRequest setFdKey(FDKey fdKey)
    {
        this.fdKey = fdKey;
        return this;
    }

    public Boolean getForceActivate()
    {
        return forceActivate;
    }

    /**
     * Returns this for chaining, for example new
     * ActivateFdRequest().setFdKey(k).setForceActivate(false).
     */
    public ActivateFdRequest setForceActivate(Boolean forceActivate)
    {
        this.forceActivate = forceActivate;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the stream into this object rather than building a fresh one.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ActivateFdRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ActivateFdRequest> SCHEMA = new ActivateFdRequestSchema();

    static public class ActivateFdRequestSchema implements Schema<ActivateFdRequest>
    {
    
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        
        public ActivateFdRequestSchema()
        {
            fieldMap.put("fdKey", 1);
            fieldMap.put("forceActivate", 2);
        }
    
        public ActivateFdRequest newMessage()
        {
            return new ActivateFdRequest();
        }
    
        public Class<ActivateFdRequest> typeClass()
        {
            return ActivateFdRequest.class;
        }
    
        public String messageName()
        {
            return ActivateFdRequest.class.getSimpleName();
        }
    
        public String messageFullName()
        {
            return ActivateFdRequest.class.getName();
        }
    
        public <T> Schema<T> getReferenceSchema(Schema<T> cyclicReference)
        {
            return cyclicReference;
        }
    
        protected <T> void onMerge(T msg, Object fieldNumber, Object oldValue, Object newValue)
        {
            
        }
    
        public boolean isInitialized(ActivateFdRequest message)
        {
            // True only when both required fields are non-null. For example, fdKey set and
            // forceActivate null gives false.
            return
                message.fdKey != null &&
                message.forceActivate != null;
        }
        
        public void mergeFrom(Input input, ActivateFdRequest message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which is the only exit from
            // this loop.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject merges a repeated field 1 into the FDKey already held.
                        message.fdKey = (FDKey) input.mergeObject(message.fdKey, FDKey.getSchema());
                        break;
    
                    case 2:
                        final Boolean forceActivate = input.readBool();
                        // Reports the old and new flag values to onMerge before overwriting. The
                        // hook is empty here and is not called for the fdKey field.
                        onMerge(message, number, message.forceActivate, forceActivate);
                        message.forceActivate = forceActivate;
                        break;
        
                    default:
                        
                        // Unknown field numbers are skipped by the input rather than failing the
                        // read.
                        input.handleUnknownField(number, this);
                        break;
                }
            }
        }
    
    
        public void writeTo(Output output, ActivateFdRequest message) throws IOException
        {
            
            // Fields are checked in order as they are written, so a null forceActivate throws only
            // after field 1 has already gone to the output.
            if(message.fdKey == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.fdKey, FDKey.getSchema(), false);
    
            if(message.forceActivate == null)
                throw new UninitializedMessageException(message);
            output.writeBool(2, message.forceActivate, false);
        }
    
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "fdKey";
                case 2: return "forceActivate";
                default: return null;
            }
        }
    
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name gives 0; "fdKey" gives 1 and "forceActivate" gives 2.
            return number == null ? 0 : number.intValue();
        }
        
    }
}
