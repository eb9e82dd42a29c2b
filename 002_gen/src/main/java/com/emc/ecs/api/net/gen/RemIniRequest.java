/*
 * Holds a request made of one initiator key and converts it to and from protostuff form through
 * its nested schema. The key is field number 1. The schema treats the key as optional:
 * isInitialized always returns true, and writeTo simply omits a null key instead of throwing. So
 * writing and then reading an empty request yields one whose iniKey is still null. Java
 * serialization uses the same schema through GraphIOUtil.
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
 * Request to remove an initiator, an SDC or a SCSI initiator, that has no volume mapped.
 */
public class RemIniRequest implements Request, Externalizable, Message<RemIniRequest>
{

    public static Schema<RemIniRequest> getSchema()
    {
        return SCHEMA;
    }

    public static RemIniRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance from getDefaultInstance; setIniKey on it would change it for every caller.
     */
    static final RemIniRequest DEFAULT_INSTANCE = new RemIniRequest();

    /**
     * Package-private so the schema assigns it directly; may stay null, as writeTo tolerates that.
     */
    IniKey iniKey;

    /**
     * The only constructor, public and without arguments as Externalizable requires; the key is
     * supplied afterwards through setIniKey or mergeFrom.
     */
    public RemIniRequest()
    {
        
    }

    // getters and setters

    // iniKey

    public IniKey getIniKey()
    {
        return iniKey;
    }

    /**
     * Returns this so the call can be chained.
     */
    public RemIniRequest setIniKey(IniKey iniKey)
    {
        this.iniKey = iniKey;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff body from the stream and merges it into this object
        // through SCHEMA.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<RemIniRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance, created at class load, serves getSchema, cachedSchema and both Java
     * serialization methods.
     */
    static final Schema<RemIniRequest> SCHEMA = new RemIniRequestSchema();

    public static class RemIniRequestSchema implements Schema<RemIniRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public RemIniRequestSchema()
        {
            // Must match getFieldName and the case labels in mergeFrom and writeTo;
            // getFieldNumber("iniKey") gives 1.
            fieldMap.put("iniKey", 1);
        }

        public RemIniRequest newMessage()
        {
            return new RemIniRequest();
        }

        public Class<RemIniRequest> typeClass()
        {
            return RemIniRequest.class;
        }

        public String messageName()
        {
            return RemIniRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return RemIniRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(RemIniRequest message)
        {
            // Nothing is required, so every instance, including one with a null iniKey, counts as
            // ready to write.
            return true;
        }

        public void mergeFrom(Input input, RemIniRequest message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, ending the loop; numbers other
            // than 1 go to handleUnknownField.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The current iniKey is passed in, so a repeated field 1 is merged into
                        // the existing key; when it is null, a new key is read.
                        message.iniKey = input.mergeObject(message.iniKey, IniKey.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, RemIniRequest message) throws IOException
        {
            // A null key is skipped rather than rejected, so an empty request writes an empty
            // body.
            if(message.iniKey != null)
                output.writeObject(1, message.iniKey, IniKey.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                // Inverse of fieldMap: 1 gives "iniKey", any other number gives null.
                case 1: return "iniKey";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names outside fieldMap give 0, which never names a field.
            return number == null ? 0 : number.intValue();
        }
    }

}
