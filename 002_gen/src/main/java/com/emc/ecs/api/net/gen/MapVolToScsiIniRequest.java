/*
 * Carries a request to map a volume to a SCSI initiator, combining a VolumeKey, an IniKey and an
 * optional LUN number, and implements Request so it can be sent as one. The nested schema writes
 * the two keys as nested messages 1 and 2 and the LUN as int32 field 3, each only when set.
 * mergeFrom reads them back by number. readExternal and writeExternal run Java serialization
 * through that same schema.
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
 * Request to map a volume to a SCSI initiator at a LUN number; null lets the MDM choose.
 */
public class MapVolToScsiIniRequest implements Request, Externalizable, Message<MapVolToScsiIniRequest>
{

    public static Schema<MapVolToScsiIniRequest> getSchema()
    {
        return SCHEMA;
    }

    public static MapVolToScsiIniRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance with all three fields null; it is not copied, so changes made through its
     * setters reach every caller of getDefaultInstance.
     */
    static final MapVolToScsiIniRequest DEFAULT_INSTANCE = new MapVolToScsiIniRequest();

    VolumeKey volKey;
    IniKey iniKey;
    Integer lunNumber;

    /**
     * Public and argument-free so Java serialization and newMessage can create an empty request.
     */
    public MapVolToScsiIniRequest()
    {
        
    }

    // getters and setters

    // volKey

    public VolumeKey getVolKey()
    {
        return volKey;
    }

    /**
     * Setters return this so a request can be built in one chain, as in new
     * MapVolToScsiIniRequest().setVolKey(v).setIniKey(i).
     */
    public MapVolToScsiIniRequest setVolKey(VolumeKey volKey)
    {
        this.volKey = volKey;
        return this;
    }

    // iniKey

    public IniKey getIniKey()
    {
        return iniKey;
    }

    public MapVolToScsiIniRequest setIniKey(IniKey iniKey)
    {
        this.iniKey = iniKey;
        return this;
    }

    // lunNumber

    public Integer getLunNumber()
    {
        return lunNumber;
    }

    public MapVolToScsiIniRequest setLunNumber(Integer lunNumber)
    {
        this.lunNumber = lunNumber;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this request, so keys already present are merged with incoming ones and an
        // absent lunNumber stays as it was.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<MapVolToScsiIniRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<MapVolToScsiIniRequest> SCHEMA = new MapVolToScsiIniRequestSchema();

    public static class MapVolToScsiIniRequestSchema implements Schema<MapVolToScsiIniRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public MapVolToScsiIniRequestSchema()
        {
            fieldMap.put("volKey", 1);
            fieldMap.put("iniKey", 2);
            fieldMap.put("lunNumber", 3);
        }

        public MapVolToScsiIniRequest newMessage()
        {
            return new MapVolToScsiIniRequest();
        }

        public Class<MapVolToScsiIniRequest> typeClass()
        {
            return MapVolToScsiIniRequest.class;
        }

        public String messageName()
        {
            return MapVolToScsiIniRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return MapVolToScsiIniRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        /**
         * Always true, since every field is optional; writeTo leaves out whichever fields are
         * null.
         */
        public boolean isInitialized(MapVolToScsiIniRequest message)
        {
            return true;
        }

        public void mergeFrom(Input input, MapVolToScsiIniRequest message) throws IOException
        {
            // Loops until readFieldNumber returns 0 at the end of the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // mergeObject merges into an existing key, or creates one from the key's
                        // schema when it is null; these nested fields do not go through onMerge.
                        message.volKey = input.mergeObject(message.volKey, VolumeKey.getSchema());
                        break;
                    case 2:
                        message.iniKey = input.mergeObject(message.iniKey, IniKey.getSchema());
                        break;
                    case 3:
                        // A repeated field 3 overwrites the earlier LUN, so the last value read
                        // wins.
                        Integer lunNumber = input.readInt32();
                        onMerge(message, number, message.lunNumber, lunNumber);
                        message.lunNumber = lunNumber;
                        break;
                    default:
                        // Numbers other than 0 to 3 go to the input as unknown fields.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, MapVolToScsiIniRequest message) throws IOException
        {
            // Each field is written only when non-null, in number order, so a request with all
            // fields null writes an empty body.
            if(message.volKey != null)
                output.writeObject(1, message.volKey, VolumeKey.getSchema(), false);
            if(message.iniKey != null)
                output.writeObject(2, message.iniKey, IniKey.getSchema(), false);
            if(message.lunNumber != null)
                output.writeInt32(3, message.lunNumber, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "volKey";
                case 2: return "iniKey";
                case 3: return "lunNumber";
                default: return null;
            }
        }

        /**
         * Returns 0 for names other than volKey, iniKey and lunNumber, since no field uses 0.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }

}
