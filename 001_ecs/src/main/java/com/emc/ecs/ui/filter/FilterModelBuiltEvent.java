package com.emc.ecs.ui.filter;

import com.emc.ecs.api.model.Handle;

/**
 * This event is fired when the FilterController builds the filteredModel and its views (treeControllers)
 * 
 * 
 */
public class FilterModelBuiltEvent {
	private Handle system;

	/**
	 * Holds the root handle taken from the model when the filtered model was built.
	 */
	public FilterModelBuiltEvent(Handle system) {
		this.system = system;
	}

	public Handle getSystem() {
		return system;
	}
}
