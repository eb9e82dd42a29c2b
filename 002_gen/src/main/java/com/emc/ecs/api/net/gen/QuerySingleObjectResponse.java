/*
 * Holds the answer to a single-object query and converts it to and from protostuff's tagged binary
 * form. The message carries a system ID, a required object type, a list of generic on-demand
 * properties and one optional slot for each kind of model object, filled through chained setters.
 * The nested schema kept in the static SCHEMA does the encoding: writeTo emits each non-null field
 * under its fixed number, mergeFrom reads numbers until 0 and dispatches on them, and getFieldName
 * and fieldMap translate between names and numbers. Java serialization goes through the same
 * schema using a length-prefixed graph encoding.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ScsiInitiator;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.VTree;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.api.net.Response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A response to a query for a single object.
 *
 */
public class QuerySingleObjectResponse implements Response, Externalizable, Message<QuerySingleObjectResponse>
{

    /**
     * Returns the same schema object that cachedSchema hands to protostuff, so external encoding
     * and the message's own encoding match.
     */
    public static Schema<QuerySingleObjectResponse> getSchema()
    {
        return SCHEMA;
    }

    /**
     * Returns the shared DEFAULT_INSTANCE itself, not a copy, so changes made through its setters
     * are seen by every caller.
     */
    public static QuerySingleObjectResponse getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every field starts null, including objectType, so writing this instance throws
     * UninitializedMessageException.
     */
    static final QuerySingleObjectResponse DEFAULT_INSTANCE = new QuerySingleObjectResponse();

    
    /**
     * Optional; encoded as an unsigned 64-bit value under field 1 and left out entirely when null.
     */
    Long systemID;
    public Long getSystemID() {return systemID;}
    public QuerySingleObjectResponse setSystemID(Long systemID) {this.systemID = systemID; return this;}
    
    /**
     * The only required field: isInitialized checks it, and writeTo throws
     * UninitializedMessageException when it is null.
     */
    ObjectType objectType;
    public ObjectType getObjectType() {return objectType;}
    public QuerySingleObjectResponse setObjectType(ObjectType objectType) {this.objectType = objectType; return this;}
    
    /**
     * Stays null until something is added or decoded; the count and index getters treat null as an
     * empty list.
     */
    List<GenericProperty> onDemandProperties;
    public List<GenericProperty> getOnDemandPropertiesList() {return onDemandProperties;}
    public QuerySingleObjectResponse setOnDemandPropertiesList(List<GenericProperty> onDemandProperties) {this.onDemandProperties = onDemandProperties; return this;}
    /**
     * Returns null only when the list was never created; once a list exists, an out-of-range index
     * throws from List.get.
     */
    public GenericProperty getOnDemandProperties(int index) {return onDemandProperties == null ? null : onDemandProperties.get(index);}
    public int getOnDemandPropertiesCount() {return onDemandProperties == null ? 0 : onDemandProperties.size();}
    /**
     * Creates an ArrayList on first use; a list passed in through the setter is appended to
     * directly, so it must accept add.
     */
    public QuerySingleObjectResponse addOnDemandProperties(GenericProperty onDemandProperties) {if (this.onDemandProperties == null) this.onDemandProperties = new ArrayList<GenericProperty>(); this.onDemandProperties.add(onDemandProperties); return this;}
    
    /**
     * Fully qualified because the simple name System would clash with java.lang.System.
     */
    com.emc.ecs.api.model.gen.System system;
    public com.emc.ecs.api.model.gen.System getSystem() {return system;}
    public QuerySingleObjectResponse setSystem(com.emc.ecs.api.model.gen.System system) {this.system = system; return this;}
    
    ProtectionDomain protectionDomain;
    public ProtectionDomain getProtectionDomain() {return protectionDomain;}
    public QuerySingleObjectResponse setProtectionDomain(ProtectionDomain protectionDomain) {this.protectionDomain = protectionDomain; return this;}
    
    StoragePool storagePool;
    public StoragePool getStoragePool() {return storagePool;}
    public QuerySingleObjectResponse setStoragePool(StoragePool storagePool) {this.storagePool = storagePool; return this;}
    
    Sds sds;
    public Sds getSds() {return sds;}
    public QuerySingleObjectResponse setSds(Sds sds) {this.sds = sds; return this;}
    
    Device device;
    public Device getDevice() {return device;}
    public QuerySingleObjectResponse setDevice(Device device) {this.device = device; return this;}
    
    Volume volume;
    public Volume getVolume() {return volume;}
    public QuerySingleObjectResponse setVolume(Volume volume) {this.volume = volume; return this;}
    
