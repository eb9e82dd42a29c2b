package com.emc.ecs.model.events;

/**
 * The MDM answered a poll for another system than the one this session loaded.
 */
public class SystemMismatchEvent {
}
