/*
 * Holds the system's license record (install id, software id, day counts, capacity limit and an
 * initial-license flag) and converts it to and from protostuff's numbered binary form. The nested
 * schema writes each non-null field under numbers 1 to 7, and mergeFrom reads them back by number
 * until the end marker 0, while readExternal and writeExternal route Java serialization through
 * the same schema with a length prefix. No value is checked or converted here; special day counts
 * travel as ordinary signed longs.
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
 * The system's license. Day counts may be one of the LicenseSpecialValues numbers.
 */
@SuppressWarnings("serial")
public class LicenseInfo implements Externalizable, Message<LicenseInfo>
{

    public static Schema<LicenseInfo> getSchema()
    {
        return SCHEMA;
    }

    public static LicenseInfo getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared by all callers of getDefaultInstance, and changed for all of them by any setter.
     */
    static final LicenseInfo DEFAULT_INSTANCE = new LicenseInfo();

    /**
     * Every field is boxed so that null means absent; writeTo omits null fields and mergeFrom
     * leaves a field untouched when its number is not in the input.
     */
    Long installId;
    String swid;
    Long daysInstalled;
    Long maxCapacityInGb;
    /**
     * Held as a Long while the LicenseSpecialValues numbers are ints, so matching one needs a cast
     * first: (int) -2L gives valueOf(-2), which is LICENSE_EXPIRED, while an ordinary count such
     * as 30 gives null.
     */
    Long capacityTimeLeftInDays;
    Long obfuscationTimeLeftInDays;
    Boolean isInitialLicense;

    public LicenseInfo()
    {
        
    }

    // getters and setters

    // installId

    public Long getInstallId()
    {
        return installId;
    }

    /**
     * Setters return this so values can be chained onto a new LicenseInfo.
     */
    public LicenseInfo setInstallId(Long installId)
    {
        this.installId = installId;
        return this;
    }

    // swid

    public String getSwid()
    {
        return swid;
    }

    public LicenseInfo setSwid(String swid)
    {
        this.swid = swid;
        return this;
    }

    // daysInstalled

    public Long getDaysInstalled()
    {
        return daysInstalled;
    }

    public LicenseInfo setDaysInstalled(Long daysInstalled)
    {
        this.daysInstalled = daysInstalled;
        return this;
    }

    // maxCapacityInGb

    public Long getMaxCapacityInGb()
    {
        return maxCapacityInGb;
    }

    public LicenseInfo setMaxCapacityInGb(Long maxCapacityInGb)
    {
        this.maxCapacityInGb = maxCapacityInGb;
        return this;
    }

    // capacityTimeLeftInDays

    public Long getCapacityTimeLeftInDays()
    {
        return capacityTimeLeftInDays;
    }

    public LicenseInfo setCapacityTimeLeftInDays(Long capacityTimeLeftInDays)
    {
        this.capacityTimeLeftInDays = capacityTimeLeftInDays;
        return this;
    }

    // obfuscationTimeLeftInDays

    public Long getObfuscationTimeLeftInDays()
    {
        return obfuscationTimeLeftInDays;
    }

    public LicenseInfo setObfuscationTimeLeftInDays(Long obfuscationTimeLeftInDays)
    {
        this.obfuscationTimeLeftInDays = obfuscationTimeLeftInDays;
        return this;
    }

    // isInitialLicense

    public Boolean getIsInitialLicense()
    {
        return isInitialLicense;
    }

    public LicenseInfo setIsInitialLicense(Boolean isInitialLicense)
    {
        this.isInitialLicense = isInitialLicense;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object: fields already set keep their values unless the stream carries
        // them.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<LicenseInfo> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<LicenseInfo> SCHEMA = new LicenseInfoSchema();

    public static class LicenseInfoSchema implements Schema<LicenseInfo>
    {

        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public LicenseInfoSchema()
        {
            fieldMap.put("installId", 1);
            fieldMap.put("swid", 2);
            fieldMap.put("daysInstalled", 3);
            fieldMap.put("maxCapacityInGb", 4);
            fieldMap.put("capacityTimeLeftInDays", 5);
            fieldMap.put("obfuscationTimeLeftInDays", 6);
            fieldMap.put("isInitialLicense", 7);
        }

        public LicenseInfo newMessage()
        {
            return new LicenseInfo();
        }

        public Class<LicenseInfo> typeClass()
        {
            return LicenseInfo.class;
        }

        public String messageName()
        {
            return LicenseInfo.class.getSimpleName();
        }

        public String messageFullName()
        {
            return LicenseInfo.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        public boolean isInitialized(LicenseInfo message)
        {
            // No field is required, so a message with no fields set still counts as initialized.
            return true;
        }

        public void mergeFrom(Input input, LicenseInfo message) throws IOException
        {
            // Each pass reads the next field number; 0 ends the message and returns, leaving
            // fields not in the input as they were.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // The install id is read unsigned while the day and capacity fields below
                        // are read signed; both calls return a Java long, so the field types need
                        // no conversion.
                        message.installId = input.readUInt64();
                        break;
                    case 2:
                        message.swid = input.readString();
                        break;
                    case 3:
                        // Signed reading keeps negative special values, such as -1 for
                        // LICENSE_UNLIMITED, as negatives through a round trip.
                        message.daysInstalled = input.readInt64();
                        break;
                    case 4:
                        message.maxCapacityInGb = input.readInt64();
                        break;
                    case 5:
                        message.capacityTimeLeftInDays = input.readInt64();
                        break;
                    case 6:
                        message.obfuscationTimeLeftInDays = input.readInt64();
                        break;
                    case 7:
                        // The flag is boxed, so a message that omits field 7 leaves it null rather
                        // than false.
                        message.isInitialLicense = input.readBool();
                        break;
                    default:
                        // Numbers other than 1 to 7 are passed to handleUnknownField rather than
                        // stored.
                        input.handleUnknownField(number, this);
                }
            }
        }

        /**
         * Writes fields in number order 1 to 7, each only when non-null; an empty LicenseInfo
         * therefore produces a message with no fields.
         */
        public void writeTo(Output output, LicenseInfo message) throws IOException
        {
            if(message.installId != null)
                output.writeUInt64(1, message.installId, false);
            if(message.swid != null)
                output.writeString(2, message.swid, false);
            if(message.daysInstalled != null)
                output.writeInt64(3, message.daysInstalled, false);
            if(message.maxCapacityInGb != null)
                output.writeInt64(4, message.maxCapacityInGb, false);
            if(message.capacityTimeLeftInDays != null)
                output.writeInt64(5, message.capacityTimeLeftInDays, false);
            if(message.obfuscationTimeLeftInDays != null)
                output.writeInt64(6, message.obfuscationTimeLeftInDays, false);
            if(message.isInitialLicense != null)
                output.writeBool(7, message.isInitialLicense, false);
        }

        /**
         * getFieldName(4) returns maxCapacityInGb; numbers outside 1 to 7 give null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "installId";
                case 2: return "swid";
                case 3: return "daysInstalled";
                case 4: return "maxCapacityInGb";
                case 5: return "capacityTimeLeftInDays";
                case 6: return "obfuscationTimeLeftInDays";
                case 7: return "isInitialLicense";
                default: return null;
            }
        }

        /**
         * getFieldNumber("swid") gives 2, while an unknown name yields 0, which is not a valid
         * field number.
         */
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
    }
}
