/*
 * Runs one full deployment and rollback through installWizardService on its own set of servers,
 * separate from PluginStandIns, and checks the plug-in version that the vCenter extension reports.
 * Setup starts the MDM and SSH servers on free ports and hands their ports and a temp persistence
 * directory to the plug-in through system properties. It then launches the vCenter simulator,
 * reads its URL from the first output line and only then loads the plug-in context. The deployment
 * test picks a template and the host's first disk, starts the deployment from a JSON description,
 * and polls getDeploymentState until the wanted state. It then checks the outcome through
 * data-adapter queries, the vCenter inventory and the SSH state.
 */
package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.emc.ecs.stubs.mdm.MdmStandIn;
import com.emc.ecs.stubs.ssh.SshStandIn;
import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Template;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentStateForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.EsxForView;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.PluginInfo;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.DeploymentProcessStatus;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;

/**
 * The deployment wizard, as PluginHost drives it, on the stand-ins: a storage VM with the MDM and an SDS
 * cloned on DC0_C0_H2, not the template's host (its device a VMDK on a new datastore of the host's disk),
 * and the SDC driver, whose VIB is on the ESX already, configured on DC0_C0_H1; then rolled back. The SSH
 * stand-in of stubs/ssh/ssh.conf plays the storage VM and both ESX hosts (127.0.0.1); the MDM stand-in
 * plays the cluster the deployment creates over SSH, so it starts with the admin password the deployment
 * sets. The plug-in's extension is registered with the vCenter stand-in in version 2.0.5014.
 */
class InstallWizardServiceTest {
    /**
     * vCenter identifier passed to the wizard calls; the simulator runs on loopback.
     */
    private static final String VCENTER = "127.0.0.1";
    /**
     * JSON array of host names for getNetworks.
     */
    private static final String HOSTS = "[\"DC0_C0_H2\",\"DC0_C0_H1\"]";

    private static MdmStandIn mdm;
    private static SshStandIn ssh;
    private static Process vcsim;
    private static String url;
    private static GenericXmlApplicationContext plugin;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The simulator binary path can be overridden with the vcsim system property; without an
        // executable, assumeTrue skips the class instead of failing it.
        File binary = new File(System.getProperty("vcsim", "../stubs/vcsim/vcsim"));
        assumeTrue(binary.canExecute(), "stubs/vcsim is not built (see README)");
        // Port 0 lets the MDM bind a free port; its only user is admin with the password that the
        // deployment JSON sets as clusterPassword.
        mdm = new MdmStandIn(0, Files.write(dir.resolve("mdm.conf"), List.of("user admin Cluster1! ADMIN false")), 100);
        // Read relative to the working directory, so the tests expect to run from the examples
        // module.
        ssh = new SshStandIn(0, Files.readAllLines(Paths.get("../stubs/ssh/ssh.conf")));
        // The VIB is present before deployment, so the SDC step on DC0_C0_H1 only has to configure
        // the driver.
        ssh.state.vibs.put("scini", "2.0-5014");
        // The ports are known only after the servers bind, and they must be set before
        // PluginHost.load creates the context.
        System.setProperty(MdmServiceImpl.PORT_PROPERTY, String.valueOf(mdm.getPort()));
        System.setProperty("ssh.port", String.valueOf(ssh.getPort()));
        System.setProperty(PersistenceServiceImpl.DIR_PROPERTY, dir.toString());
        // The extension key and version given here are what getPluginVersion later reports; the
        // simulator's stderr is discarded.
        vcsim = new ProcessBuilder(binary.getPath(), "-extension", "com.emc.s3g.scaleio.vSpherePlugin=2.0.5014", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the simulator prints its first line, which is taken as its SDK URL.
        url = new BufferedReader(new InputStreamReader(vcsim.getInputStream())).readLine();
        plugin = PluginHost.load(url, "user", "pass");
    }

    @AfterAll
    static void stop() throws Exception {
        // A null vcsim means the assumption skipped setup and nothing was started.
        if (vcsim != null) {
            plugin.close();
            // Closes the simulator's standard input, then waits up to ten seconds for the process
            // to end.
            vcsim.getOutputStream().close();
            vcsim.waitFor(10, TimeUnit.SECONDS);
            mdm.close();
            ssh.close();
        }
    }

