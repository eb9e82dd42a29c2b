package com.emc.ecs.vSpherePlugin.uiServices.fs;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;

/**
 * UI-facing fault set commands; every method reports failure through the CommandResult error code
 * instead of throwing service errors.
 */
public interface FSCmdService {

	// add a new fault set to a protection domain
	CommandResult addFaultSet(String mdmUniqueId, String pdUniqueId, String fsName);

	// remove a fault set
	CommandResult removeFaultSet(String mdmUniqueId, String fsUniqueId);

	// enable a fault set
	CommandResult enableFaultSet(String mdmUniqueId, String fsUniqueId);

	// disable a fault set
	CommandResult disableFaultSet(String mdmUniqueId, String fsUniqueId);

	// add an sds to a fault set
	CommandResult addSdsToFaultSet(String mdmUniqueId, Number fsUniqueId, String sdsId);

	// remove an sds from its fault set
	CommandResult removeSdsFromFaultSet(String mdmUniqueId, String sdsUniqueId);

	// get fault sets that we may add the sds to
	CommandResult getFaultSetsForSdsAddition(String mdmUniqueId, String sdsUniqueId);

	/**
	 * clear a fault set; both ids are passed as decimal strings like the other commands.
	 */
	CommandResult clearFaultSet(String mdmUniqueId, String fsUniqueId);
	
}
