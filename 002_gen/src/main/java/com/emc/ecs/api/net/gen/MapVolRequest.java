/*
 * Carries a VolumeKey plus an optional IniKey and two optional flags, and encodes them with
 * protostuff through the nested schema. Only volKey is required: isInitialized checks it alone,
 * and writeTo throws UninitializedMessageException without it, while the other three fields are
 * left out when null. The two key fields are nested messages, written and read with the schemas
 * from VolumeKey.getSchema and IniKey.getSchema. The Externalizable methods reuse this schema for
 * a length-delimited record.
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

/**
 * Contains data for the map volume request.
 */
@SuppressWarnings("all")
public class MapVolRequest
implements Request, Externalizable, Message<MapVolRequest>
{

    public static Schema<MapVolRequest> getSchema()
    {
        return SCHEMA;
    }

    public static MapVolRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every caller receives this same shared object, with every field null, so it fails
     * isInitialized.
     */
    static final MapVolRequest DEFAULT_INSTANCE = new MapVolRequest();
    

    /**
     * volKey is field 1 and required. iniKey, visibleToAllInis and allowMultiMap are fields 2 to 4
     * and optional, with null meaning unset.
     */
    VolumeKey volKey;
    IniKey iniKey;
    Boolean visibleToAllInis;
    Boolean allowMultiMap;

    /**
     * Externalizable needs this no-argument constructor, and newMessage uses it too.
     */
    public MapVolRequest()
    {
        
    }

    /**
     * Sets only the required volKey; the optional fields stay null and are left out when written.
     */
    public MapVolRequest(
        VolumeKey volKey
    )
    {
        this.volKey = volKey;
    }

    // getters and setters

    // volKey

    public VolumeKey getVolKey()
    {
        return volKey;
    }

    
    public MapVolRequest setVolKey(VolumeKey volKey)
    {
        this.volKey = volKey;
        return this;
    }

    // iniKey

    public IniKey getIniKey()
    {
        return iniKey;
    }

    
    public MapVolRequest setIniKey(IniKey iniKey)
    {
        this.iniKey = iniKey;
        return this;
    }

    // visibleToAllInis

    public Boolean getVisibleToAllInis()
    {
        return visibleToAllInis;
    }

    
    public MapVolRequest setVisibleToAllInis(Boolean visibleToAllInis)
    {
        this.visibleToAllInis = visibleToAllInis;
        return this;
    }

    // allowMultiMap

    public Boolean getAllowMultiMap()
    {
        return allowMultiMap;
    }

    
    public MapVolRequest setAllowMultiMap(Boolean allowMultiMap)
    {
        this.allowMultiMap = allowMultiMap;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Fields in the stream overwrite current values, and absent ones are kept.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // writeTo throws here when volKey is null.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<MapVolRequest> cachedSchema()
    {
        return SCHEMA;
    }

    // schema

    static final Schema<MapVolRequest> SCHEMA = new MapVolRequestSchema();


    /**
     * Apart from the name map built in the constructor it keeps no state, so the single SCHEMA
     * instance serves every MapVolRequest.
     */
    public static class MapVolRequestSchema implements Schema<MapVolRequest>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public MapVolRequestSchema()
        {
            
            // Must stay in step with getFieldName and with the numbers in mergeFrom and writeTo.
            fieldMap.put( "volKey", 1 );
            fieldMap.put( "iniKey", 2 );
            fieldMap.put( "visibleToAllInis", 3 );
            fieldMap.put( "allowMultiMap", 4 );
        }
        
        // schema methods

        public MapVolRequest newMessage()
        {
            return new MapVolRequest();
        }

        public Class<MapVolRequest> typeClass()
        {
            return MapVolRequest.class;
        }

        public String messageName()
        {
            return MapVolRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return MapVolRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            // Returns the given schema without substitution.
            return schema;
        }

        /**
         * mergeFrom calls this hook only for the two boolean fields, passing the message, field
         * number, old value and new value; the nested key fields are assigned without it. As
         * written it does nothing.
         */
        protected <T> void onMerge(T owner, Object key, Object previous, Object value ){} // override to track data!

        public boolean isInitialized(MapVolRequest message)
        {
            // Only volKey is required, so a request with just volKey set passes.
            return 
                message.volKey != null;
        }

        public void mergeFrom(Input input, MapVolRequest message) throws IOException
        {
            // Reads numbered fields until 0 ends the message.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {    
                    case 0:
                        return;
                    
                    case 1:
                        // The current volKey goes to mergeObject along with VolumeKey's schema,
                        // and whatever mergeObject returns becomes the new value; iniKey below
                        // works the same way.
                        message.volKey = input.mergeObject(message.volKey, VolumeKey.getSchema());
                        break;
                    
                    case 2:
                        message.iniKey = input.mergeObject(message.iniKey, IniKey.getSchema());
                        break;
                    
                    case 3:
                        // Boolean fields replace any earlier value, so the last occurrence of
                        // field 3 or 4 wins.
                        final Boolean visibleToAllInis = input.readBool();
                        onMerge(message, number, message.visibleToAllInis, visibleToAllInis);
                        message.visibleToAllInis = visibleToAllInis;
                        break;
                    
                    case 4:
                        final Boolean allowMultiMap = input.readBool();
                        onMerge(message, number, message.allowMultiMap, allowMultiMap);
                        message.allowMultiMap = allowMultiMap;
                        break;
                    
                    default:
                        
                        // Numbers other than 1 to 4 go to the input's unknown-field handling, and
                        // reading continues.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, MapVolRequest message) throws IOException
        {
            // volKey is checked first, so a missing key throws before anything is written.
            if(message.volKey == null)
                throw new UninitializedMessageException(message);
            // Nested keys are written with their own schema; false marks the field as not
            // repeated.
            output.writeObject(1, message.volKey, VolumeKey.getSchema(), false);

            // Each optional field is written only when non-null, so a request built with the
            // one-argument constructor produces field 1 alone.
            if(message.iniKey != null)
                output.writeObject(2, message.iniKey, IniKey.getSchema(), false);

            if(message.visibleToAllInis != null)
                output.writeBool(3, message.visibleToAllInis, false);

            if(message.allowMultiMap != null)
                output.writeBool(4, message.allowMultiMap, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "volKey";
                case 2: return "iniKey";
                case 3: return "visibleToAllInis";
                case 4: return "allowMultiMap";
                // Returns null for numbers outside 1 to 4.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, a number that no field of this schema uses.
            return number == null ? 0 : number.intValue();
        }
        
    }
    
    
}
