/*
 * Holds a DevKey for a target device plus an optional force flag, and encodes them with
 * protostuff. The nested schema sets the field numbers: tgtDevKey is 2, force is 3, and 1 is not
 * assigned. writeTo and mergeFrom are the two halves of the wire form. readExternal and
 * writeExternal route Java serialization through the same SCHEMA. A change to a field number must
 * therefore be made in the constructor map, getFieldName, mergeFrom and writeTo together.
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

public class RemTgtDevRequest implements Request, Externalizable, Message<RemTgtDevRequest> {

	public static Schema<RemTgtDevRequest> getSchema() {
		return SCHEMA;
	}

	public static RemTgtDevRequest getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * This one instance is shared and has every field null, so setters called on it change the
	 * object that every caller of getDefaultInstance sees.
	 */
	static final RemTgtDevRequest DEFAULT_INSTANCE = new RemTgtDevRequest();

	DevKey tgtDevKey;
	/**
	 * Null means the flag was never set, and writeTo then leaves it off the wire instead of
	 * sending false.
	 */
	Boolean force;

	public RemTgtDevRequest() {

	}

	public RemTgtDevRequest(DevKey tgtDevKey) {
		this.tgtDevKey = tgtDevKey;
	}

	// getters and setters

	public DevKey getTgtDevKey() {
		return tgtDevKey;
	}

	public RemTgtDevRequest setTgtDevKey(DevKey tgtDevKey) {
		this.tgtDevKey = tgtDevKey;
		return this;
	}

	public Boolean getForce() {
		return force;
	}

	public RemTgtDevRequest setForce(Boolean force) {
		this.force = force;
		return this;
	}

	// java serialization

	public void readExternal(ObjectInput in) throws IOException {
		// Merges into this object, so a field missing from the stream keeps its current value.
		GraphIOUtil.mergeDelimitedFrom(in, this, SCHEMA);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		GraphIOUtil.writeDelimitedTo(out, this, SCHEMA);
	}

	// message method

	public Schema<RemTgtDevRequest> cachedSchema() {
		return SCHEMA;
	}

	static final Schema<RemTgtDevRequest> SCHEMA = new RemTgtDevRequestSchema();

	static public class RemTgtDevRequestSchema implements Schema<RemTgtDevRequest> {
		/**
		 * getFieldNumber reads this map while getFieldName uses a switch, so the two must list the
		 * same pairs.
		 */
		final java.util.HashMap<String, Integer> fieldMap = new java.util.HashMap<>();

		public RemTgtDevRequestSchema() {
			fieldMap.put("tgtDevKey", 2);
			fieldMap.put("force", 3);
		}

		// schema methods

		public RemTgtDevRequest newMessage() {
			return new RemTgtDevRequest();
		}

		public Class<RemTgtDevRequest> typeClass() {
			return RemTgtDevRequest.class;
		}

		public String messageName() {
			return RemTgtDevRequest.class.getSimpleName();
		}

		public String messageFullName() {
			return RemTgtDevRequest.class.getName();
		}

		public <T> Schema<T> getReferenceSchema(Schema<T> parent) {
			return parent;
		}

		/**
		 * Empty hook that mergeFrom calls with the old and new force values; merges of tgtDevKey
		 * do not call it.
		 */
		protected <T> void onMerge(T parent, Object field, Object oldValue, Object newValue) {}

		public boolean isInitialized(RemTgtDevRequest message) {
			// Only tgtDevKey is required, the same condition writeTo enforces by throwing.
			return message.tgtDevKey != null;
		}

		public void mergeFrom(Input input, RemTgtDevRequest message) throws IOException {
			// readFieldNumber returns 0 at the end of the message, which ends the loop. For
			// example, input with fields 2 and 3 sets both, then returns on the next 0. A field
			// numbered 1 falls to the default branch, because 1 is not assigned here.
			for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this)) {
				switch (number) {
					case 0:
						return;
					case 2:
						message.tgtDevKey = input.mergeObject(message.tgtDevKey, DevKey.getSchema());
						break;
					case 3:
						Boolean force = input.readBool();
						onMerge(message, number, message.force, force);
						message.force = force;
						break;
					default:
						input.handleUnknownField(number, this);
				}
			}

		}

		public void writeTo(Output output, RemTgtDevRequest message) throws IOException {
			if (message.tgtDevKey == null)
				throw new UninitializedMessageException(message);
			output.writeObject(2, message.tgtDevKey, DevKey.getSchema(), false);

			if (message.force != null) {
				output.writeBool(3, message.force, false);
			}
		}

		public String getFieldName(int number) {
			switch (number) {
				case 2:
					return "tgtDevKey";
				case 3:
					return "force";
				default:
					return null;
			}
		}

		public int getFieldNumber(String name) {
			final Integer number = fieldMap.get(name);
			// Names outside the map give 0, the same value mergeFrom treats as the end of the
			// message. For example, "force" gives 3 and "other" gives 0.
			return number == null ? 0 : number.intValue();
		}
	}

}
