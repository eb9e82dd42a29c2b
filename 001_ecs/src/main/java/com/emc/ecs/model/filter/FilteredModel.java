package com.emc.ecs.model.filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.ProtoMetadata;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.events.DeleteEvent;
import com.emc.ecs.model.events.FilterEvent;
import com.emc.ecs.model.events.InterSetChangeEvent;
import com.emc.ecs.model.events.InterSetFilterChangeEvent;
import com.emc.ecs.model.filter.nodes.FilterNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

/**
 * The structural model as the backend filter shows it. With nothing selected every object shows;
 * otherwise an object shows when it, or an object it belongs to, is selected (e.g. the devices of a
 * selected SDS), and so do the objects those belong to (the SDS's storage pools, its protection
 * domain). The inter-set filters of the backend rows let through the objects that show; whenever
 * that changes, an InterSetFilterChangeEvent is published on the @Core bus.
 */
public class FilteredModel {

	private final IEventBus bus;
	private final StructuralDataModel model;
	private final Map<Handle, FilterNode> nodes = Maps.newHashMap();
	private final Set<Handle> selected = Sets.newHashSet();
	private final Map<String, InterSetFilter<Handled>> filters = Maps.newHashMap();
	/** What each filter let through when last told. */
	private final Map<String, Set<Long>> published = Maps.newHashMap();
	/** The objects that show; null for all. */
	private volatile Set<Handle> shown;

	@Inject
	public FilteredModel(@Core IEventBus bus, StructuralDataModel model) {
		this.bus = bus;
		this.model = model;
	}

	/** Takes the model's objects. */
	public synchronized void build() {
		nodes.clear();
		Long systemId = model.getRoot() == null ? null : model.getRoot().getId();
		for (Handled object : model.getObjects()) {
			nodes.put(object.getHandle(), new FilterNode(object.getHandle(), ProtoMetadata.getParents(object, systemId)));
		}
		refresh();
	}

	public void handle(InterSetChangeEvent event) {
		build();
	}

	public synchronized void handle(DeleteEvent event) {
		nodes.remove(event.getHandle());
		selected.remove(event.getHandle());
		refresh();
	}

	public synchronized void handle(FilterEvent event) {
		if (event.getOperation() == FilterEvent.Operation.Add) {
			selected.add(event.getHandle());
		} else {
			selected.remove(event.getHandle());
		}
		refresh();
	}

	/** @return the filter of the inter-set the key names */
	public synchronized InterSetFilter getInterSetFilter(String key) {
		InterSetFilter<Handled> filter = filters.get(key);
		if (filter == null) {
			filter = new InterSetFilter<Handled>(model, key);
			filter.addPredicate(StructuralDataModel.getParent(key), object -> isShown(object.getHandle()));
			filters.put(key, filter);
			published.put(key, filter.get());
		}
		return filter;
	}

	/** @return the first object of the type the object belongs to, directly or not; null for none */
	public synchronized FilterNode getParent(Handle handle, Class<? extends Handled> type) {
		for (Handle ancestor : ancestors(handle)) {
			if (ancestor.getType() == type) {
				return node(ancestor);
			}
		}
		return null;
	}

	/** @return the objects of the type related to the object; null when it has no such set */
	public synchronized Set<? extends FilterNode> getChildren(Handle handle, Class<? extends Handled> type) {
		InterSet<Handled> set = type == null ? null : model.getSet(type, StructuralDataModel.stringKey(handle, type));
		if (set == null) {
			return null;
		}
		Set<FilterNode> children = Sets.newHashSet();
		for (Long id : set.ids()) {
			children.add(node(new Handle(type, id)));
		}
		return children;
	}

	/** The inter-sets hold objects of every depth, so these are the children of the type too. */
	public Set<? extends FilterNode> getGrandChildren(Handle handle, Class<? extends Handled> type) {
		return getChildren(handle, type);
	}

	private boolean isShown(Handle handle) {
		Set<Handle> current = shown;
		return current == null || current.contains(handle);
	}

	private FilterNode node(Handle handle) {
		FilterNode node = nodes.get(handle);
		return node != null ? node : new FilterNode(handle, Collections.<Handle> emptyList());
	}

	/** @return the objects the object belongs to, nearest first */
	private List<Handle> ancestors(Handle handle) {
		List<Handle> ancestors = Lists.newArrayList();
		List<Handle> next = Lists.newArrayList(node(handle).getParents());
		while (!next.isEmpty()) {
			Handle parent = next.remove(0);
			if (!ancestors.contains(parent)) {
				ancestors.add(parent);
				next.addAll(node(parent).getParents());
			}
		}
		return ancestors;
	}

	private void refresh() {
		if (selected.isEmpty()) {
			shown = null;
		} else {
			Set<Handle> now = Sets.newHashSet();
			for (Handle handle : nodes.keySet()) {
				List<Handle> ancestors = ancestors(handle);
				if (selected.contains(handle) || !Collections.disjoint(selected, ancestors)) {
					now.add(handle);
					now.addAll(ancestors);
				}
			}
			shown = now;
		}
		// a copy: the events' handlers open the filters of new rows
		for (InterSetFilter<Handled> filter : Lists.newArrayList(filters.values())) {
			filter.setIsUpdated(false);
			Set<Long> passed = filter.get();
			if (!passed.equals(published.put(filter.getKey(), passed))) {
				bus.publish(new InterSetFilterChangeEvent(StructuralDataModel.getParent(filter.getKey()),
						filter.getElementType(), filter.getKey()));
			}
		}
	}
}
