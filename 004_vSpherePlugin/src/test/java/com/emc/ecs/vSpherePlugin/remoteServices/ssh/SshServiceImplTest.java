/*
 * Runs SshServiceImpl against an SshStandIn server that is started for each test on a free port,
 * with the root/admin login. The server holds an install folder with a GPG key, an sds rpm and a
 * JRE rpm, has three packages already installed, and has three disks. The tests cover package
 * installs with a version check, the login check and password change, disk discovery, and MDM
 * cluster creation together with the files it writes. They then read the result back through
 * runGeneralCommand or the server's state. assertCode is shared with EsxSshServiceImplTest.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.emc.ecs.stubs.ssh.SshStandIn;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;

class SshServiceImplTest
{
	/**
	 * Package-private so that EsxSshServiceImplTest can import it. The server listens only on this
	 * address.
	 */
	static final String IP = "127.0.0.1";

	private SshStandIn vm;
	private final SshService ssh = new SshServiceImpl();

	@BeforeEach
	void start() throws Exception
	{
		// Each disk entry gives a name and two numbers, which getDevBusSlots returns as (bus,
		// slot). sda is marked "os", and it is the disk that getAvailableOsDevices leaves out.
		vm = new SshStandIn(0, List.of("user root admin", "file /root/install/RPM-GPG-KEY key",
				"file /root/install/EMC-ScaleIO-sds-2.0-5014.0.el7.x86_64.rpm", "file /root/install/jre-1.8.0.x86_64.rpm",
				"package EMC-ScaleIO-lia", "package EMC-ScaleIO-gateway", "package EMC-ScaleIO-callhome",
				"disk sda 0 0 os", "disk sdb 0 1", "disk sdc 1 0"));
		System.setProperty(SshSession.PORT_PROPERTY, String.valueOf(vm.getPort()));
	}

	@AfterEach
	void stop() throws Exception
	{
		vm.close();
	}

	/**
	 * The call has to throw PluginServiceException, and the code is compared through getErrorCode.
	 * Any other exception type, or no exception at all, fails the test.
	 */
	static void assertCode(ErrorCode code, Executable call)
	{
		assertEquals(code, assertThrows(PluginServiceException.class, call).getErrorCode());
	}

	@Test
	void packagesAreInstalledOfTheSystemsVersionListedAndUninstalled() throws Exception
	{
		ssh.importKey(IP, "root", "admin");
		// The version R2_0.5014.0 matches the only sds rpm present, EMC-ScaleIO-sds-2.0-5014.0.
		// R3_0.100.1 below matches none and is refused.
		ssh.installPackage(IP, "root", "admin", ScaleIORole.SDS, "CONF=IOPS", "R2_0.5014.0");
		ssh.installJava(IP, "root", "admin");
		// The set holds package names without versions: the two installed here plus the three that
		// were preinstalled.
		assertEquals(Set.of("EMC-ScaleIO-sds", "jre", "EMC-ScaleIO-lia", "EMC-ScaleIO-gateway", "EMC-ScaleIO-callhome"),
				ssh.getInstalledPackages(IP, "root", "admin"));
		ssh.uninstallPackage(IP, "root", "admin", ScaleIORole.SDS);
		// gone already: nothing to do
		ssh.uninstallRpm(IP, "root", "admin", ScaleIORole.SDS);
		assertTrue(!ssh.getInstalledPackages(IP, "root", "admin").contains("EMC-ScaleIO-sds"));
		assertCode(ErrorCode.INCOMPATIBLE_MDM_AND_RPM_VERSIONS,
				() -> ssh.installPackage(IP, "root", "admin", ScaleIORole.SDS, null, "R3_0.100.1"));
	}

	@Test
	void aWrongPasswordIsRefusedAndTheRootPasswordChanges() throws Exception
	{
		assertCode(ErrorCode.SSH_AUTHENTICATION_FAILURE, () -> ssh.checkCredentials(IP, "root", "wrong", 2));
		// The new password contains an apostrophe and a space. The login that follows only
		// succeeds if both reach the server unchanged.
		ssh.changeRootPassword(IP, "root", "admin", "n'ew pw");
		ssh.checkCredentials(IP, "root", "n'ew pw");
		// the install wizard takes this code for "changed before"
		assertCode(ErrorCode.SSH_AUTHENTICATION_FAILURE, () -> ssh.changeRootPassword(IP, "root", "admin", "x"));
		// Once the server is down, the same login fails with a connection error rather than an
		// authentication error, so callers can tell the two apart.
		vm.close();
		assertCode(ErrorCode.SSH_CONNECTION_FAILED, () -> ssh.checkCredentials(IP, "root", "n'ew pw"));
	}

	@Test
	void unpartitionedDisksAreFoundWithTheirBusAndSlot() throws Exception
	{
		List<String> devices = ssh.getAvailableOsDevices(IP, "root", "admin");
		assertEquals(List.of("/dev/sdb", "/dev/sdc"), devices);
		// The pairs come back in the order of the device list: sdb gives (0, 1) and sdc gives (1,
		// 0).
		assertEquals(List.of(new SimpleEntry<>(0, 1), new SimpleEntry<>(1, 0)), ssh.getDevBusSlots(IP, "root", "admin", devices));
	}

	@Test
	void theClusterIsCreatedAndTheComponentsSettingsWritten() throws Exception
	{
		// The MDM password contains an apostrophe and has to be stored exactly as given.
		ssh.addPrimaryMdm("Adm1n'pw", List.of(IP), "root", "admin", List.of("10.0.0.1", "10.0.0.2"));
		assertEquals("Adm1n'pw", vm.state.mdmPassword);
		ssh.setImConfigParams(IP, "root", "admin", "token", "imPw", new String[] { "10.0.0.1", "10.0.0.2" });
		ssh.updateImInfo(IP, "root", "admin", List.of("10.0.0.7"));
		ssh.setInstallIdOnLia(IP, "root", "admin", 42L);
		ssh.configureCallHome(new CallHomeConfigurationTask(TaskStatus.NOT_STARTED, "h", "smtp.local", 25, true, "u", "p",
				"mdmUser", "mdmPw", "from@local", "to@local", "customer", "ERROR"), List.of(IP), "root", "admin");
		// The gateway file holds the three settings from setImConfigParams, with the two MDM
		// addresses comma-joined. After them comes the line added by updateImInfo. Lines are
		// separated by "\n", with no trailing newline.
		assertEquals("MDM_IPS=10.0.0.1,10.0.0.2\nLIA_TOKEN=token\nADMIN_PASSWORD=imPw\nIGNORED_SDC_IPS=10.0.0.7",
				ssh.runGeneralCommand(IP, "root", "admin", "cat /etc/sysconfig/EMC-ScaleIO-gateway"));
		assertEquals("INSTALL_ID=42", ssh.runGeneralCommand(IP, "root", "admin", "cat /etc/sysconfig/EMC-ScaleIO-lia"));
		// The call-home settings are written one per line, and the TLS flag and SMTP user appear
		// as consecutive lines.
		assertTrue(vm.state.files.get("/etc/sysconfig/EMC-ScaleIO-callhome").contains("SMTP_TLS=true\nSMTP_USER=u\n"));
	}
}
