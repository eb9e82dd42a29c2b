/*
 * Holds a list of unsigned 64-bit ids and serializes it with protostuff as repeated field 1.
 * Callers build the list with addObjIds or setObjIdsList. The nested schema's writeTo emits one
 * field-1 value per non-null element, and mergeFrom appends each field-1 value it reads. Java
 * serialization in readExternal and writeExternal uses the same shared SCHEMA in protostuff's
 * length-delimited graph form. There are no required fields, so isInitialized always returns true.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ObjectIdsList implements Externalizable, Message<com.emc.ecs.api.net.gen.ObjectIdsList>
{


    public static Schema<com.emc.ecs.api.net.gen.ObjectIdsList> getSchema()
    {
        return SCHEMA;
    }

    public static com.emc.ecs.api.net.gen.ObjectIdsList getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * One shared instance built at class load. The no-arg constructor reads nothing, so creating
     * it before SCHEMA is assigned below has no effect on it.
     */
    static final com.emc.ecs.api.net.gen.ObjectIdsList DEFAULT_INSTANCE = new com.emc.ecs.api.net.gen.ObjectIdsList();

    
    /**
     * Stays null until the first add or merge. The accessors treat null as empty, so
     * getObjIdsCount returns 0 and getObjIds returns null.
     */
    List<Long> objIds;
    

    public ObjectIdsList()
    {
        
    }

    
    // getters and setters

    // objIds

    public List<Long> getObjIdsList()
    {
        return objIds;
    }


    /**
     * Stores the caller's list by reference, so later changes to that list show up in this message
     * and in what writeTo emits.
     */
    public com.emc.ecs.api.net.gen.ObjectIdsList setObjIdsList(List<Long> objIds)
    {
        this.objIds = objIds;
        return this;
    }
    

    /**
     * Returns null for any index when no list exists. Once a list exists, an index outside
     * 0..size-1 throws from List.get.
     */
    public Long getObjIds(int index)
    {
        return objIds == null ? null : objIds.get(index);
    }
    

    public int getObjIdsCount()
    {
        return objIds == null ? 0 : objIds.size();
    }
    

    /**
     * Creates the ArrayList on first use. A null element is accepted here, but writeTo skips it,
     * so it does not survive a write and read.
     */
    public com.emc.ecs.api.net.gen.ObjectIdsList addObjIds(Long objIds)
    {
        if (this.objIds == null)
            this.objIds = new ArrayList<Long>();
        this.objIds.add(objIds);
        return this;
    }
    
    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges rather than replaces: ids read here are appended to any already in objIds.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    @Override
    public Schema<com.emc.ecs.api.net.gen.ObjectIdsList> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<com.emc.ecs.api.net.gen.ObjectIdsList> SCHEMA = new ObjectIdsListSchema();
    
    // schema methods

    public static class ObjectIdsListSchema implements Schema<com.emc.ecs.api.net.gen.ObjectIdsList>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public ObjectIdsListSchema()
        {
            fieldMap.put("objIds", 1);
        }

        @Override
        public com.emc.ecs.api.net.gen.ObjectIdsList newMessage()
        {
            return new com.emc.ecs.api.net.gen.ObjectIdsList();
        }

        @Override
        public Class<com.emc.ecs.api.net.gen.ObjectIdsList> typeClass()
        {
            return com.emc.ecs.api.net.gen.ObjectIdsList.class;
        }
        
        @Override
        public String messageName()
        {
            return com.emc.ecs.api.net.gen.ObjectIdsList.class.getSimpleName();
        }
        
        @Override
        public String messageFullName()
        {
            return com.emc.ecs.api.net.gen.ObjectIdsList.class.getName();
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
        public boolean isInitialized(com.emc.ecs.api.net.gen.ObjectIdsList message)
        {
            return true;
        }
        
        @Override
        public void mergeFrom(Input input, com.emc.ecs.api.net.gen.ObjectIdsList message) throws IOException
        {
            // readFieldNumber returns 0 at end of message, and case 0 uses that to stop. Each
            // field-1 occurrence adds one value, so reading ids 5 and 7 into a message already
            // holding 3 yields [3, 5, 7].
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        if(message.objIds == null)
                            message.objIds = new ArrayList<Long>();
                        message.objIds.add(input.readUInt64());
                        break;
                    default:
                        // Any field number other than 1 goes to the input's unknown-field handler
                        // and is not stored.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        @Override
        public void writeTo(Output output, com.emc.ecs.api.net.gen.ObjectIdsList message) throws IOException
        {
            if(message.objIds != null)
            {
                for(Long objIds : message.objIds)
                {
                    // Null entries are dropped. The true flag marks field 1 as repeated, so each
                    // id goes out as its own field-1 value.
                    if(objIds != null)
                        output.writeUInt64(1, objIds, true);
                }
            }
        }
        
        @Override
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "objIds";
                default: return null;
            }
        }
        
        @Override
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0, which no field uses and which mergeFrom treats as end of
            // message.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
