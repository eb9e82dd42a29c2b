/*
 * Pairs a required ObjectType with an optional unsigned 64-bit id and serializes them with
 * protostuff as fields 1 and 2. The nested schema, shared through SCHEMA, reads both fields in
 * mergeFrom and writes them in writeTo. It refuses to write without an object type, which is also
 * the only check isInitialized makes. Java serialization goes through the same schema via
 * readExternal and writeExternal, so both paths use the same field encoding.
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

/**
 * Key of one object of any type, as used by the property matrix. objectType is required.
 */
public class TypedKey implements Externalizable, Message<TypedKey>
{

    public static Schema<TypedKey> getSchema()
    {
        return SCHEMA;
    }

    public static TypedKey getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with objectType null, so it fails isInitialized and writeTo would throw for
     * it.
     */
    static final TypedKey DEFAULT_INSTANCE = new TypedKey();

    ObjectType objectType;
    Long id;

    public TypedKey()
    {
        
    }

    /**
     * Sets only the required field; id stays null until setId is called.
     */
    public TypedKey(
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

    public TypedKey setObjectType(ObjectType objectType)
    {
        this.objectType = objectType;
        return this;
    }

    // id

    public Long getId()
    {
        return id;
    }

    public TypedKey setId(Long id)
    {
        this.id = id;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a delimited message into this key, and fields missing from the stream keep their
        // values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<TypedKey> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<TypedKey> SCHEMA = new TypedKeySchema();

    public static class TypedKeySchema implements Schema<TypedKey>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public TypedKeySchema()
        {
            fieldMap.put("objectType", 1);
            fieldMap.put("id", 2);
        }

        public TypedKey newMessage()
        {
            return new TypedKey();
        }

        public Class<TypedKey> typeClass()
        {
            return TypedKey.class;
        }

        public String messageName()
        {
            return TypedKey.class.getSimpleName();
        }

        public String messageFullName()
        {
            return TypedKey.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        /**
         * Mirrors the one check in writeTo: a key with an id but no object type is not ready.
         */
        public boolean isInitialized(TypedKey message)
        {
            return message.objectType != null;
        }

        public void mergeFrom(Input input, TypedKey message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The object type arrives as its number and is stored as whatever
                        // ObjectType.valueOf gives for it.
                        ObjectType objectType = ObjectType.valueOf(input.readEnum());
                        onMerge(message, number, message.objectType, objectType);
                        message.objectType = objectType;
                        break;
                    case 2:
                        Long id = input.readUInt64();
                        onMerge(message, number, message.id, id);
                        // Fields absent from the input leave their current values, so merging into
                        // a key that already has an id keeps that id.
                        message.id = id;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, TypedKey message) throws IOException
        {
            // objectType is checked before any write, so a key without one fails with nothing
            // written.
            if(message.objectType == null)
                throw new UninitializedMessageException(message);
            // Written as the constant's number field, the same number that mergeFrom passes to
            // ObjectType.valueOf when reading.
            output.writeEnum(1, message.objectType.number, false);

            // id is optional: null writes nothing for field 2, and a reader then keeps id null.
            if(message.id != null)
                output.writeUInt64(2, message.id, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "objectType";
                case 2: return "id";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // For example, "objectType" gives 1, "id" gives 2, and any other name gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

}
