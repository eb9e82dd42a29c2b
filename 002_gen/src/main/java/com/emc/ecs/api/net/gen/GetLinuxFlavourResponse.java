/*
 * Carries a repeated list of strings, flavours, as field 1 and a required string, uname, as field
 * 2, converting both to and from the protostuff wire format through the nested schema. The
 * accessors manage the list lazily in memory. Java serialization goes through GraphIOUtil with the
 * shared static SCHEMA. Only uname is required: isInitialized checks it, and writeTo throws when
 * it is missing.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetLinuxFlavourResponse implements Response, Externalizable, Message<GetLinuxFlavourResponse>
{


    public static Schema<GetLinuxFlavourResponse> getSchema()
    {
        return SCHEMA;
    }

    public static GetLinuxFlavourResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final GetLinuxFlavourResponse DEFAULT_INSTANCE = new GetLinuxFlavourResponse();

    /**
     * Null until the first entry is added, set or read; the list accessors treat null as empty.
     */
    List<String> flavours;
    /**
     * Required field: a null value fails isInitialized and makes writeTo throw.
     */
    String uname;

    /**
     * Public no-argument constructor needed by Externalizable; both fields start as null.
     */
    public GetLinuxFlavourResponse()
    {
        
    }

    public GetLinuxFlavourResponse(String uname)
    {
        this.uname = uname;
    }

    // getters and setters

    // flavours

    public List<String> getFlavoursList()
    {
        return flavours;
    }

    public GetLinuxFlavourResponse setFlavoursList(List<String> flavours)
    {
        this.flavours = flavours;
        return this;
    }

    public String getFlavours(int index)
    {
        // Returns null when there is no list; an index outside the list throws from List.get.
        return flavours == null ? null : flavours.get(index);
    }

    public int getFlavoursCount()
    {
        return flavours == null ? 0 : flavours.size();
    }

    public GetLinuxFlavourResponse addFlavours(String flavours)
    {
        // The first call on a fresh response creates the list, taking the count from 0 to 1.
        if(this.flavours == null)
            this.flavours = new ArrayList<String>();
        this.flavours.add(flavours);
        return this;
    }

    // uname

    public String getUname()
    {
        return uname;
    }

    public GetLinuxFlavourResponse setUname(String uname)
    {
        this.uname = uname;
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

    public Schema<GetLinuxFlavourResponse> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<GetLinuxFlavourResponse> SCHEMA = new GetLinuxFlavourResponseSchema();

    public static class GetLinuxFlavourResponseSchema implements Schema<GetLinuxFlavourResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public GetLinuxFlavourResponseSchema()
        {
            fieldMap.put("flavours", 1);
            fieldMap.put("uname", 2);
        }

        public GetLinuxFlavourResponse newMessage()
        {
            return new GetLinuxFlavourResponse();
        }

        public Class<GetLinuxFlavourResponse> typeClass()
        {
            return GetLinuxFlavourResponse.class;
        }

        public String messageName()
        {
            return GetLinuxFlavourResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return GetLinuxFlavourResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue) {}

        public boolean isInitialized(GetLinuxFlavourResponse message)
        {
            // The flavours list may be null or empty; only a missing uname makes the message
            // uninitialized.
            return message.uname != null;
        }

        public void mergeFrom(Input input, GetLinuxFlavourResponse message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Each occurrence of field 1 appends one string, so merging adds to any
                        // flavours already present rather than replacing them.
                        if(message.flavours == null)
                            message.flavours = new ArrayList<String>();
                        message.flavours.add(input.readString());
                        break;
                    case 2:
                        String uname = input.readString();
                        // onMerge receives the old and new uname before the assignment; here it
                        // does nothing.
                        onMerge(message, number, message.uname, uname);
                        
                        // If field 2 appears more than once, only its last value is kept.
                        message.uname = uname;
                        break;
                    default:
                        // Numbers other than 0, 1 and 2 go back to the input rather than into the
                        // message.
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, GetLinuxFlavourResponse message) throws IOException
        {
            if(message.flavours != null)
            {
                for(String flavours : message.flavours)
                {
                    // Null entries are skipped, so ["a", null] is written as one flavour and reads
                    // back with a count of 1.
                    if(flavours != null)
                        output.writeString(1, flavours, true);
                }
            }


            // Field 2 is written after every flavour entry, so the list comes before uname on the
            // wire.
            if(message.uname == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.uname, false);
        }


        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "flavours";
                case 2: return "uname";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, a number no field uses because 0 marks the end of a message.
            return number == null ? 0 : number.intValue();
        }
    }
}