    VTree vTree;
    public VTree getVTree() {return vTree;}
    public QuerySingleObjectResponse setVTree(VTree vTree) {this.vTree = vTree; return this;}
    
    Sdc sdc;
    public Sdc getSdc() {return sdc;}
    public QuerySingleObjectResponse setSdc(Sdc sdc) {this.sdc = sdc; return this;}
    
    ScsiInitiator scsiInitiator;
    public ScsiInitiator getScsiInitiator() {return scsiInitiator;}
    public QuerySingleObjectResponse setScsiInitiator(ScsiInitiator scsiInitiator) {this.scsiInitiator = scsiInitiator; return this;}
    
    FaultSet faultSet;
    public FaultSet getFaultSet() {return faultSet;}
    public QuerySingleObjectResponse setFaultSet(FaultSet faultSet) {this.faultSet = faultSet; return this;}
    
    
    public QuerySingleObjectResponse()
    {
        
    }
    
    /**
     * Sets the one field that writeTo requires, so an instance built this way can be written
     * without further setup.
     */
    public QuerySingleObjectResponse(
        ObjectType objectType
    )
    {
        this.objectType = objectType;
    }
    
    // java serialization
    
    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this instance instead of replacing it: fields already set stay unless the
        // stream carries them, and decoded on-demand properties are appended after any present
        // ones.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes a length prefix and then the message in graph form, the layout mergeDelimitedFrom
        // expects when reading back.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }
    
    // message method
    
    public Schema<QuerySingleObjectResponse> cachedSchema()
    {
        return SCHEMA;
    }
    
    static final Schema<QuerySingleObjectResponse> SCHEMA = new QuerySingleObjectResponseSchema();
    
    /**
     * Its only state is the name-to-number map; the static SCHEMA above is the instance this
     * message class uses.
     */
    public static class QuerySingleObjectResponseSchema implements Schema<QuerySingleObjectResponse>
    {
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        
        /**
         * These numbers must match the cases in mergeFrom, writeTo and getFieldName; they skip 3
         * to 9, 11 to 19 and 28, and any such number arriving on input falls to the default branch
         * of mergeFrom.
         */
        public QuerySingleObjectResponseSchema()
        {
            fieldMap.put("systemID", 1);
            fieldMap.put("objectType", 2);
            fieldMap.put("onDemandProperties", 10);
            fieldMap.put("system", 20);
            fieldMap.put("protectionDomain", 21);
            fieldMap.put("storagePool", 22);
            fieldMap.put("sds", 23);
            fieldMap.put("device", 24);
            fieldMap.put("volume", 25);
            fieldMap.put("vTree", 26);
            fieldMap.put("sdc", 27);
            fieldMap.put("scsiInitiator", 29);
            fieldMap.put("faultSet", 30);
        }

        public QuerySingleObjectResponse newMessage()
        {
            return new QuerySingleObjectResponse();
        }

        public Class<QuerySingleObjectResponse> typeClass()
        {
            return QuerySingleObjectResponse.class;
        }

        public String messageName()
        {
            return QuerySingleObjectResponse.class.getSimpleName();
        }

