/*
 * Installs, removes and configures the storage VM's packages and runs the first cluster setup,
 * each public method opening its own SshSession to the given IP and closing it when done. Packages
 * are found by name and version in PACKAGES_DIR and installed with rpm only when rpm does not list
 * them yet. Settings go through configure, which rewrites the package's file under CONF_DIR and
 * can restart its service. Disk discovery rescans the SCSI hosts and lists whole disks with
 * nothing on them, and getDevBusSlots maps each device to a controller index and unit through
 * sysfs.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SshService over JSch. The storage VM's template holds the packages in PACKAGES_DIR (file name: the
 * package's name, "-", its version, ..., ".rpm") with the key they are signed with. Each component
 * reads its settings (NAME=value lines) from CONF_DIR/package name and runs as the service of that name.
 */
public class SshServiceImpl implements SshService {

    private static final EcsLogger log = ECSLogFactory.getLogger(SshServiceImpl.class);

    static final String PACKAGES_DIR = "/root/install/";
    static final String PACKAGE_PREFIX = "EMC-ScaleIO-";
    static final String CONF_DIR = "/etc/sysconfig/";
    static final String MDM_CLI = "/opt/emc/scaleio/mdm/bin/cli";
    /**
     * Key file kept in the packages directory, imported into rpm by importKey.
     */
    private static final String KEY_FILE = PACKAGES_DIR + "RPM-GPG-KEY";
    private static final String JAVA_PACKAGE = "jre";
    /**
     * Admin password a newly created cluster accepts, used once by addPrimaryMdm to log in before
     * setting the caller's password.
     */
    private static final String INITIAL_MDM_PASSWORD = "admin";
    /** The SCSI hosts of the VM's SCSI controllers (LSI Logic parallel and SAS, PVSCSI, BusLogic), in bus order. */
    private static final String SCSI_HOSTS = "grep -l -E 'mpt|pvscsi|BusLogic' /sys/class/scsi_host/host*/proc_name";
    /**
     * Writing "- - -" to a host's scan file asks the kernel to scan all channels, targets and LUNs
     * of that host.
     */
    private static final String RESCAN = "for h in /sys/class/scsi_host/host*/scan; do echo '- - -' > $h; done";
    /** host:channel:target:lun at the end of a SCSI device's sysfs path; the target is the unit on its controller */
    private static final Pattern HCTL = Pattern.compile("(\\d+):\\d+:(\\d+):\\d+$");
    /**
     * Takes the host number from grep's output paths, e.g. 2 from
     * /sys/class/scsi_host/host2/proc_name.
     */
    private static final Pattern HOST = Pattern.compile("/host(\\d+)/");
    /** major and minor of a system version such as "R2_0.5014.0" or "2.0.5014" */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\D+(\\d+)");
    /**
     * Pause between login attempts in checkCredentials.
     */
    private static final int RETRY_WAIT_MS = 5000;

