/*
 * Carries a throttling policy together with its numeric limits and converts it to and from
 * protostuff's numbered binary form. The nested schema writes each non-null field under numbers 1
 * to 6 and reads them back by number until the end marker 0; Java serialization reuses that schema
 * behind a length prefix. The policy travels as its enum number, so both ends must agree on the
 * IoPriorityPolicy numbering. Field numbers are repeated in the field map, mergeFrom, writeTo and
 * getFieldName, and any change has to be made in all four.
 */
package com.emc.ecs.api.model.gen;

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

/**
 * Throttling of a storage pool's rebuild or rebalance I/O. The values the policy doesn't use may be null.
 */
@SuppressWarnings("serial")
public class IoPriorityPolicyParams implements Externalizable, Message<IoPriorityPolicyParams>
{

    public static Schema<IoPriorityPolicyParams> getSchema()
    {
        return SCHEMA;
    }

    public static IoPriorityPolicyParams getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance handed out by getDefaultInstance; its setters change it for every holder.
     */
    static final IoPriorityPolicyParams DEFAULT_INSTANCE = new IoPriorityPolicyParams();

    /**
     * All six fields are boxed so that null can mean not sent; writeTo skips nulls, so a message
     * with only policy set carries just field 1.
     */
    IoPriorityPolicy policy;
    Integer numOfConcurrentIosPerDevice;
    Integer bwLimitPerDeviceInKbps;
    Integer quietPeriodInMsec;
    Integer appIopsPerDeviceThreshold;
    Integer appBwPerDeviceThresholdInKbps;

    public IoPriorityPolicyParams()
    {
        
    }

    // getters and setters

    // policy

    public IoPriorityPolicy getPolicy()
    {
        return policy;
    }

    /**
     * Each setter returns this, so calls such as
     * setPolicy(IoPriorityPolicy.FAVOR_APP_IO).setQuietPeriodInMsec(500) can be chained.
     */
    public IoPriorityPolicyParams setPolicy(IoPriorityPolicy policy)
    {
        this.policy = policy;
        return this;
    }

    // numOfConcurrentIosPerDevice

    public Integer getNumOfConcurrentIosPerDevice()
    {
        return numOfConcurrentIosPerDevice;
    }

    public IoPriorityPolicyParams setNumOfConcurrentIosPerDevice(Integer numOfConcurrentIosPerDevice)
    {
        this.numOfConcurrentIosPerDevice = numOfConcurrentIosPerDevice;
        return this;
    }

    // bwLimitPerDeviceInKbps

    public Integer getBwLimitPerDeviceInKbps()
    {
        return bwLimitPerDeviceInKbps;
    }

    public IoPriorityPolicyParams setBwLimitPerDeviceInKbps(Integer bwLimitPerDeviceInKbps)
    {
        this.bwLimitPerDeviceInKbps = bwLimitPerDeviceInKbps;
        return this;
    }

    // quietPeriodInMsec

    public Integer getQuietPeriodInMsec()
    {
        return quietPeriodInMsec;
    }

    public IoPriorityPolicyParams setQuietPeriodInMsec(Integer quietPeriodInMsec)
    {
        this.quietPeriodInMsec = quietPeriodInMsec;
        return this;
    }

    // appIopsPerDeviceThreshold

    public Integer getAppIopsPerDeviceThreshold()
    {
        return appIopsPerDeviceThreshold;
    }

    public IoPriorityPolicyParams setAppIopsPerDeviceThreshold(Integer appIopsPerDeviceThreshold)
    {
        this.appIopsPerDeviceThreshold = appIopsPerDeviceThreshold;
        return this;
    }

    // appBwPerDeviceThresholdInKbps

    public Integer getAppBwPerDeviceThresholdInKbps()
    {
        return appBwPerDeviceThresholdInKbps;
    }

