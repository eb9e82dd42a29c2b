package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One password login to a host over SSH; commands run on it one after another. The port is the
 * system property ssh.port (default 22).
 */
class SshSession implements AutoCloseable {

    static final String PORT_PROPERTY = "ssh.port";
    private static final int TIMEOUT_MS = 30000;

    private final Session session;

    SshSession(String ip, String user, String password) throws PluginServiceException {
        Session s = null;
        try {
            s = new JSch().getSession(user, ip, Integer.getInteger(PORT_PROPERTY, 22));
            s.setPassword(password);
            // the storage VMs are cloned from a template and the ESX hosts are not known beforehand
            s.setConfig("StrictHostKeyChecking", "no");
            s.connect(TIMEOUT_MS);
        } catch (JSchException e) {
            if (s != null) {
                s.disconnect();
            }
            String message = String.valueOf(e.getMessage());
            ErrorCode code = message.startsWith("Auth ") ? ErrorCode.SSH_AUTHENTICATION_FAILURE
                    : e.getCause() instanceof SocketTimeoutException || message.contains("timeout")
                    ? ErrorCode.SSH_CONNECTION_TIMED_OUT : ErrorCode.SSH_CONNECTION_FAILED;
            throw new PluginServiceException("SSH login to " + user + "@" + ip + " failed: " + message, code);
        }
        session = s;
    }

    /** Logs in at the first of ips that takes the login; throws the last failure if none does. */
    static SshSession open(List<String> ips, String user, String password) throws PluginServiceException {
        PluginServiceException failure = new PluginServiceException(ErrorCode.SSH_CONNECTION_FAILED, "no IP given");
        for (String ip : ips) {
            try {
                return new SshSession(ip, user, password);
            } catch (PluginServiceException e) {
                failure = e;
            }
        }
        throw failure;
    }

    /** s in single quotes, as one word for the remote shell. */
    static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Runs command with input (may be null) on its standard input.
     * @return its output, trimmed
     * @throws PluginServiceException with code when it cannot run or exits with a status other than 0
     */
    String exec(String command, byte[] input, ErrorCode code) throws PluginServiceException {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            channel.setInputStream(input == null ? null : new ByteArrayInputStream(input));
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setErrStream(err);
            InputStream in = channel.getInputStream();
            channel.connect(TIMEOUT_MS);
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            // the exit status comes with the channel's close
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            if (channel.getExitStatus() != 0) {
                // the command itself may hold passwords: it is not repeated here
                throw new PluginServiceException("a command on " + session.getHost() + " exited with "
                        + channel.getExitStatus() + ": " + err.toString(StandardCharsets.UTF_8).trim() + " " + out, code);
            }
            return out;
        } catch (JSchException | IOException | InterruptedException e) {
            throw new PluginServiceException("SSH to " + session.getHost() + " failed: " + e.getMessage(), code);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    String exec(String command, ErrorCode code) throws PluginServiceException {
        return exec(command, null, code);
    }

    @Override
    public void close() {
        session.disconnect();
    }
}
