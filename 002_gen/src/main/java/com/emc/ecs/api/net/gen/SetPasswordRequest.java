/*
 * Holds an old and a new password as raw byte strings in a request message and supplies the
 * protostuff schema for it. Both fields are required. writeTo emits the old value as bytes field 1
 * and the new one as field 2, throwing UninitializedMessageException when either is null.
 * mergeFrom reads tags until field number 0. Java serialization routes through the same shared
 * SCHEMA using GraphIOUtil.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.ByteString;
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

public class SetPasswordRequest
implements
    Request,
    Externalizable,
    Message<SetPasswordRequest>
{

    public static Schema<SetPasswordRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SetPasswordRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance with both fields null, so it fails isInitialized.
     */
    static final SetPasswordRequest DEFAULT_INSTANCE = new SetPasswordRequest();

    /**
     * Required field 1, kept as ByteString, so the bytes go to the wire as given with no character
     * encoding step.
     */
    ByteString oldPassword;
    /**
     * Required field 2, same encoding as field 1.
     */
    ByteString newPassword;

    public SetPasswordRequest()
    {
        
    }

    /**
     * Sets both required fields, so with non-null arguments the request is complete.
     */
    public SetPasswordRequest(
        ByteString oldPassword,
        ByteString newPassword
    )
    {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    // getters and setters

    // oldPassword

    public ByteString getOldPassword()
    {
        return oldPassword;
    }

    /**
     * Returns this for chaining, e.g. new
     * SetPasswordRequest().setOldPassword(a).setNewPassword(b).
     */
    public SetPasswordRequest setOldPassword(ByteString oldPassword)
    {
        this.oldPassword = oldPassword;
        return this;
    }

    // newPassword

    public ByteString getNewPassword()
    {
        return newPassword;
    }

    public SetPasswordRequest setNewPassword(ByteString newPassword)
    {
        this.newPassword = newPassword;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited stream into this instance; fields absent from the stream keep
        // their values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SetPasswordRequest> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Single schema shared by getSchema, cachedSchema and Java serialization.
     */
    static final Schema<SetPasswordRequest> SCHEMA = new SetPasswordRequestSchema();

    public static class SetPasswordRequestSchema implements Schema<SetPasswordRequest>
    {
        // schema methods

        public SetPasswordRequest newMessage()
        {
            return new SetPasswordRequest();
        }

        public Class<SetPasswordRequest> typeClass()
        {
            return SetPasswordRequest.class;
        }

        public String messageName()
        {
            return SetPasswordRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SetPasswordRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        // hook called before a scalar field is overwritten during a merge
        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
            
        }

        public boolean isInitialized(SetPasswordRequest message)
        {
          // Both fields must be set; either being null makes the message incomplete.
          return message.oldPassword != null
              && message.newPassword != null;
        }

        public void mergeFrom(Input input, SetPasswordRequest message) throws IOException
        {
          for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
          {
            // One local serves both cases because both fields have the same type.
            ByteString object;
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    object = input.readBytes();
                    // The hook receives the previous value, null on the first read; a repeated
                    // field 1 ends with the last value read.
                    onMerge(message, number, message.oldPassword, object);
                    message.oldPassword = object;
                    break;
                case 2:
                    object = input.readBytes();
                    onMerge(message, number, message.newPassword, object);
                    message.newPassword = object;
                    break;
                default:
                    // Tags other than 1 and 2 are handed back to the input instead of ending the
                    // loop.
                    input.handleUnknownField(number, this);
            }   
          }
        }


        public void writeTo(Output output, SetPasswordRequest message) throws IOException
        {
            // Each required field is checked just before it is written, so a null newPassword is
            // found only after field 1 has gone to the output.
            if(message.oldPassword == null)
                throw new UninitializedMessageException(message);
            // The false argument marks the field as not repeated.
            output.writeBytes(1, message.oldPassword, false);

            if(message.newPassword == null)
                throw new UninitializedMessageException(message);
            output.writeBytes(2, message.newPassword, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "oldPassword";
                case 2: return "newPassword";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0; e.g. "newPassword" gives 2 and "password" gives 0.
            return number == null ? 0 : number.intValue();
        }

        /**
         * Keys mirror getFieldName, so each name and number maps back to the other.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("oldPassword", 1);
            fieldMap.put("newPassword", 2);
        }
    }

}