    public IoPriorityPolicyParams setAppBwPerDeviceThresholdInKbps(Integer appBwPerDeviceThresholdInKbps)
    {
        this.appBwPerDeviceThresholdInKbps = appBwPerDeviceThresholdInKbps;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges rather than replaces: values already set on this object stay unless the input
        // carries the same field.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<IoPriorityPolicyParams> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * The single schema used by getSchema, cachedSchema and both Java serialization methods.
     */
    static final Schema<IoPriorityPolicyParams> SCHEMA = new IoPriorityPolicyParamsSchema();

    public static class IoPriorityPolicyParamsSchema implements Schema<IoPriorityPolicyParams>
    {

        /**
         * Filled once in the constructor and only read afterwards, by getFieldNumber.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public IoPriorityPolicyParamsSchema()
        {
            fieldMap.put("policy", 1);
            fieldMap.put("numOfConcurrentIosPerDevice", 2);
            fieldMap.put("bwLimitPerDeviceInKbps", 3);
            fieldMap.put("quietPeriodInMsec", 4);
            fieldMap.put("appIopsPerDeviceThreshold", 5);
            fieldMap.put("appBwPerDeviceThresholdInKbps", 6);
        }

        public IoPriorityPolicyParams newMessage()
        {
            return new IoPriorityPolicyParams();
        }

        public Class<IoPriorityPolicyParams> typeClass()
        {
            return IoPriorityPolicyParams.class;
        }

        public String messageName()
        {
            return IoPriorityPolicyParams.class.getSimpleName();
        }

        public String messageFullName()
        {
            return IoPriorityPolicyParams.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(IoPriorityPolicyParams message)
        {
            // No field is required, so even an empty message counts as complete.
            return true;
        }

        public void mergeFrom(Input input, IoPriorityPolicyParams message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0, which marks the end of the
            // message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // readEnum yields the wire number and IoPriorityPolicy.valueOf maps it; a
                        // number with no constant, such as 9, leaves policy null rather than
                        // raising an error.
                        message.policy = IoPriorityPolicy.valueOf(input.readEnum());
                        break;
                    case 2:
                        // Limits are read as plain 32-bit integers; when a field number appears
                        // twice, the later value wins.
                        message.numOfConcurrentIosPerDevice = input.readInt32();
                        break;
                    case 3:
                        message.bwLimitPerDeviceInKbps = input.readInt32();
                        break;
                    case 4:
                        message.quietPeriodInMsec = input.readInt32();
                        break;
                    case 5:
                        message.appIopsPerDeviceThreshold = input.readInt32();
                        break;
                    case 6:
                        message.appBwPerDeviceThresholdInKbps = input.readInt32();
                        break;
                    default:
                        // Any number outside 1 to 6 is handed to the input's handleUnknownField
                        // rather than stored in a field.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, IoPriorityPolicyParams message) throws IOException
        {
            if(message.policy != null)
                output.writeEnum(1, message.policy.number, false);
            if(message.numOfConcurrentIosPerDevice != null)
                output.writeInt32(2, message.numOfConcurrentIosPerDevice, false);
            if(message.bwLimitPerDeviceInKbps != null)
                output.writeInt32(3, message.bwLimitPerDeviceInKbps, false);
            if(message.quietPeriodInMsec != null)
                output.writeInt32(4, message.quietPeriodInMsec, false);
            if(message.appIopsPerDeviceThreshold != null)
                output.writeInt32(5, message.appIopsPerDeviceThreshold, false);
            if(message.appBwPerDeviceThresholdInKbps != null)
                output.writeInt32(6, message.appBwPerDeviceThresholdInKbps, false);
        }

        /**
         * Reverse of the field map: getFieldName(3) gives bwLimitPerDeviceInKbps, and any number
         * outside 1 to 6 gives null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "policy";
                case 2: return "numOfConcurrentIosPerDevice";
                case 3: return "bwLimitPerDeviceInKbps";
                case 4: return "quietPeriodInMsec";
                case 5: return "appIopsPerDeviceThreshold";
                case 6: return "appBwPerDeviceThresholdInKbps";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Looks the name up exactly as spelled, so getFieldNumber("policy") is 1 while an
            // unknown or differently cased name gives 0, meaning no such field.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }
}
