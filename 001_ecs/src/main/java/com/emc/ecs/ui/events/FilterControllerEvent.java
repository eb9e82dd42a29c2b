package com.emc.ecs.ui.events;

import com.emc.ecs.model.events.FilterEvent;

/**
 * Convenience class used to encapsulate a key and a {@see FilterEvent}
 * for things that need both.
 * 
 */
public class FilterControllerEvent {
    private final FilterEvent event;
    private final Enum key;

    /**
     * Neither argument is checked, so either may be null; the getters return exactly what was
     * passed in.
     */
    public FilterControllerEvent(Enum key, FilterEvent event) {
        this.key = key;
        this.event = event;
    }

    public FilterEvent getEvent() {
        return event;
    }

    public Enum getKey() {
        return key;
    }
}
