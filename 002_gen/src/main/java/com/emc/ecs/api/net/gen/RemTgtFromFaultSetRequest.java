/*
 * Holds one required TgtKey, stored as protostuff field 1, and encodes it through the nested
 * schema. mergeFrom reads field numbers until 0, merging field 1 into any existing key and passing
 * other numbers to the input's unknown-field handler. writeTo refuses to write a message that has
 * no key. readExternal and writeExternal delegate to the same SCHEMA, so Java serialization yields
 * the same field layout.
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

public class RemTgtFromFaultSetRequest implements Request, Externalizable, Message<RemTgtFromFaultSetRequest> {

	public static Schema<RemTgtFromFaultSetRequest> getSchema() {
		return SCHEMA;
	}

	public static RemTgtFromFaultSetRequest getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * This shared instance has a null tgtKey, so it fails isInitialized and writeTo throws for it
	 * until a key is set.
	 */
	static final RemTgtFromFaultSetRequest DEFAULT_INSTANCE = new RemTgtFromFaultSetRequest();

	TgtKey tgtKey;

	public RemTgtFromFaultSetRequest() {

	}

	public RemTgtFromFaultSetRequest(TgtKey tgtKey) {
		this.tgtKey = tgtKey;
	}

	// getters and setters

	public TgtKey getTgtKey() {
		return tgtKey;
	}

	public RemTgtFromFaultSetRequest setTgtKey(TgtKey tgtKey) {
		this.tgtKey = tgtKey;
		return this;
	}

	// java serialization

	public void readExternal(ObjectInput in) throws IOException {
		// Reads a length-delimited message and merges it into this instance instead of building a
		// new one.
		GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
	}

	// message method

	public Schema<RemTgtFromFaultSetRequest> cachedSchema() {
		return SCHEMA;
	}

	static final Schema<RemTgtFromFaultSetRequest> SCHEMA = new RemTgtFromFaultSetRequestSchema();

	static public class RemTgtFromFaultSetRequestSchema implements Schema<RemTgtFromFaultSetRequest> {
		final java.util.HashMap<String, Integer> fieldMap = new java.util.HashMap<>();

		public RemTgtFromFaultSetRequestSchema() {
			fieldMap.put("tgtKey", 1);
		}

		// schema methods

		public RemTgtFromFaultSetRequest newMessage() {
			return new RemTgtFromFaultSetRequest();
		}

		public Class<RemTgtFromFaultSetRequest> typeClass() {
			return RemTgtFromFaultSetRequest.class;
		}

		public String messageName() {
			return RemTgtFromFaultSetRequest.class.getSimpleName();
		}

		public String messageFullName() {
			return RemTgtFromFaultSetRequest.class.getName();
		}

		public <T> Schema<T> getReferenceSchema(Schema<T> parent) {
			return parent;
		}

		protected <T> void onMerge(T parent, Object field, Object oldValue, Object newValue) {}

		public boolean isInitialized(RemTgtFromFaultSetRequest message) {
			// Mirrors the check in writeTo: a message passes only when tgtKey is set.
			return message.tgtKey != null;
		}

		public void mergeFrom(Input input, RemTgtFromFaultSetRequest message) throws IOException {
			for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this)) {
				switch (number) {
					case 0:
						return;
					case 1:
						// mergeObject receives the current key, so a second field 1 in the stream
						// merges into that key; onMerge is not called for this field.
						message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
						break;
					default:
						input.handleUnknownField(number, this);
				}
			}

		}

		public void writeTo(Output output, RemTgtFromFaultSetRequest message) throws IOException {
			if (message.tgtKey == null)
				throw new UninitializedMessageException(message);
			// The final false marks the value as a single field, not a repeated one.
			output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);
		}

		public String getFieldName(int number) {
			switch (number) {
				case 1:
					return "tgtKey";
				default:
					return null;
			}
		}

		public int getFieldNumber(String name) {
			final Integer number = fieldMap.get(name);
			// Gives 0 for any name outside the map; only "tgtKey" is mapped, to 1.
			return number == null ? 0 : number.intValue();
		}
	}

}
