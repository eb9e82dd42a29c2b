package com.emc.ecs.model.events;

/**
 * A structure poll was applied to the model and all its events were published.
 */
public class ModelUpdateCompleteEvent {
}
