package com.emc.ecs.api.net;

/**
 * Marker of the messages the client sends to the MDM.
 */
public interface Request {
}
