/*
 * Turns UI requests about registered clusters into calls on the cluster service, the persistence
 * store and SSH. Every public method takes the cluster id as a decimal string, parses it with
 * Long.parseLong and returns a CommandResult that starts as SUCCESS; a caught
 * PluginServiceException replaces that code. A NumberFormatException from a bad id is not caught
 * and leaves the method. updateSdcInfoOnIm chains the steps: gather ESX-mode client IPs, look up
 * the SVM credentials stored for the IM address, then send the list over SSH. If an earlier step
 * fails, the later ones are skipped.
 */
package com.emc.ecs.vSpherePlugin.uiServices.mdm;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.vmware.vise.usersession.UserSessionService;

import java.util.LinkedList;
import java.util.List;

public class MdmCmdServiceImpl implements MdmCmdService {

	private static final EcsLogger _logger = ECSLogFactory.getLogger(MdmCmdServiceImpl.class);
	private final MdmService _mdmService;
	private final PersistenceService _persistenceService;
	private final SshService _sshService;
	private final IVMwareService _vmwareService;
	private final UserSessionService _userSessionService;

	/**
	 * Stores the five collaborators without null checks; they are shared by all methods and never
	 * replaced.
	 */
	public MdmCmdServiceImpl(MdmService mdmService, PersistenceService persistenceService, SshService sshService, IVMwareService vmwareService, UserSessionService userSessionService) {
		_mdmService = mdmService;
		_persistenceService = persistenceService;
		_sshService = sshService;
		_vmwareService = vmwareService;
		_userSessionService = userSessionService;
	}

	@Override
	public CommandResult registerIm(String systemId, String user, String password, String imIp) {

		CommandResult retVal = new CommandResult(ErrorCode.SUCCESS);
		try {
			Long mdmId = Long.parseLong(systemId);
			// The returned cluster is not used. This call only has an effect if it throws, which
			// stops the credential check and the save from running.
			_mdmService.getMdmClusterById(mdmId);
			// Checks that the SVM is reachable with these credentials.
			_sshService.checkCredentials(imIp, user, password, 0);
			// Store IP
			_persistenceService.registerIm(mdmId, imIp);
		} catch (PluginServiceException e) {
			// Both the enum value and its name are copied so the UI gets a string error code as
			// well.
			retVal.setErrorCode(e.getErrorCode());
			retVal.setuiErrorCode(e.getErrorCode().name());
		}
		return retVal;
	}

	@Override
	public CommandResult getImIp(String systemId) {
		CommandResult retVal = new CommandResult(ErrorCode.SUCCESS);
		try {
			Long mdmId = Long.parseLong(systemId);
			_mdmService.getMdmClusterById(mdmId);
			// Reads the IM address saved by registerIm for this cluster and returns it as the
			// event data.
			String imIp = _persistenceService.getMdmClusterEntryFromFile(mdmId).getImIp();
			retVal.setEventData(imIp);
		} catch (PluginServiceException e) {
			retVal.setErrorCode(e.getErrorCode());
			retVal.setuiErrorCode(e.getErrorCode().name());
		}
		return retVal;
	}

	@Override
	public CommandResult getAllMdmClsuters() {
		// Exceptions from the cluster listing are not caught here, so the result is SUCCESS
		// whenever the method returns.
		CommandResult retVal = new CommandResult(ErrorCode.SUCCESS, null);
		List<MdmCluster> clusters = _mdmService.getAllRegisteredClusters(true);
		retVal.setEventData(clusters);
		return retVal;
	}

	@Override
	public CommandResult updateSdcInfoOnIm(String clusterId, String imIp) {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		Long mdmId = Long.parseLong(clusterId);
		// A null list means client lookup failed and the error is already in result; the
		// credential lookup and SSH update are then skipped.
		List<String> sdcsToIgnore = getSdcsToIgnore(result, mdmId);
		SvmCredentials credsForSvm = null;
		if (sdcsToIgnore != null) {
			try {
				credsForSvm = _persistenceService.getCredsForSvm(imIp);
			} catch (PluginServiceException e) {
				// credsForSvm stays null after this failure, so the SSH update below does not run.
				_logger.error("Couldn't get credentials for svm " + imIp);
				result.setErrorCode(e.getErrorCode());
			}
			if (credsForSvm != null) {
				try {
					_sshService.updateImInfo(imIp, credsForSvm.getUsername(), credsForSvm.getDecryptedPassword(), sdcsToIgnore);
				} catch (PluginServiceException e) {
					_logger.error("Couldn't update ip ignore list in IM", e);
					result.setErrorCode(e.getErrorCode());
				}
			}
		}

		return result;
	}

	private List<String> getSdcsToIgnore(CommandResult result, Long mdmId) {
		List<String> ipsToIgnore = null;
		try {
			List<ClientObj> sdcs = _mdmService.getAllClients(mdmId);
			// The list is created only after getAllClients succeeds, so a failure there leaves it
			// null, which tells the caller to stop.
			ipsToIgnore = new LinkedList<>();
			BaseDataAdapter.fillVMwareDataForSdcs(sdcs, _userSessionService, _vmwareService, true, _persistenceService);
			for (ClientObj sdc : sdcs) {
				if (sdc.isEsxMode()) {
					ipsToIgnore.add(sdc.getIp());
				}
			}
		} catch (PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
		}
		return ipsToIgnore;
	}

	@Override
	public CommandResult unregisterMdmCluster(String clusterId) {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		Long mdmId = Long.parseLong(clusterId);
		// The disconnect runs outside the try, so only a PluginServiceException from removing the
		// stored entry is mapped into the result.
		_mdmService.disconnectFromCluster(mdmId);
		try {
			_persistenceService.removeMdmClusterEntry(mdmId);
		} catch (PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
		}
		return result;
	}

	@Override
	public CommandResult changeRegisteredMdmPassword(String clusterId, String newUsername, String newPassword) {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		Long mdmId = Long.parseLong(clusterId);
		// The cluster is disconnected before the new username and password are stored. Nothing
		// here changes the result's code, so any normal return reports SUCCESS.
		_mdmService.disconnectFromCluster(mdmId);
		_persistenceService.updateMdmClusterEntryCreads(mdmId, newUsername, newPassword);

		return result;
	}
}
