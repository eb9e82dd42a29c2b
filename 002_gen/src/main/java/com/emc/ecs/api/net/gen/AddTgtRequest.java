/*
 * Asks for a target to be added, with one required FDKey and optional name, FSKey, port, cache,
 * test and clean settings, plus two lists of host names and device descriptions. The static SCHEMA
 * maps the eleven fields to numbers 1 to 11 and is used both by protostuff callers and by
 * readExternal and writeExternal through GraphIOUtil. writeTo skips each null optional field and
 * each null list entry, and throws only when fdKey is null; mergeFrom appends one element to a
 * list for each occurrence of field 4 or 6, creating the list on first use.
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

/**
 * Request to add a target (SDS) with its IPs and devices. Only fdKey is required. Both
 * lists stay null until set or added to.
 */
public class AddTgtRequest implements Request, Externalizable, Message<AddTgtRequest>
{

    public static Schema<AddTgtRequest> getSchema()
    {
        return SCHEMA;
    }

    public static AddTgtRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Made by the no-argument constructor, so every field, fdKey included, is null and
     * isInitialized reports false; getDefaultInstance always returns this same object.
     */
    static final AddTgtRequest DEFAULT_INSTANCE = new AddTgtRequest();

    String name;
    FDKey fdKey;
    FSKey fsKey;
    List<TgtHostName> tgtHostNames;
    Integer port;
    List<TgtDevInfo> devInfo;
    Boolean bRmcacheEnabled;
    Integer rmcacheSizeInMb;
    TgtDeviceTestMode testMode;
    Integer devTestTimeSecs;
    Boolean forceClean;

    /**
     * Java serialization creates the object through this constructor before readExternal fills it.
     */
    public AddTgtRequest()
    {
        
    }

    /**
     * Takes only fdKey because it is the sole field that writeTo requires; the rest are set
     * through the chained setters.
     */
    public AddTgtRequest(
            FDKey fdKey
    )
    {
        this.fdKey = fdKey;
    }

    // getters and setters

    // name

    public String getName()
    {
        return name;
    }

    public AddTgtRequest setName(String name)
    {
        this.name = name;
        return this;
    }

    // fdKey

    public FDKey getFdKey()
    {
        return fdKey;
    }

    public AddTgtRequest setFdKey(FDKey fdKey)
    {
        this.fdKey = fdKey;
        return this;
    }

    // fsKey

    public FSKey getFsKey()
    {
        return fsKey;
    }

    public AddTgtRequest setFsKey(FSKey fsKey)
    {
        this.fsKey = fsKey;
        return this;
    }

    // tgtHostNames

    public List<TgtHostName> getTgtHostNamesList()
    {
        // Returns the stored list itself, or null if nothing was ever set or added, so changes
        // made through it show up in the next writeTo.
        return tgtHostNames;
    }

    /**
     * Keeps the caller's list as given, so later changes to that list are seen by writeTo; passing
     * null clears the field.
     */
    public AddTgtRequest setTgtHostNamesList(List<TgtHostName> tgtHostNames)
    {
        this.tgtHostNames = tgtHostNames;
        return this;
    }

    public TgtHostName getTgtHostNames(int index)
    {
        // Gives null when the list was never created, but an index outside a list that does exist
        // is left to List.get to reject.
        return tgtHostNames == null ? null : tgtHostNames.get(index);
    }

    public int getTgtHostNamesCount()
    {
        // Counts 0 both for a null list and for an empty one.
        return tgtHostNames == null ? 0 : tgtHostNames.size();
    }

    public AddTgtRequest addTgtHostNames(TgtHostName tgtHostNames)
    {
        // The list is created on the first add; for example, two calls to addTgtHostNames on a
        // fresh request leave a list of size 2.
        if(this.tgtHostNames == null)
            this.tgtHostNames = new ArrayList<TgtHostName>();
        this.tgtHostNames.add(tgtHostNames);
        return this;
    }

    // port

    public Integer getPort()
    {
        return port;
    }

    public AddTgtRequest setPort(Integer port)
    {
        this.port = port;
        return this;
    }

    // devInfo

    public List<TgtDevInfo> getDevInfoList()
    {
        return devInfo;
    }

    public AddTgtRequest setDevInfoList(List<TgtDevInfo> devInfo)
    {
        this.devInfo = devInfo;
        return this;
    }

    public TgtDevInfo getDevInfo(int index)
    {
        return devInfo == null ? null : devInfo.get(index);
    }

