/*
 * Pairs a target key with a host name string and encodes both with protostuff. Both fields are
 * required. The schema maps tgtKey to 1 and hostNameToRemove to 2, isInitialized demands both, and
 * writeTo throws UninitializedMessageException if either is null. mergeFrom runs until
 * readFieldNumber returns 0 and routes each field by its number. Java serialization reuses the
 * same schema through GraphIOUtil.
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

public class RemTgtIpRequest implements Request, Externalizable, Message<RemTgtIpRequest> {

	public static Schema<RemTgtIpRequest> getSchema() {
		return SCHEMA;
	}

	public static RemTgtIpRequest getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	static final RemTgtIpRequest DEFAULT_INSTANCE = new RemTgtIpRequest();

	TgtKey tgtKey;
	String hostNameToRemove;

	public RemTgtIpRequest() {

	}

	/**
	 * Sets both required fields at once; the no-arg constructor leaves them null, and writeTo
	 * rejects that.
	 */
	public RemTgtIpRequest(TgtKey tgtKey, String hostNameToRemove) {
		this.tgtKey = tgtKey;
		this.hostNameToRemove = hostNameToRemove;
	}

	// getters and setters

	public TgtKey getTgtKey() {
		return tgtKey;
	}

	public RemTgtIpRequest setTgtKey(TgtKey tgtKey) {
		this.tgtKey = tgtKey;
		return this;
	}

	public String getHostNameToRemove() {
		return hostNameToRemove;
	}

	public RemTgtIpRequest setHostNameToRemove(String hostNameToRemove) {
		this.hostNameToRemove = hostNameToRemove;
		return this;
	}

	// java serialization

	public void readExternal(ObjectInput in) throws IOException {
		GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
	}

	// message method

	public Schema<RemTgtIpRequest> cachedSchema() {
		return SCHEMA;
	}

	static final Schema<RemTgtIpRequest> SCHEMA = new RemTgtIpRequestSchema();

	static public class RemTgtIpRequestSchema implements Schema<RemTgtIpRequest> {
		final java.util.HashMap<String, Integer> fieldMap = new java.util.HashMap<>();

		public RemTgtIpRequestSchema() {
			fieldMap.put("tgtKey", 1);
			fieldMap.put("hostNameToRemove", 2);
		}

		// schema methods

		public RemTgtIpRequest newMessage() {
			return new RemTgtIpRequest();
		}

		public Class<RemTgtIpRequest> typeClass() {
			return RemTgtIpRequest.class;
		}

		public String messageName() {
			return RemTgtIpRequest.class.getSimpleName();
		}

		public String messageFullName() {
			return RemTgtIpRequest.class.getName();
		}

		public <T> Schema<T> getReferenceSchema(Schema<T> parent) {
			return parent;
		}

		protected <T> void onMerge(T parent, Object field, Object oldValue, Object newValue) {}

		public boolean isInitialized(RemTgtIpRequest message) {
			// Both fields must be present, the same rule writeTo applies one field at a time.
			return message.tgtKey != null && message.hostNameToRemove != null;
		}

		public void mergeFrom(Input input, RemTgtIpRequest message) throws IOException {
			for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this)) {
				switch (number) {
					case 0:
						return;
					case 1:
						message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
						break;
					case 2:
						// The string is read before onMerge so the hook gets the old and new
						// values together. A second field 2 replaces the earlier string rather
						// than merging with it.
						String s = input.readString();
						onMerge(message, number, message.hostNameToRemove, s);
						message.hostNameToRemove = s;
						break;
					default:
						input.handleUnknownField(number, this);
				}
			}

		}

		public void writeTo(Output output, RemTgtIpRequest message) throws IOException {
			// tgtKey is checked and written first. If only hostNameToRemove is missing, field 1
			// has already gone to the output when the exception is thrown.
			if (message.tgtKey == null)
				throw new UninitializedMessageException(message);
			output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

			if (message.hostNameToRemove == null)
				throw new UninitializedMessageException(message);
			output.writeString(2, message.hostNameToRemove, false);
		}

		public String getFieldName(int number) {
			switch (number) {
				case 1:
					return "tgtKey";
				case 2:
					return "hostNameToRemove";
				default:
					return null;
			}
		}

		public int getFieldNumber(String name) {
			final Integer number = fieldMap.get(name);
			// Returns 0, the end marker in mergeFrom, for any name other than the two mapped ones.
			return number == null ? 0 : number.intValue();
		}
	}

}
