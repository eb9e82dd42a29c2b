package com.emc.ecs.model.matrix;

import java.util.Set;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.ComputedFastChangingProperty;

/**
 * The counters of one object from one poll.
 */
public interface IMatrixRow {

	Handle getHandle();

	/** @return the counter, null when it wasn't polled */
	PollingResult get(Property property);

	/** @return the computed value, null when one of its counters wasn't polled */
	@SuppressWarnings("rawtypes")
	CellValue get(ComputedFastChangingProperty property);

	Set<Property> getDefinedProperties();
}
