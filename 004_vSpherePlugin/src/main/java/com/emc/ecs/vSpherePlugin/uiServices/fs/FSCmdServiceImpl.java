/*
 * Adapts string-keyed fault set requests from the UI into calls on the MDM services, turning each
 * id into a Long with Long.parseLong and wrapping the outcome in a CommandResult. Every method
 * starts from a SUCCESS result and, when the remote call throws PluginServiceException, overwrites
 * only the error code, so callers check the code instead of catching. Six of the commands go to
 * MdmCmdService, while the fault set listing goes to MdmService and is the only method that
 * attaches event data. A null or non-numeric id string makes parseLong throw NumberFormatException
 * before any remote call, and that exception is not caught here.
 */
package com.emc.ecs.vSpherePlugin.uiServices.fs;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;

import java.util.List;

public class FSCmdServiceImpl implements FSCmdService {

	/**
	 * Carries the commands that change fault sets and their SDS membership, and is used by every
	 * method except getFaultSetsForSdsAddition.
	 */
	private final MdmCmdService mdmCmdService;
	private final MdmService mdmService;

	public FSCmdServiceImpl(MdmCmdService mdmCmdService, MdmService mdmService) {
		this.mdmCmdService = mdmCmdService;
		this.mdmService = mdmService;
	}

	@Override
	public CommandResult addFaultSet(String mdmUniqueId, String pdUniqueId, String fsName) {
		Long mdmId = Long.parseLong(mdmUniqueId);
		Long pdId = Long.parseLong(pdUniqueId);
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		try {
			mdmCmdService.addFaultSet(mdmId, pdId, null, fsName);
		} catch (PluginServiceException e) {
			// The exception's own code is copied, so the UI sees the specific MDM failure instead
			// of a generic one; getFaultSetsForSdsAddition does the opposite.
			result.setErrorCode(e.getErrorCode());
		}

		return result;
	}

	@Override
	public CommandResult removeFaultSet(String mdmUniqueId, String fsUniqueId) {
		Long mdmId = Long.parseLong(mdmUniqueId);
		Long fsId = Long.parseLong(fsUniqueId);
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		try {
			mdmCmdService.removeFaultSet(mdmId, fsId);
		} catch (PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
		}

		return result;
	}

	@Override
	public CommandResult enableFaultSet(String mdmUniqueId, String fsUniqueId) {
		Long mdmId = Long.parseLong(mdmUniqueId);
		Long fsId = Long.parseLong(fsUniqueId);
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		try {
			mdmCmdService.enableFaultSet(mdmId, fsId);
		} catch (PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
		}

		return result;
	}

	@Override
	public CommandResult disableFaultSet(String mdmUniqueId, String fsUniqueId) {
		Long mdmId = Long.parseLong(mdmUniqueId);
		Long fsId = Long.parseLong(fsUniqueId);
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		try {
			mdmCmdService.disableFaultSet(mdmId, fsId);
		} catch (PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
		}

		return result;
	}

	@Override
	public CommandResult addSdsToFaultSet(String mdmUniqueId, Number fsUniqueId, String sdsId) {
		Long mdmId = Long.parseLong(mdmUniqueId);
		// The fault set id arrives as a Number, so it is narrowed with longValue, which drops any
		// fraction (a Double 7.9 becomes 7); a null Number throws NullPointerException here.
		Long fsId = new Long(fsUniqueId.longValue());
		Long sdsUniqueId = Long.parseLong(sdsId);
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		try {
			mdmCmdService.addSdsToFaultSet(mdmId, fsId, sdsUniqueId);
		} catch (PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
		}

		return result;
	}

	@Override
	public CommandResult removeSdsFromFaultSet(String mdmUniqueId, String sdsUniqueId) {
		Long mdmId = Long.parseLong(mdmUniqueId);
		Long sdsId = Long.parseLong(sdsUniqueId);
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		try {
			mdmCmdService.removeSdsFromFaultSet(mdmId, sdsId);
		} catch (PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
		}

		return result;
	}

	@Override
	public CommandResult getFaultSetsForSdsAddition(String mdmUniqueId, String sdsUniqueId) {
		Long mdmId = Long.parseLong(mdmUniqueId);
		Long sdsId = Long.parseLong(sdsUniqueId);

		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		List<FaultSetObj> faultSets = null;
		try {
			faultSets = mdmService.getFaultSetsForSdsAddition(mdmId, sdsId);
		} catch (PluginServiceException e) {
			// Unlike the other methods, any failure is reported with one fixed code instead of the
			// exception's, and the early return leaves the event data unset, so the caller
			// receives no list.
			result.setErrorCode(ErrorCode.CANNOT_RETRIEVE_FAULT_SETS_LIST);
			return result;
		}
		// On success the list is attached as returned by the MDM service, so an empty list reaches
		// the caller unchanged.
		result.setEventData(faultSets);
		return result;
	}

	@Override
	public CommandResult clearFaultSet(String mdmUniqueId, String fsUniqueId) {
		Long mdmId = Long.parseLong(mdmUniqueId);
		Long fsId = Long.parseLong(fsUniqueId);
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		try {
			mdmCmdService.clearFaultSet(mdmId, fsId);
		} catch (PluginServiceException e) {
			result.setErrorCode(e.getErrorCode());
		}
		return result;
	}
}
