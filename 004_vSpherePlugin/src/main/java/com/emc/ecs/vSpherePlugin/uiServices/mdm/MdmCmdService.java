/*
 * Lists the UI-facing operations on registered clusters: record and read an IM address, list
 * clusters, push an SDC ignore list to the IM, unregister a cluster and replace its stored
 * credentials.
 */
package com.emc.ecs.vSpherePlugin.uiServices.mdm;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;

public interface MdmCmdService {

    public CommandResult registerIm(String systemId, String user, String password, String imIp);

    public CommandResult getImIp(String systemId);

    public CommandResult getAllMdmClsuters();

    public CommandResult updateSdcInfoOnIm(String clusterId, String imIp);

    public CommandResult unregisterMdmCluster(String clusterId);

    public CommandResult changeRegisteredMdmPassword(String systemUid, String newUsername, String newPassword);
}
