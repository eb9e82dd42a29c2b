/*
 * Holds one object's counters from one poll, as FastChangingPropertyModel.accept builds it from
 * the answered row.
 */
package com.emc.ecs.model.matrix;

import java.util.Map;
import java.util.Set;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.ComputedFastChangingProperty;
import com.google.common.collect.ImmutableMap;

/**
 * A matrix row that doesn't change; published on the @Core bus for each polled object.
 */
public class ImmutableMatrixRow implements IMatrixRow {

	private final Handle handle;
	private final Map<Property, PollingResult> values;

	public ImmutableMatrixRow(Class<? extends Handled> type, Long id, Map<Property, PollingResult> values) {
		this.handle = new Handle(type, id);
		// A copy, so the caller's map can change later without reaching the row; null keys or
		// values make the copy throw.
		this.values = ImmutableMap.copyOf(values);
	}

	@Override
	public Handle getHandle() {
		return handle;
	}

	@Override
	public PollingResult get(Property property) {
		return values.get(property);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public CellValue get(ComputedFastChangingProperty property) {
		// Computed anew on every call from this row's counters; nothing is cached.
		return property.compute(this);
	}

	@Override
	public Set<Property> getDefinedProperties() {
		// Read-only, since the map is immutable.
		return values.keySet();
	}

	@Override
	public String toString() {
		return "ImmutableMatrixRow[" + handle + " " + values + "]";
	}
}
