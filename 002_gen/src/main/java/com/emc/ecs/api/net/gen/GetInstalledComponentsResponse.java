/*
 * Holds a list of InstalledComponent entries and converts it to and from the protostuff wire
 * format through the nested schema, which stores the list as repeated field 1. The accessors build
 * and read the list in memory. Java serialization in readExternal and writeExternal goes through
 * GraphIOUtil with the shared static SCHEMA, the same object that getSchema and cachedSchema
 * return. No field is required, so a response with a null list is valid and writes nothing.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetInstalledComponentsResponse implements Response, Externalizable, Message<GetInstalledComponentsResponse>
{


    public static Schema<GetInstalledComponentsResponse> getSchema()
    {
        return SCHEMA;
    }

    public static GetInstalledComponentsResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance returned by getDefaultInstance; it is built with the no-argument
     * constructor, so its list starts as null.
     */
    static final GetInstalledComponentsResponse DEFAULT_INSTANCE = new GetInstalledComponentsResponse();

    /**
     * Stays null until a component is added, set or read from input; the accessors below treat
     * null as an empty list.
     */
    List<InstalledComponent> components;

    /**
     * Externalizable needs a public no-argument constructor to create the instance before
     * readExternal fills it.
     */
    public GetInstalledComponentsResponse()
    {
        
    }

    // getters and setters

    // components

    public List<InstalledComponent> getComponentsList()
    {
        return components;
    }

    public GetInstalledComponentsResponse setComponentsList(List<InstalledComponent> components)
    {
        this.components = components;
        return this;
    }

    public InstalledComponent getComponents(int index)
    {
        // Returns null when no list exists; once a list exists, an index outside 0..size-1 throws
        // from List.get instead.
        return components == null ? null : components.get(index);
    }

    public int getComponentsCount()
    {
        return components == null ? 0 : components.size();
    }

    public GetInstalledComponentsResponse addComponents(InstalledComponent components)
    {
        // The list is created lazily, so the first add on a fresh response takes the count from 0
        // to 1.
        if(this.components == null)
            this.components = new ArrayList<InstalledComponent>();
        this.components.add(components);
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

    public Schema<GetInstalledComponentsResponse> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Single schema shared by every instance through getSchema, cachedSchema and the Java
     * serialization methods.
     */
    static final Schema<GetInstalledComponentsResponse> SCHEMA = new GetInstalledComponentsResponseSchema();

    public static class GetInstalledComponentsResponseSchema implements Schema<GetInstalledComponentsResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public GetInstalledComponentsResponseSchema()
        {
            fieldMap.put("components", 1);
        }

        public GetInstalledComponentsResponse newMessage()
        {
            return new GetInstalledComponentsResponse();
        }

        public Class<GetInstalledComponentsResponse> typeClass()
        {
            return GetInstalledComponentsResponse.class;
        }

        public String messageName()
        {
            return GetInstalledComponentsResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return GetInstalledComponentsResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue) {}

        public boolean isInitialized(GetInstalledComponentsResponse message)
        {
            return true;
        }

        public void mergeFrom(Input input, GetInstalledComponentsResponse message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, which ends this loop.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Each occurrence of field 1 appends one entry, so merging two entries
                        // into a response that already holds three leaves five.
                        if(message.components == null)
                            message.components = new ArrayList<InstalledComponent>();
                        // Passing null as the existing value makes protostuff create a new
                        // InstalledComponent through that type's schema for each entry.
                        message.components.add(input.mergeObject(null, InstalledComponent.getSchema()));
                        break;
                    default:
                        // Field numbers other than 0 and 1 are handed back to the input rather
                        // than stored.
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, GetInstalledComponentsResponse message) throws IOException
        {
            if(message.components != null)
            {
                for(InstalledComponent components : message.components)
                {
                    // Null entries are dropped, so a list of [a, null, b] is written as two
                    // entries and reads back with a count of 2.
                    if(components != null)
                        output.writeObject(1, components, InstalledComponent.getSchema(), true);
                }
            }
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "components";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0, the same number that marks the end of a message, so no real
            // field uses it.
            return number == null ? 0 : number.intValue();
        }
    }
}
