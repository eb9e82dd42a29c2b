package com.emc.ecs.api.net;

/**
 * Marker of the messages the MDM answers with.
 */
public interface Response {
}
