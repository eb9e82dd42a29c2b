/*
 * Carries a device filter and optional test parameters as a Request, encoded with protostuff
 * through its nested schema. Both fields are nested messages encoded through their own types'
 * schemas: field 1 (deviceFilterCriteria) is required and field 2 (devTestParams) is optional.
 * readExternal and writeExternal reuse the same static SCHEMA as a length-delimited graph, so both
 * serialization paths share one field layout.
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

public class StartDeviceTestRequest implements Request,Externalizable, Message<StartDeviceTestRequest>
{

    public static Schema<StartDeviceTestRequest> getSchema()
    {
        return SCHEMA;
    }

    public static StartDeviceTestRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * A shared instance with both fields null, returned by getDefaultInstance each time.
     */
    static final StartDeviceTestRequest DEFAULT_INSTANCE = new StartDeviceTestRequest();

    
    /**
     * Required field 1; writeTo throws when it is null.
     */
    DeviceFilterCriteria deviceFilterCriteria;
    
    /**
     * Optional field 2; it is skipped on write when null.
     */
    DevTestParams devTestParams;
    

    public StartDeviceTestRequest()
    {
        
    }

    /**
     * Sets only the required filter; a message built this way passes isInitialized.
     */
    public StartDeviceTestRequest(DeviceFilterCriteria deviceFilterCriteria)
    {
        this.deviceFilterCriteria = deviceFilterCriteria;
    }

    // getters and setters

    // deviceFilterCriteria

    public DeviceFilterCriteria getDeviceFilterCriteria()
    {
        return deviceFilterCriteria;
    }

    
    /**
     * Returns this for chaining; setDevTestParams works the same way.
     */
    public StartDeviceTestRequest setDeviceFilterCriteria(DeviceFilterCriteria deviceFilterCriteria)
    {
        this.deviceFilterCriteria = deviceFilterCriteria;
        return this;
    }

    // devTestParams

    public DevTestParams getDevTestParams()
    {
        return devTestParams;
    }

    
    public StartDeviceTestRequest setDevTestParams(DevTestParams devTestParams)
    {
        this.devTestParams = devTestParams;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited message into this instance; fields absent from the stream keep
        // their values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<StartDeviceTestRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<StartDeviceTestRequest> SCHEMA = new StartDeviceTestRequestSchema();

    public static class StartDeviceTestRequestSchema implements Schema<StartDeviceTestRequest>
    {

        /**
         * Name-to-number table for getFieldNumber, filled by the instance initializer below.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        {
            
            fieldMap.put("deviceFilterCriteria", 1);
            
            fieldMap.put("devTestParams", 2);
            
        }

        public StartDeviceTestRequestSchema()
        {
        }

        public StartDeviceTestRequest newMessage()
        {
            return new StartDeviceTestRequest();
        }

        public Class<StartDeviceTestRequest> typeClass()
        {
            return StartDeviceTestRequest.class;
        }

        public String messageName()
        {
            return StartDeviceTestRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return StartDeviceTestRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {

        }

        public boolean isInitialized(StartDeviceTestRequest message)
        {
            // Only the filter is required; devTestParams has no effect on the result.
            return message.deviceFilterCriteria != null;
        }

        public void mergeFrom(Input input, StartDeviceTestRequest message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0 at the end of input.
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                    case 0:
                        // eof
                        return;

                    case 1:

                        // Merges into the existing filter if one is set; otherwise a new one is
                        // built from DeviceFilterCriteria's schema.
                        message.deviceFilterCriteria = input.mergeObject(message.deviceFilterCriteria, DeviceFilterCriteria.getSchema());
                        break;

                    case 2:

                        // The same merge rule applies to the optional parameters: an existing
                        // DevTestParams is merged into, and a null one is created.
                        message.devTestParams = input.mergeObject(message.devTestParams, DevTestParams.getSchema());
                        break;

                    default:

                        // Unknown field numbers are skipped rather than failing the read.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, StartDeviceTestRequest message) throws IOException
        {
            // The check runs first, so a missing filter throws before this method writes any
            // field.
            if (message.deviceFilterCriteria == null)
                throw new UninitializedMessageException(message);
            output.writeObject(1, message.deviceFilterCriteria, DeviceFilterCriteria.getSchema(), false);

            // The optional parameters are written only when present, again as a single field.
            if(message.devTestParams != null)
                output.writeObject(2, message.devTestParams, DevTestParams.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch (number)
            {
                case 1:
                    return "deviceFilterCriteria";
                case 2:
                    return "devTestParams";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, e.g. "devTestParams" gives 2 and "params" gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

    
}
