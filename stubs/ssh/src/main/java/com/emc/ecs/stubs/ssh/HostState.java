/*
 * Stand-in for the storage VMs and ESXi hosts the vSphere plug-in reaches over SSH: the state of the host
 * and the shell commands the plug-in sends it.
 */
package com.emc.ecs.stubs.ssh;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One host in memory (users, packages, files, SCSI disks, VIBs and kernel modules, the MDM's admin password),
 * read from lines of the form of stubs/ssh/ssh.conf. {@link #run} answers a command and changes the state
 * as the command would. A driver loaded with MDM IPs (the SDC's) connects from the host's address to the
 * first of them, at the MDM port of the state, as the MDM stand-in takes an SDC (MdmStandIn.SDC_CONNECT).
 */
public class HostState {

	static final String MDM_CLI = "/opt/emc/scaleio/mdm/bin/cli";

	public final Map<String, String> users = new HashMap<>();
	public final Set<String> packages = new TreeSet<>();
	public final Map<String, String> files = new TreeMap<>();
	/** name: bus, slot, 1 if partitioned */
	private final Map<String, int[]> disks = new TreeMap<>();
	/** name: version */
	public final Map<String, String> vibs = new TreeMap<>();
	public final Set<String> loadedModules = new TreeSet<>();
	public final Map<String, String> moduleParams = new TreeMap<>();
	public String acceptanceLevel = "PartnerSupported";
	/** the address the host listens on */
	public String ip = "127.0.0.1";
	/** the port its SDC driver reaches the MDM at, null for none */
	private Integer mdmPort;
	private Socket sdc;
	/** the admin password of the cluster the MDM CLI created, null before */
	public String mdmPassword;
	private boolean mdmLoggedIn;

	public HostState(List<String> lines) {
		for (String line : lines) {
			String[] f = line.trim().split("\\s+", 3);
			switch (f[0]) {
			case "user":
				users.put(f[1], f[2]);
				break;
			case "package":
				packages.add(f[1]);
				break;
			case "file":
				files.put(f[1], f.length > 2 ? f[2] : "");
				break;
			case "disk":
				String[] d = f[2].split("\\s+");
				disks.put(f[1], new int[] { Integer.parseInt(d[0]), Integer.parseInt(d[1]), d.length > 2 ? 1 : 0 });
				break;
			case "vib":
				vibs.put(f[1], f[2]);
				break;
			case "ip":
				ip = f[1];
				break;
			case "mdm":
				mdmPort = Integer.valueOf(f[1]);
				break;
			default:
				// comments and blank lines
			}
		}
	}

	public synchronized boolean login(String user, String password) {
		return password.equals(users.get(user));
	}

	/**
	 * Runs one command (leading NAME=value words are its environment).
	 * @param in read only by the commands that take input
	 * @return the exit status
	 */
	public synchronized int run(String command, InputStream in, PrintStream out, PrintStream err) throws IOException {
		List<String> w = words(command);
		while (!w.isEmpty() && w.get(0).matches("[A-Z_]+=.*")) {
			w.remove(0);
		}
		String arg = w.size() > 1 ? w.get(w.size() - 1) : "";
		switch (w.isEmpty() ? "" : w.get(0)) {
		case "echo":
			out.println(String.join(" ", w.subList(1, w.size())));
			return 0;
		case "cat":
			if (w.get(1).equals(">")) {
				files.put(arg, new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return 0;
			}
			return files.containsKey(arg) ? print(out, files.get(arg)) : fail(err, arg + ": No such file or directory");
		case "rm":
			files.remove(arg);
			return 0;
		case "ls":
			for (String file : files.keySet()) {
				if (file.startsWith(arg)) {
					out.println(file.substring(arg.length()));
				}
			}
			return 0;
		case "chpasswd":
			for (String userPassword : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				String[] up = userPassword.split(":", 2);
				users.put(up[0], up[1]);
			}
			return 0;
		case "service":
			return packages.contains(w.get(1)) ? 0 : fail(err, w.get(1) + ": unrecognized service");
		case "for":
			// the SCSI rescan
			return 0;
		case "lsblk":
			for (Map.Entry<String, int[]> disk : disks.entrySet()) {
				out.println("/dev/" + disk.getKey() + " disk");
				if (disk.getValue()[2] == 1) {
					out.println("/dev/" + disk.getKey() + "1 part /dev/" + disk.getKey());
				}
			}
			return 0;
		case "grep":
			// the SCSI controllers' hosts; host0 and host1 are the IDE channels
			for (int bus : new TreeSet<>(disks.values().stream().map(d -> d[0]).toList())) {
				out.println("/sys/class/scsi_host/host" + (bus + 2) + "/proc_name");
			}
			return 0;
		case "readlink":
			int[] disk = disks.get(arg.split("/")[3]);
			if (disk == null) {
				return fail(err, "");
			}
			int h = disk[0] + 2;
			out.printf("/sys/devices/pci0000:00/0000:00:10.0/host%d/target%d:0:%d/%d:0:%d:0%n", h, h, disk[1], h, disk[1]);
			return 0;
		case "rpm":
			return rpm(w, arg, out, err);
		case "esxcli":
			return esxcli(String.join(" ", w), arg, out, err);
		case MDM_CLI:
			return mdm(w, err);
		default:
			return fail(err, w.get(0) + ": command not found");
		}
	}

	private int rpm(List<String> w, String arg, PrintStream out, PrintStream err) {
		String name = arg.replaceFirst(".*/", "").replaceFirst("-\\d.*", "");
		switch (w.get(1)) {
		case "-qa":
			packages.forEach(out::println);
			return 0;
		case "--import":
			return files.containsKey(arg) ? 0 : fail(err, "error: " + arg + ": import read failed");
		case "-i":
			if (!files.containsKey(arg)) {
				return fail(err, "error: open of " + arg + " failed");
			}
			return packages.add(name) ? 0 : fail(err, "package " + name + " is already installed");
		case "-e":
			return packages.remove(arg) ? 0 : fail(err, "error: package " + arg + " is not installed");
		default:
			return fail(err, "rpm: unknown option");
		}
	}

	private int esxcli(String command, String arg, PrintStream out, PrintStream err) {
		String module = command.replaceFirst(".* -m (\\S+).*", "$1");
		if (command.startsWith("esxcli software vib list")) {
			out.println("Name   Version  Vendor  Acceptance Level  Install Date");
			out.println("-----  -------  ------  ----------------  ------------");
			vibs.forEach((name, version) -> out.println(name + "  " + version + "  stand-in  " + acceptanceLevel + "  2024-01-01"));
		} else if (command.matches("esxcli software vib (install|update) -[vd] .*")) {
			String path = command.split(" ")[5];
			if (!files.containsKey(path)) {
				return fail(err, "[VibDownloadError] " + path + " not found");
			}
			String[] vib = files.get(path).trim().split("\\s+");
			vibs.put(vib[0], vib[1]);
			out.println("Installation Result\n   Message: Operation finished successfully.\n   VIBs Installed: " + vib[0]);
		} else if (command.startsWith("esxcli software vib remove -n ")) {
			loadedModules.remove(arg);
			closeQuietly(sdc);
			sdc = null;
			return vibs.remove(arg) != null ? 0 : fail(err, "[NoMatchError] No VIB matching VIB search specification '" + arg + "'.");
		} else if (command.equals("esxcli software acceptance get")) {
			out.println(acceptanceLevel);
		} else if (command.startsWith("esxcli software acceptance set --level=")) {
			acceptanceLevel = command.replaceFirst(".*=", "");
		} else if (!vibs.containsKey(module) && command.contains(" -m ")) {
			return fail(err, "Unable to find module " + module);
		} else if (command.startsWith("esxcli system module parameters set ")) {
			moduleParams.put(module, arg);
		} else if (command.startsWith("esxcli system module load ")) {
			loadedModules.add(module);
			connectToMdm(moduleParams.getOrDefault(module, ""));
		} else if (command.equals("esxcli system module list")) {
			out.println("Name      Is Loaded  Is Enabled\n--------  ---------  ----------");
			vibs.keySet().forEach(name -> out.println(name + "  " + loadedModules.contains(name) + "  true"));
		} else if (command.equals("esxcli storage core adapter list")) {
			out.println("HBA Name  Driver  Link State  UID  Description\n--------  ------  ----------  ---  -----------");
			out.println("vmhba0  pvscsi  link-n/a  pscsi.vmhba0  (0000:03:00.0) PVSCSI SCSI Controller");
			int n = 32;
			for (String name : loadedModules) {
				out.println("vmhba" + n + "  " + name + "  link-n/a  unknown.vmhba" + n++ + "  " + name + " adapter");
			}
		} else {
			return fail(err, "Error: Unknown command or namespace " + command);
		}
		return 0;
	}

	/** The SDC (named after the host's IP, as an SDC on an ESX host is) stays connected while its driver is there. */
	private void connectToMdm(String params) {
		Matcher mdm = Pattern.compile("mdm_ips=([^,+\\s]+)").matcher(params);
		Matcher guid = Pattern.compile("guid=(\\S+)").matcher(params);
		if (mdmPort == null || sdc != null || !mdm.find() || !guid.find()) {
			return;
		}
		sdc = new Socket();
		try {
			sdc.bind(new InetSocketAddress(ip, 0));
			sdc.connect(new InetSocketAddress(mdm.group(1), mdmPort));
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			DataOutputStream request = new DataOutputStream(frame);
			request.writeInt(0);
			request.writeUTF("SdcConnect");
			request.writeUTF(guid.group(1));
			request.writeUTF("ESX-" + ip);
			DataOutputStream out = new DataOutputStream(sdc.getOutputStream());
			out.writeInt(frame.size());
			frame.writeTo(out);
			out.flush();
			DataInputStream in = new DataInputStream(sdc.getInputStream());
			in.readFully(new byte[in.readInt()]); // the MDM's answer
		} catch (IOException e) {
			// no MDM there: the driver is loaded all the same
			closeQuietly(sdc);
			sdc = null;
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private int mdm(List<String> w, PrintStream err) {
		switch (w.get(1)) {
		case "create_cluster":
			if (mdmPassword != null) {
				return fail(err, "the cluster already exists");
			}
			mdmPassword = "admin";
			mdmLoggedIn = false;
			return 0;
		case "login":
			mdmLoggedIn = mdmPassword != null && mdmPassword.equals(w.get(w.indexOf("--password") + 1));
			return mdmLoggedIn ? 0 : fail(err, "wrong user name or password");
		case "set_password":
			if (!mdmLoggedIn || !mdmPassword.equals(w.get(w.indexOf("--old_password") + 1))) {
				return fail(err, "not allowed");
			}
			mdmPassword = w.get(w.indexOf("--new_password") + 1);
			return 0;
		default:
			return fail(err, "unknown command " + w.get(1));
		}
	}

	private static int print(PrintStream out, String s) {
		out.print(s);
		return 0;
	}

	private static int fail(PrintStream err, String message) {
		err.println(message);
		return 1;
	}

	/** The words of a shell command: blanks separate them, '...' quotes, \ escapes one character. */
	static List<String> words(String command) {
		List<String> words = new ArrayList<>();
		StringBuilder word = null;
		boolean quoted = false;
		for (int i = 0; i < command.length(); i++) {
			char c = command.charAt(i);
			if (!quoted && Character.isWhitespace(c)) {
				if (word != null) {
					words.add(word.toString());
				}
				word = null;
				continue;
			}
			word = word == null ? new StringBuilder() : word;
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '\\' && i + 1 < command.length()) {
				word.append(command.charAt(++i));
			} else {
				word.append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}
}
