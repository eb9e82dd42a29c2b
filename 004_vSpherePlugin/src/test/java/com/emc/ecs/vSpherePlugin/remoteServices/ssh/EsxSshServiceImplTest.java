/*
 * Runs EsxSshServiceImpl against an SshStandIn server that accepts only root/esxPw and keeps the
 * driver state it is sent. Before each test it starts the server on a free port and stores that
 * port in SshSession.PORT_PROPERTY. It also stores a fresh temporary folder in
 * EsxSshServiceImpl.VIB_DIR_PROPERTY, and the driver files are listed and read from there. One
 * test takes the scini driver through install, configure, upgrade, parameter removal and
 * uninstall, and checks the server's state after each step. The other test checks the error code
 * of each refused call. IP and assertCode come from SshServiceImplTest.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import static com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshServiceImplTest.IP;
import static com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshServiceImplTest.assertCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.emc.ecs.stubs.ssh.SshStandIn;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;

class EsxSshServiceImplTest
{
	// the first IP takes no connection (the stand-in listens on 127.0.0.1 only), so the second is used
	private static final List<String> IPS = List.of("127.0.0.2", IP);

	/**
	 * JUnit creates a new, empty folder for each test and deletes it afterwards, so files written
	 * by one test are never seen by the next.
	 */
	@TempDir
	Path vibDir;
	private SshStandIn esx;
	private final EsxSshService esxSsh = new EsxSshServiceImpl();

	@BeforeEach
	void start() throws Exception
	{
		// Port 0 lets the server pick a free port. "user root esxPw" is its only login, so the
		// "wrong" password later fails authentication.
		esx = new SshStandIn(0, List.of("user root esxPw"));
		// System properties are JVM-wide and each test gets a new port, so they are set again
		// before every test and before any call to esxSsh.
		System.setProperty(SshSession.PORT_PROPERTY, String.valueOf(esx.getPort()));
		System.setProperty(EsxSshServiceImpl.VIB_DIR_PROPERTY, vibDir.toString());
	}

	@AfterEach
	void stop() throws Exception
	{
		esx.close();
	}

	@Test
	void theDriverIsInstalledConfiguredUpgradedAndRemoved() throws Exception
	{
		Path vib = Files.writeString(vibDir.resolve("sdc-2.0.vib"), "scini 2.0-5014");
		Path zip = Files.writeString(vibDir.resolve("sdc-2.5.zip"), "scini 2.5-100");
		// The listing has to return both the .vib and the .zip file, in this order, as full paths.
		assertEquals(List.of(vib.toString(), zip.toString()), esxSsh.getVibsOnVirgo());

		esxSsh.installSdcDriver(IPS, "root", "esxPw", vib.toString(), true);
		// The install records one entry: the module name mapped to its version, as written in the
		// file.
		assertEquals(Map.of("scini", "2.0-5014"), esx.state.vibs);
		assertEquals("CommunitySupported", esx.state.acceptanceLevel);
		esxSsh.configureSdcDriver(IPS, "root", "esxPw", 255L, List.of("10.0.0.1", "10.0.1.1"), List.of("10.0.0.2"), null);
		// The 255 passed above appears as system_id=ff. Addresses within one list are joined by
		// commas and the two lists by "+". The guid is a generated 36-character value made of hex
		// digits and dashes.
		assertTrue(esx.state.moduleParams.get("scini").matches("guid=[-0-9a-f]{36} system_id=ff mdm_ips=10.0.0.1,10.0.1.1\\+10.0.0.2"));
		assertEquals("vmhba32", esxSsh.getSdcAdapterName(IPS, "root", "esxPw"));

		esxSsh.upgradeSdcDriver(IPS, "root", "esxPw", zip.toString(), false);
		// The upgrade replaces the scini entry with 2.5-100 and does not add a second one.
		assertEquals(Map.of("scini", "2.5-100"), esx.state.vibs);
		esxSsh.removeSdcModuleParams(IPS, "root", "esxPw");
		// After removal the module's parameters read as an empty string; the key itself stays in
		// the map.
		assertEquals("", esx.state.moduleParams.get("scini"));
		esxSsh.uninstallSdcDriver(IPS, "root", "esxPw");
		assertTrue(esx.state.vibs.isEmpty());
	}

	@Test
	void aMissingDriverOrAWrongPasswordFail() throws Exception
	{
		// No driver has been installed yet, so configuring fails and so does looking up the
		// adapter.
		assertCode(ErrorCode.VIB_NOT_INSTALLED, () -> esxSsh.configureSdcDriver(IPS, "root", "esxPw", 1L, List.of("10.0.0.1"), List.of(), null));
		assertCode(ErrorCode.SSH_FAILED_GETTING_SDC_ADAPTER, () -> esxSsh.getSdcAdapterName(IPS, "root", "esxPw"));
		assertCode(ErrorCode.VIB_DOES_NOT_EXIST_ON_VIRGO, () -> esxSsh.installSdcDriver(IPS, "root", "esxPw", vibDir + "/none.vib", false));
		Path vib = Files.writeString(vibDir.resolve("sdc.vib"), "scini 2.0");
		// The file exists this time, so the only fault left is the password, and the error code
		// reflects that.
		assertCode(ErrorCode.SSH_AUTHENTICATION_FAILURE, () -> esxSsh.installSdcDriver(IPS, "root", "wrong", vib.toString(), false));
	}
}