    public int getDevInfoCount()
    {
        return devInfo == null ? 0 : devInfo.size();
    }

    /**
     * Works like addTgtHostNames: the first call creates an ArrayList, later calls append; a null
     * argument is stored and later skipped by writeTo.
     */
    public AddTgtRequest addDevInfo(TgtDevInfo devInfo)
    {
        if(this.devInfo == null)
            this.devInfo = new ArrayList<TgtDevInfo>();
        this.devInfo.add(devInfo);
        return this;
    }

    // bRmcacheEnabled

    public Boolean getBRmcacheEnabled()
    {
        return bRmcacheEnabled;
    }

    public AddTgtRequest setBRmcacheEnabled(Boolean bRmcacheEnabled)
    {
        this.bRmcacheEnabled = bRmcacheEnabled;
        return this;
    }

    // rmcacheSizeInMb

    public Integer getRmcacheSizeInMb()
    {
        return rmcacheSizeInMb;
    }

    public AddTgtRequest setRmcacheSizeInMb(Integer rmcacheSizeInMb)
    {
        this.rmcacheSizeInMb = rmcacheSizeInMb;
        return this;
    }

    // testMode

    public TgtDeviceTestMode getTestMode()
    {
        return testMode;
    }

    public AddTgtRequest setTestMode(TgtDeviceTestMode testMode)
    {
        this.testMode = testMode;
        return this;
    }

    // devTestTimeSecs

    public Integer getDevTestTimeSecs()
    {
        return devTestTimeSecs;
    }

    public AddTgtRequest setDevTestTimeSecs(Integer devTestTimeSecs)
    {
        this.devTestTimeSecs = devTestTimeSecs;
        return this;
    }

    // forceClean

    public Boolean getForceClean()
    {
        return forceClean;
    }

