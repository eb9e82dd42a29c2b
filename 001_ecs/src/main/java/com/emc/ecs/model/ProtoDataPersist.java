package com.emc.ecs.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.google.inject.Singleton;

/**
 * Turns protocol messages into their protostuff bytes, the form they are sent and kept in, and
 * compares values by those bytes (the generated messages have no equals).
 */
@Singleton
public class ProtoDataPersist {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public byte[] toBytes(Message message) {
		return ProtostuffIOUtil.toByteArray(message, message.cachedSchema(), LinkedBuffer.allocate(256));
	}

	/**
	 * @return whether two field values are the same: messages by their bytes, lists element by
	 *         element, others by equals
	 */
	@SuppressWarnings("rawtypes")
	public boolean same(Object a, Object b) {
		if (a instanceof Message && b instanceof Message) {
			return a.getClass() == b.getClass() && Arrays.equals(toBytes((Message) a), toBytes((Message) b));
		}
		if (a instanceof List && b instanceof List) {
			List x = (List) a;
			List y = (List) b;
			if (x.size() != y.size()) {
				return false;
			}
			for (int i = 0; i < x.size(); i++) {
				if (!same(x.get(i), y.get(i))) {
					return false;
				}
			}
			return true;
		}
		return Objects.equals(a, b);
	}
}
