/*
 * Represents a client with its id, name, owning system id, IP, GUID and MDM connection state, and
 * converts it to and from protostuff form. Values arrive through chained setters or through the
 * nested schema's mergeFrom, which reads tags 1 to 6 until the end marker 0. writeTo emits the
 * non-null fields in tag order. Java serialization runs through GraphIOUtil with the same static
 * schema, so the schema's tag table governs every encoding path.
 */
package com.emc.ecs.api.model.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.AbstractHandled;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * A client (SDC) of the system.
 */
@SuppressWarnings("serial")
public class Sdc extends AbstractHandled implements Externalizable, Message<Sdc>
{

    public static Schema<Sdc> getSchema()
    {
        return SCHEMA;
    }

    public static Sdc getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared all-null instance; setters would change it for every caller, so treat it as
     * read-only.
     */
    static final Sdc DEFAULT_INSTANCE = new Sdc();

    Long id;
    String name;
    Long systemId;
    String sdcIp;
    String sdcGuid;
    /**
     * Sent as the enum's number field under tag 6 and rebuilt with MdmConnectionState.valueOf when
     * read.
     */
    MdmConnectionState mdmConnectionState;

    public Sdc()
    {
        
    }

    // getters and setters

    // id

    public Long getId()
    {
        return id;
    }

    /**
     * Each setter assigns and returns this, which allows chained construction.
     */
    public Sdc setId(Long id)
    {
        this.id = id;
        return this;
    }

    // name

    public String getName()
    {
        return name;
    }

    public Sdc setName(String name)
    {
        this.name = name;
        return this;
    }

    // systemId

    public Long getSystemId()
    {
        return systemId;
    }

    public Sdc setSystemId(Long systemId)
    {
        this.systemId = systemId;
        return this;
    }

    // sdcIp

    public String getSdcIp()
    {
        return sdcIp;
    }

    public Sdc setSdcIp(String sdcIp)
    {
        this.sdcIp = sdcIp;
        return this;
    }

    // sdcGuid

    public String getSdcGuid()
    {
        return sdcGuid;
    }

    public Sdc setSdcGuid(String sdcGuid)
    {
        this.sdcGuid = sdcGuid;
        return this;
    }

    // mdmConnectionState

    public MdmConnectionState getMdmConnectionState()
    {
        return mdmConnectionState;
    }

    public Sdc setMdmConnectionState(MdmConnectionState mdmConnectionState)
    {
        this.mdmConnectionState = mdmConnectionState;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-delimited graph-format message from the stream into this instance;
        // fields missing from the stream keep their earlier values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Counterpart of readExternal; both must use the same delimited graph format and schema.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<Sdc> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<Sdc> SCHEMA = new SdcSchema();

    public static class SdcSchema implements Schema<Sdc>
    {

        /**
         * Maps field names to tags 1 to 6. It must match getFieldName and the cases in mergeFrom
         * and writeTo, or a name lookup would resolve to the wrong tag.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public SdcSchema()
        {
            fieldMap.put("id", 1);
            fieldMap.put("name", 2);
            fieldMap.put("systemId", 3);
            fieldMap.put("sdcIp", 4);
            fieldMap.put("sdcGuid", 5);
            fieldMap.put("mdmConnectionState", 6);
        }

        public Sdc newMessage()
        {
            return new Sdc();
        }

        public Class<Sdc> typeClass()
        {
            return Sdc.class;
        }

        public String messageName()
        {
            return Sdc.class.getSimpleName();
        }

        public String messageFullName()
        {
            return Sdc.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            // No schema is substituted; the given schema is returned unchanged.
            return schema;
        }

        public boolean isInitialized(Sdc message)
        {
            // There are no required fields, so any message, even an empty one, counts as
            // initialized.
            return true;
        }

        public void mergeFrom(Input input, Sdc message) throws IOException
        {
            // Loops until readFieldNumber yields 0 at the end of the message; when a tag repeats,
            // the later value overwrites the earlier one.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        message.id = input.readUInt64();
                        break;
                    case 2:
                        message.name = input.readString();
                        break;
                    case 3:
                        message.systemId = input.readUInt64();
                        break;
                    case 4:
                        message.sdcIp = input.readString();
                        break;
                    case 5:
                        message.sdcGuid = input.readString();
                        break;
                    case 6:
                        // The enum is read as its number and converted with
                        // MdmConnectionState.valueOf before it is stored.
                        message.mdmConnectionState = MdmConnectionState.valueOf(input.readEnum());
                        break;
                    default:
                        // Any tag outside 0 to 6 goes to the input's unknown-field handling and is
                        // not stored.
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, Sdc message) throws IOException
        {
            // Only non-null fields are written, each once and in tag order; the false flag marks
            // each as non-repeated.
            if(message.id != null)
                output.writeUInt64(1, message.id, false);
            if(message.name != null)
                output.writeString(2, message.name, false);
            if(message.systemId != null)
                output.writeUInt64(3, message.systemId, false);
            if(message.sdcIp != null)
                output.writeString(4, message.sdcIp, false);
            if(message.sdcGuid != null)
                output.writeString(5, message.sdcGuid, false);
            if(message.mdmConnectionState != null)
                output.writeEnum(6, message.mdmConnectionState.number, false);
        }

        public String getFieldName(int number)
        {
            // Inverse of fieldMap; unknown tags give null.
            switch(number)
            {
                case 1: return "id";
                case 2: return "name";
                case 3: return "systemId";
                case 4: return "sdcIp";
                case 5: return "sdcGuid";
                case 6: return "mdmConnectionState";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // A name not in fieldMap returns 0, which no field uses as a tag.
            return number == null ? 0 : number.intValue();
        }
    }
}
