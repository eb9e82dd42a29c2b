/*
 * Holds the latest structural snapshot of the cluster and derives the relation sets from it. The
 * poller first calls createRequest, then passes the reply to accept, which converts each answer
 * through ProtoMetadata and hands the list to update. Under the monitor, update builds fresh
 * object and set maps, compares them with the current ones to collect events, and swaps the
 * volatile fields; it publishes the events only after releasing the monitor. Readers never lock:
 * each map is replaced whole and never edited in place, so a reader never sees a half-built map.
 */
package com.emc.ecs.model;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Schema;
import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.api.net.Request;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.gen.ObjectKey;
import com.emc.ecs.api.net.gen.ObjectType;
import com.emc.ecs.api.net.gen.QueryMultipleObjectsRequest;
import com.emc.ecs.api.net.gen.QueryMultipleObjectsResponse;
import com.emc.ecs.api.net.gen.QuerySingleObjectRequest;
import com.emc.ecs.api.net.gen.QuerySingleObjectResponse;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.events.ChangeEvent;
import com.emc.ecs.model.events.DeleteEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.events.ModelUpdateCompleteEvent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The cluster's objects by handle, with the root System and the inter-sets: for each object, the
 * ids of the objects of each type related to it (below it, or sharing devices with it, as an SDS
 * and a storage pool do). Each structure poll replaces the whole content; the differences are then
 * published on the @Core bus as ChangeEvents (one per changed field), InterSetChangeEvents and
 * DeleteEvents, followed by a ModelUpdateCompleteEvent.
 */
@Singleton
public class StructuralDataModel extends RequestPublisher implements IDataModel {

	private final static Logger log = LoggerFactory.getLogger(StructuralDataModel.class);

	/** The sets each object has, empty or not. */
	private static final Map<Class<? extends Handled>, List<Class<? extends Handled>>> SET_TYPES = ImmutableMap.of(
			com.emc.ecs.api.model.gen.System.class, ImmutableList.<Class<? extends Handled>> of(ProtectionDomain.class,
					StoragePool.class, FaultSet.class, Sds.class, Device.class, Volume.class, Sdc.class),
			ProtectionDomain.class, ImmutableList.<Class<? extends Handled>> of(StoragePool.class, FaultSet.class,
					Sds.class, Device.class, Volume.class),
			StoragePool.class, ImmutableList.<Class<? extends Handled>> of(Sds.class, Device.class, Volume.class),
			FaultSet.class, ImmutableList.<Class<? extends Handled>> of(Sds.class, Device.class),
			Sds.class, ImmutableList.<Class<? extends Handled>> of(StoragePool.class, Device.class));

	/**
	 * compare scans schema field numbers 1 through this bound only, so a field numbered above 64
	 * never yields a ChangeEvent.
	 */
	private static final int MAX_FIELD_NUMBER = 64;

	private final IEventBus bus;
	/**
	 * Used only by compare, both to serialize objects for the quick equality check and to compare
	 * single field values.
	 */
	private final ProtoDataPersist persist;

	/**
	 * Built by update as a LinkedHashMap in poll order, so getObjects iterates in the order the
	 * answers arrived; it is empty before the first poll and after clear.
	 */
	private volatile Map<Handle, Handled> objects = Collections.emptyMap();
	/**
	 * Keyed by stringKey text; update rebuilds it on each poll, so a set key exists for each
	 * SET_TYPES entry of each polled object even when the set is empty.
	 */
	private volatile Map<String, Set<Long>> sets = Collections.emptyMap();
	private volatile com.emc.ecs.api.model.gen.System root;
	/**
	 * Set by any update, even one with no objects, and reset only by clear.
	 */
	private volatile boolean initialized;

	@Inject
	public StructuralDataModel(@Core IEventBus bus, ProtoDataPersist persist) {
		this.bus = bus;
		this.persist = persist;
	}

	/** @return the key of the set of objects of the type related to the parent */
	public static String stringKey(Handle parent, Class<? extends Handled> type) {
		return stringKey(parent.getType(), parent.getId(), type);
	}

	public static String stringKey(Class<? extends Handled> parentType, Long parentId, Class<? extends Handled> type) {
		// For example, parent type ProtectionDomain with id 7 and element type Sds give
		// "ProtectionDomain:7/Sds"; a null id is written as the text "null", which getParent reads
		// back as null.
		return parentType.getSimpleName() + ":" + parentId + "/" + type.getSimpleName();
	}

	/** @return the object whose set the key names */
	public static Handle getParent(String key) {
		// Splits at the first colon and the last slash. In "StoragePool:3/Sds" the colon is at 11
		// and the slash at 13, so the id text is "3"; this relies on the type's simple name
		// containing no colon.
		int colon = key.indexOf(':');
		int slash = key.lastIndexOf('/');
		String id = key.substring(colon + 1, slash);
		return new Handle(ProtoMetadata.getType(key.substring(0, colon)), "null".equals(id) ? null : Long.valueOf(id));
	}

