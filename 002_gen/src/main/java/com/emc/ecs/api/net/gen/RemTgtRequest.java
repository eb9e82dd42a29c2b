/*
 * Holds a required TgtKey and an optional force flag, encoded with protostuff as fields 1 and 2.
 * writeTo throws when the key is null and writes force only when it is non-null. A decoded message
 * therefore leaves force null when the sender never set it. mergeFrom loops over field numbers
 * until it reads 0. readExternal and writeExternal feed Java serialization through the same
 * SCHEMA.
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

public class RemTgtRequest implements Request, Externalizable, Message<RemTgtRequest> {

	public static Schema<RemTgtRequest> getSchema() {
		return SCHEMA;
	}

	public static RemTgtRequest getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	static final RemTgtRequest DEFAULT_INSTANCE = new RemTgtRequest();

	TgtKey tgtKey;
	/**
	 * Boxed so that null can mean unset; getForce may return null, and unboxing that value
	 * directly throws.
	 */
	Boolean force;

	public RemTgtRequest() {

	}

	/**
	 * Takes only the key; force stays null unless setForce is called.
	 */
	public RemTgtRequest(TgtKey tgtKey) {
		this.tgtKey = tgtKey;
	}

	// getters and setters

	public TgtKey getTgtKey() {
		return tgtKey;
	}

	public RemTgtRequest setTgtKey(TgtKey tgtKey) {
		this.tgtKey = tgtKey;
		return this;
	}

	public Boolean getForce() {
		return force;
	}

	public RemTgtRequest setForce(Boolean force) {
		this.force = force;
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

	public Schema<RemTgtRequest> cachedSchema() {
		return SCHEMA;
	}

	static final Schema<RemTgtRequest> SCHEMA = new RemTgtRequestSchema();

	static public class RemTgtRequestSchema implements Schema<RemTgtRequest> {
		final java.util.HashMap<String, Integer> fieldMap = new java.util.HashMap<>();

		public RemTgtRequestSchema() {
			fieldMap.put("tgtKey", 1);
			fieldMap.put("force", 2);
		}

		// schema methods

		public RemTgtRequest newMessage() {
			return new RemTgtRequest();
		}

		public Class<RemTgtRequest> typeClass() {
			return RemTgtRequest.class;
		}

		public String messageName() {
			return RemTgtRequest.class.getSimpleName();
		}

		public String messageFullName() {
			return RemTgtRequest.class.getName();
		}

		public <T> Schema<T> getReferenceSchema(Schema<T> parent) {
			return parent;
		}

		protected <T> void onMerge(T parent, Object field, Object oldValue, Object newValue) {}

		public boolean isInitialized(RemTgtRequest message) {
			return message.tgtKey != null;
		}

		public void mergeFrom(Input input, RemTgtRequest message) throws IOException {
			for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this)) {
				switch (number) {
					case 0:
						return;
					case 1:
						message.tgtKey = input.mergeObject(message.tgtKey, TgtKey.getSchema());
						break;
					case 2:
						// The previous value goes to onMerge before it is overwritten, so a later
						// field 2 in the same stream wins.
						Boolean force = input.readBool();
						onMerge(message, number, message.force, force);
						message.force = force;
						break;
					default:
						input.handleUnknownField(number, this);
				}
			}

		}

		public void writeTo(Output output, RemTgtRequest message) throws IOException {
			if (message.tgtKey == null)
				throw new UninitializedMessageException(message);
			output.writeObject(1, message.tgtKey, TgtKey.getSchema(), false);

			// A force set to false is still written as field 2 with the value false, while null
			// writes nothing.
			if (message.force != null) {
				output.writeBool(2, message.force, false);
			}
		}

		public String getFieldName(int number) {
			switch (number) {
				case 1:
					return "tgtKey";
				case 2:
					return "force";
				default:
					return null;
			}
		}

		public int getFieldNumber(String name) {
			final Integer number = fieldMap.get(name);
			// Unknown names give 0. For example, "force" gives 2 here, while the same name maps to
			// 3 in RemTgtDevRequest.
			return number == null ? 0 : number.intValue();
		}
	}

}
