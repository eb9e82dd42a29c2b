/*
 * Carries remoteHostName, port and facility through protostuff, and all three are optional. The
 * nested schema writes each non-null field under its number (1, 2, 3), and mergeFrom sets each one
 * it finds. isInitialized never rejects a message, and writeTo never throws for missing values.
 * Java serialization goes through the same SCHEMA via GraphIOUtil, so both paths share one wire
 * form.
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
import java.util.HashMap;

/**
 * Request to send the MDM's events to a remote syslog server.
 */
public class StartRemoteSyslogRequest implements Request, Externalizable, Message<StartRemoteSyslogRequest>
{

    public static Schema<StartRemoteSyslogRequest> getSchema()
    {
        return SCHEMA;
    }

    public static StartRemoteSyslogRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * All getDefaultInstance callers get this one mutable object, so setting a field on it affects
     * every later caller.
     */
    static final StartRemoteSyslogRequest DEFAULT_INSTANCE = new StartRemoteSyslogRequest();

    String remoteHostName;
    Integer port;
    Integer facility;

    /**
     * The only constructor; fields are filled through the chained setters, for example new
     * StartRemoteSyslogRequest().setRemoteHostName(h).setPort(p).
     */
    public StartRemoteSyslogRequest()
    {
        
    }

    // getters and setters

    // remoteHostName

    public String getRemoteHostName()
    {
        return remoteHostName;
    }

    public StartRemoteSyslogRequest setRemoteHostName(String remoteHostName)
    {
        this.remoteHostName = remoteHostName;
        return this;
    }

    // port

    public Integer getPort()
    {
        return port;
    }

    public StartRemoteSyslogRequest setPort(Integer port)
    {
        this.port = port;
        return this;
    }

    // facility

    public Integer getFacility()
    {
        return facility;
    }

    public StartRemoteSyslogRequest setFacility(Integer facility)
    {
        this.facility = facility;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the delimited message into this object, so values already set and absent from the
        // stream survive the read.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<StartRemoteSyslogRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<StartRemoteSyslogRequest> SCHEMA = new StartRemoteSyslogRequestSchema();

    public static class StartRemoteSyslogRequestSchema implements Schema<StartRemoteSyslogRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public StartRemoteSyslogRequestSchema()
        {
            fieldMap.put("remoteHostName", 1);
            fieldMap.put("port", 2);
            fieldMap.put("facility", 3);
        }

        public StartRemoteSyslogRequest newMessage()
        {
            return new StartRemoteSyslogRequest();
        }

        public Class<StartRemoteSyslogRequest> typeClass()
        {
            return StartRemoteSyslogRequest.class;
        }

        public String messageName()
        {
            return StartRemoteSyslogRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return StartRemoteSyslogRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(StartRemoteSyslogRequest message)
        {
            // No field is required, so even an empty request counts as initialized.
            return true;
        }

        public void mergeFrom(Input input, StartRemoteSyslogRequest message) throws IOException
        {
            // Reads field numbers until readFieldNumber yields 0 at the end of the message; fields
            // may come in any order.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // readString decodes a length-prefixed UTF-8 string, and a repeated field
                        // 1 replaces the earlier host name.
                        String remoteHostName = input.readString();
                        onMerge(message, number, message.remoteHostName, remoteHostName);
                        message.remoteHostName = remoteHostName;
                        break;
                    case 2:
                        // port and facility are plain int32 values with no range check, so a
                        // number such as 70000 passes through unchanged.
                        Integer port = input.readInt32();
                        onMerge(message, number, message.port, port);
                        message.port = port;
                        break;
                    case 3:
                        Integer facility = input.readInt32();
                        onMerge(message, number, message.facility, facility);
                        message.facility = facility;
                        break;
                    default:
                        // Any number other than 1 to 3 is passed back to the input to be skipped.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, StartRemoteSyslogRequest message) throws IOException
        {
            // Each field is written only when set, so a request with all three null serializes to
            // no fields and reads back with all three still null.
            if(message.remoteHostName != null)
                output.writeString(1, message.remoteHostName, false);
            if(message.port != null)
                output.writeInt32(2, message.port, false);
            if(message.facility != null)
                output.writeInt32(3, message.facility, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "remoteHostName";
                case 2: return "port";
                case 3: return "facility";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Unknown names give 0, which mergeFrom treats as the end of the message, so they can
            // never be confused with a real field.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
