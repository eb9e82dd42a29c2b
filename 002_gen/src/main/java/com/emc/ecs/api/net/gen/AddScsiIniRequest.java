/*
 * Holds two optional strings, name and iqn, and serializes them with protostuff as tags 1 and 2.
 * The nested schema is both decoder and encoder: mergeFrom fills an existing instance from tagged
 * input, writeTo emits whichever fields are non-null, and the name and number lookups serve
 * formats that key fields by name. Java serialization goes through the same SCHEMA via
 * GraphIOUtil, and neither field is required on either path.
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

/**
 * Request to add a SCSI initiator by its IQN.
 */
public class AddScsiIniRequest implements Request, Externalizable, Message<AddScsiIniRequest>
{

    public static Schema<AddScsiIniRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddScsiIniRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final AddScsiIniRequest DEFAULT_INSTANCE = new AddScsiIniRequest();

    String name;
    /**
     * Read and written as a plain string; the schema applies no format check to it.
     */
    String iqn;

    public AddScsiIniRequest()
    {
        
    }

    // getters and setters

    // name

    public String getName()
    {
        return name;
    }

    public AddScsiIniRequest setName(String name)
    {
        this.name = name;
        return this;
    }

    // iqn

    public String getIqn()
    {
        return iqn;
    }

    /**
     * Returns this so calls chain, for example new AddScsiIniRequest().setName(n).setIqn(q).
     */
    public AddScsiIniRequest setIqn(String iqn)
    {
        this.iqn = iqn;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddScsiIniRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddScsiIniRequest> SCHEMA = new AddScsiIniRequestSchema();

    public static class AddScsiIniRequestSchema implements Schema<AddScsiIniRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddScsiIniRequestSchema()
        {
            fieldMap.put("name", 1);
            fieldMap.put("iqn", 2);
        }

        public AddScsiIniRequest newMessage()
        {
            return new AddScsiIniRequest();
        }

        public Class<AddScsiIniRequest> typeClass()
        {
            return AddScsiIniRequest.class;
        }

        public String messageName()
        {
            return AddScsiIniRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddScsiIniRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddScsiIniRequest message)
        {
            // Both fields are optional, so an instance with neither field set still counts as
            // complete.
            return true;
        }

        public void mergeFrom(Input input, AddScsiIniRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                // Tags may arrive in any order; tag 2 before tag 1 fills the same fields. Reading
                // stops at tag 0.
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        String name = input.readString();
                        onMerge(message, number, message.name, name);
                        message.name = name;
                        break;
                    case 2:
                        // A second tag 2 in the same stream replaces the first value; onMerge
                        // receives both values before the swap.
                        String iqn = input.readString();
                        onMerge(message, number, message.iqn, iqn);
                        message.iqn = iqn;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddScsiIniRequest message) throws IOException
        {
            // Fields go out in ascending tag order, and null fields are skipped, so a message with
            // only iqn set writes tag 2 alone.
            if(message.name != null)
                output.writeString(1, message.name, false);
            if(message.iqn != null)
                output.writeString(2, message.iqn, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "name";
                case 2: return "iqn";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for names outside fieldMap, for example "IQN".
            return number == null ? 0 : number.intValue();
        }
    }

}
