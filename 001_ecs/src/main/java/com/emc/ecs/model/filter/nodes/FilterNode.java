package com.emc.ecs.model.filter.nodes;

import java.util.List;

import com.emc.ecs.api.model.Handle;
import com.google.common.collect.ImmutableList;

/**
 * An object in the filtered model, with the objects it directly belongs to.
 */
public class FilterNode {

	private final Handle handle;
	private final List<Handle> parents;

	public FilterNode(Handle handle, List<Handle> parents) {
		this.handle = handle;
		this.parents = ImmutableList.copyOf(parents);
	}

	public Handle getHandle() {
		return handle;
	}

	public List<Handle> getParents() {
		return parents;
	}

	@Override
	public String toString() {
		return "FilterNode[" + handle + "]";
	}
}
