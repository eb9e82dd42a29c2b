/*
 * Carries an SPKey and an integer limit on rebuild migration parallelism, and turns them into
 * protostuff messages and back through the nested schema held in SCHEMA. The key travels as nested
 * field 1 using SPKey.getSchema(), and the limit travels as int32 field 2. Both fields are
 * required by writeTo and by isInitialized. Java serialization and cachedSchema reuse the same
 * schema, so the numbers fixed there define the encoded form.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**Modify rebuild migration parallelism limit*/
public class ModifyRebuildMigrationParallelismRequest 
implements Request, Externalizable, Message<ModifyRebuildMigrationParallelismRequest>
{

    public static Schema<ModifyRebuildMigrationParallelismRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ModifyRebuildMigrationParallelismRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with both fields null; it is not initialized and cannot be written.
     */
    static final ModifyRebuildMigrationParallelismRequest DEFAULT_INSTANCE = new ModifyRebuildMigrationParallelismRequest();

    
    SPKey spKey;
    /**
     * Boxed so that an unset value (null) differs from 0; writeTo rejects null but passes 0 or
     * negative values without any check.
     */
    Integer limit;

    public ModifyRebuildMigrationParallelismRequest()
    {
        
    }

    /**
     * Nothing is checked here; a null argument is only caught later, by isInitialized or writeTo.
     */
    public ModifyRebuildMigrationParallelismRequest(
        SPKey spKey,
        Integer limit
    )
    {
        this.spKey = spKey;
        this.limit = limit;
    }

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    public ModifyRebuildMigrationParallelismRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // limit

    public Integer getLimit()
    {
        return limit;
    }

    /**
     * Chainable setter with no range check; any int value is stored and encoded.
     */
    public ModifyRebuildMigrationParallelismRequest setLimit(Integer limit)
    {
        this.limit = limit;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Fields absent from the stream keep their old values, so reusing one object for several
        // reads can carry an earlier key or limit forward.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ModifyRebuildMigrationParallelismRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ModifyRebuildMigrationParallelismRequest> SCHEMA = new ModifyRebuildMigrationParallelismRequestSchema();

    public static class ModifyRebuildMigrationParallelismRequestSchema 
    implements Schema<ModifyRebuildMigrationParallelismRequest>
    {

        /**
         * Used only by getFieldNumber; it must use the same numbers as mergeFrom, writeTo and
         * getFieldName.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ModifyRebuildMigrationParallelismRequestSchema()
        {
            fieldMap.put("spKey", 1);
            fieldMap.put("limit", 2);
        }

        public ModifyRebuildMigrationParallelismRequest newMessage()
        {
            return new ModifyRebuildMigrationParallelismRequest();
        }

        public Class<ModifyRebuildMigrationParallelismRequest> typeClass()
        {
            return ModifyRebuildMigrationParallelismRequest.class;
        }

        public String messageName()
        {
            return ModifyRebuildMigrationParallelismRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ModifyRebuildMigrationParallelismRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> refSchema)
        {
            return refSchema;
        }

        /**
         * Called with old and new values just before the limit is replaced; it has no effect here.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T ptr, Object key, Object oldvalue, Object newvalue)
        {
        }

        public boolean isInitialized(ModifyRebuildMigrationParallelismRequest obj)
        {
            return obj.spKey != null
                && obj.limit != null;
        }

        public void mergeFrom(Input input, ModifyRebuildMigrationParallelismRequest obj) throws IOException
        {
            // Number 0 ends the message; every other number is handled once for each occurrence.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passing the current key lets mergeObject merge into an existing key
                        // instead of replacing it outright.
                        obj.spKey = input.mergeObject(obj.spKey, SPKey.getSchema());

                        break;
                    case 2:
                        // readInt32 returns a primitive int, so after boxing a decoded limit is
                        // never null.
                        Integer limitNew = input.readInt32();
                        onMerge(obj, number, obj.limit, limitNew);
                        obj.limit = limitNew;
                        break;
                    default:
                        // Numbers other than 1 and 2 are passed to the input's unknown-field
                        // handling instead of ending the loop.
                        input.handleUnknownField(number, this);
                }   
            }
           
        }


        public void writeTo(Output output, ModifyRebuildMigrationParallelismRequest obj) throws IOException
        {
            // The key is written before the limit is checked, so a null limit throws after field 1
            // has already reached the output.
            if(obj.spKey == null)
                throw new UninitializedMessageException(obj);
            output.writeObject(1, obj.spKey, SPKey.getSchema(), false);

            if(obj.limit == null)
                throw new UninitializedMessageException(obj);
            output.writeInt32(2, obj.limit, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                case 2: return "limit";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // "limit" gives 2 and any unknown name gives 0, the value mergeFrom treats as the end
            // of a message.
            return number == null ? 0 : number.intValue();
        }
    }


}