	/** @return the type of the objects of the set the key names */
	public static Class<? extends Handled> getElementType(String key) {
		// The text after the last slash is the simple name of the element type, which
		// ProtoMetadata maps back to a class.
		return ProtoMetadata.getType(key.substring(key.lastIndexOf('/') + 1));
	}

	@Override
	public com.emc.ecs.api.model.gen.System getRoot() {
		return root;
	}

	/** @return whether the first structure poll was applied */
	public boolean isModelInitializationComplete() {
		return initialized;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Handled> T getObject(Handle handle) {
		// Unchecked cast: asking for the wrong T only fails with ClassCastException where the
		// caller assigns the result.
		return (T) objects.get(handle);
	}

	@Override
	public <T extends Handled> T getObject(Class<T> type, Long id) {
		return getObject(new Handle(type, id));
	}

	/** @return every object, the system first */
	public Collection<Handled> getObjects() {
		return objects.values();
	}

	/** @return the set the key names, null when there is none */
	public <T extends Handled> InterSet<T> getSet(Class<? extends Handled> type, String key) {
		Set<Long> ids = sets.get(key);
		// Unlike getObjectSet, an unknown key gives null here rather than an empty set.
		return ids == null ? null : new InterSet<T>(this, type, ids);
	}

	public int getSetSize(Handle parent, Class<? extends Handled> type) {
		// Gives 0 when the parent has no such set, through getIdSet's empty fallback.
		return getIdSet(parent, type).size();
	}

	@Override
	public <T extends Handled> InterSet<T> getObjectSet(Handle parent, Class<? extends Handled> type) {
		return new InterSet<T>(this, type, getIdSet(parent, type));
	}

	@Override
	public <T extends Handled> InterSet<T> getObjectSet(Handled parent, Class<? extends Handled> type) {
		return getObjectSet(parent.getHandle(), type);
	}

	@Override
	public Set<Long> getIdSet(Handle parent, Class<? extends Handled> type) {
		Set<Long> ids = sets.get(stringKey(parent, type));
		// An absent key gives an empty set, so callers never need a null check.
		return ids == null ? Collections.<Long> emptySet() : ids;
	}

	@Override
	public String getIntersetKey(Handle parent, Class<? extends Handled> type) {
		return stringKey(parent, type);
	}

	/** Forgets everything; for a new session. */
	public synchronized void clear() {
		// Runs under the same monitor as update's rebuild, so it cannot interleave with a swap; it
		// publishes no events.
		objects = Collections.emptyMap();
		sets = Collections.emptyMap();
		root = null;
		initialized = false;
	}

	@Override
	public Request createRequest() {
		QueryMultipleObjectsRequest request = new QueryMultipleObjectsRequest();
		for (ObjectType type : ProtoMetadata.getObjectTypes()) {
			// Each single-object query names only the object type and no id, one query per type
			// listed by ProtoMetadata.
			request.addRequests(new QuerySingleObjectRequest(new ObjectKey().setObjectType(type)));
		}
		return request;
	}

	@Override
	public void accept(Response response) {
		List<Handled> polled = Lists.newArrayList();
		// A reply of any other type throws ClassCastException here; a null answer list counts as
		// empty.
		List<QuerySingleObjectResponse> answers = ((QueryMultipleObjectsResponse) response).getObjectsList();
		for (QuerySingleObjectResponse answer : answers == null ? Collections.<QuerySingleObjectResponse> emptyList()
				: answers) {
			Handled object = ProtoMetadata.getObject(answer);
			// Answers that ProtoMetadata cannot turn into an object are dropped. An empty reply
			// still reaches update, which then reports every known object as deleted.
			if (object != null) {
				polled.add(object);
			}
		}
		update(polled);
	}

	/**
	 * Replaces the content by the polled objects and publishes the differences.
	 */
	public void update(Collection<? extends Handled> polled) {
		// Events are gathered inside the lock and published after it, so the monitor is not held
		// while bus handlers run.
		List<Object> events = Lists.newArrayList();
		synchronized (this) {
			Map<Handle, Handled> newObjects = Maps.newLinkedHashMap();
			com.emc.ecs.api.model.gen.System newRoot = null;
			for (Handled object : polled) {
				// If the poll holds two objects with the same handle, the later one wins; likewise
				// newRoot ends up as the last System in the poll.
				newObjects.put(object.getHandle(), object);
				if (object instanceof com.emc.ecs.api.model.gen.System) {
					newRoot = (com.emc.ecs.api.model.gen.System) object;
				}
			}
			Map<String, Set<Long>> newSets = relate(newObjects, newRoot == null ? null : newRoot.getId());
			for (Handled object : newObjects.values()) {
				// Only objects present in both polls are compared; a newly appeared object
				// produces no ChangeEvent and no other event of its own.
				Handled old = objects.get(object.getHandle());
				if (old != null) {
					compare(old, object, events);
				}
			}
			// The union also covers keys that vanished, which then compare against an empty set.
			// For example, StoragePool 3's Sds set going from {1, 2} to {1} yields one
			// InterSetChangeEvent with size 1.
			for (String key : Sets.union(sets.keySet(), newSets.keySet())) {
				Set<Long> after = newSets.containsKey(key) ? newSets.get(key) : Collections.<Long> emptySet();
				Handle parent = getParent(key);
				// Sets whose parent is gone from the new poll raise no InterSetChangeEvent; that
				// parent gets a DeleteEvent instead.
				if (!after.equals(sets.containsKey(key) ? sets.get(key) : Collections.emptySet())
						&& newObjects.containsKey(parent)) {
					events.add(new InterSetChangeEvent(parent, getElementType(key), key, after.size()));
				}
			}
			for (Handle handle : objects.keySet()) {
				if (!newObjects.containsKey(handle)) {
					events.add(new DeleteEvent(handle));
				}
			}
			// The swap happens only after all comparisons, since they read the old maps through
			// the fields.
			objects = newObjects;
			sets = newSets;
			root = newRoot;
			initialized = true;
		}
		log.debug("Model updated: {} objects, {} events", polled.size(), events.size());
		for (Object event : events) {
			bus.publish(event);
		}
		// Sent after all other events of this update, even when there were none, so listeners such
		// as AlertServer can recompute from a complete model.
		bus.publish(new ModelUpdateCompleteEvent());
	}

	private static Map<String, Set<Long>> relate(Map<Handle, Handled> objects, Long systemId) {
		Map<String, Set<Long>> sets = Maps.newHashMap();
		for (Handled object : objects.values()) {
			// Looked up by exact class, so an object of a subclass gets no pre-created empty sets.
			List<Class<? extends Handled>> types = SET_TYPES.get(object.getClass());
			for (Class<? extends Handled> type : types == null ? ImmutableList.<Class<? extends Handled>> of() : types) {
				set(sets, object.getHandle(), type);
			}
			// Collects every ancestor once: ancestors.add blocks revisits and cycles. A parent
			// handle absent from the poll still counts as an ancestor but is not expanded, because
			// its own parents are unknown.
			Set<Handle> ancestors = Sets.newHashSet();
			List<Handle> next = ProtoMetadata.getParents(object, systemId);
			while (!next.isEmpty()) {
				Handle parent = next.remove(0);
				if (ancestors.add(parent) && objects.containsKey(parent)) {
					// If getParents yields an SDS that is in the poll, that SDS's parents are
					// queued too, so the object joins the sets of every ancestor reachable through
					// polled objects.
					next.addAll(ProtoMetadata.getParents(objects.get(parent), systemId));
				}
			}
			for (Handle ancestor : ancestors) {
				set(sets, ancestor, object.getClass()).add(object.getId());
			}
			if (object instanceof Device) {
				Device device = (Device) object;
				// A device that names both an SDS and a storage pool links the pair both ways;
				// this is what fills the Sds set of a storage pool and the StoragePool set of an
				// SDS. A device missing either id adds no link.
				if (device.getSdsId() != null && device.getStoragePoolId() != null) {
					set(sets, new Handle(StoragePool.class, device.getStoragePoolId()), Sds.class).add(device.getSdsId());
					set(sets, new Handle(Sds.class, device.getSdsId()), StoragePool.class).add(device.getStoragePoolId());
				}
			}
		}
		return sets;
	}

	private static Set<Long> set(Map<String, Set<Long>> sets, Handle parent, Class<? extends Handled> type) {
		// Creates the set on first use, so both the empty pre-created sets and the ancestor sets
		// share one entry per key.
		return sets.computeIfAbsent(stringKey(parent, type), key -> Sets.newHashSet());
	}

	/** Adds a ChangeEvent for each field whose value differs. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void compare(Handled old, Handled object, List<Object> events) {
		// Byte-identical serializations mean no field differs, which skips the reflective
		// per-field walk.
		if (Arrays.equals(persist.toBytes((Message) old), persist.toBytes((Message) object))) {
			return;
		}
		Schema schema = ((Message) object).cachedSchema();
		for (int number = 1; number <= MAX_FIELD_NUMBER; number++) {
			String name = schema.getFieldName(number);
			// Numbers with no field in the schema give a null name and are skipped.
			if (name != null) {
				Object value = fieldValue(object, name);
				if (!persist.same(fieldValue(old, name), value)) {
					// The event carries the new value only, which may be null when the getter
					// could not be read.
					events.add(new ChangeEvent(object.getHandle(), number, value));
				}
			}
		}
	}

	private static Object fieldValue(Handled object, String field) {
		// For example, field "capacityInKb" gives getCapacityInKb; if that method is absent,
		// getCapacityInKbList is tried for a repeated field.
		String getter = "get" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
		for (String name : new String[] { getter, getter + "List" }) {
			try {
				Method method = object.getClass().getMethod(name);
				return method.invoke(object);
			} catch (NoSuchMethodException e) {
				// try the getter of a repeated field
			} catch (Exception e) {
				// Any failure other than a missing method is logged and read as null, which is
				// then compared like any other value.
				log.warn("Can't read {} of {}", field, object.getHandle(), e);
				return null;
			}
		}
		// Reached only when neither getter exists.
		return null;
	}
}
