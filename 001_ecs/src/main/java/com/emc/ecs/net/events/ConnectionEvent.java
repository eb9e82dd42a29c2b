package com.emc.ecs.net.events;

import com.emc.ecs.api.model.gen.UserRole;

/**
 * Published on the @Core bus whenever the state of the session with the MDM changes.
 */
public class ConnectionEvent {

	public enum ConnectionState {
		Connected, Disconnected, AuthFailed, SetPasswordRequired
	}

	private final ConnectionState state;
	private final String host;
	private final Integer port;
	private final UserRole userRole;

	public ConnectionEvent(ConnectionState state, String host, Integer port, UserRole userRole) {
		this.state = state;
		this.host = host;
		this.port = port;
		this.userRole = userRole;
	}

	public ConnectionState getState() {
		return state;
	}

	public String getHost() {
		return host;
	}

	public Integer getPort() {
		return port;
	}

	/** @return the role the MDM gave the user, null unless Connected */
	public UserRole getUserRole() {
		return userRole;
	}

	@Override
	public String toString() {
		return "ConnectionEvent[" + state + ", " + host + ":" + port + ", " + userRole + "]";
	}
}
