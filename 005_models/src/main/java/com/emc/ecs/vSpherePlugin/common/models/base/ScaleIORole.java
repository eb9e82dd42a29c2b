/*
 * Fixed set of roles, including an UNDEFINED value.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

public enum ScaleIORole
	{PRIMARY_MDM, SECONDARY_MDM, TB, SDS, SDC, ISCSI_TARGET, LIA, CALL_HOME, INSTALLATION_MANAGER, UNDEFINED}
