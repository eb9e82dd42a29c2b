/*
 * Carries a DRL change made of an optional nested TgtKey message, an optional Boolean setAll flag
 * and a DrlMode enum that must be set. The nested schema class encodes the three fields as tags 1
 * to 3 and decodes them back. Java serialization through readExternal and writeExternal runs
 * through that same schema. drlMode is the only required field: isInitialized checks only it, and
 * writeTo throws UninitializedMessageException when it is null. The target key is encoded with the
 * schema from TgtKey.getSchema(), so its layout is defined there.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.DrlMode;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

@SuppressWarnings("all")
public class SetDrlPropertiesRequest implements Request, Externalizable, Message<SetDrlPropertiesRequest>
{

    public static Schema<SetDrlPropertiesRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetDrlPropertiesRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with every field null, so it is not initialized and writing it with writeTo
     * throws; setting fields on it changes it for all callers.
     */
    static final SetDrlPropertiesRequest DEFAULT_INSTANCE = new SetDrlPropertiesRequest();

    
    TgtKey tgtKey;
    
    Boolean setAll;
    
    DrlMode drlMode;
    

    /**
     * Public no-arg form needed by Externalizable and by newMessage; it leaves drlMode null, so a
     * mode must be set before writing.
     */
    public SetDrlPropertiesRequest()
    {
        
    }

    /**
     * Sets only the required drlMode; tgtKey and setAll stay null and are left out when written.
     */
    public SetDrlPropertiesRequest(
        DrlMode drlMode
    )
    {
        this.drlMode = drlMode;
    }
    
    public TgtKey getTgtKey()
    {
        return tgtKey;
    }

    
    public SetDrlPropertiesRequest setTgtKey(TgtKey tgtKey)
    {
        this.tgtKey = tgtKey;
        return this;
    }
    
    public Boolean getSetAll()
    {
        return setAll;
    }

    
    public SetDrlPropertiesRequest setSetAll(Boolean setAll)
    {
        this.setAll = setAll;
        return this;
    }
    
    public DrlMode getDrlMode()
    {
        return drlMode;
    }

    
    public SetDrlPropertiesRequest setDrlMode(DrlMode drlMode)
    {
        this.drlMode = drlMode;
        return this;
    }
    
// java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the stream into this instance, so a tgtKey already present is merged into rather
        // than replaced.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

// message method

    public Schema<SetDrlPropertiesRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetDrlPropertiesRequest> SCHEMA = new SetDrlPropertiesRequestSchema();

    public static class SetDrlPropertiesRequestSchema implements Schema<SetDrlPropertiesRequest>
    {
    	final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
    	
    	public SetDrlPropertiesRequestSchema(){
    		fieldMap.put("tgtKey", 1);
    		fieldMap.put("setAll", 2);
    		fieldMap.put("drlMode", 3);
    	}

        public SetDrlPropertiesRequest newMessage()
        {
            return new SetDrlPropertiesRequest();
        }

        public Class<SetDrlPropertiesRequest> typeClass()
        {
            return SetDrlPropertiesRequest.class;
        }

        public String messageName()
        {
            return SetDrlPropertiesRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetDrlPropertiesRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object fieldKey, Object oldValue, Object newValue) {
        }

        public boolean isInitialized(SetDrlPropertiesRequest message)
        {
            return message.drlMode != null;
        }

        public void mergeFrom(Input input, SetDrlPropertiesRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                    	// mergeObject reads the nested message into the existing tgtKey, or into a
                    	// new one when it is null, using TgtKey's schema; unlike the scalar cases,
                    	// this path does not call onMerge.
                    	message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
                        break;
                    
                    case 2:
                    	Boolean setAll = input.readBool();
                    	onMerge(message, number, message.setAll, setAll);
                    	message.setAll = setAll;
                        break;
                    
                    case 3:
                    	// The wire carries the enum's number, and DrlMode.valueOf maps it back to
                    	// a constant; writeTo sends drlMode.number, so both ends must share one
                    	// numbering.
                    	DrlMode drlMode = DrlMode.valueOf(input.readEnum());
                    	onMerge(message, number, message.drlMode, drlMode);
                    	message.drlMode = drlMode;
                        break;
                    
                    default:
                        // Unknown tags go to the input's handler, so streams with extra fields
                        // still decode.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetDrlPropertiesRequest message) throws IOException
        {
            if(message.tgtKey != null)
                output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);
            
            if(message.setAll != null)
                output.writeBool(2, message.setAll, false);
            
            // This check runs after tags 1 and 2 are written, so when it throws, those fields may
            // already be in the output.
            if(message.drlMode == null)
                throw new UninitializedMessageException(message);
            output.writeEnum(3, message.drlMode.number, false);
            
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "tgtKey";
                case 2: return "setAll";
                case 3: return "drlMode";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
        	// Returns 0 for any name not in fieldMap; e.g. "drlMode" gives 3 and "mode" gives 0.
        	return fieldMap.get(name) == null ? 0 : fieldMap.get(name);
        }
    }
}
