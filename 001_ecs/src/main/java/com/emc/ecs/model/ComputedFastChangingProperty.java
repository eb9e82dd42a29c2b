package com.emc.ecs.model;

import java.util.List;

import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.google.common.collect.ImmutableList;

/**
 * A value computed from some counters of a matrix row.
 */
public abstract class ComputedFastChangingProperty<T> {

	private final List<Property> properties;

	protected ComputedFastChangingProperty(Property... properties) {
		this.properties = ImmutableList.copyOf(properties);
	}

	/** @return the counters the value is computed from; a subscription must ask for them */
	public List<Property> getProperties() {
		return properties;
	}

	/**
	 * @return the value, timed by the row's first counter; null when one of the counters is missing
	 */
	public abstract CellValue<T> compute(IMatrixRow row);
}
