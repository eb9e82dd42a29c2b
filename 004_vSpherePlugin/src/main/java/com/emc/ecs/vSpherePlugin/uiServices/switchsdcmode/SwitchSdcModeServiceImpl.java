/*
 * Runs at most one switch SDC mode process at a time and drives its tasks on a single background
 * thread. Starting turns both host lists into SdcDetails, connects to vCenter, reads the MDM
 * cluster's primary and secondary actor IPs, builds an SdcModeSwitcher, has it create its tasks,
 * persists them and then submits a loop that runs them. Callers and the worker share
 * sdcModeSwitcher, non-null while a process exists, and the volatile processStatus, which the
 * worker writes when its loop ends. Pause, resume, abort and finish are gated on these fields, and
 * abort and finish also clear the persisted process.
 */
package com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.MethodInterruptedException;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.SdcDetails;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcDeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcModeTask;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcProcessStatus;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.dataAdapters.client.ClientDataAdapter;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.EsxLoginInfo;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.InstallWizardService;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.model.SwitchSdcDeployment;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SwitchSdcModeServiceImpl implements SwitchSdcModeService {
	private final MdmCmdService mdmCmdService;
	private final PersistenceService persistenceService;
	private final MdmService mdmService;
	private final SshService sshService;
	private final EsxSshService esxSshService;
	private final IVMwareService vmwareService;
	private final InstallWizardService installService;
	/**
	 * A single-thread executor, so submitted task loops run one after another, never side by side.
	 */
	private final ExecutorService executor;
	private final ClientDataAdapter clientDataAdapter;
	private static final EcsLogger log = ECSLogFactory
			.getLogger(SwitchSdcModeServiceImpl.class);
	/**
	 * Non-null from a successful start until finishProcess or abortProcess clears it; getObjects
	 * and startSwitchModeProcess refuse to act while it is set.
	 */
	private SdcModeSwitcher sdcModeSwitcher;
	/**
	 * Null until the first start, then Running from startRunningTasksAsync, then whatever status
	 * the worker's last runNextTask call returned.
	 */
	private volatile SwitchSdcProcessStatus processStatus;

	public SwitchSdcModeServiceImpl(MdmCmdService mdmCmdService,
	                                PersistenceService persistenceService, MdmService mdmService,
	                                SshService sshService, InstallWizardService installService,
	                                EsxSshService esxSshService, IVMwareService vmwareService,
	                                ClientDataAdapter clientDataAdapter) {
		this.mdmCmdService = mdmCmdService;
		this.persistenceService = persistenceService;
		this.mdmService = mdmService;
		this.sshService = sshService;
		this.esxSshService = esxSshService;
		this.vmwareService = vmwareService;
		this.installService = installService;
		this.clientDataAdapter = clientDataAdapter;
		this.executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public CommandResult getObjects(
			List<String> sdcIds, String mdmId) {
		log.info("..getObjects(" + ":" + "sdcIds = [" + sdcIds + "], "
				+ "mdmId = [" + mdmId + "]" + ")");
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		// Listing objects is refused while a process exists; otherwise the adapter is called with
		// the MDM id first and the SDC ids second.
		if (sdcModeSwitcher != null) {
			result.setErrorCode(ErrorCode.SWITCH_SDC_MODE_ALREADY_RUNNING);
		} else {
			result.setEventData(clientDataAdapter
					.getObjects(mdmId, sdcIds));
		}
		return result;
	}

	@Override
	public CommandResult startSwitchModeProcess(
			List<EsxLoginInfo> esxsInfo55, List<EsxLoginInfo> esxsInfo60,
			String vcName, String mdmId, String vibFile55, String vibFile60,
			boolean skipIScsiTargetsFixing) {
		if (this.sdcModeSwitcher != null) {
			return new CommandResult(ErrorCode.SWITCH_SDC_MODE_ALREADY_RUNNING);
		}
		// Order matters: build the switcher, create its tasks, persist them, and only then start
		// running. If persisting fails, no task runs and sdcModeSwitcher stays unassigned.
		try {
			// The first list's hosts come first in the result, followed by the second list's.
			List<SdcDetails> sdcDetailsList = createSdcDetailsList(esxsInfo55,
					esxsInfo60);
			SwitchSdcDeployment switchSdcDeployment = new SwitchSdcDeployment();
			switchSdcDeployment.setSdcDetailsList(sdcDetailsList);
			switchSdcDeployment.setVcName(vcName);
			switchSdcDeployment.setMdmId(mdmId);
			switchSdcDeployment.setSelectedVib55Path(vibFile55);
			switchSdcDeployment.setSelectedVib60Path(vibFile60);
			switchSdcDeployment
					.setSkipIScsiTargetsFixing(skipIScsiTargetsFixing);
			log.info("Got call: startSwitchModeProcess(" + sdcDetailsList
					+ ")");
			// Connecting to vCenter and reading the MDM cluster both happen before any switcher
			// exists, so a failure here leaves no process behind.
			VMwareClient client = installService.connectToVCenter(switchSdcDeployment.getVcName());
			// A non-numeric MDM id throws NumberFormatException here, which the generic handler
			// below turns into ErrorCode.ERROR.
			MdmCluster mdm = mdmService.getMdmClusterById(Long.parseLong(switchSdcDeployment
					.getMdmId()));
			List<String> mdmPrimaryIps = mdm.getPrimaryMdmActorIps();
			List<String> mdmSecondaryIps = mdm.getSecondaryMdmActorIps();
			SdcModeSwitcher switcher = createSdcModeSwitcher(
					switchSdcDeployment, mdmPrimaryIps, mdmSecondaryIps,
					client);
			// Both task sets must be created before getStatus, because the stored config is built
			// from the list and map that status holds.
			switcher.createGeneralPreEsxTasks();
			switcher.createEsxTasksMap();
			SwitchSdcDeploymentConfig status = switcher
					.getStatus();
			storeSwitchModeTasks(status.getGeneralPreEsxTasks(),
					status.getSdcToTasksMap());
			this.sdcModeSwitcher = switcher;
			startRunningTasksAsync();
		} catch (MethodInterruptedException e) {
			log.error("Failed to start switch sdc mode process", e);
			return e.getResult();
		} catch (PluginServiceException e) {
			log.error(
					"Failed to connect to vCenter to start switch sdc mode process",
					e);
			return new CommandResult(e.getErrorCode());
		} catch (Exception e) {
			log.error("unknown error while starting sdc mode process", e);
			return new CommandResult(ErrorCode.ERROR);
		}

		return new CommandResult(ErrorCode.SUCCESS);
	}

	/**
	 * Every entry gets the user name root with the host's own password. A null list makes the for
	 * loop throw NullPointerException, which startSwitchModeProcess reports as ErrorCode.ERROR.
	 */
	private LinkedList<SdcDetails> createSdcDetailsList(
			List<EsxLoginInfo> esxsInfo55,
			List<EsxLoginInfo> esxsInfo60) {
		LinkedList<SdcDetails> sdcDetailsList = new LinkedList<SdcDetails>();
		for (EsxLoginInfo esxInfo : esxsInfo55) {
			sdcDetailsList.add(new SdcDetails(esxInfo.getName(), esxInfo.getSvmIp(),
					"root", esxInfo.getPassword(),
					esxInfo.getEsxVersion()));
		}
		for (EsxLoginInfo esxInfo : esxsInfo60) {
			sdcDetailsList.add(new SdcDetails(esxInfo.getName(), esxInfo.getSvmIp(),
					"root", esxInfo.getPassword(),
					esxInfo.getEsxVersion()));
		}
		return sdcDetailsList;
	}

	@Override
	public CommandResult finishProcess() {
		log.info("finishing sdc switch mode process");
		// Finishing is allowed only when the worker's loop ended with NotStarted; before any start
		// processStatus is null, so that case returns DEPLOYMENT_PROCESS_STILL_RUNNING.
		if (this.processStatus == SwitchSdcProcessStatus.NotStarted) {
			// The switcher is dropped before the persisted process is cleared, so if clearing
			// fails the error code is returned, yet getStatus already reports NotStarted and a new
			// start is accepted.
			this.sdcModeSwitcher = null;
			try {
				persistenceService.clearSwitchSdcModeProcess();
			} catch (PluginServiceException e) {
				log.error("couldn't save clear sdc mode process to file",
						e);
				return new CommandResult(e.getErrorCode());
			}
			return new CommandResult(ErrorCode.SUCCESS);
		} else {
			return new CommandResult(
					ErrorCode.DEPLOYMENT_PROCESS_STILL_RUNNING);
		}
	}

	@Override
	public CommandResult resumeProcess() {
		log.info("resuming sdc switch mode process");
		if (this.sdcModeSwitcher == null) {
			return new CommandResult(
					ErrorCode.DEPLOYMENT_PROCESS_DOES_NOT_EXIST);
		}
		// Any status other than Running submits a new loop over the same switcher, so a Paused,
		// Failed or NotStarted process goes back to calling runNextTask.
		if (this.processStatus != SwitchSdcProcessStatus.Running) {
			this.startRunningTasksAsync();
			return new CommandResult(ErrorCode.SUCCESS);
		}
		return new CommandResult(ErrorCode.DEPLOYMETN_PROCESS_ALREADY_RUNNING);
	}

	@Override
	public CommandResult getStatus() {
		CommandResult statusResult = new CommandResult(ErrorCode.SUCCESS);
		// The switcher's own config object is returned with its status field overwritten by the
		// name of processStatus, e.g. "Paused".
		if (sdcModeSwitcher != null) {
			SwitchSdcDeploymentConfig status = sdcModeSwitcher
					.getStatus();
			status.setStatus(processStatus.name());
			statusResult.setEventData(status);
		} else {
			// With no process, a fresh config reports NotStarted.
			SwitchSdcDeploymentConfig status = new SwitchSdcDeploymentConfig();
			status.setStatus(SwitchSdcProcessStatus.NotStarted.name());
			statusResult.setEventData(status);
		}
		return statusResult;
	}

	@Override
	public CommandResult abortProcess() {
		log.info("Called abort process");
		// Only a process the worker left Failed or Paused can be aborted; a Running one must be
		// paused and allowed to stop first.
		if (this.processStatus == SwitchSdcProcessStatus.Failed
				|| this.processStatus == SwitchSdcProcessStatus.Paused) {
			log.info("aborting.");
			// As in finishProcess, the switcher is dropped before the persisted process is
			// cleared.
			this.sdcModeSwitcher = null;
			try {
				this.persistenceService.clearSwitchSdcModeProcess();
			} catch (PluginServiceException e) {
				log.error(
						"couldn't save clear sdc mode process to file", e);
				return new CommandResult(e.getErrorCode());
			}
			return new CommandResult(ErrorCode.SUCCESS);
		} else {
			// processStatus is null before any process has started
			log.error("process in " + this.processStatus
					+ " state. cannot abort.");
			return new CommandResult(
					ErrorCode.DEPLOYMENT_PROCESS_NEEDS_TO_BE_PAUSED);
		}
	}

	@Override
	public CommandResult pauseProcess() {
		// Pausing only signals the switcher. processStatus stays Running here and changes only
		// when the worker's loop ends with a different status from runNextTask.
		if (this.processStatus == SwitchSdcProcessStatus.Running) {
			this.sdcModeSwitcher.pauseDeployment();
			return new CommandResult(ErrorCode.SUCCESS);
		} else {
			// Any status other than Running, including Paused, gets
			// DEPLOYMENT_PROCESS_DOES_NOT_EXIST.
			return new CommandResult(
					ErrorCode.DEPLOYMENT_PROCESS_DOES_NOT_EXIST);
		}
	}

	private void startRunningTasksAsync() {
		// Running is set before the loop is submitted, so a resume or pause arriving while the
		// loop is still queued already sees Running: resume will not queue a second loop, and
		// pause will act.
		this.processStatus = SwitchSdcProcessStatus.Running;
		this.executor.submit(new Runnable() {
			@Override
			public void run() {
				SwitchSdcProcessStatus statusAfterTask;
				// Each pass runs one task. The loop keeps going while runNextTask returns Running
				// and stops at the first other status, such as Paused or Failed.
				do {
					statusAfterTask = sdcModeSwitcher
							.runNextTask();
				} while (statusAfterTask == SwitchSdcProcessStatus.Running);
				// Writing the volatile field makes the final status visible to the calling
				// threads.
				processStatus = statusAfterTask;
			}
		});
	}

	/**
	 * Persists the pre-ESX task list and the per-SDC task map in a new config. A
	 * PluginServiceException becomes a MethodInterruptedException carrying CANNOT_STORE_TASKS,
	 * which stops the start before any task runs.
	 */
	private void storeSwitchModeTasks(
			List<SwitchSdcModeTask> generalPreEsxTasks,
			Map<String, List<SwitchSdcModeTask>> esxToTasksMap)
			throws MethodInterruptedException {
		SwitchSdcDeploymentConfig switchSdcDeploymentConfig = new SwitchSdcDeploymentConfig();
		switchSdcDeploymentConfig.setSdcToTasksMap(esxToTasksMap);
		switchSdcDeploymentConfig.setGeneralPreEsxTasks(generalPreEsxTasks);
		try {
			persistenceService
					.storeSwitchSdcModeConfig(switchSdcDeploymentConfig);
		} catch (PluginServiceException e) {
			log.error("Couldn't store sdc switch mode tasks to file", e);
			throw new MethodInterruptedException(new CommandResult(
					ErrorCode.CANNOT_STORE_TASKS));
		}
	}

	/**
	 * Reads the parallelism limit from persistence and passes it, the cluster IPs, the vCenter
	 * client and the collaborators to a new SdcModeSwitcher. RemoteException and
	 * MalformedURLException both map to VMWARE_CANNOT_CONNECT_TO_VCENTER, while a
	 * PluginServiceException keeps its own code. Each is rethrown as a MethodInterruptedException.
	 */
	private SdcModeSwitcher createSdcModeSwitcher(
			SwitchSdcDeployment switchSdcDeployment, List<String> mdmPrimaryIps,
			List<String> mdmSecondaryIps,
			VMwareClient client)
			throws MethodInterruptedException {
		log.info("creating sdc mode switcher for esxes: "
				+ switchSdcDeployment.getSdcDetailsList() + ", vCenterName: "
				+ switchSdcDeployment.getVcName() + ", cluster ID"
				+ ": " + switchSdcDeployment.getMdmId());
		int parallelismLimit = persistenceService.getParallelismLimit();
		try {
			return new SdcModeSwitcher(mdmPrimaryIps,mdmSecondaryIps,
					this.mdmService, this.vmwareService,
					Long.parseLong(switchSdcDeployment.getMdmId()),
					switchSdcDeployment, this.persistenceService,
					this.esxSshService, this.mdmCmdService,
					this.sshService, client, parallelismLimit);
		} catch (RemoteException e) {
			log.error("Couldn't connect to vCenter "
					+ switchSdcDeployment.getVcName());
			throw new MethodInterruptedException(new CommandResult(
					ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER));
		} catch (MalformedURLException e) {
			log.error("Couldn't connect to vCenter "
					+ switchSdcDeployment.getVcName());
			throw new MethodInterruptedException(new CommandResult(
					ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER));
		} catch (PluginServiceException e) {
			log.error("Couldn't create sdc mode switcher", e);
			throw new MethodInterruptedException(new CommandResult(e.getErrorCode()));
		}
	}

	@Override
	public CommandResult getVibsList() {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		// Works in any process state, with no check on sdcModeSwitcher or processStatus.
		result.setEventData(this.esxSshService.getVibsOnVirgo());
		return result;
	}

}
