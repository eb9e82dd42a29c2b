/*
 * Describes one object by its ObjectType, an optional numeric id and name, and an optional parent
 * ObjectKey, which can nest to form a chain of ancestors. The nested schema maps these to
 * protostuff field numbers 1, 2, 10 and 11. objectType is required, so isInitialized checks it and
 * writeTo refuses to serialize without it. mergeFrom overwrites scalar fields with the last value
 * read and merges a parent key into any existing one through the same schema. readExternal and
 * writeExternal route Java serialization through that shared SCHEMA.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class ObjectKey implements Externalizable, Message<ObjectKey>
{


    public static Schema<ObjectKey> getSchema()
    {
        return SCHEMA;
    }

    public static ObjectKey getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ObjectKey DEFAULT_INSTANCE = new ObjectKey();

    
    ObjectType objectType;
    Long id;
    String name;
    /**
     * A key of this same type, serialized as nested field 11 with this class's schema, so a chain
     * of parents is written one inside another.
     */
    ObjectKey parentKey;
    

    public ObjectKey()
    {
        
    }

    /**
     * Sets only the required field. id, name and parentKey stay null and are left out when
     * written.
     */
    public ObjectKey(
            ObjectType objectType
            )
    {
        this.objectType = objectType;
    }
    
    // getters and setters

    // objectType

    public ObjectType getObjectType()
    {
        return objectType;
    }


    public ObjectKey setObjectType(ObjectType objectType)
    {
        this.objectType = objectType;
        return this;
    }
    

    // id

    public Long getId()
    {
        return id;
    }


    public ObjectKey setId(Long id)
    {
        this.id = id;
        return this;
    }
    

    // name

    public String getName()
    {
        return name;
    }


    public ObjectKey setName(String name)
    {
        this.name = name;
        return this;
    }
    

    // parentKey

    public ObjectKey getParentKey()
    {
        return parentKey;
    }


    public ObjectKey setParentKey(ObjectKey parentKey)
    {
        this.parentKey = parentKey;
        return this;
    }
    
    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    @Override
    public Schema<ObjectKey> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ObjectKey> SCHEMA = new ObjectKeySchema();
    
    // schema methods

    public static class ObjectKeySchema implements Schema<ObjectKey>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public ObjectKeySchema()
        {
            fieldMap.put("objectType", 1);
            fieldMap.put("id", 2);
            fieldMap.put("name", 10);
            fieldMap.put("parentKey", 11);
        }

        @Override
        public ObjectKey newMessage()
        {
            return new ObjectKey();
        }

        @Override
        public Class<ObjectKey> typeClass()
        {
            return ObjectKey.class;
        }
        
        @Override
        public String messageName()
        {
            return ObjectKey.class.getSimpleName();
        }
        
        @Override
        public String messageFullName()
        {
            return ObjectKey.class.getName();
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
        public boolean isInitialized(ObjectKey message)
        {
            // objectType is the only required field; id, name and parentKey may be null.
            return 
                message.objectType != null 
            ;
        }
        
        @Override
        public void mergeFrom(Input input, ObjectKey message) throws IOException
        {
            // Reads field by field until readFieldNumber yields 0 at end of message. A scalar
            // field that appears twice keeps the last value read.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // ObjectType.valueOf returns null for numbers it does not list, such as
                        // 10. objectType can therefore become null here, and a later writeTo of
                        // this message would then throw.
                        ObjectType objectType = ObjectType.valueOf(input.readEnum());
                        // onMerge receives the old and new values before the overwrite. It does
                        // nothing here but is protected, so a schema subclass can observe changes.
                        onMerge(message, number, message.objectType, objectType);
                        message.objectType = objectType;
                        break;
                    case 2:
                        // The value is read as unsigned 64-bit into a signed Java long, so values
                        // above Long.MAX_VALUE come back negative.
                        Long id = input.readUInt64();
                        onMerge(message, number, message.id, id);
                        message.id = id;
                        break;

                    case 10:
                        String name = input.readString();
                        onMerge(message, number, message.name, name);
                        message.name = name;
                        break;
                        
                    case 11:
                        // Merges into the existing parent when there is one, instead of replacing
                        // it. This path does not call onMerge.
                        message.parentKey = input.mergeObject(message.parentKey, ObjectKey.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        @Override
        public void writeTo(Output output, ObjectKey message) throws IOException
        {
            // Throws UninitializedMessageException when the required type is missing, before any
            // field of this message is written.
            if(message.objectType == null)
                throw new UninitializedMessageException(message);
            // The enum is written by its getNumber value; for example, VOLUME_TYPE is written as
            // 6. The false flag marks the field as not repeated.
            output.writeEnum(1, message.objectType.getNumber(), false);

            if(message.id != null)
                output.writeUInt64(2, message.id, false);

            if(message.name != null)
                 output.writeString(10, message.name, false);
            
            // The parent is written with this same schema, so its own objectType must also be set
            // or the nested write throws.
            if(message.parentKey != null)
                 output.writeObject(11, message.parentKey, ObjectKey.getSchema(), false);
        }
        
        @Override
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "objectType";
                case 2: return "id";
                case 10: return "name";
                case 11: return "parentKey";
                default: return null;
            }
        }
        
        @Override
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for unknown names, a number none of the four fields uses.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
