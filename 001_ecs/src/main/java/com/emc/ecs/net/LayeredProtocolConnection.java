/*
 * Holds at most one Session, which owns the socket, a reader thread and the requests awaiting
 * answers. connect stores the credentials and runs login on the reconnect thread. When the reader
 * of the current, logged-in session ends, lost publishes Disconnected and schedules reconnect,
 * which retries every 3 s while logins come back Disconnected. connect, login, reconnect and
 * logout share the instance lock, so logins never overlap. send, isConnected and the getters read
 * volatile fields without it.
 */
package com.emc.ecs.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dyuproject.protostuff.ByteString;
import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Request;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.LoginRequest;
import com.emc.ecs.api.net.gen.LoginResponse;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.net.api.Connection;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.net.events.ConnectionEvent.ConnectionState;
import com.emc.ecs.net.events.LogoutEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The MDM client, in layers: a TCP socket carrying frames (int length | bytes); an envelope per frame
 * (request: int requestId | UTF simple class name | payload; response: int requestId | int result code |
 * UTF simple class name, "" for none | payload); protostuff payloads of the com.emc.ecs.api.net.gen
 * messages; and the session: login first, then requests matched to their answers by id. A lost session
 * is logged in again every few seconds until logout.
 */
@Singleton
public class LayeredProtocolConnection implements Connection {

	private final static Logger log = LoggerFactory.getLogger(LayeredProtocolConnection.class);

	private static final String GEN_PACKAGE = "com.emc.ecs.api.net.gen.";
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final long LOGIN_TIMEOUT_SECS = 30;
	private static final long RECONNECT_DELAY_MS = 3000;