    @Override
    public void checkCredentials(String ip, String user, String password, int retries) throws PluginServiceException {
        // Attempt i counts from 0, so retries = 2 allows up to three logins with two 5 s waits
        // between them; a negative retries stops after the first failure.
        for (int i = 0; ; i++) {
            try {
                new SshSession(ip, user, password).close();
                return;
            } catch (PluginServiceException e) {
                // a wrong password stays wrong
                if (i >= retries || e.getErrorCode() == ErrorCode.SSH_AUTHENTICATION_FAILURE) {
                    throw e;
                }
                log.warn("SSH login to " + ip + " failed, trying again: " + e.getMessage());
                try {
                    // The wait is not made after the last failed attempt, because that attempt
                    // throws first.
                    Thread.sleep(RETRY_WAIT_MS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up with the last login failure instead
                    // of trying again.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    @Override
    public void checkCredentials(String ip, String user, String password) throws PluginServiceException {
        // No retries: a single login attempt.
        checkCredentials(ip, user, password, 0);
    }

    @Override
    public void changeRootPassword(String ip, String user, String oldPassword, String newPassword) throws PluginServiceException {
        log.info("changing the root password of " + ip);
        try (SshSession ssh = new SshSession(ip, user, oldPassword)) {
            // The new password goes to chpasswd on standard input as "root:<password>", so it
            // never appears in the command line.
            ssh.exec("chpasswd", ("root:" + newPassword + "\n").getBytes(StandardCharsets.UTF_8),
                    ErrorCode.SSH_CANNOT_CHANGE_ROOT_PASSWORD);
        }
    }

    @Override
    public void importKey(String ip, String user, String password) throws PluginServiceException {
        try (SshSession ssh = new SshSession(ip, user, password)) {
            ssh.exec("rpm --import " + KEY_FILE, ErrorCode.SSH_CANNOT_IMPORT_SCALEIO_PUBLIC_KEY);
        }
    }

    @Override
    public void installJava(String ip, String user, String password) throws PluginServiceException {
        // A null version puts no version limit on the package: any "jre-<digit>..." file
        // qualifies.
        install(ip, user, password, JAVA_PACKAGE, null, null);
    }

    @Override
    public void installPackage(String ip, String user, String password, ScaleIORole role, String installParam,
            String mdmVersion) throws PluginServiceException {
        install(ip, user, password, packageOf(role), installParam, mdmVersion);
    }

    /** Installs the package from PACKAGES_DIR unless it is installed already. */
    private void install(String ip, String user, String password, String name, String installParam, String mdmVersion)
            throws PluginServiceException {
        try (SshSession ssh = new SshSession(ip, user, password)) {
            // rpm's list is read in the same session, so a package found there is left as it is,
            // whatever its version.
            if (installedPackages(ssh, ErrorCode.SSH_FAILED_TO_GET_INSTALLED_RPMS).contains(name)) {
                log.info(name + " is already installed on " + ip);
                return;
            }
            // the package must be of the system's major.minor version
            Matcher version = VERSION.matcher(mdmVersion == null ? "" : mdmVersion);
            // For "R2_0.5014.0" the pattern is name-2\.0[.-].*\.rpm, which accepts
            // name-2.0-5014.0.el7.x86_64.rpm; with a null or digitless version it is
            // name-\d.*\.rpm.
            String wanted = Pattern.quote(name) + "-"
                    + (version.find() ? version.group(1) + "\\." + version.group(2) + "[.-]" : "\\d") + ".*\\.rpm";
            String file = null;
            // Every name ls prints is tested and the last match in listing order wins.
            for (String f : ssh.exec("ls " + PACKAGES_DIR, ErrorCode.SSH_CANNOT_INSTALL_PACKAGE).split("\\s+")) {
                if (f.matches(wanted)) {
                    file = f;
                }
            }
            if (file == null) {
                // A missing package is reported as a version mismatch only when a version was
                // asked for.
                throw new PluginServiceException("no package " + name + " of version " + mdmVersion + " on " + ip,
                        mdmVersion == null ? ErrorCode.SSH_CANNOT_INSTALL_PACKAGE : ErrorCode.INCOMPATIBLE_MDM_AND_RPM_VERSIONS);
            }
            // installParam is NAME=value, handed to the package's install scripts in their environment
            String[] param = installParam == null ? new String[0] : installParam.split("=", 2);
            // "CONF=a b" becomes CONF='a b' before rpm; an installParam without "=" adds nothing
            // to the environment.
            String env = param.length == 2 ? param[0] + "=" + SshSession.quote(param[1]) + " " : "";
            log.info("installing " + file + " on " + ip);
            ssh.exec(env + "rpm -i " + PACKAGES_DIR + file, ErrorCode.SSH_CANNOT_INSTALL_PACKAGE);
        }
    }

    @Override
    public void uninstallPackage(String ip, String user, String password, ScaleIORole role) throws PluginServiceException {
        uninstall(ip, user, password, role, ErrorCode.SSH_CANNOT_UNINSTALL_PACKAGE);
    }

    @Override
    public void uninstallRpm(String ip, String user, String password, ScaleIORole role) throws PluginServiceException {
        uninstall(ip, user, password, role, ErrorCode.SSH_FAILED_UNINSTALL_RPM);
    }

    private void uninstall(String ip, String user, String password, ScaleIORole role, ErrorCode code)
            throws PluginServiceException {
        // uninstallPackage and uninstallRpm differ only in the error code they report.
        String name = packageOf(role);
        try (SshSession ssh = new SshSession(ip, user, password)) {
            // a package that is not there counts as removed, e.g. when a rollback runs again
            if (installedPackages(ssh, code).contains(name)) {
                log.info("uninstalling " + name + " from " + ip);
                // rpm -e takes the bare package name, as listed by installedPackages.
                ssh.exec("rpm -e " + name, code);
            }
        }
    }

    @Override
    public Set<String> getInstalledPackages(String ip, String user, String password) throws PluginServiceException {
        try (SshSession ssh = new SshSession(ip, user, password)) {
            return installedPackages(ssh, ErrorCode.SSH_CANNOT_RETRIEVE_INSTALLED_PACKAGES);
        }
    }

    private static Set<String> installedPackages(SshSession ssh, ErrorCode code) throws PluginServiceException {
        // Only the NAME tag is queried, so the set holds names without versions, sorted by
        // TreeSet.
        return new TreeSet<>(Arrays.asList(ssh.exec("rpm -qa --qf '%{NAME}\\n'", code).split("\\s+")));
    }

    /** The package that brings the role. */
    static String packageOf(ScaleIORole role) {
        // Both MDM roles share one package, so installing a secondary after a primary on the same
        // VM finds it installed already.
        switch (role) {
        case PRIMARY_MDM:
        case SECONDARY_MDM:
            return PACKAGE_PREFIX + "mdm";
        case INSTALLATION_MANAGER:
            return PACKAGE_PREFIX + "gateway";
        case ISCSI_TARGET:
            return PACKAGE_PREFIX + "iscsi";
        case CALL_HOME:
            return PACKAGE_PREFIX + "callhome";
        default:
            // Any other role maps to its enum name in lower case, e.g. LIA gives EMC-ScaleIO-lia.
            return PACKAGE_PREFIX + role.name().toLowerCase();
        }
    }

    @Override
    public void addPrimaryMdm(String mdmPassword, List<String> mgmtIps, String user, String password, List<String> dataIps)
            throws PluginServiceException {
        // Only the first management IP is logged in to; an empty list fails here with
        // IndexOutOfBoundsException before any connection.
        log.info("creating the cluster on " + mgmtIps.get(0));
        try (SshSession ssh = new SshSession(mgmtIps.get(0), user, password)) {
            // Management and data IPs go to create_cluster comma-joined, in the order given.
            ssh.exec(MDM_CLI + " create_cluster --mgmt_ips " + String.join(",", mgmtIps) + " --data_ips "
                    + String.join(",", dataIps), ErrorCode.SSH_ADD_PRIMARY_MDM_FAILED);
            // Log in with the initial password; set_password then runs under that CLI session.
            ssh.exec(MDM_CLI + " login --username admin --password " + SshSession.quote(INITIAL_MDM_PASSWORD),
                    ErrorCode.SSH_INITIAL_SIO_LOGIN_FAILED);
            // The passwords are single-quoted so the remote shell passes each as one word.
            ssh.exec(MDM_CLI + " set_password --old_password " + SshSession.quote(INITIAL_MDM_PASSWORD)
                    + " --new_password " + SshSession.quote(mdmPassword), ErrorCode.SSH_INITIAL_SIO_ADMIN_CREDS_CHANGE_FAILED);
        }
    }

    @Override
    public void setInstallIdOnLia(String ip, String user, String password, Long installId) throws PluginServiceException {
        try (SshSession ssh = new SshSession(ip, user, password)) {
            // A null installId is written as INSTALL_ID=null, since String.valueOf is applied to
            // the Long; both failure kinds report the same code.
            configure(ssh, ScaleIORole.LIA, values("INSTALL_ID", String.valueOf(installId)),
                    ErrorCode.SSH_CANNOT_SET_INSTALL_ID_ON_LIA, ErrorCode.SSH_CANNOT_SET_INSTALL_ID_ON_LIA);
        }
    }

    @Override
    public void setImConfigParams(String ip, String user, String password, String liaToken, String imPassword,
            String[] mdmIps) throws PluginServiceException {
        // written before the package is installed, which reads it
        try (SshSession ssh = new SshSession(ip, user, password)) {
            // Values are written in the order listed; a null token or password becomes an empty
            // value.
            configure(ssh, ScaleIORole.INSTALLATION_MANAGER, values("MDM_IPS", String.join(",", mdmIps), "LIA_TOKEN",
                    liaToken, "ADMIN_PASSWORD", imPassword), ErrorCode.SSH_CANNOT_SET_IM_PARAMS, null);
        }
    }

    @Override
    public void updateImInfo(String imIp, String user, String password, List<String> sdcsToIgnore) throws PluginServiceException {
        try (SshSession ssh = new SshSession(imIp, user, password)) {
            // The whole ignore list is replaced each time; an empty list writes IGNORED_SDC_IPS=
            // with nothing after it. The gateway service is then restarted so it reads the new
            // list.
            configure(ssh, ScaleIORole.INSTALLATION_MANAGER, values("IGNORED_SDC_IPS", String.join(",", sdcsToIgnore)),
                    ErrorCode.SSH_CANNOT_UPDATE_IP_IGNORE_LIST_IN_IM, ErrorCode.SSH_CANNOT_RESTART_GATEWAY_SERVICE);
        }
    }

    @Override
    public void configureCallHome(CallHomeConfigurationTask task, List<String> mdmIps, String user, String password)
            throws PluginServiceException {
        // Built once and written unchanged to every MDM; null fields become empty values, while
        // port and TLS flag become text through String.valueOf.
        Map<String, String> values = values("SMTP_HOST", task.getSmtpHostname(), "SMTP_PORT",
                String.valueOf(task.getSmtpPort()), "SMTP_TLS", String.valueOf(task.isUseTls()), "SMTP_USER",
                task.getSmtpUsername(), "SMTP_PASSWORD", task.getSmtpDecryptedPassword(), "MDM_USER",
                task.getMdmUsername(), "MDM_PASSWORD", task.getMdmDecryptedPassword(), "EMAIL_FROM", task.getEmailFrom(),
                "EMAIL_TO", task.getEmailTo(), "CUSTOMER", task.getCustomerName(), "SEVERITY", task.getSeverity());
        // the call-home package runs beside each MDM
        for (String ip : mdmIps) {
            // Each MDM gets its own session; a failure on one stops the loop, leaving the earlier
            // ones already configured.
            try (SshSession ssh = new SshSession(ip, user, password)) {
                configure(ssh, ScaleIORole.CALL_HOME, values, ErrorCode.SSH_CANNOT_CONFIGURE_CALL_HOME,
                        ErrorCode.SSH_CANNOT_CONFIGURE_CALL_HOME);
            }
        }
    }

    private static Map<String, String> values(String... keysAndValues) {
        Map<String, String> values = new LinkedHashMap<>();
        // Arguments are taken as key, value pairs; the map keeps their order for the written file,
        // and a later duplicate key replaces an earlier value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Null values are stored as empty strings so the file gets KEY= rather than KEY=null.
            values.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Sets these keys in the role's settings file, keeping its other lines, then restarts its service
     * unless restartCode is null.
     */
    private static void configure(SshSession ssh, ScaleIORole role, Map<String, String> values, ErrorCode code,
            ErrorCode restartCode) throws PluginServiceException {
        String name = packageOf(role);
        String old;
        try {
            // cat exits non-zero when the file is absent, and the catch below treats that as an
            // empty file.
            old = ssh.exec("cat " + CONF_DIR + name, code);
        } catch (PluginServiceException e) {
            // not written yet
            old = "";
        }
        StringBuilder conf = new StringBuilder();
        for (String line : old.split("\n")) {
            // With an old file "A=1\nB=2" and values {B=3}, line A=1 is kept and B=2 dropped,
            // giving "A=1\nB=3\n"; blank lines are dropped too.
            if (!line.isEmpty() && !values.containsKey(line.split("=", 2)[0])) {
                conf.append(line).append('\n');
            }
        }
        // New keys come after all kept lines, in the map's insertion order.
        for (Map.Entry<String, String> value : values.entrySet()) {
            conf.append(value.getKey()).append('=').append(value.getValue()).append('\n');
        }
        // The text is sent on cat's standard input, replacing the file's whole content.
        ssh.exec("cat > " + CONF_DIR + name, conf.toString().getBytes(StandardCharsets.UTF_8), code);
        if (restartCode != null) {
            // Restart only after the file is written, so the service starts with the new values.
            ssh.exec("service " + name + " restart", restartCode);
        }
    }

    @Override
    public List<String> getAvailableOsDevices(String ip, String user, String password) throws PluginServiceException {
        try (SshSession ssh = new SshSession(ip, user, password)) {
            // disks just added to the VM show only after a rescan
            ssh.exec(RESCAN, ErrorCode.SSH_RESCAN_FAILED);
            List<String> disks = new ArrayList<>();
            Set<String> inUse = new HashSet<>();
            // NAME TYPE PKNAME: partitions and volumes name the disk they are on
            for (String line : ssh.exec("lsblk -nlpo NAME,TYPE,PKNAME", ErrorCode.SSH_CANNOT_RETRIEVE_AVAILABLE_OS_DEVICES)
                    .split("\n")) {
                String[] fields = line.trim().split("\\s+");
                // Only whole disks are candidates; partitions, LVM volumes and other types are
                // skipped.
                if (fields.length > 1 && fields[1].equals("disk")) {
                    disks.add(fields[0]);
                }
                // A third field is the parent device, so a disk with a partition or volume on it
                // lands in inUse.
                if (fields.length > 2) {
                    inUse.add(fields[2]);
                }
            }
            // Removes each disk that is named as a parent, e.g. /dev/sda holding /dev/sda1,
            // keeping only disks with nothing on them.
            disks.removeAll(inUse);
            return disks;
        }
    }

    @Override
    public AbstractMap.SimpleEntry<Integer, Integer> getDevBusSlot(String ip, String user, String password, String devPath)
            throws PluginServiceException {
        // The single entry may be null when the device is not on one of the matched controllers.
        return getDevBusSlots(ip, user, password, Collections.singletonList(devPath)).get(0);
    }

    /** The bus of a device is the place of its SCSI host among the SCSI controllers' hosts; null if not found. */
    @Override
    public ArrayList<AbstractMap.SimpleEntry<Integer, Integer>> getDevBusSlots(String ip, String user, String password,
            List<String> devPaths) throws PluginServiceException {
        try (SshSession ssh = new SshSession(ip, user, password)) {
            List<Integer> hosts = new ArrayList<>();
            // Host numbers are parsed from every path grep printed; a failing grep raises
            // SSH_CANNOT_GET_ALL_SCSI_HOSTS.
            Matcher host = HOST.matcher(ssh.exec(SCSI_HOSTS, ErrorCode.SSH_CANNOT_GET_ALL_SCSI_HOSTS));
            while (host.find()) {
                hosts.add(Integer.parseInt(host.group(1)));
            }
            // Sorting numerically makes the index the bus: hosts 0, 2 and 3 give buses 0, 1 and 2.
            Collections.sort(hosts);
            ArrayList<AbstractMap.SimpleEntry<Integer, Integer>> busSlots = new ArrayList<>();
            for (String devPath : devPaths) {
                // e.g. /sys/devices/pci0000:00/0000:00:10.0/host2/target2:0:1/2:0:1:0
                Matcher hctl = HCTL.matcher(ssh.exec("readlink -f /sys/block/" + devPath.replaceFirst(".*/", "")
                        + "/device", ErrorCode.SSH_CANNOT_INQ_BUS_SLOT));
                // With hosts [0, 2, 3] and a link ending 2:0:1:0, host 2 is at index 1, so bus 1
                // and unit 1.
                int bus = hctl.find() ? hosts.indexOf(Integer.parseInt(hctl.group(1))) : -1;
                // A device whose link has no HCTL ending or whose host is not a matched controller
                // gets a null entry, keeping positions aligned with devPaths.
                busSlots.add(bus < 0 ? null : new AbstractMap.SimpleEntry<>(bus, Integer.parseInt(hctl.group(2))));
            }
            return busSlots;
        }
    }

    @Override
    public String runGeneralCommand(String ip, String user, String password, String command) throws PluginServiceException {
        try (SshSession ssh = new SshSession(ip, user, password)) {
            // The output comes back trimmed; a non-zero exit status throws with
            // SSH_COMMAND_EXECUTION_FAILED.
            return ssh.exec(command, ErrorCode.SSH_COMMAND_EXECUTION_FAILED);
        }
    }
}
