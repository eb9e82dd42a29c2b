/*
 * Resumes a deployment that was only ever stored, never started. The test stores a deployment
 * config with three not-started cluster tasks through the persistence bean, then builds a fresh
 * install wizard from the context's beans and resumes the stored work. It polls the wizard's
 * deployment state until it reads SUCCESSFULLY_FINISHED or a minute passes. It then checks through
 * the data adapters that the pool exists and that the MDM reports the new system name. The config
 * must be stored before the wizard resumes, because the wizard is never handed the in-memory
 * object.
 */
package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SetSystemNameTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.InstallWizardServiceImpl;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeploymentStateForView;
import com.vmware.vise.usersession.UserSessionService;

/**
 * The cluster steps of a deployment the plug-in finds stored when it starts, resumed: a new protection
 * domain, a storage pool in it (its domain's id unknown when the tasks were made) and the system's name.
 */
class ResumedDeploymentTest extends PluginStandIns {

    @Test
    void makesThePoolOfANewDomainAndNamesTheSystem() throws Exception {
        DeploymentConfig deployment = new DeploymentConfig();
        deployment.setGeneralConfig(new GeneralConfig(VCENTER, null, null, "admin", cluster, "127.0.0.1", List.of(), "root",
                "VM Network", "VM Network", "VM Network", null, null, null, false, false, null));
        // The domain's task is added before the pool's task, so the pool's domain pd9 is listed
        // first among the work to do.
        deployment.getCreatePDTasks().add(new CreatePDTask(TaskStatus.NOT_STARTED, "pd9"));
        // The pool names its domain pd9 but carries UNKNOWN as the domain's id, so that id can
        // only come from pd9 once the domain's creation task has run.
        deployment.getCreateSPTasks().add(new CreateSPTask(TaskStatus.NOT_STARTED, "sp9", "pd9", InstallWizardServiceImpl.UNKNOWN, false));
        deployment.setSetSystemNameTask(new SetSystemNameTask(TaskStatus.NOT_STARTED, "renamed-system"));
        // This is the only route by which the deployment reaches the wizard; the wizard built
        // below receives beans, not this object.
        bean("persistenceService", PersistenceService.class).storeDeploymentConfig(deployment);
        // Built by hand from the same beans the context holds, so it sees the persistence service
        // that just received the deployment.
        InstallWizardServiceImpl wizard = new InstallWizardServiceImpl(bean("mdmService", MdmService.class),
                bean("persistenceService", PersistenceService.class), bean("userSessionService", UserSessionService.class),
                bean("vmwareService", IVMwareService.class), bean("remoteMdmCmdService", MdmCmdService.class),
                bean("sshService", SshService.class), bean("esxSshService", EsxSshService.class));
        // SUCCESS here only means the resumption was accepted; the tasks go on running afterwards,
        // which is why the state is polled below.
        assertEquals(ErrorCode.SUCCESS, wizard.resumeDeployment("user", "pass").getErrorCode());

        String state;
        // The deadline is 60 s and each poll waits 200 ms first, so there are at most about 300
        // reads before the last state is asserted as it stands.
        long end = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(200);
            // The event data of the state result is cast to the view model to read its state
            // string.
            state = ((DeploymentStateForView) wizard.getDeploymentState().getEventData()).getDeploymentState();
        } while (!state.equals("SUCCESSFULLY_FINISHED") && System.currentTimeMillis() < end);
        // the pool's task failed without its domain's id, and the name's task never stored its status
        assertEquals("SUCCESSFULLY_FINISHED", state);
        // The filter should match exactly one pool, sp9, so a duplicate creation on resumption
        // would show up here as a second entry.
        assertEquals(List.of("sp9"), names("storagePoolDataAdapter", "ecs:StoragePool", "where=name=sp9"));
        // Only the name property is requested, and every MDM row must carry the name given by the
        // stored task.
        assertEquals(List.of("renamed-system"), values("name", query("mdmDataAdapter", "ecs:Mdm", "properties=name")));
    }
}
