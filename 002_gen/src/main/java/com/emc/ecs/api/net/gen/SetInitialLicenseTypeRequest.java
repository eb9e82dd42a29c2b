/*
 * Carries one optional InitialLicenseType enum and encodes it as tag 1, which holds the enum's
 * number. writeTo leaves the tag out when the value is null, and mergeFrom turns the number back
 * into a constant with InitialLicenseType.valueOf. Because the field is optional, isInitialized
 * always returns true. readExternal and writeExternal send Java serialization through the same
 * shared schema.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.gen.InitialLicenseType;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

@SuppressWarnings("all")
public class SetInitialLicenseTypeRequest implements Request, Externalizable, Message<SetInitialLicenseTypeRequest>
{

    public static Schema<SetInitialLicenseTypeRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetInitialLicenseTypeRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with licenseType null, so it writes as an empty message; setting a type on
     * it changes it for every caller.
     */
    static final SetInitialLicenseTypeRequest DEFAULT_INSTANCE = new SetInitialLicenseTypeRequest();

    
    InitialLicenseType licenseType;
    

    /**
     * Needed by Externalizable and by newMessage; licenseType stays null until it is set or read.
     */
    public SetInitialLicenseTypeRequest()
    {
        
    }

    
    public InitialLicenseType getLicenseType()
    {
        return licenseType;
    }

    
    /**
     * Returns this for chaining; null means the field is not written.
     */
    public SetInitialLicenseTypeRequest setLicenseType(InitialLicenseType licenseType)
    {
        this.licenseType = licenseType;
        return this;
    }
    
// java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this, so a type already set survives when the stream lacks tag 1.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

// message method

    public Schema<SetInitialLicenseTypeRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetInitialLicenseTypeRequest> SCHEMA = new SetInitialLicenseTypeRequestSchema();

    public static class SetInitialLicenseTypeRequestSchema implements Schema<SetInitialLicenseTypeRequest>
    {
    	final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
    	
    	public SetInitialLicenseTypeRequestSchema(){
    		fieldMap.put("licenseType", 1);
    	}

        public SetInitialLicenseTypeRequest newMessage()
        {
            return new SetInitialLicenseTypeRequest();
        }

        public Class<SetInitialLicenseTypeRequest> typeClass()
        {
            return SetInitialLicenseTypeRequest.class;
        }

        public String messageName()
        {
            return SetInitialLicenseTypeRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetInitialLicenseTypeRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object fieldKey, Object oldValue, Object newValue) {
        }

        public boolean isInitialized(SetInitialLicenseTypeRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, SetInitialLicenseTypeRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    
                    case 1:
                    	// The number read must match a constant's number field, since writeTo
                    	// sends licenseType.number and valueOf maps it back.
                    	InitialLicenseType licenseType = InitialLicenseType.valueOf(input.readEnum());
                    	onMerge(message, number, message.licenseType, licenseType);
                    	message.licenseType = licenseType;
                        break;
                    
                    default:
                        // Other tags go to the input's handler, so extra fields do not stop
                        // decoding.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SetInitialLicenseTypeRequest message) throws IOException
        {
            // A null type writes nothing, so reading the result back gives null again.
            if(message.licenseType != null)
                output.writeEnum(1, message.licenseType.number, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "licenseType";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
        	// Returns 1 only for "licenseType"; every other name gives 0.
        	return fieldMap.get(name) == null ? 0 : fieldMap.get(name);
        }
    }
}
