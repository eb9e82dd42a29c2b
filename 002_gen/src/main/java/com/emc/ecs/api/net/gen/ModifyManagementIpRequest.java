/*
 * Holds a list of management IP strings and a required clearAll flag, and converts them to and
 * from protostuff messages through the nested schema in SCHEMA. The list is optional and repeated:
 * writeTo emits one field-1 entry per non-null string, and mergeFrom appends each entry it reads
 * in turn. clearAll travels as field 2 and must be set before writing. Java serialization and
 * cachedSchema share the same schema object.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**Modify management IPs.*/
public class ModifyManagementIpRequest 
implements Request, Externalizable, Message<ModifyManagementIpRequest>
{

    public static Schema<ModifyManagementIpRequest> getSchema()
    {
        return SCHEMA;
    }

    public static ModifyManagementIpRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared empty instance; its list and flag are both null, so isInitialized is false for it.
     */
    static final ModifyManagementIpRequest DEFAULT_INSTANCE = new ModifyManagementIpRequest();

    
    /**
     * Null means no addresses: getManagementIPsCount then returns 0, and addManagementIPs creates
     * the list on first use.
     */
    List<String> managementIPs;
    Boolean clearAll;

    public ModifyManagementIpRequest()
    {
        
    }

    /**
     * Sets only the flag; addresses are added afterwards through addManagementIPs or
     * setManagementIPsList.
     */
    public ModifyManagementIpRequest(
        Boolean clearAll
    )
    {
        this.clearAll = clearAll;
    }

    // getters and setters

    // managementIPs

    public List<String> getManagementIPsList()
    {
        return managementIPs;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up in
     * this request and in what writeTo encodes.
     */
    public ModifyManagementIpRequest setManagementIPsList(List<String> managementIPs)
    {
        this.managementIPs = managementIPs;
        return this;
    }

    // managementIPs
    public String getManagementIPs(int index)
    {
        // Returns null only when no list exists; once a list exists, an index outside 0 to count-1
        // throws from List.get.
        return managementIPs == null ? null : managementIPs.get(index);
    }

    public int getManagementIPsCount()
    {
        return managementIPs == null ? 0 : managementIPs.size();
    }

    /**
     * Appends in call order, which writeTo keeps; adding "a" then "b" gives a count of 2 with "a"
     * at index 0.
     */
    public ModifyManagementIpRequest addManagementIPs(String unit)
    {
        if(managementIPs == null)
            managementIPs = new ArrayList<String>();

        managementIPs.add(unit);
        return this;
    }

    // clearAll

    public Boolean getClearAll()
    {
        return clearAll;
    }

    public ModifyManagementIpRequest setClearAll(Boolean clearAll)
    {
        this.clearAll = clearAll;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Addresses read from the stream are appended to any already held rather than replacing
        // them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<ModifyManagementIpRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<ModifyManagementIpRequest> SCHEMA = new ModifyManagementIpRequestSchema();

    public static class ModifyManagementIpRequestSchema 
    implements Schema<ModifyManagementIpRequest>
    {

        /**
         * Must agree with the numbers used in mergeFrom, writeTo and getFieldName.
         */
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public ModifyManagementIpRequestSchema()
        {
            fieldMap.put("managementIPs", 1);
            fieldMap.put("clearAll", 2);
        }

        public ModifyManagementIpRequest newMessage()
        {
            return new ModifyManagementIpRequest();
        }

        public Class<ModifyManagementIpRequest> typeClass()
        {
            return ModifyManagementIpRequest.class;
        }

        public String messageName()
        {
            return ModifyManagementIpRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ModifyManagementIpRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> refSchema)
        {
            return refSchema;
        }

        /**
         * No-op hook called before clearAll is replaced; the list branch never calls it.
         */
        @SuppressWarnings("unused")
        protected <T> void onMerge(T ptr, Object key, Object oldvalue, Object newvalue)
        {
        }

        public boolean isInitialized(ModifyManagementIpRequest obj)
        {
            // Only the flag is required; a null or empty address list still counts as initialized.
            return obj.clearAll != null;
        }

        public void mergeFrom(Input input, ModifyManagementIpRequest obj) throws IOException
        {
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The list is created on the first field-1 entry, so a message without
                        // addresses leaves it null.
                        if(obj.managementIPs == null)
                            obj.managementIPs = new ArrayList<String>();

                        // Each field-1 occurrence carries one address, so three entries in the
                        // stream append three strings.
                        String managementIPsItem = input.readString();
                        obj.managementIPs.add(managementIPsItem);

                        break;
                    case 2:
                        Boolean clearAllNew = input.readBool();
                        onMerge(obj, number, obj.clearAll, clearAllNew);
                        // A repeated field 2 overwrites the earlier value; the last one wins.
                        obj.clearAll = clearAllNew;
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
           
        }


        public void writeTo(Output output, ModifyManagementIpRequest obj) throws IOException
        {
            // A null list writes nothing for field 1, and null entries are skipped, so a list of
            // "a", null, "b" comes back after a round trip as "a", "b".
            if(obj.managementIPs != null)
            {
                for(String managementIPs : obj.managementIPs)
                {
                    if(managementIPs != null)
                        output.writeString(1, managementIPs, true);
                }
            }

            // Checked only after the addresses are written, so a missing flag throws once field-1
            // entries have already reached the output.
            if(obj.clearAll == null)
                throw new UninitializedMessageException(obj);
            output.writeBool(2, obj.clearAll, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "managementIPs";
                case 2: return "clearAll";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Unknown names give 0, the number mergeFrom treats as the end of a message;
            // "clearAll" gives 2.
            return number == null ? 0 : number.intValue();
        }
    }


}
