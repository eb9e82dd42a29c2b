/*
 * Identifies a volume by a nullable numeric id and a nullable name, and serializes it with
 * protostuff. The shared SCHEMA maps id to tag 1 and name to tag 2. mergeFrom fills an existing
 * object tag by tag until the end marker, writeTo emits only non-null fields, and readExternal and
 * writeExternal route Java serialization through GraphIOUtil using the same schema.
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
import java.util.HashMap;

public class VolumeKey implements Externalizable, Message<VolumeKey>
{

    public static Schema<VolumeKey> getSchema()
    {
        return SCHEMA;
    }

    public static VolumeKey getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with id and name null; because it is handed out directly, changing it
     * affects every caller of getDefaultInstance.
     */
    static final VolumeKey DEFAULT_INSTANCE = new VolumeKey();
    

    Long id;
    String name;

    public VolumeKey()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    public VolumeKey setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public VolumeKey setName(String name)
    {
        this.name = name;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merging keeps fields the stream does not carry, so reading into a reused object can
        // leave its old id or name in place.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<VolumeKey> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<VolumeKey> SCHEMA = new VolumeKeySchema();

    public static class VolumeKeySchema implements Schema<VolumeKey>
    {
        /**
         * Maps field names to tags; it is written only in the constructor below, then looked up by
         * getFieldNumber.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public VolumeKeySchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
        }

        // schema methods

        public VolumeKey newMessage()
        {
            return new VolumeKey();
        }

        public Class<VolumeKey> typeClass()
        {
            return VolumeKey.class;
        }

        public String messageName()
        {
            return VolumeKey.class.getSimpleName();
        }

        public String messageFullName()
        {
            return VolumeKey.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook invoked before each field is overwritten during a merge
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(VolumeKey message)
        {
            // No field is required: a key with neither id nor name passes and serializes to no
            // fields.
            return true;
        }

        public void mergeFrom(Input input, VolumeKey message) throws IOException
        {
            // readFieldNumber returns 0 when the message is done, which ends the loop. If the same
            // tag appears twice, the later value replaces the earlier one.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        Long id = input.readUInt64();
                        // Called with the old and new values before the assignment; the body is
                        // empty here, so it only matters to a subclass that overrides it.
                        this.onMerge(message, number, message.id, id);
                        message.id = id;
                        break;
                    case 2:
                        String name = input.readString();
                        this.onMerge(message, number, message.name, name);
                        message.name = name;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, VolumeKey message) throws IOException
        {
            // Skipping null avoids unboxing a null Long and leaves the tag out of the output
            // entirely.
            if(message.id != null)
                 output.writeUInt64(1, message.id, false);

            if(message.name != null)
                 output.writeString(2, message.name, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for names not in the map. For example, "name" gives 2, "size" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