        public String messageFullName()
        {
            return QuerySingleObjectResponse.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        /**
         * Empty hook called before systemID and objectType are overwritten in mergeFrom; nested
         * objects and list entries do not pass through it.
         */
        protected <T> void onMerge(T message, Object key, Object oldValue, Object value){}

        public boolean isInitialized(QuerySingleObjectResponse message)
        {
            return message.objectType != null;
        }

        public void mergeFrom(Input input, QuerySingleObjectResponse message) throws IOException
        {
            // readFieldNumber returns 0 when the message ends, and that case is the only exit from
            // this loop.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    // systemID
                    case 1:
                    {
                        Long systemID = input.readUInt64();
                        // The old value is passed before assignment, and each occurrence
                        // overwrites the last, so if field 1 appears twice the second value is
                        // kept.
                        onMerge(message, 1, message.systemID, systemID);
                        message.systemID = systemID;
                        break;
                    }
                    // objectType
                    case 2:
                    {
                        ObjectType objectType = ObjectType.valueOf(input.readEnum());
                        onMerge(message, 2, message.objectType, objectType);
                        message.objectType = objectType;
                        break;
                    }
                    // onDemandProperties
                    case 10:
                    {
                        if (message.onDemandProperties == null) message.onDemandProperties = new ArrayList<GenericProperty>();
                        // Each occurrence decodes into a fresh object, with null as the existing
                        // value, and is appended, so three field-10 entries on the wire give three
                        // list items.
                        message.onDemandProperties.add(input.mergeObject(null, GenericProperty.getSchema()));
                        break;
                    }
                    // system
                    case 20:
                    {
                        // Passing the current value makes protostuff merge into the existing
                        // System object, so a second field-20 occurrence, or readExternal into a
                        // filled instance, updates its fields instead of replacing it; the cases
                        // below work the same way.
                        message.system = input.mergeObject(message.system, com.emc.ecs.api.model.gen.System.getSchema());
                        break;
                    }
                    // protectionDomain
                    case 21:
                    {
                        message.protectionDomain = input.mergeObject(message.protectionDomain, ProtectionDomain.getSchema());
                        break;
                    }
                    // storagePool
                    case 22:
                    {
                        message.storagePool = input.mergeObject(message.storagePool, StoragePool.getSchema());
                        break;
                    }
                    // sds
                    case 23:
                    {
                        message.sds = input.mergeObject(message.sds, Sds.getSchema());
                        break;
                    }
                    // device
                    case 24:
                    {
                        message.device = input.mergeObject(message.device, Device.getSchema());
                        break;
                    }
                    // volume
                    case 25:
                    {
                        message.volume = input.mergeObject(message.volume, Volume.getSchema());
                        break;
                    }
                    // vTree
                    case 26:
                    {
                        message.vTree = input.mergeObject(message.vTree, VTree.getSchema());
                        break;
                    }
                    // sdc
                    case 27:
                    {
                        message.sdc = input.mergeObject(message.sdc, Sdc.getSchema());
                        break;
                    }
                    // scsiInitiator
                    case 29:
                    {
                        message.scsiInitiator = input.mergeObject(message.scsiInitiator, ScsiInitiator.getSchema());
                        break;
                    }
                    // faultSet
                    case 30:
                    {
                        message.faultSet = input.mergeObject(message.faultSet, FaultSet.getSchema());
                        break;
                    }
                    default:
                        // Skips numbers this schema does not define, such as 28, so input carrying
                        // extra fields still decodes.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, QuerySingleObjectResponse message) throws IOException
        {
            // Fields are written in ascending number order; a null systemID is simply omitted.
            if(message.systemID != null)
                output.writeUInt64(1, message.systemID, false);
            if(message.objectType == null)
                throw new UninitializedMessageException(message);
            // Writes the enum's number, the value mergeFrom turns back into an ObjectType through
            // ObjectType.valueOf.
            output.writeEnum(2, message.objectType.number, false);

            if(message.onDemandProperties != null)
            {
                for(GenericProperty onDemandProperties : message.onDemandProperties)
                {
                    // Null entries are skipped and the final true marks the field as repeated; for
                    // example a list of a, null, b writes two entries and reads back as a, b.
                    if(onDemandProperties != null)
                        output.writeObject(10, onDemandProperties, GenericProperty.getSchema(), true);
                }
            }


            // Each model object is optional and written once under its own number, with the
            // repeated flag false.
            if(message.system != null)
                output.writeObject(20, message.system, com.emc.ecs.api.model.gen.System.getSchema(), false);


            if(message.protectionDomain != null)
                output.writeObject(21, message.protectionDomain, ProtectionDomain.getSchema(), false);


            if(message.storagePool != null)
                output.writeObject(22, message.storagePool, StoragePool.getSchema(), false);


            if(message.sds != null)
                output.writeObject(23, message.sds, Sds.getSchema(), false);


            if(message.device != null)
                output.writeObject(24, message.device, Device.getSchema(), false);


            if(message.volume != null)
                output.writeObject(25, message.volume, Volume.getSchema(), false);


            if(message.vTree != null)
                output.writeObject(26, message.vTree, VTree.getSchema(), false);


            if(message.sdc != null)
                output.writeObject(27, message.sdc, Sdc.getSchema(), false);


            if(message.scsiInitiator != null)
                output.writeObject(29, message.scsiInitiator, ScsiInitiator.getSchema(), false);


            if(message.faultSet != null)
                output.writeObject(30, message.faultSet, FaultSet.getSchema(), false);

        }

        /**
         * Inverse of fieldMap; returns null for any number the schema does not define.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "systemID";
                case 2: return "objectType";
                case 10: return "onDemandProperties";
                case 20: return "system";
                case 21: return "protectionDomain";
                case 22: return "storagePool";
                case 23: return "sds";
                case 24: return "device";
                case 25: return "volume";
                case 26: return "vTree";
                case 27: return "sdc";
                case 29: return "scsiInitiator";
                case 30: return "faultSet";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names map to 0, the value mergeFrom treats as end of message, so 0 never
            // names a real field.
            return number == null ? 0 : number.intValue();
        }
    }
    
}
