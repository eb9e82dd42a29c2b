package com.emc.ecs.net.api;

import java.io.IOException;
import java.util.concurrent.Future;

import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Request;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.net.events.LogoutEvent;

/**
 * One logged-in session with the MDM. Changes of its state are published as ConnectionEvents.
 */
public interface Connection {

	int DEFAULT_PORT = 6611;

	/**
	 * Ends the current session, if any, opens a new one and logs in.
	 * 
	 * @return the event that was published for the outcome
	 */
	Future<ConnectionEvent> connect(String host, int port, String user, char[] password);

	/** Ends the session and stops reconnecting. */
	Future<LogoutEvent> logout();

	/**
	 * @return the pending result; already complete with NOT_CONNECTED when there is no session
	 */
	<T extends Response> FutureCommandResult<T> send(Request request) throws IOException;

	boolean isConnected();

	UserRole getUserRole();

	Long getSystemId();

	/**
	 * Splits the host field of the login window: "host", "host:port", "[ipv6]" or "[ipv6]:port".
	 */
	final class ConnectionUtil {

		private ConnectionUtil() {
		}

		public static String calcHostFromSelected(String selected) {
			selected = selected.trim();
			if (selected.startsWith("[")) {
				int end = selected.indexOf(']');
				return end < 0 ? selected.substring(1) : selected.substring(1, end);
			}
			int colon = selected.indexOf(':');
			// more than one colon is a bare IPv6 address without a port
			return colon < 0 || colon != selected.lastIndexOf(':') ? selected : selected.substring(0, colon);
		}

		public static Integer calcPortFromSelected(String selected) {
			selected = selected.trim();
			int colon = selected.lastIndexOf(':');
			if (colon < 0 || (selected.startsWith("[") ? colon < selected.indexOf(']') : colon != selected.indexOf(':'))) {
				return DEFAULT_PORT;
			}
			return Integer.valueOf(selected.substring(colon + 1).trim());
		}
	}
}
