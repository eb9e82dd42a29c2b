/*
 * Stand-in for the storage VMs and ESXi hosts the vSphere plug-in reaches over SSH: an SSH server on loopback.
 */
package com.emc.ecs.stubs.ssh;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Listens on 127.0.0.1 (or the state's address), takes password logins of the state's users and runs each exec request through
 * {@link HostState#run}.
 * <p>
 * Start: {@code java -cp ... com.emc.ecs.stubs.ssh.SshStandIn <port> <state file>} (port 0 picks a free
 * one; the port is printed). Point the plug-in at it with -Dssh.port=<port> and the host IP 127.0.0.1.
 */
public class SshStandIn implements Closeable {

	public final HostState state;
	private final SshServer server = SshServer.setUpDefaultServer();

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: SshStandIn <port> <state file>");
			System.exit(2);
		}
		SshStandIn ssh = new SshStandIn(Integer.parseInt(args[0]), Files.readAllLines(Paths.get(args[1])));
		System.out.println("SSH stand-in listening on " + ssh.state.ip + ":" + ssh.getPort());
		Thread.currentThread().join();
	}

	public SshStandIn(int port, List<String> stateLines) throws IOException {
		state = new HostState(stateLines);
		server.setHost(state.ip);
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> state.login(user, password));
		server.setCommandFactory((channel, command) -> new StateCommand(command));
		server.start();
	}

	public int getPort() {
		return server.getPort();
	}

	@Override
	public void close() throws IOException {
		server.stop(true);
	}

	/** One exec request, run on its own thread. */
	private class StateCommand implements Command {
		private final String command;
		private InputStream in;
		private OutputStream out;
		private OutputStream err;
		private ExitCallback exit;

		StateCommand(String command) {
			this.command = command;
		}

		@Override
		public void setInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		@Override
		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		@Override
		public void start(ChannelSession channel, Environment env) {
			new Thread(() -> {
				PrintStream o = new PrintStream(out, true, StandardCharsets.UTF_8);
				PrintStream e = new PrintStream(err, true, StandardCharsets.UTF_8);
				int status;
				try {
					status = state.run(command, in, o, e);
				} catch (IOException | RuntimeException x) {
					e.println(x);
					status = 1;
				}
				o.flush();
				e.flush();
				exit.onExit(status);
			}, "ssh-stand-in-command").start();
		}

		@Override
		public void destroy(ChannelSession channel) {
		}
	}
}
