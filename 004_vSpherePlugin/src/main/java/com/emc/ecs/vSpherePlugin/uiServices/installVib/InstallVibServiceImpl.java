/*
 * Runs one VIB installation session at a time across every vCenter in the current user session,
 * with the volatile vibInstaller field as the shared state that marks a session as active. The
 * expected order is getEsxsInAllvCenters to list candidate hosts, installVib to create a
 * VibInstaller and start it, repeated getProcessStatus calls to poll per-host progress, and finish
 * to clear the field once no host is still working. installVib and finish are synchronized so
 * starting and clearing cannot interleave, while the two read-only methods only read the volatile
 * field. Each call reconnects to the vCenters through allVMwareClients instead of caching clients.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installVib;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.VersionUtils;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.EsxForVibInstall;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.EsxLoginInfo;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.VibInstallState;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.VibInstallStatus;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.WizardDataRetrivingService;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.EsxForView;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSessionService;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InstallVibServiceImpl implements InstallVibService {
	private final UserSessionService userSessionService;
	private final IVMwareService vmwareService;
	private final EsxSshService esxSshService;
	private final PersistenceService persistenceService;
	/**
	 * Non-null from a successful installVib until finish sees every host Failed or Finished; while
	 * it is set, getEsxsInAllvCenters and installVib both answer VIB_INSTALLATION_ALREADY_RUNNING.
	 */
	private volatile VibInstaller vibInstaller = null;
	private final MdmService mdmService;

	private static final EcsLogger _logger = ECSLogFactory.getLogger(InstallVibServiceImpl.class);

	public InstallVibServiceImpl(UserSessionService userSessionService,
			IVMwareService vmwareService, EsxSshService esxSshService,
			PersistenceService persistenceService, MdmService mdmService) {
		this.userSessionService = userSessionService;
		this.vmwareService = vmwareService;
		this.esxSshService = esxSshService;
		this.persistenceService = persistenceService;
		this.mdmService = mdmService;
	}

	@Override
	public CommandResult getEsxsInAllvCenters() {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		if(vibInstaller != null){
			result.setErrorCode(ErrorCode.VIB_INSTALLATION_ALREADY_RUNNING);
		}else{
			ServerConfig serverConfig = persistenceService.getServerConfig();
			int threadsNum = serverConfig.getParalellismLimit();

			List<EsxForVibInstall> hosts = new ArrayList<>();

			Map<VMwareClient, String> clients = allVMwareClients();
			for (VMwareClient client : clients.keySet()) {
				PluginVmwareService pluginVmwareService = new PluginVmwareService(
						vmwareService, client, threadsNum, serverConfig.getVmwareTimeoutInMinutes());
				WizardDataRetrivingService dataRetrieveService = new WizardDataRetrivingService(
						pluginVmwareService, mdmService, persistenceService);
				try {
					List<EsxForView> hostsList = dataRetrieveService.getHostsForWizard(null, false);
					for(EsxForView esx: hostsList){
						// A host qualifies only when its major version is at least 5.5 and it has
						// no SDC, no SVM and no SDC firewall rule yet; for example a 6.0 host with
						// an SVM is skipped.
						if(
								VersionUtils.getMajorEsxVersion(esx.getVersion()) >= 5.5 &&
								!esx.isHasSdcOnEsx() &&
								!esx.getHasSvm() &&
								!esx.getIsSdcFirewallRuleExists()
						){
							// The vCenter field is filled with the server name that
							// allVMwareClients mapped to this client.
							hosts.add(new EsxForVibInstall(
									esx.getName(),
									esx.getIps(),
									clients.get(client),
									esx.getClusterName(),
									esx.getDatacenterName(),
									esx.getVersion()));
						}
					}
				} catch (PluginServiceException e) {
					// A failure on any one vCenter ends the whole call with that error and no
					// event data, discarding hosts already gathered from other vCenters.
					e.printStackTrace();
					result.setErrorCode(e.getErrorCode());
					return result;
				}
			}
			result.setEventData(hosts);
		}
		return result;
	}

	/**
	 * Connects to every server in the user session using its service URL and session cookie,
	 * mapping each client to the server name; a vCenter that fails with RemoteException or
	 * MalformedURLException is logged and left out, so the map can be smaller than the server list
	 * or empty.
	 */
	private Map<VMwareClient, String> allVMwareClients() {
		Map<VMwareClient, String> clients = new HashMap<>();
		for (ServerInfo serverInfo : userSessionService.getUserSession().serversInfo) {
			String url = serverInfo.serviceUrl;
			String cookie = serverInfo.sessionCookie;
			try {
				clients.put(vmwareService.connect(url, cookie), serverInfo.name);
			} catch (RemoteException e) {
				_logger.error(String.format("Failed connecting to vCenter %s",
						url), e);
			} catch (MalformedURLException e) {
				_logger.error(String.format("Failed connecting to vCenter %s",
						url), e);
			}
		}
		return clients;
	}

	@Override
	public synchronized CommandResult installVib(List<EsxLoginInfo> esxes55,
			List<EsxLoginInfo> esxes60, String vibFile55, String vibFile60) {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		if(vibInstaller == null){
			List<PluginVmwareService> pluginVmwareServices = new LinkedList<>();
			// Every reachable vCenter gets its own PluginVmwareService, built with 1 where
			// getEsxsInAllvCenters passes the configured limit; VibInstaller later searches this
			// list to find which vCenter holds each host.
			for(VMwareClient client: allVMwareClients().keySet()){
				pluginVmwareServices.add(
						new PluginVmwareService(
								vmwareService,
								client,
								1,
								persistenceService.getServerConfig().getVmwareTimeoutInMinutes()));

			}
			vibInstaller = new VibInstaller(esxSshService, pluginVmwareServices);
			// installVibOnEsxes only queues the work on a thread pool and returns, so this method
			// answers SUCCESS while installs are still running.
			vibInstaller.installVibOnEsxes(
					esxes55, 
					esxes60,
					vibFile55,
					vibFile60,
					persistenceService.getParallelismLimit(),
					persistenceService.getServerConfig().isSupportUnsignedVib());
		}else{
			result.setErrorCode(ErrorCode.VIB_INSTALLATION_ALREADY_RUNNING);
		}
		return result;
	}

	@Override
	public CommandResult getProcessStatus() {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		if(vibInstaller == null){
			result.setErrorCode(ErrorCode.VIB_INSTALLATION_IS_NOT_RUNNING);
		}else{
			List<VibInstallStatus> statuses = vibInstaller.getStatuses();
			result.setEventData(statuses);
		}
		return result;
	}

	@Override
	public synchronized CommandResult finish() {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		if(vibInstaller == null){
			result.setErrorCode(ErrorCode.VIB_INSTALLATION_IS_NOT_RUNNING);
		}else{
			List<VibInstallStatus> statuses = vibInstaller.getStatuses();
			boolean stillRunning = false;
			for(VibInstallStatus status: statuses){
				// A host counts as still running if its status string is neither Failed nor
				// Finished, which includes NotStarted and Started; with no statuses at all the
				// session is treated as done and cleared.
				if(!VibInstallState.Failed.name().equals(status.getStatus()) && !VibInstallState.Finished.name().equals(status.getStatus())){
					stillRunning = true;
				}
			}
			if(stillRunning){
				result.setErrorCode(ErrorCode.VIB_INSTALLATION_IS_STILL_IN_PROGRESS);
			}else{
				//process is no longer running
				vibInstaller = null;
			}
		}
		return result;
	}
}