    @Test
    void deploysAClusterOnTwoHostsAndRollsItBack() throws Exception {
        // Uses the first template listed for the vCenter.
        String template = ((List<Template>) call("getAllTemplates", VCENTER).getEventData()).get(0).getId();
        assertEquals(List.of("VM Network"), call("getNetworks", VCENTER, HOSTS).getEventData());
        // The string null is passed as the third argument as is; the first device of DC0_C0_H2
        // becomes the disk for the VMDK.
        EsxForView host = ((List<EsxForView>) call("getDevicesForHosts", VCENTER, "[\"DC0_C0_H2\"]", "null").getEventData()).get(0);
        String disk = host.getDevices().get(0).getName();
        // DC0_C0_H2 gets the MDM1 and SDS roles, a storage-VM address and 2048 MB, while DC0_C0_H1
        // gets only SDC in ESX mode over SSH. The new domain pd1 holds pool sp1, which takes the
        // chosen disk as a new VMDK.
        assertEquals(ErrorCode.SUCCESS, call("startDeploymentProcess", """
                {"chosenVCenter":"127.0.0.1","ovaTemplateIDs":["%s"],"passwordForSVM":"admin","mgmtNetworkLabel":"VM Network",
                 "liaToken":"Lia1token","vCenterUsername":"user","vCenterPassword":"pass","disableLunNumberComparison":false,
                 "scaleIOClusterObject":{"isNewCluster":true,"clusterName":"new-system","clusterPassword":"Cluster1!"},
                 "listOfESXs":[{"name":"DC0_C0_H2","rolesArray":["MDM1","SDS"],"protectionDoamin":"pd1","svmMgmtIp":"127.0.0.1",
                                "svmMgmtMask":"255.0.0.0","svmMemoryInMb":2048},
                               {"name":"DC0_C0_H1","rolesArray":["SDC"],"isEsxMode":true,"esxIps":["127.0.0.1"],"esxPassword":"admin"}],
                 "listOfNewProtectionDomains":[{"pdName":"pd1"}],"listOfNewStoragePools":[{"spName":"sp1","pdName":"pd1"}],
                 "listOfDevices":[{"esxName":"DC0_C0_H2","deviceName":"%s","storagePool":"sp1","addToScaleIO":true,"createVmdk":true}]}
                """.formatted(template, disk)).getErrorCode());

        // await returns the last state it saw, so on timeout the failure shows where the
        // deployment stopped.
        assertEquals("SUCCESSFULLY_FINISHED", await("SUCCESSFULLY_FINISHED"));
        DeploymentProcessStatus status = (DeploymentProcessStatus) call("getDeploymentStatus").getEventData();
        // All 14 tasks completed and none failed.
        assertEquals(List.of(14, 14, 0), List.of(status.getTotalTasks(), status.getCompletedTasks(), status.getFailedTasks()));
        assertTrue(call("getDeploymentLogs").getEventData().toString().contains("SUCCEEDED: Deploy SVM"));
        // Each query line carries an object's URI and its properties; values picks the named
        // property out of each line.
        assertEquals(List.of("new-system"), PluginStandIns.values("name", query("mdmDataAdapter", "ecs:Mdm", "properties=name")));
        assertEquals(List.of("sp1"), PluginStandIns.values("name", query("storagePoolDataAdapter", "ecs:StoragePool", "properties=name")));
        assertEquals(List.of("DC0_C0_H2"), PluginStandIns.values("esxName", query("serverDataAdapter", "ecs:Server", "properties=esxName")));
        assertEquals(List.of("/dev/sdc"), PluginStandIns.values("currentPath", query("sdsDeviceDataAdapter", "ecs:SdsDevice", "properties=currentPath")));
        // The driver's module parameters carry the new system's id, matched with surrounding
        // blanks so a longer id cannot match.
        assertTrue(ssh.state.moduleParams.get("scini").contains(" system_id=1000 "));

        // The vCenter login and the three true flags are passed to startRollback as given.
        assertEquals(ErrorCode.SUCCESS, call("startRollback", "user", "pass", "true", "true", "true").getErrorCode());
        assertEquals("FINISHED_ROLLBACK", await("FINISHED_ROLLBACK"));
        ServiceInstance vCenter = new ServiceInstance(new URL(url), "user", "pass", true);
        // The storage VM and the datastore created for its VMDK must both be gone;
        // searchManagedEntity returns null when nothing matches.
        assertNull(new InventoryNavigator(vCenter.getRootFolder()).searchManagedEntity("VirtualMachine", "ScaleIO-127.0.0.1"));
        assertNull(new InventoryNavigator(vCenter.getRootFolder()).searchManagedEntity("Datastore", "DC0_C0_H2-ScaleIO_DS-1"));
        // Rollback leaves the driver's module parameters empty.
        assertEquals("", ssh.state.moduleParams.get("scini"));
        assertEquals(List.of(), call("getAllMdmClsuters").getEventData());
        // Once finished, the wizard reports that no deployment exists.
        assertEquals(ErrorCode.SUCCESS, call("finishDeployment").getErrorCode());
        assertEquals("NO_DEPLOYMENT_EXIST", await("NO_DEPLOYMENT_EXIST"));
    }

    @Test
    void getPluginVersion() throws Exception {
        CommandResult version = call("getPluginVersion");
        assertEquals(ErrorCode.SUCCESS, version.getErrorCode());
        assertEquals("2.0.5014", ((PluginInfo) version.getEventData()).getPluginVersion());
    }

    /**
     * Invokes an installWizardService method by name with string arguments through PluginHost.
     */
    private static CommandResult call(String method, String... args) throws Exception {
        return (CommandResult) PluginHost.call(plugin, "installWizardService", method, args);
    }

    private static List<String> query(String adapter, String... query) throws Exception {
        // The first printed line is dropped; the rest hold one object each.
        List<String> lines = List.of(PluginHost.print(PluginHost.call(plugin, adapter, "getData", query)).split("\n"));
        return lines.subList(1, lines.size());
    }

    /** The deployment state once it is the one expected, or after three minutes. */
    private static String await(String expected) throws Exception {
        // Deadline in milliseconds; the condition reads the state before it checks the clock, so
        // the state is read at least once.
        long end = System.currentTimeMillis() + 180_000;
        String state;
        while (!(state = ((DeploymentStateForView) call("getDeploymentState").getEventData()).getDeploymentState()).equals(expected)
                && System.currentTimeMillis() < end) {
            // Polls once a second.
            Thread.sleep(1000);
        }
        return state;
    }
}
