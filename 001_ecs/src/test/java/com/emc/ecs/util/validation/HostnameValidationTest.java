/*
 * Checks which strings isSupportedIp accepts: dotted IPv4 addresses with each part up to 255, and
 * host names. It rejects IPv6, short addresses, and names with a leading hyphen or an underscore.
 */
package com.emc.ecs.util.validation;

import static com.emc.ecs.util.validation.HostnameValidation.isSupportedIp;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class HostnameValidationTest {

	@Test
	public void ipv4AddressesAndHostNamesAreSupported() {
		assertTrue(isSupportedIp("10.0.0.1"));
		assertTrue(isSupportedIp("255.255.255.0"));
		assertTrue(isSupportedIp("sds-1.lab.example"));
		// The empty string is expected to pass.
		assertTrue(isSupportedIp(""));
	}

	@Test
	public void malformedAndIpv6AddressesAreNot() {
		assertFalse(isSupportedIp("256.0.0.1"));
		assertFalse(isSupportedIp("10.0.0"));
		assertFalse(isSupportedIp("fe80::1"));
		assertFalse(isSupportedIp("-sds.lab"));
		assertFalse(isSupportedIp("sds_1"));
	}
}
