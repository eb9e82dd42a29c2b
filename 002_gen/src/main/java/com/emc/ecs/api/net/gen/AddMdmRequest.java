/*
 * Holds a list of IP strings plus an optional tieBreaker flag and serializes them with protostuff
 * as repeated tag 1 and tag 2. Callers either replace the list through setIpsList or append to it
 * through addIps, which creates the list lazily. mergeFrom appends to whatever list the message
 * already has, and writeTo emits one tag-1 entry per non-null string. Java serialization reuses
 * the same SCHEMA through GraphIOUtil.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Request to add the secondary MDM, or the tie-breaker, at its IPs.
 */
public class AddMdmRequest implements Request, Externalizable, Message<AddMdmRequest>
{

    public static Schema<AddMdmRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddMdmRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final AddMdmRequest DEFAULT_INSTANCE = new AddMdmRequest();

    /**
     * Stays null until the first addIps call or the first tag 1 is read; getIpsList then returns
     * null, not an empty list.
     */
    List<String> ips;
    Boolean tieBreaker;

    public AddMdmRequest()
    {
        
    }

    // getters and setters

    // ips

    public List<String> getIpsList()
    {
        return ips;
    }

    public AddMdmRequest setIpsList(List<String> ips)
    {
        // Stores the caller's list object itself, so later addIps calls and merges append to that
        // same list.
        this.ips = ips;
        return this;
    }

    /**
     * Appends one address and creates an ArrayList on first use; addIps("a") followed by
     * addIps("b") leaves [a, b].
     */
    public AddMdmRequest addIps(String ips)
    {
        if(this.ips == null)
            this.ips = new ArrayList<String>();
        this.ips.add(ips);
        return this;
    }

    // tieBreaker

    public Boolean getTieBreaker()
    {
        return tieBreaker;
    }

    public AddMdmRequest setTieBreaker(Boolean tieBreaker)
    {
        this.tieBreaker = tieBreaker;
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

    public Schema<AddMdmRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddMdmRequest> SCHEMA = new AddMdmRequestSchema();

    public static class AddMdmRequestSchema implements Schema<AddMdmRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddMdmRequestSchema()
        {
            fieldMap.put("ips", 1);
            fieldMap.put("tieBreaker", 2);
        }

        public AddMdmRequest newMessage()
        {
            return new AddMdmRequest();
        }

        public Class<AddMdmRequest> typeClass()
        {
            return AddMdmRequest.class;
        }

        public String messageName()
        {
            return AddMdmRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddMdmRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddMdmRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, AddMdmRequest message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Repeated field: each tag 1 adds an element instead of replacing, so
                        // merging two IPs into a message that already holds one leaves three.
                        // onMerge is not called for list entries.
                        if(message.ips == null)
                            message.ips = new ArrayList<String>();
                        message.ips.add(input.readString());
                        break;
                    case 2:
                        // readBool returns a primitive that is boxed here; a later tag 2
                        // overwrites an earlier one.
                        Boolean tieBreaker = input.readBool();
                        onMerge(message, number, message.tieBreaker, tieBreaker);
                        message.tieBreaker = tieBreaker;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddMdmRequest message) throws IOException
        {
            if(message.ips != null)
            {
                // Entries are written in list order with the repeated flag set, so the receiver
                // rebuilds the same sequence; null elements are skipped, so [a, null, b] arrives
                // as [a, b].
                for(String ip : message.ips)
                {
                    if(ip != null)
                        output.writeString(1, ip, true);
                }
            }
            // A null tieBreaker is left off the wire, so the reader gets null rather than false.
            if(message.tieBreaker != null)
                output.writeBool(2, message.tieBreaker, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "ips";
                case 2: return "tieBreaker";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
