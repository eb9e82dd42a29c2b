/*
 * Carries an SPKey and a spare capacity percentage, and converts them to and from protostuff
 * messages through the nested schema held in SCHEMA. The key is nested field 1, and the percentage
 * is int32 field 3, with number 2 unassigned in this class. Both fields are required by writeTo
 * and isInitialized. Java serialization and cachedSchema reuse the same schema, so its numbers fix
 * the encoded form.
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

/**Modify storage pool spare capacity percentage.
 * 
 */
public class ModifySparePolicyRequest 
implements Request, Externalizable, Message<ModifySparePolicyRequest>
{

    public static Schema<ModifySparePolicyRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ModifySparePolicyRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance whose fields are both null; it cannot be written.
     */
    static final ModifySparePolicyRequest DEFAULT_INSTANCE = new ModifySparePolicyRequest();

    
    SPKey spKey;
    /**
     * Nothing here limits the value to 0 to 100; any int, including negatives, is stored and
     * encoded as is.
     */
    Integer sparePct;

    public ModifySparePolicyRequest()
    {
        
    }

    /**
     * No argument is checked here; a null value fails only later, in isInitialized or writeTo.
     */
    public ModifySparePolicyRequest(
        SPKey spKey,
        Integer sparePct
    )
    {
        this.spKey = spKey;
        this.sparePct = sparePct;
    }

    // getters and setters

    // spKey

    public SPKey getSpKey()
    {
        return spKey;
    }

    public ModifySparePolicyRequest setSpKey(SPKey spKey)
    {
        this.spKey = spKey;
        return this;
    }

    // sparePct

    public Integer getSparePct()
    {
        return sparePct;
    }

    /**
     * Chainable setter with no range check.
     */
    public ModifySparePolicyRequest setSparePct(Integer sparePct)
    {
        this.sparePct = sparePct;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Fields absent from the stream keep their existing values after the merge.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ModifySparePolicyRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ModifySparePolicyRequest> SCHEMA = new ModifySparePolicyRequestSchema();

    public static class ModifySparePolicyRequestSchema 
    implements Schema<ModifySparePolicyRequest>
    {

        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ModifySparePolicyRequestSchema()
        {
            fieldMap.put("spKey", 1);
            // The percentage uses number 3, and mergeFrom, writeTo and getFieldName must all agree
            // on it.
            fieldMap.put("sparePct", 3);
        }

        public ModifySparePolicyRequest newMessage()
        {
            return new ModifySparePolicyRequest();
        }

        public Class<ModifySparePolicyRequest> typeClass()
        {
            return ModifySparePolicyRequest.class;
        }

        public String messageName()
        {
            return ModifySparePolicyRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ModifySparePolicyRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> refSchema)
        {
            return refSchema;
        }

        /**
         * Called with the old and new percentage before it is replaced; it has no effect here.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T ptr, Object key, Object oldvalue, Object newvalue)
        {
        }

        public boolean isInitialized(ModifySparePolicyRequest obj)
        {
            return obj.spKey != null
                && obj.sparePct != null;
        }

        public void mergeFrom(Input input, ModifySparePolicyRequest obj) throws IOException
        {
            // Input number 0 ends the loop; other numbers are handled once per occurrence.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Passing the current key lets mergeObject merge into it instead of
                        // replacing it.
                        obj.spKey = input.mergeObject(obj.spKey, SPKey.getSchema());

                        break;
                    // Only number 3 fills the percentage; a field numbered 2 in the input falls to
                    // the default branch.
                    case 3:
                        Integer sparePctNew = input.readInt32();
                        onMerge(obj, number, obj.sparePct, sparePctNew);
                        obj.sparePct = sparePctNew;
                        break;
                    default:
                        // Numbers other than 1 and 3 go to the input's unknown-field handling
                        // instead of ending the loop.
                        input.handleUnknownField(number, this);
                }   
            }
           
        }


        public void writeTo(Output output, ModifySparePolicyRequest obj) throws IOException
        {
            // The key is written before the percentage is checked, so a null percentage throws
            // after field 1 is already in the output.
            if(obj.spKey == null)
                throw new UninitializedMessageException(obj);
            output.writeObject(1, obj.spKey, SPKey.getSchema(), false);

            if(obj.sparePct == null)
                throw new UninitializedMessageException(obj);
            output.writeInt32(3, obj.sparePct, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "spKey";
                case 3: return "sparePct";
                // Any number other than 1 or 3, including 2, has no name here and gives null.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // "sparePct" gives 3, while an unknown name such as "limit" gives 0, the number
            // mergeFrom treats as the end of a message.
            return number == null ? 0 : number.intValue();
        }
    }


}
