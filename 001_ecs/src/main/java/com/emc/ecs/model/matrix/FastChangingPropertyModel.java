/*
 * Merges the counters that listeners subscribe to into one PropertiesSetRequest when the poller
 * calls createRequest. On accept, it turns each answered row into an ImmutableMatrixRow, stores it
 * as the object's latest row and then publishes it. Subscription changes and request building
 * share the instance lock. Rows sit in a concurrent map, so the getters read them without that
 * lock while accept writes on the poller thread.
 */
package com.emc.ecs.model.matrix;

import java.util.Date;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.Request;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.gen.PropertiesSetRequest;
import com.emc.ecs.api.net.gen.PropertiesSetResponse;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.api.net.gen.Row;
import com.emc.ecs.api.net.gen.TypedKey;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.ProtoMetadata;
import com.emc.ecs.model.RequestPublisher;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Polls, with one PropertiesSetRequest, the counters all listeners subscribed to, and publishes
 * each object's row as an {@link ImmutableMatrixRow} on the @Core bus. The last row of each object
 * is kept for reading.
 */
@Singleton
public class FastChangingPropertyModel extends RequestPublisher implements IFastChangingPropertyModel {

	private final static Logger log = LoggerFactory.getLogger(FastChangingPropertyModel.class);

	private final IEventBus bus;
	/** Per listener, the counters it wants of each object. */
	private final Map<Object, Map<Handle, Set<Property>>> subscriptions = new IdentityHashMap<>();
	private final Map<Handle, IMatrixRow> rows = new ConcurrentHashMap<>();

	@Inject
	public FastChangingPropertyModel(@Core IEventBus bus) {
		this.bus = bus;
	}

	@Override
	public synchronized void addSubscription(Object listener, Subscription subscription) {
		// Subscriptions for the same object add up and never shrink: subscribing H to {A} and
		// later to {B} wants {A, B}.
		Map<Handle, Set<Property>> wanted = subscriptions.computeIfAbsent(listener, l -> Maps.newHashMap());
		wanted.computeIfAbsent(subscription.getHandle(), h -> EnumSet.noneOf(Property.class))
				.addAll(subscription.getProperties());
	}

	@Override
	public synchronized void removeAllSubscriptions(Object listener) {
		// Drops all of the listener's objects at once; the next request still asks for them if
		// another listener wants them.
		subscriptions.remove(listener);
	}

	/** @return the last row polled for the object, null before one was */
	public IMatrixRow getObjectCounters(Handle handle) {
		return rows.get(handle);
	}

	/** @return the last value polled of the object's counter, null before one was */
	public PollingResult getCounter(Handle handle, Property property) {
		IMatrixRow row = rows.get(handle);
		return row == null ? null : row.get(property);
	}

	/** Forgets the rows polled; for a new session. */
	public void clear() {
		// Only the rows are forgotten; the subscriptions stay.
		rows.clear();
	}

	@Override
	public synchronized Request createRequest() {
		// One property list serves every object, so listener 1 wanting X of H1 and listener 2
		// wanting Y of H2 asks X and Y of both H1 and H2.
		Set<Property> properties = EnumSet.noneOf(Property.class);
		// An object wanted by several listeners is selected once.
		Set<Handle> handles = new LinkedHashSet<>();
		for (Map<Handle, Set<Property>> wanted : subscriptions.values()) {
			for (Map.Entry<Handle, Set<Property>> entry : wanted.entrySet()) {
				// Objects without an id and empty property sets are left out of the request.
				if (entry.getKey().getId() != null && !entry.getValue().isEmpty()) {
					handles.add(entry.getKey());
					properties.addAll(entry.getValue());
				}
			}
		}
		// Null makes the poller skip this poll instead of sending an empty request.
		if (handles.isEmpty()) {
			return null;
		}
		PropertiesSetRequest request = new PropertiesSetRequest();
		for (Property property : properties) {
			request.addOutputProperties(property);
		}
		for (Handle handle : handles) {
			request.addSelectionKey(new TypedKey().setObjectType(ProtoMetadata.getObjectType(handle.getType()))
					.setId(handle.getId()));
		}
		return request;
	}

	@Override
	public void accept(Response response) {
		PropertiesSetResponse answer = (PropertiesSetResponse) response;
		// One date for the whole answer, so every row of a poll carries the same polling time.
		Date now = new Date();
		List<Property> columns = answer.getColumnsList();
		// A missing column list or row list stores and publishes nothing.
		if (columns == null || answer.getRowsList() == null) {
			return;
		}
		for (Row polled : answer.getRowsList()) {
			Map<Property, PollingResult> values = Maps.newEnumMap(Property.class);
			// Values match columns by position; values past the last column, or columns past the
			// last value, are dropped, and get returns null for such a counter.
			for (int i = 0; i < columns.size() && i < polled.getValuesCount(); i++) {
				values.put(columns.get(i), PollingResult.of(polled.getValues(i), now));
			}
			TypedKey key = polled.getKey();
			ImmutableMatrixRow row = new ImmutableMatrixRow(ProtoMetadata.getType(key.getObjectType()), key.getId(),
					values);
			// Stored before publishing, so a handler that reads getObjectCounters already sees
			// this row.
			rows.put(row.getHandle(), row);
			log.trace("Polled {}", row);
			bus.publish(row);
		}
	}
}
