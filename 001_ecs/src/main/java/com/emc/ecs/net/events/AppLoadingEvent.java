package com.emc.ecs.net.events;

/**
 * Published on the @Core bus (the constant itself) when the model's first full load completes.
 */
public enum AppLoadingEvent {
	Loaded
}