	private final IEventBus bus;
	/**
	 * One thread runs first logins and retries alike, so a connect task queues behind a pending
	 * retry.
	 */
	private final ScheduledExecutorService reconnector = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "mdm-reconnect");
		t.setDaemon(true);
		return t;
	});

	private volatile Session session;
	/**
	 * Starts true so nothing reconnects before the first connect; logout sets it again to end
	 * retries and lost() handling.
	 */
	private volatile boolean loggedOut = true;
	private String host;
	private int port;
	private String user;
	/**
	 * Kept for logins after a lost connection.
	 */
	private char[] password;
	private volatile UserRole userRole;
	private volatile Long systemId;

	@Inject
	public LayeredProtocolConnection(@Core IEventBus bus) {
		this.bus = bus;
	}

	@Override
	public synchronized Future<ConnectionEvent> connect(String host, int port, String user, char[] password) {
		this.host = host;
		this.port = port;
		this.user = user;
		// Cloned, so changes to the caller's array don't alter later reconnects.
		this.password = password.clone();
		loggedOut = false;
		// logs in and publishes after returning: callers record the user only once connect returns
		return reconnector.submit(() -> {
			ConnectionEvent event;
			// Checked again under the lock: a logout between submit and this task makes it return
			// Disconnected without logging in or publishing.
			synchronized (this) {
				if (loggedOut) {
					return new ConnectionEvent(ConnectionState.Disconnected, host, port, null);
				}
				event = login();
			}
			bus.publish(event);
			return event;
		});
	}

	/** Replaces the session by a new, logged-in one; keeps it only if the MDM let the user in. */
	private ConnectionEvent login() {
		// The old session is dropped first: its pending requests complete with NOT_CONNECTED, and
		// its reader's lost() call no longer matches session, so it schedules no reconnect.
		close();
		userRole = null;
		ConnectionState state = ConnectionState.Disconnected;
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			// The constructor starts the reader thread, which must run for the login answer to
			// arrive.
			session = new Session(socket);
			LoginRequest request = new LoginRequest(user, ByteString.copyFromUtf8(new String(password)));
			CommandResult<LoginResponse> result = session.<LoginResponse> send(request)
					.get(LOGIN_TIMEOUT_SECS, TimeUnit.SECONDS);
			LoginResponse response = result.getResponse();
			// NOT_CONNECTED, from a socket closed before the answer, counts as Disconnected and is
			// retried by reconnect; AuthFailed is not retried.
			if (result.getResultCode() == ResultCode.NOT_CONNECTED) {
				state = ConnectionState.Disconnected;
			} else if (result.getResultCode() != ResultCode.SUCCESS || response == null) {
				state = ConnectionState.AuthFailed;
			} else if (Boolean.TRUE.equals(response.getPasswordChangeRequired())) {
				// The socket stays open but the session isn't marked established, so isConnected
				// is false and a later loss triggers no reconnect.
				state = ConnectionState.SetPasswordRequired;
			} else {
				state = ConnectionState.Connected;
				userRole = response.getUserRole();
				systemId = response.getSystemID();
				// Only here does a session become established, the mark isConnected reports and
				// lost() requires before reconnecting.
				session.established = true;
			}
			log.info("Login of {} at {}:{}: {}", user, host, port, result.getResultCode());
		} catch (Exception e) {
			log.warn("Couldn't log in at {}:{}: {}", host, port, e.toString());
		}
		// Failed logins close the socket; SetPasswordRequired keeps it open.
		if (state == ConnectionState.AuthFailed || state == ConnectionState.Disconnected) {
			close();
		}
		return new ConnectionEvent(state, host, port, userRole);
	}

	private synchronized void reconnect() {
		// Does nothing after logout or when a session is already up, for instance because connect
		// ran in the meantime.
		if (loggedOut || isConnected()) {
			return;
		}
		ConnectionEvent event = login();
		// Only Disconnected is retried, and it isn't published again, since lost() already did;
		// any other outcome is published and ends the retries.
		if (event.getState() == ConnectionState.Disconnected) {
			reconnector.schedule(this::reconnect, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
		} else {
			bus.publish(event);
		}
	}

	private void lost(Session lost) {
		// Only the current, logged-in session counts, and only while not logged out; one replaced
		// by login or closed by logout is ignored.
		if (lost == session && lost.established && !loggedOut) {
			session = null;
			log.warn("Connection to {}:{} lost, reconnecting", host, port);
			bus.publish(new ConnectionEvent(ConnectionState.Disconnected, host, port, null));
			reconnector.schedule(this::reconnect, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
		}
	}

	private void close() {
		Session old = session;
		// Cleared before the old session closes, so its reader's lost() call doesn't match the
		// current session.
		session = null;
		if (old != null) {
			old.close();
		}
	}

	@Override
	public synchronized Future<LogoutEvent> logout() {
		// Set before closing, so the closing session's lost() and any queued reconnect do nothing;
		// no request goes to the MDM, and the result is always LogoutSuccess.
		loggedOut = true;
		close();
		userRole = null;
		return CompletableFuture.completedFuture(new LogoutEvent(LogoutEvent.LogoutResult.LogoutSuccess));
	}

	@Override
	public <T extends Response> FutureCommandResult<T> send(Request request) throws IOException {
		// Read once, so a concurrent login or close can't swap the session between the check and
		// the call.
		Session current = session;
		if (current == null) {
			// Without a session the result completes at once with NOT_CONNECTED instead of
			// throwing.
			return FutureCommandResult.immediate(ResultCode.NOT_CONNECTED);
		}
		return current.send(request);
	}

	@Override
	public boolean isConnected() {
		Session current = session;
		return current != null && current.established;
	}

	@Override
	public UserRole getUserRole() {
		return userRole;
	}

	@Override
	public Long getSystemId() {
		return systemId;
	}

	/**
	 * One socket with its reader thread and the requests still waiting for an answer.
	 */
	private class Session implements Runnable {

		private final Socket socket;
		private final DataOutputStream out;
		/**
		 * Futures by request id; an answer or failPending removes each one.
		 */
		private final Map<Integer, FutureCommandResult<Response>> pending = new ConcurrentHashMap<>();
		/**
		 * Ids start at 1 in each session, so they only need to be unique within one socket.
		 */
		private final AtomicInteger nextId = new AtomicInteger();
		/**
		 * Written by close and read by send after writing its frame.
		 */
		private volatile boolean closed;
		volatile boolean established;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
			Thread reader = new Thread(this, "mdm-reader-" + socket.getRemoteSocketAddress());
			reader.setDaemon(true);
			reader.start();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		<T extends Response> FutureCommandResult<T> send(Request request) throws IOException {
			Message message = (Message) request;
			byte[] payload = ProtostuffIOUtil.toByteArray(message, message.cachedSchema(), LinkedBuffer.allocate(512));
			int id = nextId.incrementAndGet();
			// The envelope is built in memory first so its length can precede it on the socket.
			ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 64);
			DataOutputStream envelope = new DataOutputStream(frame);
			envelope.writeInt(id);
			envelope.writeUTF(request.getClass().getSimpleName());
			envelope.write(payload);
			FutureCommandResult<T> result = new FutureCommandResult<T>();
			// Registered before the frame is written, so an answer that arrives at once finds its
			// future.
			pending.put(id, (FutureCommandResult) result);
			try {
				// Locking on out keeps frames of concurrent senders from interleaving.
				synchronized (out) {
					out.writeInt(frame.size());
					frame.writeTo(out);
					out.flush();
				}
			} catch (IOException e) {
				// A failed write closes the session, which also fails the other pending requests,
				// and rethrows to the caller.
				pending.remove(id);
				close();
				throw e;
			}
			// close may have run before the put, leaving this future unfailed; failing the pending
			// requests again completes it with NOT_CONNECTED instead of leaving it waiting.
			if (closed) {
				failPending();
			}
			return result;
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					// readInt takes the 4-byte big-endian length, and readFully blocks until the
					// whole frame has arrived.
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					receive(frame);
				}
			} catch (IOException e) {
				// End of stream or a closed socket ends the loop.
				log.debug("Reader stopped: {}", e.toString());
			} finally {
				// Fails whatever is still pending, then lets lost() decide whether to reconnect.
				close();
				lost(this);
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void receive(byte[] frame) throws IOException {
			DataInputStream envelope = new DataInputStream(new ByteArrayInputStream(frame));
			int id = envelope.readInt();
			ResultCode resultCode = ResultCode.getByCode(envelope.readInt());
			String name = envelope.readUTF();
			Response response = null;
			try {
				// An empty name means the answer has only a result code and a null response.
				if (!name.isEmpty()) {
					// The name is resolved in the generated package, instantiated through its
					// no-argument constructor and filled from the remaining bytes.
					Message message = (Message) Class.forName(GEN_PACKAGE + name).getDeclaredConstructor().newInstance();
					ProtostuffIOUtil.mergeFrom(envelope.readAllBytes(), message, message.cachedSchema());
					response = (Response) message;
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				log.error("Couldn't read response " + name, e);
				resultCode = ResultCode.ERROR;
			}
			// Answers whose id is unknown, for example already failed by close, are dropped.
			FutureCommandResult<Response> result = pending.remove(id);
			if (result != null) {
				result.complete(resultCode, response);
			}
		}

		void close() {
			// Set before the socket closes, so a send that is just writing sees it and fails its
			// own request.
			closed = true;
			try {
				socket.close();
			} catch (IOException e) {
				log.debug("close", e);
			}
			failPending();
		}

		private void failPending() {
			// remove-then-check completes each future only once, even when the reader answers it
			// at the same moment.
			for (Integer id : pending.keySet()) {
				FutureCommandResult<Response> result = pending.remove(id);
				if (result != null) {
					result.complete(ResultCode.NOT_CONNECTED, null);
				}
			}
		}
	}
}