    public AddTgtRequest setForceClean(Boolean forceClean)
    {
        this.forceClean = forceClean;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed message into this object, so list fields gain elements on top
        // of any already present.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<AddTgtRequest> cachedSchema()
    {
        return SCHEMA;
    }

    static final Schema<AddTgtRequest> SCHEMA = new AddTgtRequestSchema();

    public static class AddTgtRequestSchema implements Schema<AddTgtRequest>
    {
        /**
         * Must stay in step with getFieldName and the numbers used in mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();

        public AddTgtRequestSchema()
        {
            fieldMap.put("name", 1);
            fieldMap.put("fdKey", 2);
            fieldMap.put("fsKey", 3);
            fieldMap.put("tgtHostNames", 4);
            fieldMap.put("port", 5);
            fieldMap.put("devInfo", 6);
            fieldMap.put("bRmcacheEnabled", 7);
            fieldMap.put("rmcacheSizeInMb", 8);
            fieldMap.put("testMode", 9);
            fieldMap.put("devTestTimeSecs", 10);
            fieldMap.put("forceClean", 11);
        }

        public AddTgtRequest newMessage()
        {
            return new AddTgtRequest();
        }

        public Class<AddTgtRequest> typeClass()
        {
            return AddTgtRequest.class;
        }

        public String messageName()
        {
            return AddTgtRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return AddTgtRequest.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
            return schema;
        }

        protected <T> void onMerge(T message, Object key, Object oldValue, Object newValue)
        {
        }

        public boolean isInitialized(AddTgtRequest message)
        {
            // Checks only fdKey; name, the lists and the other settings may all be absent.
            return message.fdKey != null;
        }

        public void mergeFrom(Input input, AddTgtRequest message) throws IOException
        {
            // readFieldNumber returns 0 at the end of the message, the only way out of this loop.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // For single-valued fields a repeated number overwrites the earlier value,
                        // so the last one read wins.
                        String name = input.readString();
                        onMerge(message, number, message.name, name);
                        message.name = name;
                        break;
                    case 2:
                        // mergeObject merges into the existing fdKey or creates one when it is
                        // null, so two field 2 entries combine rather than replace.
                        message.fdKey = input.mergeObject(message.fdKey, FDKey.getSchema());
                        break;
                    case 3:
                        message.fsKey = input.mergeObject(message.fsKey, FSKey.getSchema());
                        break;
                    case 4:
                        if(message.tgtHostNames == null)
                            message.tgtHostNames = new ArrayList<TgtHostName>();
                        // Each occurrence of field 4 reads into a new element, passing null to
                        // mergeObject, and appends it; three entries in the stream give a list of
                        // size 3.
                        message.tgtHostNames.add(input.mergeObject(null, TgtHostName.getSchema()));
                        break;
                    case 5:
                        Integer port = input.readInt32();
                        onMerge(message, number, message.port, port);
                        message.port = port;
                        break;
                    case 6:
                        if(message.devInfo == null)
                            message.devInfo = new ArrayList<TgtDevInfo>();
                        // Same rule as field 4: each field 6 entry becomes a new TgtDevInfo
                        // appended to the list.
                        message.devInfo.add(input.mergeObject(null, TgtDevInfo.getSchema()));
                        break;
                    case 7:
                        Boolean bRmcacheEnabled = input.readBool();
                        onMerge(message, number, message.bRmcacheEnabled, bRmcacheEnabled);
                        message.bRmcacheEnabled = bRmcacheEnabled;
                        break;
                    case 8:
                        Integer rmcacheSizeInMb = input.readInt32();
                        onMerge(message, number, message.rmcacheSizeInMb, rmcacheSizeInMb);
                        message.rmcacheSizeInMb = rmcacheSizeInMb;
                        break;
                    case 9:
                        // The wire holds the enum's number, which TgtDeviceTestMode.valueOf turns
                        // back into a constant.
                        TgtDeviceTestMode testMode = TgtDeviceTestMode.valueOf(input.readEnum());
                        onMerge(message, number, message.testMode, testMode);
                        message.testMode = testMode;
                        break;
                    case 10:
                        Integer devTestTimeSecs = input.readInt32();
                        onMerge(message, number, message.devTestTimeSecs, devTestTimeSecs);
                        message.devTestTimeSecs = devTestTimeSecs;
                        break;
                    case 11:
                        Boolean forceClean = input.readBool();
                        onMerge(message, number, message.forceClean, forceClean);
                        message.forceClean = forceClean;
                        break;
                    default:
                        // Field numbers outside 1 to 11 are handed back to the input to skip.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, AddTgtRequest message) throws IOException
        {
            // Fields are written in number order, so name may already be out when a null fdKey
            // throws just below.
            if(message.name != null)
                output.writeString(1, message.name, false);

            if(message.fdKey == null)
                throw new UninitializedMessageException(message);
            // false marks a single value; the list fields below pass true for each element.
            output.writeObject(2, message.fdKey, FDKey.getSchema(), false);

            if(message.fsKey != null)
                output.writeObject(3, message.fsKey, FSKey.getSchema(), false);

            if(message.tgtHostNames != null)
            {
                // Each non-null element becomes its own field 4 entry; a list of [a, null, b]
                // writes two entries and reads back as a list of size 2.
                for(TgtHostName tgtHostNames : message.tgtHostNames)
                {
                    if(tgtHostNames != null)
                        output.writeObject(4, tgtHostNames, TgtHostName.getSchema(), true);
                }
            }

            if(message.port != null)
                output.writeInt32(5, message.port, false);

            if(message.devInfo != null)
            {
                for(TgtDevInfo devInfo : message.devInfo)
                {
                    if(devInfo != null)
                        output.writeObject(6, devInfo, TgtDevInfo.getSchema(), true);
                }
            }

            if(message.bRmcacheEnabled != null)
                output.writeBool(7, message.bRmcacheEnabled, false);

            if(message.rmcacheSizeInMb != null)
                output.writeInt32(8, message.rmcacheSizeInMb, false);

            // Writes the number held by the enum constant, the same number valueOf maps back to in
            // mergeFrom.
            if(message.testMode != null)
                output.writeEnum(9, message.testMode.number, false);

            if(message.devTestTimeSecs != null)
                output.writeInt32(10, message.devTestTimeSecs, false);

            if(message.forceClean != null)
                output.writeBool(11, message.forceClean, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "name";
                case 2: return "fdKey";
                case 3: return "fsKey";
                case 4: return "tgtHostNames";
                case 5: return "port";
                case 6: return "devInfo";
                case 7: return "bRmcacheEnabled";
                case 8: return "rmcacheSizeInMb";
                case 9: return "testMode";
                case 10: return "devTestTimeSecs";
                case 11: return "forceClean";
                // Numbers without a field give null, matching the 0 that getFieldNumber gives for
                // unknown names.
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Returns 0 for a name not in fieldMap; for example "port" gives 5 and "portNumber"
            // gives 0.
            return number == null ? 0 : number.intValue();
        }
    }

}
