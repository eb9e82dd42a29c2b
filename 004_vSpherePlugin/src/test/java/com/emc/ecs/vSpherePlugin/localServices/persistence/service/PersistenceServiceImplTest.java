/*
 * Checks that PersistenceServiceImpl keeps its state in files under a folder named by a system
 * property. After each change the test builds a fresh instance over the same temporary folder and
 * reads the values back. The tests cover the defaults of an empty folder, cluster entries with
 * their credentials and general settings, deployment task states with their logs, concurrent task
 * updates, and devices waiting for removal. The property is cleared after each test so it does not
 * leak into other tests.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.emc.ecs.vSpherePlugin.common.models.base.DevicesConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceServiceImplTest
{
	@TempDir
	Path dir;

	/** Each new instance over the same folder stands for the plug-in after a restart. */
	private PersistenceService restart()
	{
		// The property is set before each construction, so every new instance is pointed at this
		// test's folder.
		System.setProperty(PersistenceServiceImpl.DIR_PROPERTY, dir.toString());
		return new PersistenceServiceImpl();
	}

	@AfterEach
	void forgetFolder()
	{
		System.clearProperty(PersistenceServiceImpl.DIR_PROPERTY);
	}

	@Test
	void aFirstStartFindsNothingStored() throws Exception
	{
		PersistenceService persistence = restart();
		assertTrue(persistence.getAllMdmClustersFromFile().isEmpty());
		assertNull(persistence.getMdmClusterEntryFromFile(7L));
		assertNull(persistence.getCredsForSvm("10.0.1.1"));
		assertNull(persistence.getDecryptedSvmPassword("10.0.1.1"));
		assertTrue(persistence.getDevsForRemoval().isEmpty());
		assertFalse(persistence.isDeploymentProcessExists());
		// With no deployment config stored, reading it throws this code instead of returning null.
		assertEquals(ErrorCode.CANNOT_GET_TASKS_FROM_DEPLOYMENT_CFG,
				assertThrows(PluginServiceException.class, persistence::getDeploymentConfig).getErrorCode());
		assertEquals("", persistence.getDeploymentLog());
		assertEquals("", persistence.getNetworkCreationLog());
		// With no stored settings, the parallelism limit defaults to 10.
		assertEquals(10, persistence.getParallelismLimit());
	}

	@Test
	void clusterEntrySettingsAndSvmCredentialsSurviveARestart() throws Exception
	{
		PersistenceService persistence = restart();
		persistence.addMdmClusterEntryToFile(new MdmCluster(7L, Arrays.asList("10.0.0.5", "10.0.0.6"), "admin", "Secret1", null), true);
		persistence.registerIm(7L, "10.0.0.9");
		persistence.updateMdmClusterEntryCreads(7L, "admin2", "Secret2");
		persistence.storeSvmCredentialsList(Arrays.asList(new SvmCredentials("10.0.1.1", "root", "pw1"),
				new SvmCredentials("10.0.1.2", "root", "pw2")));
		persistence.addOrUpdateCredsForSvm(new SvmCredentials("10.0.1.1", "root", "pw3"));
		// The 4 is what getParallelismLimit returns after the restart; of the flags, only
		// isAllowVmdkCreation is read back.
		persistence.setGeneralSettings(true, false, true, 4);

		persistence = restart();
		MdmCluster entry = persistence.getMdmClusterEntryFromFile(7L);
		assertEquals(Arrays.asList("10.0.0.5", "10.0.0.6"), entry.getMdmManagementIps());
		assertEquals("admin2", entry.getUsername());
		assertEquals("Secret2", entry.getDecryptedPassword());
		assertEquals("10.0.0.9", entry.getImIp());
		assertEquals("pw3", persistence.getDecryptedSvmPassword("10.0.1.1"));
		assertEquals("pw2", persistence.getCredsForSvm(Arrays.asList("10.0.9.9", "10.0.1.2")).getDecryptedPassword());
		assertEquals(2, persistence.getServerConfig().getSvmCredentialsList().size());
		assertEquals(4, persistence.getParallelismLimit());
		assertTrue(persistence.isAllowVmdkCreation());

		persistence.removeMdmClusterEntry(7L);
		// A separate variable is needed because the lambda below can only capture an effectively
		// final one, and persistence has been reassigned.
		PersistenceService restarted = restart();
		assertNull(restarted.getMdmClusterEntryFromFile(7L));
		// Once the entry is removed, registering an IM for its id is refused with
		// UNREGISTERED_CLUSTER.
		assertEquals(ErrorCode.UNREGISTERED_CLUSTER,
				assertThrows(PluginServiceException.class, () -> restarted.registerIm(7L, "10.0.0.9")).getErrorCode());
	}

	@Test
	void taskStatesAndLogsSurviveARestartUntilTheDeploymentIsRemoved() throws Exception
	{
		VmDeploymentTask vm = new VmDeploymentTask("esx1", "SVM-1", "10.0.1.1", null, null, null, null,
				Arrays.asList(ScaleIORole.PRIMARY_MDM, ScaleIORole.SDS), TaskStatus.NOT_STARTED, null, null, null, null, null, null, false);
		DeploymentConfig cfg = new DeploymentConfig();
		cfg.setGeneralConfig(new GeneralConfig());
		cfg.getVmDeploymentTasks().add(vm);
		// The two install tasks share the VM's IP and host and differ only in role, so
		// getSdsInstallTask can tell them apart by role alone.
		cfg.getInstallPackageTasks().add(new InstallPackageTask(TaskStatus.NOT_STARTED, "10.0.1.1", ScaleIORole.PRIMARY_MDM, "esx1"));
		cfg.getInstallPackageTasks().add(new InstallPackageTask(TaskStatus.NOT_STARTED, "10.0.1.1", ScaleIORole.SDS, "esx1"));
		PersistenceService persistence = restart();
		// Stored with every task NOT_STARTED; the calls that follow change single tasks in this
		// stored copy.
		persistence.storeDeploymentConfig(cfg);

		InstallPackageTask sds = persistence.getSdsInstallTask(vm);
		sds.setStatus(TaskStatus.FAILED);
		sds.setErrorCode(ErrorCode.SSH_INITIAL_SIO_LOGIN_FAILED);
		// Writes this task's new status and error code to the file, while the cluster install task
		// read after the restart is still NOT_STARTED.
		persistence.updateTaskStatus(sds);
		// The id is kept as text, so 42L reads back as "42" from the general config.
		persistence.addClusterIdToDeploymentCfg(42L);
		// After this write the rollback log holds the task's text, and isRollbackProcessExists
		// reports true across a restart.
		persistence.writeToRollbackLogStore(sds);
		persistence.writeToNetworkCreationLogStore("Host esx1: STARTED creating vSwitch");

		persistence = restart();
		assertTrue(persistence.isDeploymentProcessExists());
		assertEquals(TaskStatus.FAILED, persistence.getSdsInstallTask(vm).getStatus());
		assertEquals(ErrorCode.SSH_INITIAL_SIO_LOGIN_FAILED, persistence.getSdsInstallTask(vm).getErrorCode());
		assertEquals(TaskStatus.NOT_STARTED, persistence.getClusterInstallTasks().get(0).getStatus());
		assertEquals(1, persistence.getClusterDeploymentTasks().size());
		assertEquals("42", persistence.getDeploymentConfig().getGeneralConfig().getClusterId());
		// The deployment log also holds the failed task's text after the calls above.
		assertTrue(persistence.getDeploymentLog().contains(sds.toString()));
		assertTrue(persistence.isRollbackProcessExists());
		assertTrue(persistence.getRollbackLog().contains(sds.toString()));
		assertTrue(persistence.getNetworkCreationLog().contains("Host esx1: STARTED creating vSwitch"));

		// Removing the deployment config also clears the rollback state and the deployment log, as
		// the checks after the next restart show.
		persistence.removeExistingDeploymentCfg();
		persistence = restart();
		assertFalse(persistence.isDeploymentProcessExists());
		assertFalse(persistence.isRollbackProcessExists());
		assertEquals("", persistence.getDeploymentLog());
	}

	@Test
	void concurrentTaskUpdatesAllReachTheFile() throws Exception
	{
		DeploymentConfig cfg = new DeploymentConfig();
		// Twenty tasks with distinct IPs and hosts, so each update touches a different stored
		// entry.
		for (int i = 0; i < 20; i++) {
			cfg.getInstallPackageTasks().add(new InstallPackageTask(TaskStatus.NOT_STARTED, "10.0.1." + i, ScaleIORole.SDC, "esx" + i));
		}
		PersistenceService persistence = restart();
		persistence.storeDeploymentConfig(cfg);
		// Eight threads for twenty updates, so several updates run against the same file at once.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<?>> updates = new ArrayList<>();
		for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
			// The status changes on the in-memory object before submission; the stored copy stays
			// NOT_STARTED until updateTaskStatus writes it.
			task.setStatus(TaskStatus.SUCCEEDED);
			updates.add(pool.submit(() -> {
				persistence.updateTaskStatus(task);
				return null;
			}));
		}
		for (Future<?> update : updates) {
			// get() waits for each update and rethrows any exception it raised, which fails the
			// test.
			update.get();
		}
		pool.shutdown();

		// A fresh instance reads the file itself, so an update lost to a concurrent write shows
		// here as a task still NOT_STARTED.
		for (InstallPackageTask task : restart().getDeploymentConfig().getInstallPackageTasks()) {
			assertEquals(TaskStatus.SUCCEEDED, task.getStatus());
		}
	}

	@Test
	void aDeviceWaitingForRemovalSurvivesARestart() throws Exception
	{
		// The arguments are read back below as user name, MDM id, disk object id, SDS id, device
		// id and the delete flag.
		restart().setWaitingForDeviceRemoval("admin", 7L, "disk-201", 3L, 11L, true);

		PersistenceService persistence = restart();
		DevicesConfig.DevForRemoval dev = persistence.getDevsForRemoval().get(0);
		assertEquals("admin", dev.getUserName());
		assertEquals("disk-201", dev.getDiskObjectId());
		assertEquals(Arrays.asList(7L, 3L, 11L), Arrays.asList(dev.getMdmId(), dev.getSdsId(), dev.getDevId()));
		assertTrue(dev.isDeleteDevice());

		// Removal takes the same ids and disk object id that were stored, and leaves the list
		// empty across a restart.
		persistence.stopWaitingForDeviceRemoval(7L, "disk-201", 3L, 11L);
		assertTrue(restart().getDevsForRemoval().isEmpty());
	}
}
