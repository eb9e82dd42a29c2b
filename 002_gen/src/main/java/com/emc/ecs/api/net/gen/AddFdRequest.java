/*
 * Holds one optional name string and converts it to and from protostuff's tagged binary form. The
 * nested schema is the single codec: mergeFrom reads tagged fields into an instance, writeTo emits
 * them, and getFieldName and getFieldNumber translate between the name and tag 1. readExternal and
 * writeExternal route standard Java serialization through the same shared SCHEMA in GraphIOUtil's
 * length-delimited graph format, so both paths produce one wire layout.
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
 * Request to add a protection domain.
 */
public class AddFdRequest implements Request, Externalizable, Message<AddFdRequest>
{

    public static Schema<AddFdRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddFdRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance; its name stays null, so writing it emits no fields.
     */
    static final AddFdRequest DEFAULT_INSTANCE = new AddFdRequest();

    String name;

    public AddFdRequest()
    {
        
    }

    // getters and setters

    // name

    public String getName()
    {
        return name;
    }

    public AddFdRequest setName(String name)
    {
        this.name = name;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object rather than resetting it, so an existing name is replaced only
        // if the stream carries tag 1.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddFdRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddFdRequest> SCHEMA = new AddFdRequestSchema();

    public static class AddFdRequestSchema implements Schema<AddFdRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddFdRequestSchema()
        {
            fieldMap.put("name", 1);
        }

        public AddFdRequest newMessage()
        {
            return new AddFdRequest();
        }

        public Class<AddFdRequest> typeClass()
        {
            return AddFdRequest.class;
        }

        public String messageName()
        {
            return AddFdRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddFdRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddFdRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, AddFdRequest message) throws IOException
        {
            // Reads tags until readFieldNumber returns 0, which marks the end of the message; if
            // tag 1 repeats, the last value read wins.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        String name = input.readString();
                        // onMerge is an empty hook here; it sees the old and new value before the
                        // assignment, so an override can observe replacements.
                        onMerge(message, number, message.name, name);
                        message.name = name;
                        break;
                    default:
                        // Unrecognised tags, for example 2, are passed to the input to handle
                        // instead of ending the loop.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddFdRequest message) throws IOException
        {
            // A null name is omitted, so a request with no name set writes nothing.
            if(message.name != null)
                output.writeString(1, message.name, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "name";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0; for example getFieldNumber("Name") returns 0 because the
            // HashMap lookup is case-sensitive.
            return number == null ? 0 : number.intValue();
        }
    }

}
