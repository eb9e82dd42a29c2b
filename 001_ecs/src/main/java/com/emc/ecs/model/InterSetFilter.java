package com.emc.ecs.model;

import java.util.Map;
import java.util.Set;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

/**
 * The ids of an inter-set's objects that pass the filter's predicates: with none, all of them; else
 * those that at least one predicate accepts. The result is kept until {@code setIsUpdated(false)}
 * says the set or the predicates changed.
 */
public class InterSetFilter<T extends Handled> {

	private final StructuralDataModel model;
	private final String key;
	private final Map<Handle, Predicate<T>> predicates = Maps.newConcurrentMap();
	private volatile Set<Long> result;
	private long version;

	public InterSetFilter(StructuralDataModel model, String key) {
		this.model = model;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Class<? extends Handled> getElementType() {
		return StructuralDataModel.getElementType(key);
	}

	/** Adds, or replaces, the predicate of the owner. */
	public void addPredicate(Handle owner, Predicate<T> predicate) {
		predicates.put(owner, predicate);
		invalidate();
	}

	public void removePredicate(Handle owner) {
		predicates.remove(owner);
		invalidate();
	}

	/** @param isUpdated false when the result must be computed again */
	public void setIsUpdated(boolean isUpdated) {
		if (!isUpdated) {
			invalidate();
		}
	}

	private synchronized void invalidate() {
		version++;
		result = null;
	}

	public Set<Long> get() {
		Set<Long> current = result;
		if (current == null) {
			long seen;
			synchronized (this) {
				seen = version;
			}
			ImmutableSet.Builder<Long> passed = ImmutableSet.builder();
			InterSet<T> set = model.getSet(getElementType(), key);
			for (T object : set == null ? ImmutableSet.<T> of() : set.values()) {
				if (predicates.isEmpty() || predicates.values().stream().anyMatch(p -> p.apply(object))) {
					passed.add(object.getId());
				}
			}
			current = passed.build();
			synchronized (this) {
				if (version == seen) {
					result = current;
				}
			}
		}
		return current;
	}
}
