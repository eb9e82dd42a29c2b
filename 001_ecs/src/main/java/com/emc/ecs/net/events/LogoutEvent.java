/*
 * Carries whether a logout worked or not; Connection.logout hands it back through its Future.
 */
package com.emc.ecs.net.events;

/**
 * The outcome of a logout.
 */
public class LogoutEvent {

	public enum LogoutResult {
		LogoutSuccess, LogoutFailed
	}

	private final LogoutResult result;

	public LogoutEvent(LogoutResult result) {
		this.result = result;
	}

	public LogoutResult getResult() {
		return result;
	}
}
