/*
 * Carries one optional ClusterMode value through protostuff. The nested schema writes the
 * constant's number as enum field 1 when it is set, and mergeFrom turns a read number back into a
 * constant with ClusterMode.valueOf. No field is required, so an empty request is valid and writes
 * nothing. Java serialization uses the same SCHEMA via GraphIOUtil.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.gen.ClusterMode;
import com.emc.ecs.api.net.Request;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Request to switch the MDM between single and cluster mode.
 */
public class SwitchClusterModeRequest implements Request, Externalizable, Message<SwitchClusterModeRequest>
{

    public static Schema<SwitchClusterModeRequest> getSchema()
    {
        return SCHEMA;
    }

    public static SwitchClusterModeRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * getDefaultInstance hands out this one object to every caller, so setClusterMode on it
     * changes it for all of them.
     */
    static final SwitchClusterModeRequest DEFAULT_INSTANCE = new SwitchClusterModeRequest();

    ClusterMode clusterMode;

    /**
     * The only constructor; clusterMode starts null and is set through the chained setter.
     */
    public SwitchClusterModeRequest()
    {
        
    }

    // getters and setters

    // clusterMode

    public ClusterMode getClusterMode()
    {
        return clusterMode;
    }

    public SwitchClusterModeRequest setClusterMode(ClusterMode clusterMode)
    {
        this.clusterMode = clusterMode;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges from a length-delimited stream into this object; when the stream carries no field
        // 1, clusterMode keeps its current value.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<SwitchClusterModeRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<SwitchClusterModeRequest> SCHEMA = new SwitchClusterModeRequestSchema();

    public static class SwitchClusterModeRequestSchema implements Schema<SwitchClusterModeRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SwitchClusterModeRequestSchema()
        {
            fieldMap.put("clusterMode", 1);
        }

        public SwitchClusterModeRequest newMessage()
        {
            return new SwitchClusterModeRequest();
        }

        public Class<SwitchClusterModeRequest> typeClass()
        {
            return SwitchClusterModeRequest.class;
        }

        public String messageName()
        {
            return SwitchClusterModeRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return SwitchClusterModeRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(SwitchClusterModeRequest message)
        {
            // No field is required; a request without clusterMode still serializes, with no fields
            // written.
            return true;
        }

        public void mergeFrom(Input input, SwitchClusterModeRequest message) throws IOException
        {
            // Stops when readFieldNumber reports 0 at the end of the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // readEnum yields the enum's wire number, which ClusterMode.valueOf turns
                        // back into a constant; a repeated field 1 leaves the last one.
                        ClusterMode clusterMode = ClusterMode.valueOf(input.readEnum());
                        onMerge(message, number, message.clusterMode, clusterMode);
                        message.clusterMode = clusterMode;
                        break;
                    default:
                        // Any number other than 1 is skipped by the input.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, SwitchClusterModeRequest message) throws IOException
        {
            // Writes the constant's number field, not its ordinal or name, so the wire value stays
            // tied to those numbers even if the constants are reordered.
            if(message.clusterMode != null)
                output.writeEnum(1, message.clusterMode.number, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "clusterMode";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Returns 0 for any name other than "clusterMode", matching mergeFrom's end-of-message
            // value.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
