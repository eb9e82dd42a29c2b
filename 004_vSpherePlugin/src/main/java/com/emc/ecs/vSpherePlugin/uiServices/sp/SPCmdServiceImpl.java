/*
 * Carries out storage pool commands by parsing the string ids as decimal longs and delegating to
 * MdmCmdService for create, remove and cache changes and to MdmService for lookups. Each method
 * starts from a SUCCESS result and replaces its error code when a PluginServiceException is
 * caught, so those failures come back inside the result. A NumberFormatException from parsing is
 * not caught and reaches the caller. The only state is the two collaborators fixed at
 * construction.
 */
package com.emc.ecs.vSpherePlugin.uiServices.sp;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.uiServices.sp.model.SpForUi;

public class SPCmdServiceImpl implements SPCmdService {
	
	protected static final EcsLogger _logger = ECSLogFactory.getLogger(SPCmdServiceImpl.class);
	
	private final MdmCmdService _mdmCmdService;
	private final MdmService _mdmService;
	
	/**
	 * Rejects a null collaborator at once, so every later call can use both fields without checks.
	 */
	public SPCmdServiceImpl(MdmCmdService mdmCmdService, MdmService mdmService) {
		if (mdmCmdService == null || mdmService == null) {
			throw new IllegalArgumentException("One of SPCmdServiceImpl c'tor arguments is null");
		}
		_mdmCmdService = mdmCmdService;
		_mdmService = mdmService;
	}

	@Override
	public CommandResult createSP(String clusterId, String pdId, String spName, Boolean zeroPadding) {

		_logger.debug("SPCmdService received call: createSP");

		CommandResult result = new CommandResult(ErrorCode.SUCCESS);

		// Long.parseLong throws NumberFormatException for a null or non-numeric id, e.g. "abc",
		// before any remote call is made.
		Long mdmId = Long.parseLong(clusterId);
		Long domainId = Long.parseLong(pdId);
		if (mdmId != null && domainId != null) {
			try {
				Long spId = _mdmCmdService.createSP(mdmId, domainId, spName);
				// Zero padding is set on the id the create call returned. If create throws, this
				// step is skipped; if only this step throws, the pool already exists while the
				// result carries the error code.
				_mdmCmdService.setZeroPadding(mdmId, spId, zeroPadding);
			} catch (PluginServiceException e) {
				result.setErrorCode(e.getErrorCode());
			}
		} else {
			_logger.error("Cannot create new SP: was unable to obtain clsuter uid from the received reference");
			result.setErrorCode(ErrorCode.CANNOT_OBTAIN_URI);
		}

		return result;
	}

	@Override
	public CommandResult removeSP(String clusterId, String spId) {

		Long mdmId = Long.parseLong(clusterId); 
		Long poolId = Long.parseLong(spId);
		
		// Ids are logged in hexadecimal, so a pool id of 255 appears as ff.
		_logger.debug("SPCmdService received call: removeSP for cluster " + Long.toHexString(mdmId) 
				+ " and PD " + Long.toHexString(poolId));

		CommandResult result = new CommandResult(ErrorCode.SUCCESS);

		if (mdmId != null && poolId != null) {
			try {
				_mdmCmdService.removeSP(mdmId, poolId);
			} catch (PluginServiceException e) {
				result.setErrorCode(e.getErrorCode());
			}
		} else {
			_logger.error("Cannot remove SP: was unable to obtain uid from the received reference");
			result.setErrorCode(ErrorCode.CANNOT_OBTAIN_URI);
		}

		return result;
	}


	@Override
	public CommandResult getSpObj(String clusterId, String spId) {
		CommandResult res = new CommandResult(ErrorCode.SUCCESS);
		Long systemId = Long.parseLong(clusterId);
		try {
			// getSpById takes the pool id first and the system id second.
			StoragePoolObj sp = _mdmService.getSpById(Long.parseLong(spId), systemId);
			res.setEventData(new SpForUi(sp));
		} catch (PluginServiceException e) {
			_logger.error(String.format("Unable to retrieve info on sp. sp id %s, system id %s", spId, clusterId), e);
			// Unlike the other methods, the exception's own code is replaced by UNKNOWN_SIO_ERROR,
			// and no event data is set.
			res.setErrorCode(ErrorCode.UNKNOWN_SIO_ERROR);
		}
		return res;
	}
	
	@Override
	public CommandResult configRmCache(String clusterId, String spId, boolean enableRmCache, String writeHandlingMode) {
		CommandResult res = new CommandResult(ErrorCode.SUCCESS);		
		try {
			_mdmCmdService.configSpRmCache(Long.parseLong(clusterId), Long.parseLong(spId), enableRmCache, writeHandlingMode);
		} catch (PluginServiceException e) {
			res.setErrorCode(e.getErrorCode());
		}
		return res;
	}
}
