/*
 * Pairs a VolumeKey with a VolRemoveMode and encodes both with protostuff as fields 1 and 2. The
 * enum travels as its number: writeTo writes removeMode.number, and mergeFrom turns the integer it
 * reads back into an enum with VolRemoveMode.valueOf. Both fields are required; isInitialized
 * checks them and writeTo throws UninitializedMessageException if either is null. Java
 * serialization delegates to GraphIOUtil with the same SCHEMA, so both routes share one layout.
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

public class RemVolRequest implements Request, Externalizable, Message<RemVolRequest> {

	public static Schema<RemVolRequest> getSchema() {
		return SCHEMA;
	}

	public static RemVolRequest getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * This shared instance has both fields null, so writing it fails until both are set.
	 */
	static final RemVolRequest DEFAULT_INSTANCE = new RemVolRequest();

	VolumeKey volKey;
	VolRemoveMode removeMode;

	public RemVolRequest() {

	}

	/**
	 * Fills both required fields; newMessage uses the no-arg constructor instead and leaves the
	 * filling to mergeFrom.
	 */
	public RemVolRequest(VolumeKey volKey, VolRemoveMode removeMode) {
		this.volKey = volKey;
		this.removeMode = removeMode;
	}

	// getters and setters

	public VolumeKey getVolKey() {
		return volKey;
	}

	public RemVolRequest setVolKey(VolumeKey volKey) {
		this.volKey = volKey;
		return this;
	}

	public VolRemoveMode getRemoveMode() {
		return removeMode;
	}

	public RemVolRequest setRemoveMode(VolRemoveMode removeMode) {
		this.removeMode = removeMode;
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

	public Schema<RemVolRequest> cachedSchema() {
		return SCHEMA;
	}

	static final Schema<RemVolRequest> SCHEMA = new RemVolRequestSchema();

	static public class RemVolRequestSchema implements Schema<RemVolRequest> {
		final java.util.HashMap<String, Integer> fieldMap = new java.util.HashMap<>();

		public RemVolRequestSchema() {
			fieldMap.put("volKey", 1);
			fieldMap.put("removeMode", 2);
		}

		// schema methods

		public RemVolRequest newMessage() {
			return new RemVolRequest();
		}

		public Class<RemVolRequest> typeClass() {
			return RemVolRequest.class;
		}

		public String messageName() {
			return RemVolRequest.class.getSimpleName();
		}

		public String messageFullName() {
			return RemVolRequest.class.getName();
		}

		public <T> Schema<T> getReferenceSchema(Schema<T> parent) {
			return parent;
		}

		protected <T> void onMerge(T parent, Object field, Object oldValue, Object newValue) {}

		public boolean isInitialized(RemVolRequest message) {
			return message.volKey != null && message.removeMode != null;
		}

		public void mergeFrom(Input input, RemVolRequest message) throws IOException {
			for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this)) {
				switch (number) {
					case 0:
						return;
					case 1:
						message.volKey = input.mergeObject(message.volKey, VolumeKey.getSchema());
						break;
					case 2:
						// The wire carries the number that writeTo took from removeMode.number,
						// and valueOf maps it back before onMerge sees the old and new modes.
						VolRemoveMode vrc = VolRemoveMode.valueOf(input.readEnum());
						onMerge(message, number, message.removeMode, vrc);
						message.removeMode = vrc;
						break;
					default:
						input.handleUnknownField(number, this);
				}
			}

		}

		public void writeTo(Output output, RemVolRequest message) throws IOException {
			if (message.volKey == null)
				throw new UninitializedMessageException(message);
			output.writeObject(1, message.volKey, VolumeKey.getSchema(), false);

			// This check runs after volKey has been written, so a missing mode leaves field 1 in
			// the output when the exception is thrown.
			if (message.removeMode == null)
				throw new UninitializedMessageException(message);
			// Only the enum's number goes on the wire, so changing a constant's number changes
			// what readers decode.
			output.writeEnum(2, message.removeMode.number, false);
		}

		public String getFieldName(int number) {
			switch (number) {
				case 1:
					return "volKey";
				case 2:
					return "removeMode";
				default:
					return null;
			}
		}

		public int getFieldNumber(String name) {
			final Integer number = fieldMap.get(name);
			// Returns 0 for any name other than volKey and removeMode; for example, "volKey" gives
			// 1.
			return number == null ? 0 : number.intValue();
		}
	}

}
