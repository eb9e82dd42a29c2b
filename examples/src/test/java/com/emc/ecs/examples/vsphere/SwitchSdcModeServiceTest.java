package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.emc.ecs.stubs.mdm.MdmStandIn;
import com.emc.ecs.stubs.ssh.SshStandIn;
import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.SdcDetails;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcDeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcModeTask;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcProcessStatus;
import com.emc.ecs.vSpherePlugin.dataAdapters.client.ClientDataAdapter;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.InstallWizardService;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.SdcModeSwitcher;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.SwitchSdcModeServiceImpl;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.model.SwitchSdcDeployment;

/**
 * Switching the SDC of an ESX host from its storage VM to the driver on the host, through the plug-in's
 * switchSdcModeService. DC0_C0_H1 is registered under its IP 127.0.0.2, where an SSH stand-in plays its
 * shell (the driver's VIB installed); its storage VM DC0_C0_RP0_VM0 is the SDC sdc1 at 127.0.0.1, another
 * SSH stand-in, and the target of the host's software iSCSI adapter; vol1 and vol2 are mapped to the
 * host's initiator and to sdc1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SwitchSdcModeServiceTest {
    /**
     * This vCenter name is passed to the service calls and also matches the SDC's address.
     */
    private static final String VCENTER = "127.0.0.1";
    /**
     * Declared to the MDM as DC0_C0_H1's initiator, and used when each volume is mapped to that
     * initiator.
     */
    private static final String IQN = "iqn.1998-01.com.vmware:dc0-c0-h1";

    private static MdmStandIn mdm;
    private static SshStandIn svm;
    private static SshStandIn esx;
    private static Process vcsim;
    private static GenericXmlApplicationContext plugin;
    private static String cluster;
    private static String vib;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The binary's path is taken from the system property vcsim; otherwise the relative stubs
        // path is used.
        File binary = new File(System.getProperty("vcsim", "../stubs/vcsim/vcsim"));
        // Failing here in @BeforeAll skips every test, and leaves vcsim null for stop().
        assumeTrue(binary.canExecute(), "stubs/vcsim is not built (see README)");
        mdm = new MdmStandIn(0, Files.write(dir.resolve("mdm.conf"), List.of("user admin Admin123 ADMIN false",
                "system demo-system", "pd pd1", "pool pd1 pool1 10", "vol pool1 vol1 8 THIN", "vol pool1 vol2 8 THIN",
                "sdc sdc1 127.0.0.1", "ini DC0_C0_H1 " + IQN)), 100);
        svm = new SshStandIn(0, List.of("user root admin", "package EMC-ScaleIO-sdc", "package EMC-ScaleIO-iscsi"));
        esx = new SshStandIn(svm.getPort(), List.of("user root admin", "vib scini 2.0-5014", "ip 127.0.0.2", "mdm " + mdm.getPort()));
        // These properties are set before PluginHost.load, so the context picks them up when it is
        // built.
        System.setProperty(MdmServiceImpl.PORT_PROPERTY, String.valueOf(mdm.getPort()));
        System.setProperty("ssh.port", String.valueOf(svm.getPort()));
        System.setProperty(PersistenceServiceImpl.DIR_PROPERTY, dir.toString());
        vib = Files.writeString(dir.resolve("sdc-2.0.vib"), "scini 2.0-5014").toString();
        // vcsim's error output is discarded; only its standard output is read.
        vcsim = new ProcessBuilder(binary.getPath(), "-host", "DC0_C0_H1=root:admin@127.0.0.2:" + esx.getPort(),
                "-iscsi", "DC0_C0_H1=127.0.0.1", "-vm", "DC0_C0_RP0_VM0=127.0.0.1,ScaleIO VM: sdc1", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // readLine blocks until vcsim prints its first line, which is the URL the plug-in connects
        // to.
        String url = new BufferedReader(new InputStreamReader(vcsim.getInputStream())).readLine();
        plugin = PluginHost.load(url, "user", "pass");
        // The credentials are posted as JSON, and the result's event data, read as a string, is
        // the cluster id used by every later call.
        cluster = call("installWizardService", "registerMdmCluster",
                "{\"ip\":\"127.0.0.1\",\"username\":\"admin\",\"password\":\"Admin123\"}").getEventData().toString();
        MdmCmdService commands = bean("remoteMdmCmdService", MdmCmdService.class);
        // Each volume is mapped both to the host's iSCSI initiator and to sdc1, the starting state
        // that the switch moves away from.
        for (Volume volume : bean("mdmService", MdmService.class).getAllVolumes()) {
            commands.mapVolumeToScsiInitiator(Long.valueOf(cluster), volume.getId(), IQN, null);
            commands.mapVolumeToSdc(Long.valueOf(cluster), volume.getId(), Set.of("127.0.0.1"));
        }
        assertEquals(ErrorCode.SUCCESS, call("sdsDeviceCmdService", "checkCredentials", "127.0.0.1", "root", "admin").getErrorCode());
    }

    @AfterAll
    static void stop() throws Exception {
        // A null vcsim means start() was skipped before anything ran, so there is nothing to stop.
        if (vcsim != null) {
            plugin.getBean("mdmService", MdmService.class).disconnectFromCluster(Long.valueOf(cluster));
            plugin.close();
            // Closing vcsim's input comes before a wait of up to 10 s for the process to end.
            vcsim.getOutputStream().close();
            vcsim.waitFor(10, TimeUnit.SECONDS);
            mdm.close();
            svm.close();
            esx.close();
        }
    }

    private static List<String> query(String adapter, String... query) throws Exception {
        // The printed result's first line is dropped, and the data rows are kept.
        List<String> lines = List.of(PluginHost.print(PluginHost.call(plugin, adapter, "getData", query)).split("\n"));
        return lines.subList(1, lines.size());
    }

    private static <T> T bean(String name, Class<T> type) {
        return plugin.getBean(name, type);
    }

    /**
     * Calls go by bean and method name with string arguments, and the result is cast to
     * CommandResult.
     */
    private static CommandResult call(String bean, String method, String... args) throws Exception {
        return (CommandResult) PluginHost.call(plugin, bean, method, args);
    }

    /** Starts a switch of DC0_C0_H1 with the root password, resumes it after its LUN comparison pause and waits for its end. */
    private static SwitchSdcDeploymentConfig switchWith(String password) throws Exception {
        assertEquals(ErrorCode.SUCCESS, call("switchSdcModeService", "startSwitchModeProcess", "[]",
                "[{\"name\":\"127.0.0.2\",\"ips\":[\"127.0.0.2\"],\"password\":\"" + password + "\",\"svmIp\":\"127.0.0.1\",\"esxVersion\":\"6.5.0\"}]",
                VCENTER, cluster, vib, vib, "false").getErrorCode());
        SwitchSdcDeploymentConfig status;
        do {
            Thread.sleep(200);
            status = (SwitchSdcDeploymentConfig) call("switchSdcModeService", "getStatus").getEventData();
            // Paused is handled on whichever poll observes it, and polling then continues.
            if (status.getStatus().equals("Paused")) {
                // the host compares LUN numbers: the user confirms that the switch turns that off
                assertEquals(ErrorCode.SUCCESS, call("switchSdcModeService", "resumeProcess").getErrorCode());
            }
        } while (!status.getStatus().equals("Failed") && !status.getStatus().equals("NotStarted"));
        // The loop ends on Failed, or on NotStarted, which is the state a finished switch reads
        // as.
        return status;
    }

    private static List<String> taskStates(SwitchSdcDeploymentConfig status) {
        List<String> states = new ArrayList<>();
        // Tasks are keyed by the SDC's IP, here sdc1's 127.0.0.1.
        for (SwitchSdcModeTask task : status.getSdcToTasksMap().get("127.0.0.1")) {
            // Each state reads "type status" plus the error code if there is one, for example
            // "ConfigureVibAndCheckAdapter FAILED SSH_AUTHENTICATION_FAILURE".
            states.add(task.getTaskType() + " " + task.getTaskStatus() + (task.getErrorCode() == null ? "" : " " + task.getErrorCode()));
        }
        return states;
    }

    @Test
    @Order(1)
    void aSwitchWithAWrongEsxPasswordFailsAndIsAborted() throws Exception {
        SwitchSdcDeploymentConfig status = switchWith("wrong");
        assertEquals("Failed", status.getStatus());
        // Only the first three tasks are checked; the host's SSH login fails at the second task,
        // and the third never starts.
        assertEquals(List.of("GetSvmInformation SUCCEEDED", "ConfigureVibAndCheckAdapter FAILED SSH_AUTHENTICATION_FAILURE",
                "DisableLunComparison NOT_STARTED"), taskStates(status).subList(0, 3));
        // While the failed process is kept, preparing another switch is refused.
        assertEquals(ErrorCode.SWITCH_SDC_MODE_ALREADY_RUNNING, call("switchSdcModeService", "getObjects", "[]", cluster).getErrorCode());
        // The abort returns the status to NotStarted, which the second ordered test needs in order
        // to start.
        assertEquals(ErrorCode.SUCCESS, call("switchSdcModeService", "abortProcess").getErrorCode());
        assertEquals("NotStarted", ((SwitchSdcDeploymentConfig) call("switchSdcModeService", "getStatus").getEventData()).getStatus());
    }

    @Test
    @Order(2)
    void switchesAHostFromItsStorageVmToTheDriverOnTheHost() throws Exception {
        SwitchSdcDeploymentConfig status = switchWith("admin");
        assertEquals("NotStarted", status.getStatus());
        assertEquals("SUCCEEDED", status.getGeneralPreEsxTasks().get(0).getTaskStatus());
        // All fifteen tasks must have succeeded, in exactly this order.
        assertEquals(List.of("GetSvmInformation", "ConfigureVibAndCheckAdapter", "DisableLunComparison",
                "MapVolumesToNewSdcAndRescanAdapters", "CheckNewPathForVolumes", "SetVolumesPathToEsxSdc",
                "RemoveVolumesFromEsxScsiInitiator", "RemoveScsiInitiatorFromMdm", "RemoveScsiTargetIpsOfSdcsFromEsx",
                "ReplaceScsiTargetsToEsxesThatWillLoseCurrentSdc", "MapOriginalSvmVolumesToNewSvms", "UnmapVolumesFromSvm",
                "UninstallOrDeleteSvm", "RescanStorageAdaptersForEsxesAffected", "RefreshGraphAfterRemovingSvm").stream()
                .map(task -> task + " SUCCEEDED").toList(), taskStates(status));
        assertEquals(ErrorCode.SUCCESS, call("switchSdcModeService", "finishProcess").getErrorCode());
        // the driver on the host is the only client left, on that host, with the volumes
        List<String> clients = query("clientDataAdapter", "ecs:Client", "properties=name,esxName");
        assertEquals(List.of("ESX-127.0.0.2"), PluginStandIns.values("name", clients));
        assertEquals(List.of("127.0.0.2"), PluginStandIns.values("esxName", clients));
        // The client's id is the first column, up to the first double space, and is reused as the
        // uri for its volume relation.
        String client = clients.get(0).substring(0, clients.get(0).indexOf("  "));
        assertEquals(List.of("vol1", "vol2"), PluginStandIns.values("name",
                query("volumeDataAdapter", "ecs:Volume", "uri=" + client, "relation=volume", "properties=name", "order=name")));
    }

    @Test
    void theInitialStageEndsWithAParallelismLimitOfOne() throws Exception {
        // Without @Order, this test runs after the two ordered tests under JUnit's default order.
        SwitchSdcDeployment deployment = new SwitchSdcDeployment();
        deployment.setSdcDetailsList(List.of(new SdcDetails("DC0_C0_H0", null, "root", "admin", "6.5.0")));
        // The last argument, 1, is the parallelism limit; DC0_C0_H0 is a host other than the one
        // switched above.
        SdcModeSwitcher switcher = new SdcModeSwitcher(List.of("127.0.0.1"), List.of(), bean("mdmService", MdmService.class),
                bean("vmwareService", IVMwareService.class), Long.valueOf(cluster), deployment,
                bean("persistenceService", PersistenceService.class), bean("esxSshService", EsxSshService.class),
                bean("remoteMdmCmdService", MdmCmdService.class), bean("sshService", SshService.class),
                bean("installWizardService", InstallWizardService.class).connectToVCenter(VCENTER), 1);
        // The general and per-host tasks are created first, and the status is stored, before any
        // task runs.
        switcher.createGeneralPreEsxTasks();
        switcher.createEsxTasksMap();
        bean("persistenceService", PersistenceService.class).storeSwitchSdcModeConfig(switcher.getStatus());
        // its two tasks waited for threads of their own pool, holding its only one
        assertEquals(SwitchSdcProcessStatus.Running, assertTimeoutPreemptively(Duration.ofSeconds(30), switcher::runNextTask));
        assertEquals("SUCCEEDED", switcher.getStatus().getGeneralPreEsxTasks().get(0).getTaskStatus());
    }

    @Test
    void abortingWithoutAProcessIsRefused() {
        SwitchSdcModeServiceImpl service = new SwitchSdcModeServiceImpl(bean("remoteMdmCmdService", MdmCmdService.class),
                bean("persistenceService", PersistenceService.class), bean("mdmService", MdmService.class),
                bean("sshService", SshService.class), bean("installWizardService", InstallWizardService.class),
                bean("esxSshService", EsxSshService.class), bean("vmwareService", IVMwareService.class),
                bean("clientDataAdapter", ClientDataAdapter.class));
        // A newly built service has no process, so the abort is refused with the paused-process
        // code.
        assertEquals(ErrorCode.DEPLOYMENT_PROCESS_NEEDS_TO_BE_PAUSED, service.abortProcess().getErrorCode());
    }
}
