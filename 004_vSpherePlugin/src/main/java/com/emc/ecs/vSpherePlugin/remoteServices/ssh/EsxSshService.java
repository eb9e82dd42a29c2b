package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;

import java.util.List;

/**
 * Work on ESX hosts over SSH for the SDC driver (VIB). esxIps are the host's IPs, tried in turn.
 */
public interface EsxSshService {

    /** @param allowUnsigned the server setting supportUnsignedVib, which every caller passes here */
    void installSdcDriver(List<String> esxIps, String user, String password, String vibPath, boolean allowUnsigned)
            throws PluginServiceException;

    void upgradeSdcDriver(List<String> esxIps, String user, String password, String vibPath, boolean allowUnsigned)
            throws PluginServiceException;

    void uninstallSdcDriver(List<String> esxIps, String user, String password) throws PluginServiceException;

    /** Points the driver at the cluster's MDMs. */
    void configureSdcDriver(List<String> esxIps, String user, String password, Long systemId, List<String> primaryMdmIps,
            List<String> secondaryMdmIps, MdmCmdService mdmCmdService) throws PluginServiceException;

    void removeSdcModuleParams(List<String> esxIps, String user, String password) throws PluginServiceException;

    /** The name of the storage adapter the driver created. */
    String getSdcAdapterName(List<String> esxIps, String user, String password) throws PluginServiceException;

    /** The SDC driver files the plug-in server holds. */
    List<String> getVibsOnVirgo();
}
