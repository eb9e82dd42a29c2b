/*
 * Runs SDC driver work on an ESX host over SSH. Each method opens an SshSession on the host's IPs,
 * runs esxcli commands in sequence and closes the session through try-with-resources. The only
 * shared state is the constants. install reads the driver file locally, pipes it into /tmp on the
 * host, may lower the acceptance level, installs or updates from there and deletes the copy.
 * configureSdcDriver requires the scini VIB to be installed already and fails with
 * VIB_NOT_INSTALLED otherwise. getVibsOnVirgo touches only the local file system.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * EsxSshService over JSch with esxcli. The SDC driver is the VIB and kernel module named scini; the
 * driver files the plug-in server offers are the .vib and .zip files in the directory named by the
 * system property vib.dir (default ~/vibs).
 */
public class EsxSshServiceImpl implements EsxSshService {

    private static final EcsLogger log = ECSLogFactory.getLogger(EsxSshServiceImpl.class);

    static final String VIB_DIR_PROPERTY = "vib.dir";
    static final String SDC = "scini";
    /**
     * The acceptance level the host is switched to before an unsigned install.
     */
    private static final String UNSIGNED_LEVEL = "CommunitySupported";

    @Override
    public void installSdcDriver(List<String> esxIps, String user, String password, String vibPath, boolean allowUnsigned)
            throws PluginServiceException {
        install(esxIps, user, password, vibPath, allowUnsigned, "install");
    }

    @Override
    public void upgradeSdcDriver(List<String> esxIps, String user, String password, String vibPath, boolean allowUnsigned)
            throws PluginServiceException {
        install(esxIps, user, password, vibPath, allowUnsigned, "update");
    }

    /** Copies the driver file from the plug-in server to the host's /tmp and installs or updates it from there. */
    private void install(List<String> esxIps, String user, String password, String vibPath, boolean allowUnsigned,
            String verb) throws PluginServiceException {
        byte[] vib;
        try {
            // The whole file is read into memory before any connection is opened, so a missing or
            // malformed path fails with VIB_DOES_NOT_EXIST_ON_VIRGO without reaching the host.
            vib = Files.readAllBytes(Paths.get(vibPath));
        } catch (IOException | RuntimeException e) {
            throw new PluginServiceException("cannot read " + vibPath + ": " + e.getMessage(), ErrorCode.VIB_DOES_NOT_EXIST_ON_VIRGO);
        }
        // Only the file name is kept, so "/home/u/vibs/scini.vib" becomes "/tmp/scini.vib" on the
        // host.
        String remote = "/tmp/" + Paths.get(vibPath).getFileName();
        log.info(verb + " " + vibPath + " on " + esxIps);
        try (SshSession ssh = SshSession.open(esxIps, user, password)) {
            // The file bytes go to the remote shell, where cat writes its standard input to the
            // quoted /tmp path.
            ssh.exec("cat > " + SshSession.quote(remote), vib, ErrorCode.SSH_FAILED_UPLOADING_VIB_TO_ESX);
            // The level is read only when unsigned drivers are allowed, and it is set only when it
            // differs from CommunitySupported.
            if (allowUnsigned && !ssh.exec("esxcli software acceptance get", ErrorCode.SSH_FAILED_TO_GET_ACCEPTANCE_LEVEL)
                    .equals(UNSIGNED_LEVEL)) {
                ssh.exec("esxcli software acceptance set --level=" + UNSIGNED_LEVEL, ErrorCode.SSH_FAILED_TO_SET_ACCEPTANCE_LEVEL);
            }
            // a .zip is an offline bundle (depot), anything else a single VIB
            ssh.exec("esxcli software vib " + verb + (remote.endsWith(".zip") ? " -d " : " -v ") + SshSession.quote(remote)
                    + (allowUnsigned ? " --no-sig-check" : ""), ErrorCode.SSH_FAILED_TO_INSTALL_VIB_ON_ESX);
            // Deletes the uploaded copy after the install command has run.
            ssh.exec("rm -f " + SshSession.quote(remote), ErrorCode.SSH_COMMAND_EXECUTION_FAILED);
        }
    }

