/*
 * Holds a pair of strings, name and value, and moves it through Protostuff with one shared schema;
 * both fields are required. It is built with the two-argument constructor or the chained setters.
 * writeTo writes name as field 1 and then value as field 2, and mergeFrom reads them back,
 * overwriting each string it meets. Java serialization uses the same schema through GraphIOUtil,
 * and isInitialized returns true only when both strings are non-null.
 */
package com.emc.ecs.api.net.gen;

import com.dyuproject.protostuff.GraphIOUtil;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class CommandProperty implements Externalizable, Message<CommandProperty>
{

    public static Schema<CommandProperty> getSchema()
    {
        return SCHEMA;
    }

    public static CommandProperty getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared default with both fields null, so writing it throws UninitializedMessageException.
     */
    static final CommandProperty DEFAULT_INSTANCE = new CommandProperty();

    String name;

    String value;

    public CommandProperty()
    {
        
    }

    /**
     * Neither argument is checked here; a null only fails later, when the message is written.
     */
    public CommandProperty(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    // getters and setters

    // name

    public String getName()
    {
        return name;
    }


    public CommandProperty setName(String name)
    {
        this.name = name;
        return this;
    }

    // value

    public String getValue()
    {
        return value;
    }


    public CommandProperty setValue(String value)
    {
        this.value = value;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Fields that are not present in the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
    }

    // message method

    public Schema<CommandProperty> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * Shared schema instance returned by both getSchema and cachedSchema.
     */
    static final Schema<CommandProperty> SCHEMA = new CommandPropertySchema();

    public static class CommandPropertySchema implements Schema<CommandProperty>
    {
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();

        public CommandPropertySchema()
        {
            fieldMap.put("name",1);
            fieldMap.put("value",2);
        }

        public CommandProperty newMessage()
        {
            return new CommandProperty();
        }

        public Class<CommandProperty> typeClass()
        {
            return CommandProperty.class;
        }

        public String messageName()
        {
            return CommandProperty.class.getSimpleName();
        }

        public String messageFullName()
        {
            return CommandProperty.class.getName();
        }

        public <T> Schema<T> getReferenceSchema(Schema<T> schema) {
            return schema;
        }

        protected <T> void onMerge(T owner, Object value, Object oldVal, Object newVal) {
        }

        public boolean isInitialized(CommandProperty message)
        {
            // Both strings must be set; for example, name "a" with value null gives false.
            return message.name != null
                && message.value != null;
        }

        public void mergeFrom(Input input, CommandProperty message) throws IOException
        {
            // Ends when readFieldNumber returns 0, and accepts fields 1 and 2 in either order.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case 1:
                        // Strings are replaced, not merged, so if field 1 arrives twice the second
                        // value wins.
                        String _name = input.readString();
                        // onMerge is an empty hook that receives the old and new values before the
                        // assignment.
                        onMerge(message,number,message.name,_name);
                        message.name = _name;
                        break;

                    case 2:
                        String _value = input.readString();
                        onMerge(message,number,message.value,_value);
                        message.value = _value;
                        break;

                    default:
                        // Other field numbers are skipped by the input.
                        input.handleUnknownField(number, this);
                }   
            }
        }


        public void writeTo(Output output, CommandProperty message) throws IOException
        {
            // The checks run in field order, so when only value is null, name has already been
            // written to the output when the exception is thrown.
            if(message.name == null)
                throw new UninitializedMessageException(message);
            output.writeString(1, message.name, false);

            if(message.value == null)
                throw new UninitializedMessageException(message);
            output.writeString(2, message.value, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case 1: return "name";
                case 2: return "value";
                default: return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            // An unknown name gives 0, which mergeFrom reads as end of message.
            return number == null ? 0 : number.intValue();
        }
    }

}
