/*
 * Checks how ConnectionUtil splits a host field into host and port: a plain name or a bare IPv6
 * address gets DEFAULT_PORT, a host:port pair is split at its colon, and a bracketed IPv6 address
 * keeps its own colons and loses only the brackets.
 */
package com.emc.ecs.net.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.emc.ecs.net.api.Connection.ConnectionUtil;

public class ConnectionUtilTest {

	@Test
	public void hostFieldIsSplitIntoHostAndPort() {
		assertEquals("mdm1", ConnectionUtil.calcHostFromSelected("mdm1"));
		assertEquals(Integer.valueOf(Connection.DEFAULT_PORT), ConnectionUtil.calcPortFromSelected("mdm1"));
		assertEquals("10.0.0.1", ConnectionUtil.calcHostFromSelected("10.0.0.1:7000"));
		assertEquals(Integer.valueOf(7000), ConnectionUtil.calcPortFromSelected("10.0.0.1:7000"));
		// The brackets are what tell the colons of an IPv6 address apart from the port separator.
		assertEquals("fe80::1", ConnectionUtil.calcHostFromSelected("[fe80::1]:7000"));
		assertEquals(Integer.valueOf(7000), ConnectionUtil.calcPortFromSelected("[fe80::1]:7000"));
		assertEquals("fe80::1", ConnectionUtil.calcHostFromSelected("fe80::1"));
		assertEquals(Integer.valueOf(Connection.DEFAULT_PORT), ConnectionUtil.calcPortFromSelected("fe80::1"));
	}
}
