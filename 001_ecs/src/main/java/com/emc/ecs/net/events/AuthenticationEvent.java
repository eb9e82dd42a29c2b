package com.emc.ecs.net.events;

/**
 * Published on the @Core bus (the constant itself) once the login's cluster query has answered.
 */
public enum AuthenticationEvent {
	Authenticated, AuthenticationFailed
}
