/*
 * Runs MdmServiceImpl and MdmCmdServiceImpl against an MdmStandIn server built from a
 * configuration file and started on a local port, with persistence in a temporary folder. Each
 * test registers that system through InstallWizardServiceImpl. It then checks that reads return
 * the server's contents and that each write (volumes and mappings, pools, fault sets, users and a
 * deployment's cluster steps) shows in the next read. Error cases are checked by the plug-in's
 * ErrorCode values, not by message text.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.emc.ecs.stubs.mdm.MdmStandIn;
import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScsiInitiatorObj;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmClusterInfo;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceServiceImpl;
import com.emc.ecs.vSpherePlugin.uiServices.fs.FSCmdServiceImpl;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.InstallWizardServiceImpl;
import com.emc.ecs.vSpherePlugin.uiServices.sp.SPCmdServiceImpl;

class MdmServiceImplTest
{
	@TempDir
	Path dir;

	private MdmStandIn standIn;
	private PersistenceServiceImpl persistence;
	private MdmServiceImpl mdm;
	private MdmCmdServiceImpl cmd;

	@BeforeEach
	void start() throws Exception
	{
		// Port 0 leaves the choice of port open; the port actually used is read back with getPort
		// and passed on through the port property.
		standIn = new MdmStandIn(0, Paths.get("../stubs/mdm/mdm.conf"), 100);
		System.setProperty(MdmServiceImpl.PORT_PROPERTY, String.valueOf(standIn.getPort()));
		// Both properties are set before the services are built, so the services reach this run's
		// server and folder.
		System.setProperty(PersistenceServiceImpl.DIR_PROPERTY, dir.toString());
		persistence = new PersistenceServiceImpl();
		mdm = new MdmServiceImpl(persistence);
		cmd = new MdmCmdServiceImpl(mdm);
	}

	@AfterEach
	void stop() throws Exception
	{
		// Disconnects every cluster still registered, so that connections are closed before the
		// server is.
		for (MdmCluster cluster : persistence.getAllMdmClustersFromFile()) {
			mdm.disconnectFromCluster(cluster.getId());
		}
		standIn.close();
		System.clearProperty(MdmServiceImpl.PORT_PROPERTY);
		System.clearProperty(PersistenceServiceImpl.DIR_PROPERTY);
	}

	private CommandResult register(String ip, String password)
	{
		// Only the MDM service, persistence and command service are given. The registration path
		// used here must not need the other four dependencies, which are null.
		return new InstallWizardServiceImpl(mdm, persistence, null, null, cmd, null, null)
				.registerMdmCluster(new MdmClusterInfo(ip, "admin", password, null));
	}

	private Long registered()
	{
		CommandResult result = register("127.0.0.1", "Admin123");
		assertEquals(ErrorCode.SUCCESS, result.getErrorCode());
		// On success the event data holds the new cluster id as a Long.
		return (Long) result.getEventData();
	}

	static List<Object> names(List<? extends ModelObject> objects)
	{
		// Reads the "name" property of each object in list order, so comparisons with a list also
		// check order.
		return objects.stream().map(o -> o.getProperty("name")).collect(Collectors.toList());
	}

	static void assertCode(ErrorCode code, Executable call)
	{
		// Fails unless the call throws PluginServiceException carrying exactly this code.
		assertEquals(code, assertThrows(PluginServiceException.class, call).getErrorCode());
	}

	@Test
	void aClusterRegisteredByIpIsStoredWithItsCredentialsAndListsItsObjects() throws Exception
	{
		Long id = registered();
		assertEquals("Admin123", persistence.getMdmClusterEntryFromFile(id).getDecryptedPassword());
		// List.of rejects null elements, so a getter that returns null fails below with an
		// exception rather than an unequal list.
		MdmCluster cluster = mdm.getAllRegisteredClusters(true).get(0);
		assertEquals(List.of("demo-system", 4L, 5L, 1L, 1L), List.of(cluster.getName(), cluster.getServersCount(),
				cluster.getDevicesCount(), cluster.getVolumesCount(), cluster.getClientCount()));
		Long pd1 = mdm.getPdIdByName(id, "pd1");
		assertEquals(List.of("pd1", "pd2"), names(mdm.getProtectionDomainsByClusterId(id)));
		assertEquals(List.of("pool1", "pool2"), names(mdm.getStoragePoolsByProtectionDomain(id, pd1)));
		assertEquals(List.of("fs1"), names(mdm.getFaultSetsByPdIs(id, pd1)));
		Long sds1 = mdm.getServersByProtectionDomainId(id, pd1).get(0).getId();
		assertEquals(List.of("10.0.0.11", "10.0.1.11"), mdm.getServerById(id, sds1).getIps());
		assertEquals(List.of("pool1", "pool2"), mdm.getStoragePoolNamesByServerId(id, sds1));
		assertEquals(2, mdm.getSdsDevicesByServerId(id, sds1).size());
		assertEquals(List.of("vol1"), names(mdm.getAllVolumes()));
		assertEquals("10.0.0.21", mdm.getAllClients(id).get(0).getIp());
		// The version is given as major and minor in one double, here 2.0.
		assertEquals(2.0, mdm.systemMajorAndMinorVersion(id));

		// the same system at another address is known by its id
		CommandResult again = register("localhost", "Admin123");
		assertEquals(ErrorCode.MDM_ALREADY_REGISTERED, again.getErrorCode());
		assertEquals(id, again.getEventData());
	}

	@Test
	void aWrongPasswordIsRefusedWithThePluginsCodeAndAnAddedUserCanLogIn() throws Exception
	{
		// A refused registration must not write any cluster entry to the persistence folder.
		assertEquals(ErrorCode.INVALID_MDM_CREDENTIALS, register("127.0.0.1", "wrong").getErrorCode());
		assertTrue(persistence.getAllMdmClustersFromFile().isEmpty());
		// testMdmUser reports a failed login as false instead of throwing.
		assertFalse(cmd.testMdmUser(List.of("127.0.0.1"), "admin", "wrong"));

		Long id = registered();
		cmd.addUser(id, "callhome", "Call123");
		assertTrue(cmd.testMdmUser(List.of("127.0.0.1"), "callhome", "Call123"));
		// the install wizard takes this code for "there already"
		assertCode(ErrorCode.USER_ALREADY_EXIST, () -> cmd.addUser(id, "callhome", "other"));
	}

	@Test
	void aVolumeCreatedAndMappedIsSeenByTheNextReadsUntilUnmappedAndRemoved() throws Exception
	{
		Long id = registered();
		Long pool1 = mdm.getStoragePoolsByProtectionDomain(id, mdm.getPdIdByName(id, "pd1")).get(0).getId();
		// The returned volume id is used for every later call on this volume.
		Long vol = cmd.createVolume(id, pool1, "vol2", 8 * 1024, true, false, null);
		assertEquals(pool1, mdm.getVolumeById(id, vol).getStoragePoolId());
		// Mapping is by SDC IP; getSdcIdMapByIp then gives the SDC id that the client lookup and
		// the unmap call need.
		cmd.mapVolumeToSdc(id, vol, Set.of("10.0.0.21"));
		assertEquals(List.of("10.0.0.21"), mdm.getSdcsIpForVolume(id, vol));
		Long sdc = mdm.getSdcIdMapByIp(id, vol).get("10.0.0.21");
		assertEquals(List.of("vol2"), names(mdm.getVolumesByClientId(id, sdc)));

		cmd.addScsiInitiator(id, "iqn.1998-01.com.vmware:esx1", "esx1");
		// The IQN alone decides the duplicate, since this second call uses another name.
		assertCode(ErrorCode.ISCSI_WITH_IQN_ALRADY_EXISTS, () -> cmd.addScsiInitiator(id, "iqn.1998-01.com.vmware:esx1", "x"));
		cmd.mapVolumeToScsiInitiator(id, vol, "iqn.1998-01.com.vmware:esx1", 5);
		// The initiator already holds this volume, so a second mapping with the value 6 in place
		// of 5 is refused.
		assertCode(ErrorCode.SCSI_INITIATOR_IS_MAPPED, () -> cmd.mapVolumeToScsiInitiator(id, vol, "iqn.1998-01.com.vmware:esx1", 6));
		assertEquals(List.of("iqn.1998-01.com.vmware:esx1"), mdm.getScsiInitiatorIqnsForVolume(id, vol));
		assertEquals(1, mdm.getVolumesForScsiInitiator("esx1", new ScsiInitiatorObj("esx1", "iqn.1998-01.com.vmware:esx1"), id).size());
		// Reports true once the initiator added above exists on this system.
		assertTrue(mdm.hasIscsiInitiatorsInAllSystems());

		// a mapped volume stays
		assertCode(ErrorCode.BUSY, () -> cmd.removeVolume(id, vol));
		cmd.unMapVolumeFromSdc(sdc, id, vol);
		cmd.unMapVolumeFromScsiInitiator(id, vol, "iqn.1998-01.com.vmware:esx1");
		// With both mappings removed the watch returns an empty list. Its maps take each IQN to
		// its host name, and each SDC id, as text, to its IP.
		assertEquals(List.of(), cmd.watchForUnMapModelUpdate(id, vol, Map.of("iqn.1998-01.com.vmware:esx1", "esx1"),
				Map.of(sdc.toString(), "10.0.0.21")));
		// Removal succeeds only now that the volume has no mappings left.
		cmd.removeVolume(id, vol);
		// A removed volume is reported by VOL_NOT_FOUND rather than by null.
		assertCode(ErrorCode.VOL_NOT_FOUND, () -> mdm.getVolumeById(id, vol));
	}

	@Test
	void poolsAndFaultSetsMadeInTheUiAreSeenByTheNextRead() throws Exception
	{
		// The pool and fault set services take ids as strings, so the cluster id is kept as text
		// here and converted back for MdmServiceImpl calls.
		String id = registered().toString();
		Long pd2 = mdm.getPdIdByName(Long.valueOf(id), "pd2");
		SPCmdServiceImpl sp = new SPCmdServiceImpl(cmd, mdm);
		assertEquals(ErrorCode.SUCCESS, sp.createSP(id, pd2.toString(), "pool4", true).getErrorCode());
		// pd2 held pool3 before this; the new pool is listed after it.
		assertEquals(List.of("pool3", "pool4"), names(mdm.getStoragePoolsByProtectionDomain(Long.valueOf(id), pd2)));
		// the install wizard takes this code for "there already"
		assertEquals(ErrorCode.STORAGE_POOL_NAME_ALREADY_EXISTS, sp.createSP(id, pd2.toString(), "pool3", true).getErrorCode());
		// Index 1 is pool4, which relies on the order just checked.
		Long pool4 = mdm.getStoragePoolsByProtectionDomain(Long.valueOf(id), pd2).get(1).getId();
		assertEquals(ErrorCode.SUCCESS, sp.removeSP(id, pool4.toString()).getErrorCode());
		assertEquals(List.of("pool3"), names(mdm.getStoragePoolsByProtectionDomain(Long.valueOf(id), pd2)));

		FSCmdServiceImpl fs = new FSCmdServiceImpl(cmd, mdm);
		assertEquals(ErrorCode.SUCCESS, fs.addFaultSet(id, pd2.toString(), "fs2").getErrorCode());
		Long sds4 = mdm.getServersByProtectionDomainId(Long.valueOf(id), pd2).get(0).getId();
		// The event data is a list of model objects, cast unchecked so that names() can read it.
		List<?> faultSets = (List<?>) fs.getFaultSetsForSdsAddition(id, sds4.toString()).getEventData();
		assertEquals(List.of("fs2"), names((List<ModelObject>) faultSets));
		// The fault set id comes from the returned object, and the SDS id is passed as text.
		assertEquals(ErrorCode.SUCCESS, fs.addSdsToFaultSet(id, ((ModelObject) faultSets.get(0)).getId(), sds4.toString()).getErrorCode());
		assertEquals("fs2", mdm.getFsByServerId(Long.valueOf(id), sds4).getName());
	}

	@Test
	void theDeploymentsClusterStepsAreSeenByTheNextRead() throws Exception
	{
		Long id = registered();
		// After this call with true, the cluster later reports the license type
		// LICENSE_INITIAL_LIMITED_CAPACITY.
		cmd.setInitialLicenseType(id, true);
		cmd.addSecondaryMdm(id, List.of("10.0.0.2"));
		// cluster mode needs the tie-breaker too
		assertCode(ErrorCode.WRONG_STATE_TRANS, () -> cmd.switchToClusterMode(id));
		cmd.addTieBreaker(id, List.of("10.0.0.3"));
		cmd.switchToClusterMode(id);
		cmd.setSystemName(id, "site-a");
		// Read again from the server, so every step above must already be visible.
		MdmCluster cluster = mdm.getMdmClusterById(id);
		assertEquals(List.of("site-a", "CLUSTER_MODE", "10.0.0.2", "10.0.0.3", MdmCluster.LICENSE_INITIAL_LIMITED_CAPACITY),
				List.of(cluster.getName(), cluster.getMdmMode(), cluster.getSecondaryMdmActorIps().get(0),
						cluster.getTiebreakerMdmIps().get(0), cluster.getLicenseType()));
	}
}
