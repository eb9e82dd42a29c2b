/*
 * Stand-in for the cluster's management server (MDM): a server on loopback that the program logs into.
 */
package com.emc.ecs.stubs.mdm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.emc.ecs.api.net.ResultCode;

/**
 * Listens on 127.0.0.1 and answers the program's MDM protocol from a {@link SystemState}. Frames are
 * int length | bytes; a request carries int requestId | UTF simple class name of the
 * com.emc.ecs.api.net.gen request | protostuff payload, the answer int requestId | int result code |
 * UTF simple class name of the response ("" for none) | protostuff payload. The first request of a
 * connection must be a LoginRequest.
 * <p>
 * Start: {@code java -cp ... com.emc.ecs.stubs.mdm.MdmStandIn <port> <state file> [<pending seconds>]} (port
 * 0 picks a free one; the port is printed; removals and protection domain state changes stay pending for
 * the seconds given, 30 by default).
 */
public class MdmStandIn implements Closeable {

	private final static Logger log = LoggerFactory.getLogger(MdmStandIn.class);

	private static final String GEN_PACKAGE = "com.emc.ecs.api.net.gen.";
	/** The request of an SDC driver that connects: UTF GUID | UTF name; its IP is the connection's. */
	public static final String SDC_CONNECT = "SdcConnect";

	private final SystemState state;
	private final ServerSocket server;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final Thread acceptor;

	public static void main(String[] args) throws IOException {
		if (args.length != 2 && args.length != 3) {
			java.lang.System.err.println("usage: MdmStandIn <port> <state file> [<pending seconds>]");
			java.lang.System.exit(2);
		}
		long pendingMs = args.length == 3 ? Long.parseLong(args[2]) * 1000 : 30000;
		MdmStandIn mdm = new MdmStandIn(Integer.parseInt(args[0]), Paths.get(args[1]), pendingMs);
		java.lang.System.out.println("MDM stand-in listening on 127.0.0.1:" + mdm.getPort());
	}

	/**
	 * @param delayMs how long removals stay pending
	 */
	public MdmStandIn(int port, Path stateFile, long delayMs) throws IOException {
		state = new SystemState(stateFile, delayMs);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		state.setPort(getPort());
		acceptor = new Thread(this::accept, "mdm-stand-in-" + getPort());
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				clients.add(socket);
				Thread thread = new Thread(() -> serve(socket), "mdm-stand-in-client-" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					log.warn("accept failed", e);
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void serve(Socket socket) {
		SystemState.Session session = new SystemState.Session();
		com.emc.ecs.api.model.gen.Sdc sdc = null;
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				DataInputStream envelope = new DataInputStream(new ByteArrayInputStream(frame));
				int id = envelope.readInt();
				String name = envelope.readUTF();
				ResultCode code = ResultCode.SUCCESS;
				Message response = null;
				byte[] payload = new byte[0];
				synchronized (state) {
					try {
						if (name.equals(SDC_CONNECT)) {
							sdc = state.connectSdc(envelope.readUTF(), envelope.readUTF(), socket.getInetAddress().getHostAddress());
						} else {
							Message request = (Message) Class.forName(GEN_PACKAGE + name).getDeclaredConstructor().newInstance();
							ProtostuffIOUtil.mergeFrom(envelope.readAllBytes(), request, request.cachedSchema());
							response = (Message) state.apply(session, request);
						}
					} catch (SystemState.Failure e) {
						code = e.code;
						log.info("{} refused ({}): {}", name, code, e.getMessage());
					} catch (ReflectiveOperationException e) {
						code = ResultCode.UNKNOWN_REQUEST;
						log.info("unknown request {}", name);
					} catch (RuntimeException e) {
						code = ResultCode.ERROR;
						log.warn("failed on " + name, e);
					}
					if (response != null) {
						payload = ProtostuffIOUtil.toByteArray(response, response.cachedSchema(), LinkedBuffer.allocate(512));
					}
				}
				ByteArrayOutputStream answer = new ByteArrayOutputStream(payload.length + 64);
				DataOutputStream header = new DataOutputStream(answer);
				header.writeInt(id);
				header.writeInt(code.getCode());
				header.writeUTF(response == null ? "" : response.getClass().getSimpleName());
				header.write(payload);
				out.writeInt(answer.size());
				answer.writeTo(out);
				out.flush();
			}
		} catch (IOException e) {
			log.debug("client gone: {}", e.toString());
		} finally {
			clients.remove(socket);
			if (sdc != null) {
				synchronized (state) {
					sdc.setMdmConnectionState(com.emc.ecs.api.model.gen.MdmConnectionState.MDM_DISCONNECTED);
				}
			}
		}
	}

	/** Stops listening and drops every connection. */
	@Override
	public void close() throws IOException {
		server.close();
		for (Socket socket : clients) {
			socket.close();
		}
		// the port is free again only once the accepting thread has left accept()
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
