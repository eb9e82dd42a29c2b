package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Work on the storage VMs over SSH: credentials, packages, the first MDM and the configuration
 * of the installed components. ip is the VM's management IP, user and password its OS login.
 */
public interface SshService {

    /** Logs in; retries is how many more times to try when it fails. */
    void checkCredentials(String ip, String user, String password, int retries) throws PluginServiceException;

    void checkCredentials(String ip, String user, String password) throws PluginServiceException;

    void changeRootPassword(String ip, String user, String oldPassword, String newPassword) throws PluginServiceException;

    void importKey(String ip, String user, String password) throws PluginServiceException;

    void installJava(String ip, String user, String password) throws PluginServiceException;

    /** @param mdmVersion the system version to install, null for the installation manager */
    void installPackage(String ip, String user, String password, ScaleIORole role, String installParam,
            String mdmVersion) throws PluginServiceException;

    void uninstallPackage(String ip, String user, String password, ScaleIORole role) throws PluginServiceException;

    void uninstallRpm(String ip, String user, String password, ScaleIORole role) throws PluginServiceException;

    /** The names of the installed packages. */
    Set<String> getInstalledPackages(String ip, String user, String password) throws PluginServiceException;

    /** Creates the cluster on the VM at the first management IP, with this admin password. */
    void addPrimaryMdm(String mdmPassword, List<String> mgmtIps, String user, String password, List<String> dataIps)
            throws PluginServiceException;

    void setInstallIdOnLia(String ip, String user, String password, Long installId) throws PluginServiceException;

    void setImConfigParams(String ip, String user, String password, String liaToken, String imPassword,
            String[] mdmIps) throws PluginServiceException;

    /** Tells the installation manager at imIp to ignore these SDCs. */
    void updateImInfo(String imIp, String user, String password, List<String> sdcsToIgnore) throws PluginServiceException;

    void configureCallHome(CallHomeConfigurationTask task, List<String> mdmIps, String user, String password)
            throws PluginServiceException;

    /** The OS devices that can be added to the SDS. */
    List<String> getAvailableOsDevices(String ip, String user, String password) throws PluginServiceException;

    /** The SCSI controller (bus) and unit (slot) of the device at devPath. */
    AbstractMap.SimpleEntry<Integer, Integer> getDevBusSlot(String ip, String user, String password, String devPath)
            throws PluginServiceException;

    /** getDevBusSlot for each path, in the same order. */
    ArrayList<AbstractMap.SimpleEntry<Integer, Integer>> getDevBusSlots(String ip, String user, String password,
            List<String> devPaths) throws PluginServiceException;

    /** Runs a shell command and returns its output. */
    String runGeneralCommand(String ip, String user, String password, String command) throws PluginServiceException;
}
