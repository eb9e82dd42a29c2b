/*
 * Carries six boolean options and two strings as protostuff fields 1 to 8 and serializes them
 * through SCHEMA, both for protostuff IO and for Java externalization. Every field is a boxed type
 * so that null can mean unset, and both isInitialized and writeTo demand that all eight be
 * non-null. Reading assigns each field as it appears, lets a later occurrence replace an earlier
 * one, and skips unknown numbers. Fields are filled through the all-argument constructor or the
 * chained setters.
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

public class GetInfoRequest 
implements Request, Externalizable, Message<GetInfoRequest>
{

	public static Schema<GetInfoRequest> getSchema()
	{
	    return SCHEMA;
	}

	public static GetInfoRequest getDefaultInstance()
	{
	    return DEFAULT_INSTANCE;
	}
	
	/**
	 * Shared instance with every field null, so writing it throws UninitializedMessageException;
	 * its setters change what every caller of getDefaultInstance sees.
	 */
	static final GetInfoRequest DEFAULT_INSTANCE = new GetInfoRequest();
	
    Boolean generateCoreDumps;
    Boolean copyRepositories;
    Boolean collectExceptionOnly;
    Boolean liteVersion;
    Boolean copyBinaries;
    String mdmUserName;
    String mdmPass;
    Boolean collectSdbgScreens;

   	/**
   	 * Leaves all eight fields null; newMessage and Externalizable build instances through this
   	 * form before filling them.
   	 */
   	public GetInfoRequest()
    {
        
    }
    
    /**
     * Arguments follow field numbers 1 to 8 in order; any null passed here makes a later write
     * throw.
     */
    public GetInfoRequest(
    	Boolean generateCoreDumps,
    	Boolean copyRepositories,
    	Boolean collectExceptionOnly,
    	Boolean liteVersion,
    	Boolean copyBinaries,
    	String mdmUserName,
    	String mdmPass,
    	Boolean collectSdbgScreens
    )
    {
        this.generateCoreDumps = generateCoreDumps;
        this.copyRepositories = copyRepositories;
        this.collectExceptionOnly = collectExceptionOnly;
        this.liteVersion = liteVersion;
        this.copyBinaries = copyBinaries;
        this.mdmUserName = mdmUserName;
        this.mdmPass = mdmPass;
        this.collectSdbgScreens = collectSdbgScreens;
    }
    
    // getters and setters

    // generateCoreDumps

    public Boolean getGenerateCoreDumps()
    {
        return generateCoreDumps;
    }
    
    /**
     * Returns this so that setters can be chained; storing null makes the field unset again, and
     * writeTo then rejects the message.
     */
    public GetInfoRequest setGenerateCoreDumps(Boolean generateCoreDumps)
    {
        this.generateCoreDumps = generateCoreDumps;
        return this;
    }

    // copyRepositories

    public Boolean getCopyRepositories()
    {
        return copyRepositories;
    }
    
    public GetInfoRequest setCopyRepositories(Boolean copyRepositories)
    {
        this.copyRepositories = copyRepositories;
        return this;
    }

    // collectExceptionOnly

    public Boolean getCollectExceptionOnly()
    {
        return collectExceptionOnly;
    }
    
    public GetInfoRequest setCollectExceptionOnly(Boolean collectExceptionOnly)
    {
        this.collectExceptionOnly = collectExceptionOnly;
        return this;
    }

    // liteVersion

    public Boolean getLiteVersion()
    {
        return liteVersion;
    }
    
    public GetInfoRequest setLiteVersion(Boolean liteVersion)
    {
        this.liteVersion = liteVersion;
        return this;
    }

    // copyBinaries

    public Boolean getCopyBinaries()
    {
        return copyBinaries;
    }
    
    public GetInfoRequest setCopyBinaries(Boolean copyBinaries)
    {
        this.copyBinaries = copyBinaries;
        return this;
    }

    // mdmUserName

    public String getMdmUserName()
    {
        return mdmUserName;
    }
    
    public GetInfoRequest setMdmUserName(String mdmUserName)
    {
        this.mdmUserName = mdmUserName;
        return this;
    }

    // mdmPass

    public String getMdmPass()
    {
        return mdmPass;
    }
    
    public GetInfoRequest setMdmPass(String mdmPass)
    {
        this.mdmPass = mdmPass;
        return this;
    }

    // collectSdbgScreens

    public Boolean getCollectSdbgScreens()
    {
        return collectSdbgScreens;
    }
    
    public GetInfoRequest setCollectSdbgScreens(Boolean collectSdbgScreens)
    {
        this.collectSdbgScreens = collectSdbgScreens;
        return this;
    }
    
	// java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into the current fields, so values absent from the stream keep what this instance
        // already holds.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Throws UninitializedMessageException if any of the eight fields is null, because writeTo
        // checks each one.
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<GetInfoRequest> cachedSchema()
    {
        return SCHEMA;
    }
    
    static final Schema<GetInfoRequest> SCHEMA = new GetInfoRequestSchema();

    // schema

    public static class GetInfoRequestSchema
    implements Schema<GetInfoRequest>
    {

        /**
         * Name-to-number map for getFieldNumber; getFieldName holds the reverse as a switch, so
         * adding or renumbering a field means editing both along with mergeFrom and writeTo.
         */
        final HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
        

        public GetInfoRequestSchema()
        {
            fieldMap.put("generateCoreDumps", 1);
            fieldMap.put("copyRepositories", 2);
            fieldMap.put("collectExceptionOnly", 3);
            fieldMap.put("liteVersion", 4);
            fieldMap.put("copyBinaries", 5);
            fieldMap.put("mdmUserName", 6);
            fieldMap.put("mdmPass", 7);
            fieldMap.put("collectSdbgScreens", 8);
        }

        public GetInfoRequest newMessage()
        {
            return new GetInfoRequest();
        }

        public Class<GetInfoRequest> typeClass()
        {
            return GetInfoRequest.class;
        }
        
        public String messageName()
        {
            return GetInfoRequest.class.getSimpleName();
        }

        public String messageFullName()
        {
            return GetInfoRequest.class.getName();
        }
        
        public <T> Schema<T> getReferenceSchema(Schema<T> schema)
        {
        	return schema;
        }

        /**
         * Receives the old and new value just before each field is replaced; it does nothing here,
         * but a subclass of the schema can override it.
         */
        protected <T> void onMerge(T derived, Object key, Object old, Object merged)
        {
            // noop
        }

        /**
         * All eight must be non-null; a single missing field, such as collectSdbgScreens, makes
         * the whole message uninitialized.
         */
        public boolean isInitialized(GetInfoRequest message)
        {
            return 
            	message.generateCoreDumps != null && 
            	message.copyRepositories != null && 
            	message.collectExceptionOnly != null && 
            	message.liteVersion != null && 
            	message.copyBinaries != null && 
            	message.mdmUserName != null && 
            	message.mdmPass != null && 
            	message.collectSdbgScreens != null;
        }

        public void mergeFrom(Input input, GetInfoRequest message) throws IOException
        {
			// Field number 0 marks the end of the message and is the loop's only exit.
			for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
			{
			    
			    switch(number)
			    {
			        case 0:
			            return;
			        case 1:
			        {
			            // The previous value is kept only to hand to onMerge; the new value always
			            // replaces it, so field 1 read as true and then false leaves
			            // generateCoreDumps false.
			            Boolean _original_generateCoreDumps = message.generateCoreDumps;
			            Boolean merged = input.readBool();

			            onMerge(message, number, _original_generateCoreDumps, merged);
			            message.generateCoreDumps = merged;
			            break;
			        }
			        case 2:
			        {
			            Boolean _original_copyRepositories = message.copyRepositories;
			            Boolean merged = input.readBool();

			            onMerge(message, number, _original_copyRepositories, merged);
			            message.copyRepositories = merged;
			            break;
			        }
			        case 3:
			        {
			            Boolean _original_collectExceptionOnly = message.collectExceptionOnly;
			            Boolean merged = input.readBool();

			            onMerge(message, number, _original_collectExceptionOnly, merged);
			            message.collectExceptionOnly = merged;
			            break;
			        }
			        case 4:
			        {
			            Boolean _original_liteVersion = message.liteVersion;
			            Boolean merged = input.readBool();

			            onMerge(message, number, _original_liteVersion, merged);
			            message.liteVersion = merged;
			            break;
			        }
			        case 5:
			        {
			            Boolean _original_copyBinaries = message.copyBinaries;
			            Boolean merged = input.readBool();

			            onMerge(message, number, _original_copyBinaries, merged);
			            message.copyBinaries = merged;
			            break;
			        }
			        case 6:
			        {
			            String _original_mdmUserName = message.mdmUserName;
			            // String fields follow the same rule: the last occurrence in the stream
			            // wins.
			            String merged = input.readString();

			            onMerge(message, number, _original_mdmUserName, merged);
			            message.mdmUserName = merged;
			            break;
			        }
			        case 7:
			        {
			            String _original_mdmPass = message.mdmPass;
			            String merged = input.readString();

			            onMerge(message, number, _original_mdmPass, merged);
			            message.mdmPass = merged;
			            break;
			        }
			        case 8:
			        {
			            Boolean _original_collectSdbgScreens = message.collectSdbgScreens;
			            Boolean merged = input.readBool();

			            onMerge(message, number, _original_collectSdbgScreens, merged);
			            message.collectSdbgScreens = merged;
			            break;
			        }
			        default:
			            // Unknown numbers are skipped through handleUnknownField, so a stream with
			            // extra fields still fills the known ones.
			            input.handleUnknownField(number, this);
			    }   
			}
        }

        public void writeTo(Output output, GetInfoRequest message) throws IOException
        {
            // Fields are checked and written one at a time in number order, so a null at field 7
            // throws after fields 1 to 6 have already gone to the output.
            if(message.generateCoreDumps == null)
                throw new UninitializedMessageException(message);
            // writeBool takes a primitive boolean, so the Boolean is unboxed here, which is why
            // null has to be rejected first; false marks the field as not repeated.
            output.writeBool(1, message.generateCoreDumps, false);

            if(message.copyRepositories == null)
                throw new UninitializedMessageException(message);
            output.writeBool(2, message.copyRepositories, false);

            if(message.collectExceptionOnly == null)
                throw new UninitializedMessageException(message);
            output.writeBool(3, message.collectExceptionOnly, false);

            if(message.liteVersion == null)
                throw new UninitializedMessageException(message);
            output.writeBool(4, message.liteVersion, false);

            if(message.copyBinaries == null)
                throw new UninitializedMessageException(message);
            output.writeBool(5, message.copyBinaries, false);

            if(message.mdmUserName == null)
                throw new UninitializedMessageException(message);
            output.writeString(6, message.mdmUserName, false);

            if(message.mdmPass == null)
                throw new UninitializedMessageException(message);
            output.writeString(7, message.mdmPass, false);

            if(message.collectSdbgScreens == null)
                throw new UninitializedMessageException(message);
            output.writeBool(8, message.collectSdbgScreens, false);

        }

        /**
         * Reverse of fieldMap; any number outside 1 to 8 gives null.
         */
        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "generateCoreDumps";
                case 2: return "copyRepositories";
                case 3: return "collectExceptionOnly";
                case 4: return "liteVersion";
                case 5: return "copyBinaries";
                case 6: return "mdmUserName";
                case 7: return "mdmPass";
                case 8: return "collectSdbgScreens";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // Names not in the map give 0, a number no field uses.
            return number == null ? 0 : number.intValue();
        }

    }

}