    @Override
    public void uninstallSdcDriver(List<String> esxIps, String user, String password) throws PluginServiceException {
        try (SshSession ssh = SshSession.open(esxIps, user, password)) {
            // Removes the driver by its VIB name rather than by file, so the original file name is
            // not needed.
            ssh.exec("esxcli software vib remove -n " + SDC, ErrorCode.SSH_FAILED_TO_UNINSTALL_VIB);
        }
    }

    /**
     * Gives the driver a new SDC GUID, the system id and the MDMs (the IPs of one MDM joined by ",", the
     * secondary's after a "+") as module parameters and loads it if it is not loaded.
     */
    @Override
    public void configureSdcDriver(List<String> esxIps, String user, String password, Long systemId,
            List<String> primaryMdmIps, List<String> secondaryMdmIps, MdmCmdService mdmCmdService)
            throws PluginServiceException {
        String mdms = String.join(",", primaryMdmIps)
                + (secondaryMdmIps == null || secondaryMdmIps.isEmpty() ? "" : "+" + String.join(",", secondaryMdmIps));
        try (SshSession ssh = SshSession.open(esxIps, user, password)) {
            // With (?s) the pattern matches when any line of the listing starts with "scini ".
            // This check runs before any parameter is changed.
            if (!ssh.exec("esxcli software vib list", ErrorCode.SSH_FAILED_TO_DETECT_WHETHER_VIB_INSTALLED)
                    .matches("(?s)(.*\n)?" + SDC + " .*")) {
                throw new PluginServiceException("no " + SDC + " VIB on " + esxIps, ErrorCode.VIB_NOT_INSTALLED);
            }
            // A fresh UUID is generated on every call, so each configuration gives the SDC a new
            // GUID. The system id is written in hex, for example 255 as "ff".
            ssh.exec("esxcli system module parameters set -m " + SDC + " -p " + SshSession.quote("guid=" + UUID.randomUUID()
                    + " system_id=" + Long.toHexString(systemId) + " mdm_ips=" + mdms), ErrorCode.SSH_FAILED_TO_SET_MODULE_PARAMS);
            // columns: Name, Is Loaded, Is Enabled
            if (!ssh.exec("esxcli system module list", ErrorCode.SSH_FAILED_TO_DETECT_WHETHER_SCINI_MODULE_LOADED)
                    .matches("(?s)(.*\n)?" + SDC + " +true.*")) {
                ssh.exec("esxcli system module load -m " + SDC, ErrorCode.SSH_FAILED_TO_LOAD_SCINI_MODULE);
            }
        }
    }

    @Override
    public void removeSdcModuleParams(List<String> esxIps, String user, String password) throws PluginServiceException {
        try (SshSession ssh = SshSession.open(esxIps, user, password)) {
            // Passing an empty quoted string clears all of the module's parameters.
            ssh.exec("esxcli system module parameters set -m " + SDC + " -p ''", ErrorCode.SSH_FAILED_TO_REMOVE_MODULE_PARAMS);
        }
    }

    @Override
    public String getSdcAdapterName(List<String> esxIps, String user, String password) throws PluginServiceException {
        try (SshSession ssh = SshSession.open(esxIps, user, password)) {
            // columns: HBA Name, Driver, Link State, UID, ...
            for (String line : ssh.exec("esxcli storage core adapter list", ErrorCode.SSH_FAILED_GETTING_SDC_ADAPTER).split("\n")) {
                // Splitting on runs of whitespace puts the Driver column in fields[1]. The header
                // row yields "Name" there and so never matches. The first scini row's HBA name,
                // such as "vmhba33", is returned.
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 1 && fields[1].equals(SDC)) {
                    return fields[0];
                }
            }
        }
        // Reached only after the session is closed and no row in the listing named scini as its
        // driver.
        throw new PluginServiceException("no " + SDC + " adapter on " + esxIps, ErrorCode.SSH_FAILED_GETTING_SDC_ADAPTER);
    }

    @Override
    public List<String> getVibsOnVirgo() {
        List<String> vibs = new ArrayList<>();
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty(VIB_DIR_PROPERTY,
                System.getProperty("user.home") + "/vibs")))) {
            // Keeps full path strings ending in .vib or .zip, in lexicographic order.
            files.map(Path::toString).filter(f -> f.endsWith(".vib") || f.endsWith(".zip")).sorted().forEach(vibs::add);
        } catch (IOException e) {
            log.warn("cannot list the VIB directory", e);
        }
        return vibs;
    }
}
