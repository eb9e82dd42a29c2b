/*
 * Wraps a required 64-bit manager id and an optional force flag as a request message with its
 * protostuff schema. The nested schema writes managerId as field 1, rejecting a null id, and
 * writes force as field 2 only when it is set. mergeFrom reads those two tags until field number
 * 0, and any other tag is passed back to the input. Java serialization delegates to the same
 * shared SCHEMA through GraphIOUtil, so it uses this field layout too.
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

public class SetManagerIdRequest
implements
    Request,
    Externalizable,
    Message<SetManagerIdRequest>
{

    public static Schema<SetManagerIdRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetManagerIdRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with managerId null, so it fails isInitialized.
     */
    static final SetManagerIdRequest DEFAULT_INSTANCE = new SetManagerIdRequest();

    /**
     * Required field 1, boxed so null can mean the id was never set.
     */
    Long managerId;
    /**
     * Optional field 2; null means absent, and an absent flag is not written at all, so a reader
     * of that message gets null rather than false.
     */
    Boolean force;

    public SetManagerIdRequest()
    {
        
    }

    /**
     * Sets only the required id; force stays null until setForce is called.
     */
    public SetManagerIdRequest(
        Long managerId
    )
    {
        this.managerId = managerId;
    }

    // getters and setters

    // managerId

    public Long getManagerId()
    {
        return managerId;
    }

    public SetManagerIdRequest setManagerId(Long managerId)
    {
        this.managerId = managerId;
        return this;
    }

    // force

    public Boolean getForce()
    {
        return force;
    }

    /**
     * Chained setter; passing null leaves field 2 out of the next write.
     */
    public SetManagerIdRequest setForce(Boolean force)
    {
        this.force = force;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited stream into this object; a stream without field 2 leaves force
        // as it was.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetManagerIdRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SetManagerIdRequest> SCHEMA = new SetManagerIdRequestSchema();

    public static class SetManagerIdRequestSchema implements Schema<SetManagerIdRequest>
    {
        // schema methods

        public SetManagerIdRequest newMessage()
        {
            return new SetManagerIdRequest();
        }

        public Class<SetManagerIdRequest> typeClass()
        {
            return SetManagerIdRequest.class;
        }

        public String messageName()
        {
            return SetManagerIdRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetManagerIdRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook called before a scalar field is overwritten during a merge
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            
        }

        /**
         * Only managerId is checked; force may be null in a complete message.
         */
        public boolean isInitialized(SetManagerIdRequest message)
        {
          return message.managerId != null;
        }

        public void mergeFrom(Input input, SetManagerIdRequest message) throws IOException
        {
          // Reads tag by tag until readFieldNumber yields 0 at the end of the message.
          for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
          {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                {
                    // readInt64 gives a primitive long that is boxed here, so the field is
                    // non-null after a field 1 is read.
                    Long managerId = input.readInt64();
                    onMerge(message, number, message.managerId, managerId);
                    message.managerId = managerId;
                    break;
                }
                case 2:
                {
                    // Same pattern as field 1: the hook sees the old flag, then the boxed value
                    // replaces it.
                    Boolean force = input.readBool();
                    onMerge(message, number, message.force, force);
                    message.force = force;
                    break;
                }
                default:
                    // Any tag other than 1 or 2 goes back to the input rather than ending the
                    // loop.
                    input.handleUnknownField(number, this);
            }   
          }
        }


        public void writeTo(Output output, SetManagerIdRequest message) throws IOException
        {
            // Validation happens while writing: a null id throws UninitializedMessageException
            // before any field is emitted.
            if(message.managerId == null)
                throw new UninitializedMessageException(message);
            output.writeInt64(1, message.managerId, false);

            // A null force produces no field 2; both true and false are written when set.
            if(message.force != null)
                output.writeBool(2, message.force, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "managerId";
                case 2: return "force";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names not in fieldMap yield 0; e.g. "force" gives 2 while "Force" gives 0, because
            // the HashMap lookup is case-sensitive.
            return number == null ? 0 : number.intValue();
        }

        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("managerId", 1);
            fieldMap.put("force", 2);
        }
    }

}
