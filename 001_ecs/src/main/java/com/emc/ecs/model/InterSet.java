package com.emc.ecs.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

/**
 * The objects of one type related to one object (e.g. the SDSs of a protection domain), as of the
 * last structure poll. The objects themselves are read from the model when asked for.
 */
public class InterSet<T extends Handled> {

	private final IDataModel model;
	private final Class<? extends Handled> elementType;
	private final Set<Long> ids;

	public InterSet(IDataModel model, Class<? extends Handled> elementType, Set<Long> ids) {
		this.model = model;
		this.elementType = elementType;
		this.ids = ImmutableSet.copyOf(ids);
	}

	public static <T extends Handled> InterSet<T> empty(IDataModel model, Class<? extends Handled> elementType) {
		return new InterSet<T>(model, elementType, Collections.<Long> emptySet());
	}

	public Class<? extends Handled> getElementType() {
		return elementType;
	}

	public Set<Long> ids() {
		return ids;
	}

	public Integer size() {
		return ids.size();
	}

	public Collection<T> values() {
		List<T> values = Lists.newArrayList();
		for (Long id : ids) {
			T value = model.<T> getObject(new Handle(elementType, id));
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	@Override
	public String toString() {
		return elementType.getSimpleName() + ids;
	}
}
