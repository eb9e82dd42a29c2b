package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.SdcDetails;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcDeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcModeTask;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcProcessStatus;
import com.emc.ecs.vSpherePlugin.dataAdapters.client.ClientDataAdapter;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.InstallWizardService;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.SdcModeSwitcher;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.SwitchSdcModeServiceImpl;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.model.SwitchSdcDeployment;

/**
 * Switching the SDC of an ESX host without a storage VM to the driver of the file chosen, through the
 * plug-in's switchSdcModeService.
 */
class SwitchSdcModeServiceTest extends PluginStandIns {

    @Test
    void aSwitchRunsToItsFinalStatusAndIsAborted(@TempDir Path vibs) throws Exception {
        String vib = Files.writeString(vibs.resolve("sdc-2.0.vib"), "scini 2.0-5014").toString();
        System.setProperty("vib.dir", vibs.toString());
        assertEquals(List.of(vib), call("switchSdcModeService", "getVibsList").getEventData());
        assertEquals(ErrorCode.SUCCESS, call("switchSdcModeService", "startSwitchModeProcess", "[]",
                "[{\"name\":\"DC0_C0_H0\",\"ips\":[\"127.0.0.1\"],\"password\":\"admin\",\"esxVersion\":\"6.5.0\"}]",
                VCENTER, cluster, vib, vib, "false").getErrorCode());
        assertEquals(ErrorCode.SWITCH_SDC_MODE_ALREADY_RUNNING, call("switchSdcModeService", "getObjects", "[]", cluster).getErrorCode());
        SwitchSdcDeploymentConfig status;
        do {
            Thread.sleep(200);
            status = (SwitchSdcDeploymentConfig) call("switchSdcModeService", "getStatus").getEventData();
        } while (status.getStatus().equals("Running"));

        assertEquals("Failed", status.getStatus());
        assertEquals("SUCCEEDED", status.getGeneralPreEsxTasks().get(0).getTaskStatus());
        SwitchSdcModeTask configure = status.getSdcToTasksMap().get("DC0_C0_H0").get(0);
        // the switch reaches the ESX host over SSH by its vCenter name, which no name service here knows
        assertEquals(List.of("ConfigureVibAndCheckAdapter", "FAILED", "SSH_CONNECTION_FAILED"),
                List.of(configure.getTaskType(), configure.getTaskStatus(), configure.getErrorCode()));
        assertEquals(ErrorCode.SUCCESS, call("switchSdcModeService", "abortProcess").getErrorCode());
        assertEquals("NotStarted", ((SwitchSdcDeploymentConfig) call("switchSdcModeService", "getStatus").getEventData()).getStatus());
        assertEquals(ErrorCode.SUCCESS, call("switchSdcModeService", "getObjects", "[]", cluster).getErrorCode());
    }

    @Test
    void theInitialStageEndsWithAParallelismLimitOfOne() throws Exception {
        SwitchSdcDeployment deployment = new SwitchSdcDeployment();
        deployment.setSdcDetailsList(List.of(new SdcDetails("DC0_C0_H0", null, "root", "admin", "6.5.0")));
        SdcModeSwitcher switcher = new SdcModeSwitcher(List.of("127.0.0.1"), List.of(), bean("mdmService", MdmService.class),
                bean("vmwareService", IVMwareService.class), Long.valueOf(cluster), deployment,
                bean("persistenceService", PersistenceService.class), bean("esxSshService", EsxSshService.class),
                bean("remoteMdmCmdService", MdmCmdService.class), bean("sshService", SshService.class),
                bean("installWizardService", InstallWizardService.class).connectToVCenter(VCENTER), 1);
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
        assertEquals(ErrorCode.DEPLOYMENT_PROCESS_NEEDS_TO_BE_PAUSED, service.abortProcess().getErrorCode());
    }
}
