/*
 * Runs SDC driver operations on an ESXi host over SSH and turns SSH on only for the length of the
 * call. Each public method is a thin wrapper that fills in just the arguments its operation uses
 * and passes null or false for the rest. All of them funnel into performEsxSshCmdWithReturnValue.
 * That method enables SSH through PluginVmwareService if needed, dispatches to the matching
 * EsxSshService call, and restores the host's SSH state and shell timeout in a finally block.
 */
package com.emc.ecs.vSpherePlugin.uiServices.util;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;

import java.util.List;

public class EsxSshUtil {
    /**
     * Selects the branch taken in performEsxSshCmdWithReturnValue; only getAdapterName yields a
     * value, the others return null.
     */
    public enum EsxSshCmd {
        uninstallSdcDriver,
        removeSdcModuleParams,
        upgradeSdcDriver,
        configureSdcDriver,
        installSdcDriver,
        getAdapterName
    }

    public static void removeSdcModuleParams( EsxSshService esxSshService, PluginVmwareService pluginVmwareService, String esxName, List<String> esxIps, String esxUser, String esxPassword )
            throws PluginServiceException {
        performEsxSshCmd( esxSshService, pluginVmwareService, esxName, EsxSshCmd.removeSdcModuleParams, esxIps, esxUser, esxPassword, null, false, null, null, null, null );
    }

    /**
     * The vib60 flag and vibPath are passed unchanged to EsxSshService.upgradeSdcDriver.
     */
    public static void upgradeSdcDriver( EsxSshService esxSshService, PluginVmwareService pluginVmwareService, String esxName, List<String> esxIps, String esxUser, String esxPassword,
                                        String vibPath, boolean vib60 ) throws PluginServiceException {
        performEsxSshCmd( esxSshService, pluginVmwareService, esxName, EsxSshCmd.upgradeSdcDriver, esxIps, esxUser, esxPassword, vibPath, vib60, null, null, null, null );
    }

    /**
     * Only this operation uses systemId, the two MDM IP lists and the MdmCmdService; the other
     * wrappers pass null for them.
     */
    public static void configureSdcDriver(EsxSshService esxSshService, PluginVmwareService pluginVmwareService, String esxName, List<String> esxIps, String esxUser, String esxPassword,
                             Long systemId, List<String> primaryMdmIps, List<String> secondaryMdmIps, MdmCmdService mdmCmdService) throws PluginServiceException {
        performEsxSshCmd(esxSshService, pluginVmwareService, esxName, EsxSshCmd.configureSdcDriver, esxIps, esxUser, esxPassword, null, false, systemId, primaryMdmIps, secondaryMdmIps, mdmCmdService);
    }

    public static void installSdcDriver( EsxSshService esxSshService, PluginVmwareService pluginVmwareService, String esxName, List<String> esxIps, String esxUser, String esxPassword, 
                                         String vibPath, boolean vib60 ) throws PluginServiceException {
        performEsxSshCmd( esxSshService, pluginVmwareService, esxName, EsxSshCmd.installSdcDriver, esxIps, esxUser, esxPassword, vibPath, vib60, null, null, null, null );
    }
    
    /**
     * Returns whatever EsxSshService.getSdcAdapterName returns; the SSH enable and restore steps
     * still wrap the call.
     */
    public static String getSdcAdapterName(EsxSshService esxSshService, PluginVmwareService pluginVmwareService, String esxName, List<String> esxIps, String esxUser, String esxPassword) throws PluginServiceException {
            return performEsxSshCmdWithReturnValue(esxSshService, pluginVmwareService, esxName, EsxSshCmd.getAdapterName, esxIps, esxUser, esxPassword, null, false, null, null, null, null);
    }

    /**
     * Discards the returned value, for operations that produce none.
     */
    private static void performEsxSshCmd( EsxSshService esxSshService, PluginVmwareService pluginVmwareService, String esxName, EsxSshCmd sshCmd, List<String> esxIps, String esxUser,
                                         String esxPassword,String vibPath, boolean vib60, Long systemId, List<String> primaryMdmIps, List<String> secondaryMdmIps, 
                                         MdmCmdService mdmCmdService ) throws PluginServiceException {
        performEsxSshCmdWithReturnValue(esxSshService, pluginVmwareService, esxName, sshCmd, esxIps, esxUser, esxPassword, vibPath, vib60, systemId, primaryMdmIps, secondaryMdmIps, mdmCmdService);
    }
    
    private static String performEsxSshCmdWithReturnValue( EsxSshService esxSshService, PluginVmwareService pluginVmwareService, String esxName, EsxSshCmd sshCmd, List<String> esxIps,
            String esxUser, String password, String vibPath, boolean vib60, Long systemId, List<String> primaryMdmIps, List<String> secondaryMdmIps,
            MdmCmdService mdmCmdService ) throws PluginServiceException {
        // Records whether this call turned SSH on, so the finally block undoes only what this call
        // changed and leaves a host that already had SSH enabled untouched.
        boolean isSshEnabledByUs = false;
        long prevShellTimeOut = 0L;
        if (!pluginVmwareService.isSshEnabled(esxName)) {
            isSshEnabledByUs = true;
            // The shell timeout is zeroed before SSH is enabled, because on ESXi a zero timeout
            // means no automatic disable. Example: a timeout of 900 becomes 0, then SSH is
            // enabled, the command runs, SSH is disabled and 900 is written back; a timeout
            // already at 0 is never written.
            prevShellTimeOut = pluginVmwareService.getESXiShellTimeOut(esxName);
            if (prevShellTimeOut != 0L)
                pluginVmwareService.setESXiShellTimeOut(esxName, 0L);
            pluginVmwareService.enableSsh(esxName);
        }
        try {
            switch (sshCmd) {
            case uninstallSdcDriver:
                esxSshService.uninstallSdcDriver(esxIps, esxUser, password);
                break;
            case upgradeSdcDriver:
                esxSshService.upgradeSdcDriver(esxIps, esxUser, password, vibPath, vib60);
                break;
            case configureSdcDriver:
                esxSshService.configureSdcDriver(esxIps, esxUser, password, systemId, primaryMdmIps, secondaryMdmIps, mdmCmdService);
                break;
            case installSdcDriver:
                esxSshService.installSdcDriver(esxIps, esxUser, password, vibPath, vib60);
                break;
            case removeSdcModuleParams:
                esxSshService.removeSdcModuleParams(esxIps, esxUser, password);
                break;
            case getAdapterName:
                return esxSshService.getSdcAdapterName(esxIps, esxUser, password);
            // An unhandled value, and every non-returning case, ends at the null return below.
            default:
                break;
            }
            return null;
        } finally {
            if (isSshEnabledByUs) {
                pluginVmwareService.disableSsh(esxName);
                if (prevShellTimeOut != 0L)
                    pluginVmwareService.setESXiShellTimeOut(esxName, prevShellTimeOut);
            }
        }
    }
}
