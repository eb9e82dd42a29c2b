package com.emc.ecs.util.validation;

import java.util.regex.Pattern;

/**
 * Which addresses can be given for a server: an IPv4 address or a host name. IPv6 addresses are
 * not supported (addresses are kept as ip:port).
 */
public class HostnameValidation {

	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern NUMERIC = Pattern.compile("[\\d.]+");
	private static final Pattern HOST_NAME = Pattern.compile(
			"(?=.{1,253}$)([a-zA-Z\\d]([a-zA-Z\\d-]{0,61}[a-zA-Z\\d])?)(\\.[a-zA-Z\\d]([a-zA-Z\\d-]{0,61}[a-zA-Z\\d])?)*");

	/** An empty address is left to the empty-field checks and counts as supported. */
	public static boolean isSupportedIp(String ip) {
		if (ip == null || ip.isEmpty()) {
			return true;
		}
		if (NUMERIC.matcher(ip).matches()) {
			return IPV4.matcher(ip).matches();
		}
		return HOST_NAME.matcher(ip).matches();
	}
}
