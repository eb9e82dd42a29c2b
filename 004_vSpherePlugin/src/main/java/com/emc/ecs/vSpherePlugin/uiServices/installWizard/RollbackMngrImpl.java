/*
 * Rolls back a deployment recorded in persistence. startRollback reads the DeploymentConfig and,
 * for an existing system, collects the IPs of that system's components from the MDM service. It
 * then picks the tasks to undo: every started task for a full rollback, or only those tied to
 * failures otherwise, switching to full when the MDM cluster hosts failed. Chosen tasks are marked
 * ROLLBACK_NOT_STARTED, persisted and grouped per ESX host in esxToTasksRollbackMap. A background
 * thread then runs one EsxRollbackPerformer per host in a fixed pool, undoing steps in a set order
 * and stopping at the first failure or skip.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddPrimaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSecondaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddTBTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallVibTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;
import com.emc.ecs.vSpherePlugin.uiServices.util.EsxSshUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds per-run state in instance fields: startRollback fills the IP sets, the hostname maps and
 * the rollback map on the caller's thread, and the workers started at its end only read them.
 */
public class RollbackMngrImpl implements RollbackMngr {

    private static final EcsLogger logger = ECSLogFactory.getLogger(RollbackMngrImpl.class);

    private final PersistenceService persistenceService;
    private final PluginVmwareService pluginVmwareService;
    private final SshService sshService;
    private final EsxSshService esxSshService;
    private final MdmService mdmService;
    /**
     * When true, datastore tasks are rolled back and VMDK files are deleted along with their
     * disks; in failed-only mode it also makes VMDK tasks on a host whose SVM will be deleted get
     * skipped.
     */
    private final Boolean deleteEagerZeroedVmdks;
    /**
     * Gates InstallVibTask rollback in both modes; when false, VIB tasks are never queued.
     */
    private final Boolean uninstallVibs;

    /**
     * Taken from the general config. When false, undo steps are skipped for hosts and IPs that the
     * existing system still lists as components.
     */
    private Boolean isNewSystem;
    /**
     * Parsed from the cluster ID only for an existing system; it stays null for a new system, and
     * getAllIpsInSystem then returns an empty set.
     */
    private Long existingSystemId;
    /**
     * Union of every MDM, TB, SDC and SDS IP of the existing system; for a new system it stays
     * empty, so every membership check on it is false.
     */
    private Set<String> allIpsInSystem = new HashSet<>();
    /**
     * Filled as a side effect of getAllIpsInSystem, not from its return value; sdcIps below is
     * filled the same way.
     */
    private Set<String> sdsIps = new HashSet<>();
    private Set<String> sdcIps = new HashSet<>();
    /**
     * Kept in a field so that getSdsIpsForDevice, which runs on worker threads, can read the VM
     * deployment tasks.
     */
    private DeploymentConfig cfg;
    /**
     * Hostname to the set of tasks to undo, filled only through addToMap; performRollback creates
     * one worker per key.
     */
    Map<String, Set<DeployTask>> esxToTasksRollbackMap = new HashMap<>();
    /**
     * Hostname to the management IP of the non-IM SVM, used to list that SVM's disks during device
     * rollback.
     */
    Map<String, String> esxToSvmMgmtIpMap = new HashMap<>();
    /**
     * Hostname to the VM ID of the non-IM SVM, which is the target of removeDevices.
     */
    Map<String, String> esxToSvmIdMap = new HashMap<>();

    public RollbackMngrImpl(PersistenceService persistenceService, PluginVmwareService pluginVmwareService, SshService sshService, EsxSshService esxSshService, MdmService mdmService, Boolean deleteEagerZeroedVmdks, Boolean uninstallVibs) {
        this.persistenceService = persistenceService;
        this.pluginVmwareService = pluginVmwareService;
        this.sshService = sshService;
        this.esxSshService = esxSshService;
        this.mdmService = mdmService;
        this.deleteEagerZeroedVmdks = deleteEagerZeroedVmdks;
        this.uninstallVibs = uninstallVibs;
    }

    /**
     * Only VM tasks without the INSTALLATION_MANAGER role are recorded, so each host maps to its
     * regular SVM; if a host has more than one such task, the last one in the list wins.
     */
    private void fillIpAndIdMaps(DeploymentConfig cfg) {
        for (VmDeploymentTask task : cfg.getVmDeploymentTasks()) {
            if (!task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) {
                esxToSvmIdMap.put(task.getHostname(), task.getVmId());
                esxToSvmMgmtIpMap.put(task.getHostname(), task.getMgmtIp());
            }
        }
        logger.info("Created EsxToSvmId map: " + esxToSvmIdMap);
        logger.info("Created EsxToSvmMgmtIp map: " + esxToSvmMgmtIpMap);
    }

    @Override
    public void startRollback(boolean fullRollback) throws PluginServiceException {
        logger.info("Starting rollback. Is full rollback: " + fullRollback);
        cfg = persistenceService.getDeploymentConfig();
        isNewSystem = cfg.getGeneralConfig().getIsNewSystem();
        if (!isNewSystem) {
            String sysIdAsStr = cfg.getGeneralConfig().getClusterId();
            if (sysIdAsStr == null) {
                logger.error("Bad deployment configuration. System ID is null");
                throw new PluginServiceException(ErrorCode.BAD_DEPLOYMENT_CONFIGURATION);
            }
            existingSystemId = Long.parseLong(sysIdAsStr);
            // The call also fills sdsIps and sdcIps. All three sets must be complete before the
            // rollback thread starts, because the workers check against them.
            allIpsInSystem = getAllIpsInSystem(sdsIps, sdcIps);
        }
        // Filled before tasks are chosen and before the thread starts; rollbackDeviceTasks looks
        // up SVM IDs and IPs here by hostname.
        fillIpAndIdMaps(cfg);
        if (fullRollback) {
            prepareForFullRollback();
        } else {
            prepareForFailedOnlyRollback();
        }
        startRollbackThread();
    }

    /**
     * True as soon as any IP in the list belongs to the existing system, whatever its role; an
     * empty list or a new system gives false.
     */
    private boolean isIpsPartOfSioSystem(List<String> ips) {
        for (String ip : ips) {
            if (allIpsInSystem.contains(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the single IP in a one-element list so the list check can be reused.
     */
    private boolean isIpAppearsAsComponentInSystem(String ip, ScaleIORole role) {
        List<String> wrapper = new ArrayList<>(1);
        wrapper.add(ip);
        return isIpsAppearAsComponentInSystem(wrapper, role);
    }

    /**
     * Only SDS is checked against sdsIps; any other role, such as SDC, is checked against sdcIps.
     */
    private boolean isIpsAppearAsComponentInSystem(List<String> ips, ScaleIORole role) {
        Set<String> setToCompare = role == ScaleIORole.SDS ? sdsIps : sdcIps;
        for (String ip : ips) {
            if (setToCompare.contains(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty set without calling the MDM service when existingSystemId is null.
     * Otherwise it merges primary MDM IPs (added without a null check), secondary and TB IPs when
     * present, each client's single IP and each server's IP list. Client and server IPs also go
     * into the two sets passed in.
     */
    private Set<String> getAllIpsInSystem(Set<String> sdsIps, Set<String> sdcIps) throws PluginServiceException {
        Set<String> retSet = new HashSet<>();
        if (existingSystemId == null) {
            return retSet;
        }
        MdmCluster system = mdmService.getMdmClusterById(existingSystemId);
        retSet.addAll(system.getPrimaryMdmActorIps());
        if (system.getSecondaryMdmActorIps() != null) {
            retSet.addAll(system.getSecondaryMdmActorIps());
        }
        if (system.getTiebreakerMdmIps() != null) {
            retSet.addAll(system.getTiebreakerMdmIps());
        }
        List<ClientObj> sdcs = mdmService.getAllClients(existingSystemId);
        for (ClientObj sdc : sdcs) {
            retSet.add(sdc.getIp());
            sdcIps.add(sdc.getIp());
        }
        List<Server> sdss = mdmService.getServersByMdmId(existingSystemId);
        for (Server sds : sdss) {
            retSet.addAll(sds.getIps());
            sdsIps.addAll(sds.getIps());
        }
        logger.info(String.format("Received all IPs from SIO system. System ID: %s, SDS IPs: %s, SDC IPs: %s, all IPs: %s", existingSystemId, sdsIps, sdcIps, retSet));
        return retSet;
    }

    /**
     * Runs performRollback on a new unpooled thread; the caller does not wait for it or see its
     * outcome.
     */
    private void startRollbackThread() {
        Thread newThread = new Thread(new RollbackPerformer());
        logger.info("Starting new thread for rollback");
        newThread.start();
    }

    /**
     * Acts only when the config has a cluster ID, including the ID of an existing system. It
     * disconnects the plugin from the cluster and then drops the persisted entry; a persistence
     * failure there is logged and the rollback goes on.
     */
    private void unregisterSioSystem(DeploymentConfig cfg) {
        if (cfg.getGeneralConfig().getClusterId() != null) {
            Long systemId = Long.parseLong(cfg.getGeneralConfig().getClusterId());
            logger.info(String.format("Unregister SIO system %s from the plugin", systemId));
            mdmService.disconnectFromCluster(systemId);
            try {
                persistenceService.removeMdmClusterEntry(systemId);
            } catch (PluginServiceException e) {
                logger.error("Failed to remove system entry from the persistence", e);
            }
        }
    }

    /**
     * Rereads the config and unregisters the system first. Every task whose status is not
     * NOT_STARTED is then queued from the attach-existing-VMDK, VM deployment, datastore and iSCSI
     * map lists, plus the VIB list when uninstallVibs is set. Install, VMDK, RDM, SDS device and
     * credential tasks are not collected here. All new statuses are persisted in one batch at the
     * end, and a failure there propagates to startRollback.
     */
    private void prepareForFullRollback() throws PluginServiceException {
        logger.info("Prepare for full rollback");
        DeploymentConfig cfg = persistenceService.getDeploymentConfig();
        unregisterSioSystem(cfg);
        List<DeployTask> tasksForStatusUpdate = new LinkedList<>();
        for (AddExistingVmdkTask task : cfg.getAddExistingVmdkTasks()) {
            if (task.getStatus() != TaskStatus.NOT_STARTED) {
                addToMap(task);
                task.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                tasksForStatusUpdate.add(task);
            }
        }
        for (VmDeploymentTask task : cfg.getVmDeploymentTasks()) {
            if (task.getStatus() != TaskStatus.NOT_STARTED) {
                addToMap(task);
                task.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                tasksForStatusUpdate.add(task);
            }
        }
        for (CreateDSTask task : cfg.getCreateDSTasks()) {
            if (task.getStatus() != TaskStatus.NOT_STARTED) {
                addToMap(task);
                task.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                tasksForStatusUpdate.add(task);
            }
        }
        for (IscsiMapTask task : cfg.getIscsiMapTasks()) {
            if (task.getStatus() != TaskStatus.NOT_STARTED) {
                addToMap(task);
                task.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                tasksForStatusUpdate.add(task);
            }
        }
        if (uninstallVibs) {
            for (InstallVibTask task : cfg.getInstallVibTasks()) {
                if (task.getStatus() != TaskStatus.NOT_STARTED) {
                    addToMap(task);
                    task.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                    tasksForStatusUpdate.add(task);
                }
            }
        }
        persistenceService.updateTasksStatus(tasksForStatusUpdate);
    }

    /**
     * If the MDM cluster check finds a failed cluster host, it has already prepared a full
     * rollback, so returning early avoids queuing the same tasks a second time by host.
     */
    private void prepareForFailedOnlyRollback() throws PluginServiceException {
        DeploymentConfig cfg = persistenceService.getDeploymentConfig();
        Map<String, Set<DeployTask>> esxToTasksMap = cfg.getEsxToTasksMap();
        if (calcMdmClusterRollback(cfg, esxToTasksMap)) {
            return;
        }
        for (Map.Entry<String, Set<DeployTask>> esxToTasks : esxToTasksMap.entrySet()) {
            calcRollbackTasksForHost(esxToTasks.getKey(), esxToTasks.getValue());
        }
    }

    /**
     * The one-element wrapper lists act as out parameters for categorizeHostTasks, and only their
     * first element is used. Components are computed before devices because willDeleteSvm reads
     * the deployment task queued by the component step. A failed batch status update is only
     * logged; the in-memory statuses and rollback map remain, so the rollback still runs.
     */
    private void calcRollbackTasksForHost(String hostname, Set<DeployTask> tasks) {
        logger.info(String.format("Start calculating rollback tasks for host %s", hostname));
        VmDeploymentTask deploymentTask = null;
        List<VmDeploymentTask> deploymentTaskWrapper = new LinkedList<>();
        VmDeploymentTask imDeploymentTask = null;
        List<VmDeploymentTask> imDeploymentTaskWrapper = new LinkedList<>();
        ChangeCredentialsTask changeCredsTask = null;
        List<ChangeCredentialsTask> changeCredsTaskWrapper = new LinkedList<>();
        ChangeCredentialsTask imChangeCredsTask = null;
        List<ChangeCredentialsTask> imChangeCredsTaskWrapper = new LinkedList<>();
        List<InstallPackageTask> installTasks = new LinkedList<>();
        List<CreateDSTask> dsTasks = new LinkedList<>();
        List<CreateVmdkTask> vmdkTasks = new LinkedList<>();
        List<CreateRdmTask> rdmTasks = new LinkedList<>();
        List<AddExistingVmdkTask> attachVmdkTasks = new LinkedList<>();
        List<AddSdsDeviceTask> addSdsDeviceTasks = new LinkedList<>();
        IscsiMapTask iscsiMapTask = null;
        List<IscsiMapTask> iscsiMapTaskWrapper = new LinkedList<>();
        InstallVibTask vibTask = null;
        List<InstallVibTask> vibTaskWrapper = new LinkedList<>();
        categorizeHostTasks(tasks, deploymentTaskWrapper, imDeploymentTaskWrapper, changeCredsTaskWrapper, imChangeCredsTaskWrapper,
                installTasks, dsTasks, vmdkTasks, rdmTasks, attachVmdkTasks, addSdsDeviceTasks, iscsiMapTaskWrapper, vibTaskWrapper);
        if (deploymentTaskWrapper.size() > 0) {
            deploymentTask = deploymentTaskWrapper.get(0);
        }
        if (imDeploymentTaskWrapper.size() > 0) {
            imDeploymentTask = imDeploymentTaskWrapper.get(0);
        }
        if (changeCredsTaskWrapper.size() > 0) {
            changeCredsTask = changeCredsTaskWrapper.get(0);
        }
        if (imChangeCredsTaskWrapper.size() > 0) {
            imChangeCredsTask = imChangeCredsTaskWrapper.get(0);
        }
        if (iscsiMapTaskWrapper.size() > 0) {
            iscsiMapTask = iscsiMapTaskWrapper.get(0);
        }
        if (vibTaskWrapper.size() > 0) {
            vibTask = vibTaskWrapper.get(0);
        }
        List<DeployTask> tasksForStatusUpdate = new LinkedList<>();
        // Calculate regular SVM roll back
        calcComponentsRollbackTasksForHost(hostname, deploymentTask, changeCredsTask, installTasks, addSdsDeviceTasks, iscsiMapTask, vibTask, tasksForStatusUpdate);
        // Must follow the component step: the RDM and VMDK skips depend on whether that step
        // queued the SVM deletion for this host.
        calcDeviceRollbackTasksForHost(hostname, dsTasks, vmdkTasks, rdmTasks, attachVmdkTasks, addSdsDeviceTasks, tasksForStatusUpdate);
        // Runs last, so the IM deployment task it may queue is not yet in the map when
        // willDeleteSvm is consulted above.
        calcImRollback(hostname, imDeploymentTask, imChangeCredsTask, installTasks, tasksForStatusUpdate);
        try {
            persistenceService.updateTasksStatus(tasksForStatusUpdate);
        } catch (PluginServiceException e) {
            logger.error("Failed to update tasks status in persistence", e);
        }
    }

    /**
     * Considers only devices whose AddSdsDevice task FAILED. RDM tasks are skipped when the SVM
     * will be deleted. Attach-existing tasks are always queued. Datastore tasks are queued only
     * with deleteEagerZeroedVmdks. VMDK tasks are skipped with that flag when the SVM goes, and
     * queued without it. For example, if device d1 failed, the flag is false and the SVM is being
     * deleted, d1's VMDK task is still queued.
     */
    private void calcDeviceRollbackTasksForHost(String hostname, List<CreateDSTask> dsTasks, List<CreateVmdkTask> vmdkTasks,
                                                List<CreateRdmTask> rdmTasks, List<AddExistingVmdkTask> attachVmdkTasks,
                                                List<AddSdsDeviceTask> addSdsDeviceTasks, List<DeployTask> tasksForStatusUpdate) {
        Set<String> failedSdsDevs = getFailedSdsDevices(addSdsDeviceTasks);
        for (CreateRdmTask rdmTask : rdmTasks) {
            if (failedSdsDevs.contains(rdmTask.getDeviceId())) {
                if (willDeleteSvm(hostname)) {
                    continue;
                }
                addToMap(rdmTask);
                rdmTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                tasksForStatusUpdate.add(rdmTask);
            }
        }
        for (AddExistingVmdkTask existingVmdkTask : attachVmdkTasks) {
            if (failedSdsDevs.contains(existingVmdkTask.getDeviceId())) {
                addToMap(existingVmdkTask);
                existingVmdkTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                tasksForStatusUpdate.add(existingVmdkTask);
            }
        }
        for (CreateDSTask dsTask : dsTasks) {
            if (failedSdsDevs.contains(dsTask.getDeviceId())) {
                if (deleteEagerZeroedVmdks) {
                    addToMap(dsTask);
                    dsTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                    tasksForStatusUpdate.add(dsTask);
                }
            }
        }
        for (CreateVmdkTask vmdkTask : vmdkTasks) {
            if (failedSdsDevs.contains(vmdkTask.getDeviceId())) {
                if (deleteEagerZeroedVmdks) {
                    if (willDeleteSvm(hostname)) {
                        continue;
                    }
                    addToMap(vmdkTask);
                    vmdkTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                    tasksForStatusUpdate.add(vmdkTask);
                } else {
                    addToMap(vmdkTask);
                    vmdkTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                    tasksForStatusUpdate.add(vmdkTask);
                }
            }
        }
    }

    /**
     * Collects device IDs from AddSdsDevice tasks in FAILED state; tasks with any other status are
     * ignored.
     */
    private Set<String> getFailedSdsDevices(List<AddSdsDeviceTask> addSdsDeviceTasks) {
        Set<String> retSet = new HashSet<>();
        for (AddSdsDeviceTask task : addSdsDeviceTasks) {
            if (task.getStatus() == TaskStatus.FAILED) {
                retSet.add(task.getDeviceId());
            }
        }
        return retSet;
    }

    /**
     * True when the host's rollback set already holds any VmDeploymentTask. In failed-only mode
     * that can only be the regular SVM at this point, because the IM task is queued later.
     */
    private boolean willDeleteSvm(String hostname) {
        Set<DeployTask> rollbackTasks = esxToTasksRollbackMap.get(hostname);
        if (rollbackTasks == null) {
            return false;
        }
        for (DeployTask task : rollbackTasks) {
            if (task instanceof VmDeploymentTask) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the SVM deploy or its credential change failed, only the SVM is queued and the method
     * returns, so the VIB check is skipped too. Otherwise the last install task of each role is
     * picked, and the SDC and SDS components that are not rolled back are counted. When that count
     * is zero and the SVM has no MDM or TB role, the SVM is queued as well.
     */
    private void calcComponentsRollbackTasksForHost(String hostname, VmDeploymentTask deploymentTask, ChangeCredentialsTask changeCredsTask,
              List<InstallPackageTask> installTasks, List<AddSdsDeviceTask> addSdsDeviceTasks, IscsiMapTask iscsiMapTask, InstallVibTask vibTask, List<DeployTask> tasksForStatusUpdate) {
        if (deploymentTask != null) {
            // Deploy SVM task failed
            if (deploymentTask.getStatus() == TaskStatus.FAILED) {
                addToMap(deploymentTask);
                deploymentTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                tasksForStatusUpdate.add(deploymentTask);
                return;
            }
            // Change credentials task failed
            if (changeCredsTask != null && changeCredsTask.getStatus() == TaskStatus.FAILED) {
                addToMap(deploymentTask);
                deploymentTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                tasksForStatusUpdate.add(deploymentTask);
                return;
            }
        }
        InstallPackageTask installSdsTask = null;
        InstallPackageTask installSdcTask = null;
        InstallPackageTask installScsiTask = null;
        for (InstallPackageTask installTask : installTasks) {
            if (installTask.getRole() == ScaleIORole.SDS) {
                installSdsTask = installTask;
            }
            if (installTask.getRole() == ScaleIORole.SDC) {
                installSdcTask = installTask;
            }
            if (installTask.getRole() == ScaleIORole.ISCSI_TARGET) {
                installScsiTask = installTask;
            }
        }
        // Example: SDS install present and failed, no SDC install gives 1 then 0, so the SVM is
        // queued. With no SDS or SDC install at all the count also stays 0, and an SVM without an
        // MDM role is queued.
        int deployedComponentsNum = 0;
        boolean deploysSdcComponent = installSdcTask != null;
        if (deploysSdcComponent) {
            deployedComponentsNum++;
            boolean rollbackSdcComponent = calcSdcRollback(hostname, installSdcTask, installScsiTask, iscsiMapTask, tasksForStatusUpdate);
            if (rollbackSdcComponent) {
                deployedComponentsNum--;
            }
        }
        boolean deploysSdsComponent = installSdsTask != null;
        boolean rollbackSdsComponent = false;
        if (deploysSdsComponent) {
            deployedComponentsNum++;
            rollbackSdsComponent = calcSdsRollback(hostname, installSdsTask, addSdsDeviceTasks, tasksForStatusUpdate);
            if (rollbackSdsComponent) {
                deployedComponentsNum--;
            }
        }
        if (deploymentTask != null && deployedComponentsNum == 0) {
            if (!deploymentTask.getScaleioRoles().contains(ScaleIORole.PRIMARY_MDM) && !deploymentTask.getScaleioRoles().contains(ScaleIORole.SECONDARY_MDM)
                    && !deploymentTask.getScaleioRoles().contains(ScaleIORole.TB)) {
                addToMap(deploymentTask);
                deploymentTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
                tasksForStatusUpdate.add(deploymentTask);
            }
        }
        // A VIB task is queued only when it FAILED and uninstallVibs is set.
        if (uninstallVibs && vibTask != null && vibTask.getStatus() == TaskStatus.FAILED) {
            addToMap(vibTask);
            vibTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(vibTask);
        }
    }

    /**
     * Returns when the host has no IM deployment. Otherwise deploy, credential and install
     * failures are checked in that order, and any one of them queues only the IM deployment task,
     * not the install task. Past the deploy check, the code dereferences both the IM credential
     * task and the IM install task.
     */
    private void calcImRollback(String hostname, VmDeploymentTask imDeploymentTask, ChangeCredentialsTask imChangeCredsTask,
                                List<InstallPackageTask> installTasks, List<DeployTask> tasksForStatusUpdate) {
        if (imDeploymentTask == null) {
            return;
        }
        InstallPackageTask imInstallTask = null;
        for (InstallPackageTask task : installTasks) {
            if (task.getRole() == ScaleIORole.INSTALLATION_MANAGER) {
                imInstallTask = task;
                break;
            }
        }
        // IM deploy SVM task failed
        if (imDeploymentTask.getStatus() == TaskStatus.FAILED) {
            addToMap(imDeploymentTask);
            imDeploymentTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(imDeploymentTask);
            return;
        }
        // Change credentials task failed
        if (imChangeCredsTask.getStatus() == TaskStatus.FAILED) {
            addToMap(imDeploymentTask);
            imDeploymentTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(imDeploymentTask);
            return;
        }
        // Install IM failed
        if (imInstallTask.getStatus() == TaskStatus.FAILED) {
            addToMap(imDeploymentTask);
            imDeploymentTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(imDeploymentTask);
            return;
        }
    }

    /**
     * The SDS install is queued when it FAILED, or when no AddSdsDevice task SUCCEEDED. For
     * example, an install that succeeded with two FAILED device tasks returns true, and so does an
     * empty device list.
     */
    private boolean calcSdsRollback(String hostname, InstallPackageTask installSdsTask, List<AddSdsDeviceTask> addSdsDeviceTasks,
                                    List<DeployTask> tasksForStatusUpdate) {
        boolean retVal = false;
        if (installSdsTask.getStatus() == TaskStatus.FAILED) {
            addToMap(installSdsTask);
            installSdsTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(installSdsTask);
            retVal = true;
        } else if (!isSdsAddedToSio(addSdsDeviceTasks)) {
            addToMap(installSdsTask);
            installSdsTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(installSdsTask);
            retVal = true;
        }
        logger.info(String.format("Calculate whether should rollback SDS component for %s: %s", hostname, retVal));
        return retVal;
    }

    /**
     * One SUCCEEDED device task is enough to count the SDS as added.
     */
    private boolean isSdsAddedToSio(List<AddSdsDeviceTask> addSdsDeviceTasks) {
        for (AddSdsDeviceTask task : addSdsDeviceTasks) {
            if (task.getStatus() == TaskStatus.SUCCEEDED) {
                return true;
            }
        }
        return false;
    }

    /**
     * An iSCSI map failure with any error other than HAS_UNBOUND_VMKERNELS queues the map plus
     * both the SCSI and SDC installs. Failing that, a failure of either install queues both
     * installs but not the map. For example, a map that failed with HAS_UNBOUND_VMKERNELS and two
     * successful installs returns false, and nothing is queued.
     */
    private boolean calcSdcRollback(String hostname, InstallPackageTask installSdcTask, InstallPackageTask installScsiTask,
                                 IscsiMapTask mapTask, List<DeployTask> tasksForStatusUpdate) {
        boolean retVal = false;
        if (mapTask != null && mapTask.getStatus() == TaskStatus.FAILED && mapTask.getErrorCode() != ErrorCode.HAS_UNBOUND_VMKERNELS) {
            // If map failed, uninstall SCSI and SDC
            addToMap(mapTask);
            mapTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(mapTask);
            addToMap(installScsiTask);
            installScsiTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(installScsiTask);
            addToMap(installSdcTask);
            installSdcTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(installSdcTask);
            retVal = true;
        } else if (installSdcTask.getStatus() == TaskStatus.FAILED || installScsiTask.getStatus() == TaskStatus.FAILED) {
            addToMap(installScsiTask);
            installScsiTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(installScsiTask);
            addToMap(installSdcTask);
            installSdcTask.setStatus(TaskStatus.ROLLBACK_NOT_STARTED);
            tasksForStatusUpdate.add(installSdcTask);
            retVal = true;
        }
        logger.info(String.format("Calculate whether should perform SDC component rollback for host %s: %s", hostname, retVal));
        return retVal;
    }

    /**
     * Returns false when the config has no primary, secondary or TB task. Otherwise it checks the
     * primary, secondary and TB hosts in that order for a FAILED task of a cluster-relevant kind,
     * and stops checking at the first such host. On a hit it prepares a full rollback and returns
     * true, which the caller reads as "already handled".
     */
    private boolean calcMdmClusterRollback(DeploymentConfig cfg, Map<String, Set<DeployTask>> esxToTasksMap) throws PluginServiceException {
        logger.info("Calculate whether MDM cluster rollback should be performed");
        if (cfg.getAddPrimaryMdmTask() == null && cfg.getAddSecondaryMdmTask() == null && cfg.getAddTBTask() == null) {
            logger.info("No cluster deployment exists");
            return false;
        }
        String primaryMdmHost = cfg.getAddPrimaryMdmTask() != null ? cfg.getAddPrimaryMdmTask().getHostname() : null;
        String secondaryMdmHost = cfg.getAddSecondaryMdmTask() != null ? cfg.getAddSecondaryMdmTask().getHostname() : null;
        String tbHost = cfg.getAddTBTask() != null ? cfg.getAddTBTask().getHostname() : null;
        logger.info(String.format("Primary MDM host: %s, Secondary MDM host: %s, TB host: %s", primaryMdmHost, secondaryMdmHost, tbHost));

        boolean clusterDeploymentFailed = false;
        if (primaryMdmHost != null) {
            Set<DeployTask> primaryMdmTasks = esxToTasksMap.get(primaryMdmHost);
            for (DeployTask primaryMdmTask : primaryMdmTasks) {
                if (primaryMdmTask.getStatus() == TaskStatus.FAILED) {
                    // An IM VM on the same host is excluded, so an IM deploy failure alone does
                    // not trigger a full rollback. Any credential task on the host counts,
                    // including one for the IM SVM.
                    if ((primaryMdmTask instanceof VmDeploymentTask && !((VmDeploymentTask) primaryMdmTask).getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) ||
                            primaryMdmTask instanceof ChangeCredentialsTask ||
                            primaryMdmTask instanceof AddPrimaryMdmTask ||
                            (primaryMdmTask instanceof InstallPackageTask && ((InstallPackageTask) primaryMdmTask).getRole() == ScaleIORole.PRIMARY_MDM)) {
                        logger.info(String.format("The deployment of the Primary MDM host %s has failed", primaryMdmHost));
                        clusterDeploymentFailed = true;
                    }
                }
            }
        }
        if (!clusterDeploymentFailed && secondaryMdmHost != null) {
            Set<DeployTask> secondaryMdmTasks = esxToTasksMap.get(secondaryMdmHost);
            for (DeployTask secondaryMdmTask : secondaryMdmTasks) {
                if (secondaryMdmTask.getStatus() == TaskStatus.FAILED) {
                    if ((secondaryMdmTask instanceof VmDeploymentTask && !((VmDeploymentTask) secondaryMdmTask).getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) ||
                            secondaryMdmTask instanceof ChangeCredentialsTask ||
                            secondaryMdmTask instanceof AddSecondaryMdmTask ||
                            (secondaryMdmTask instanceof InstallPackageTask && ((InstallPackageTask) secondaryMdmTask).getRole() == ScaleIORole.SECONDARY_MDM)) {
                        logger.info(String.format("The deployment of the Secondary MDM host %s has failed", secondaryMdmHost));
                        clusterDeploymentFailed = true;
                    }
                }
            }
        }
        if (!clusterDeploymentFailed && tbHost != null) {
            Set<DeployTask> tbTasks = esxToTasksMap.get(tbHost);
            for (DeployTask tbTask : tbTasks) {
                if (tbTask.getStatus() == TaskStatus.FAILED) {
                    if ((tbTask instanceof VmDeploymentTask && !((VmDeploymentTask) tbTask).getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) ||
                            tbTask instanceof ChangeCredentialsTask ||
                            tbTask instanceof AddTBTask ||
                            (tbTask instanceof InstallPackageTask &&((InstallPackageTask) tbTask).getRole() == ScaleIORole.TB)) {
                        logger.info(String.format("The deployment of the Tie Breaker host %s has failed", tbHost));
                        clusterDeploymentFailed = true;
                    }
                }
            }
        }
        if (!clusterDeploymentFailed) {
            logger.info("MDM cluster deployment did not fail");
            return false;
        }
        prepareForFullRollback();
        return true;
    }

    /**
     * Sorts tasks by runtime type into the caller's out lists, testing types in the order shown;
     * types matching no branch, such as the MDM and TB add tasks, are dropped. Credential tasks
     * are held back until all tasks are sorted, because the set's iteration order does not
     * guarantee the VM tasks come first.
     */
    private void categorizeHostTasks(
            Set<DeployTask> allTasks,
            List<VmDeploymentTask> deploymentTask,
            List<VmDeploymentTask> imDeploymentTask,
            List<ChangeCredentialsTask> changeCredsTask,
            List<ChangeCredentialsTask> imChangeCredsTask,
            List<InstallPackageTask> installTasks,
            List<CreateDSTask> dsTasks,
            List<CreateVmdkTask> vmdkTasks,
            List<CreateRdmTask> rdmTasks,
            List<AddExistingVmdkTask> attachVmdkTasks,
            List<AddSdsDeviceTask> addSdsDeviceTasks,
            List<IscsiMapTask> iscsiMapTasks,
            List<InstallVibTask> vibTask) {
        List<ChangeCredentialsTask> tempList = new LinkedList<>();
        for (DeployTask task : allTasks) {
            if (task instanceof VmDeploymentTask) {
                if  (((VmDeploymentTask) task).getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) {
                    imDeploymentTask.add((VmDeploymentTask) task);
                } else {
                    deploymentTask.add((VmDeploymentTask) task);
                }
            } else if (task instanceof ChangeCredentialsTask) {
                tempList.add((ChangeCredentialsTask) task);
            } else if (task instanceof InstallPackageTask) {
                installTasks.add((InstallPackageTask) task);
            } else if (task instanceof CreateDSTask) {
                dsTasks.add((CreateDSTask) task);
            } else if (task instanceof CreateVmdkTask) {
                vmdkTasks.add((CreateVmdkTask) task);
            } else if (task instanceof CreateRdmTask) {
                rdmTasks.add((CreateRdmTask) task);
            } else if (task instanceof AddExistingVmdkTask) {
                attachVmdkTasks.add((AddExistingVmdkTask) task);
            } else if (task instanceof IscsiMapTask) {
                iscsiMapTasks.add((IscsiMapTask) task);
            } else if (task instanceof InstallVibTask) {
                vibTask.add((InstallVibTask) task);
            } else if (task instanceof AddSdsDeviceTask) {
                addSdsDeviceTasks.add((AddSdsDeviceTask) task);
            }
        }
        // A credential task is assigned by matching its IP against the first regular and first IM
        // SVM's management IP. A task matching neither is dropped, and one matching both goes to
        // both lists.
        String nonImSvmIp = deploymentTask.size() == 0 ? null : deploymentTask.get(0).getMgmtIp();
        String imSvmIp = imDeploymentTask.size() == 0 ? null : imDeploymentTask.get(0).getMgmtIp();
        for (ChangeCredentialsTask task : tempList) {
            if (nonImSvmIp != null && task.getIp().equals(nonImSvmIp)) {
                changeCredsTask.add(task);
            }
            if (imSvmIp != null && task.getIp().equals(imSvmIp)) {
                imChangeCredsTask.add(task);
            }
        }
    }

    /**
     * Keeps one set per hostname, created on first use; adding the same task again leaves the set
     * unchanged.
     */
    private void addToMap(DeployTask taskToAdd) {
        logger.info(String.format("Adding the following task to the rollback map: %s", taskToAdd));
        if (esxToTasksRollbackMap.get(taskToAdd.getHostname()) == null) {
            esxToTasksRollbackMap.put(taskToAdd.getHostname(), new HashSet<DeployTask>());
        }
        esxToTasksRollbackMap.get(taskToAdd.getHostname()).add(taskToAdd);
    }

    /**
     * A VM returned for the name means it exists. A lookup failure also counts as existing, so
     * deleteSvm still attempts the delete instead of assuming success.
     */
    private boolean isSvmExists(String vmName) {
        try {
            VM vm = pluginVmwareService.getVmByName(vmName);
            return vm != null;
        } catch (PluginServiceException e) {
            return true;
        }
    }

    /**
     * Creates one callable per host key and blocks in invokeAll until all finish; their Boolean
     * results and any exceptions they threw are not inspected. A parallelism limit below 1 makes
     * newFixedThreadPool throw IllegalArgumentException. The pool is shut down in every case.
     */
    private void performRollback() {
        ExecutorService executor = Executors.newFixedThreadPool(persistenceService.getParallelismLimit());
        List<Callable<Boolean>> callables = new ArrayList<>();
        for (Map.Entry<String, Set<DeployTask>> entry : esxToTasksRollbackMap.entrySet()) {
            callables.add(new EsxRollbackPerformer(entry.getKey(), entry.getValue()));
        }
        try {
            executor.invokeAll(callables);
        } catch (InterruptedException e) {
            logger.error("Received InterruptedException when executing rollback", e);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Follows the pattern shared by the undo steps below: mark and log ROLLBACK_STARTED, persist
     * it, act, log SUCCEEDED or FAILED, and persist again. Persistence failures are only logged
     * and do not change the result; only a failed datastore removal returns false.
     */
    private Boolean deleteDs(CreateDSTask dsTask) {
        Boolean retVal = true;
        dsTask.setStatus(TaskStatus.ROLLBACK_STARTED);
        persistenceService.writeToRollbackLogStore(dsTask);
        try {
            persistenceService.updateTaskStatus(dsTask);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
        }
        try {
            pluginVmwareService.removeDatastore(dsTask.getHostname(), dsTask.getDsName());
            dsTask.setStatus(TaskStatus.ROLLBACK_SUCCEEDED);
            persistenceService.writeToRollbackLogStore(dsTask);
        } catch (PluginServiceException e) {
            dsTask.setStatus(TaskStatus.ROLLBACK_FAILED);
            persistenceService.writeToRollbackLogStore(dsTask);
            retVal = false;
        }
        try {
            persistenceService.updateTaskStatus(dsTask);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
        }
        return retVal;
    }

    /**
     * Skips null and empty strings, so the target list holds only usable IPs.
     */
    private void addNonNull(String item, List<String> list) {
        if (item != null && item.length() > 0) {
            list.add(item);
        }
    }

    /**
     * For an existing system, if either local SDC IP is an SDC there, the targets are left alone
     * and false is returned, which stops all later steps for the host. Otherwise up to four IPs
     * are removed as targets. Unlike deleteDs, a failure to persist the final status also makes
     * the result false.
     */
    private Boolean deleteIscsiTargets(IscsiMapTask mapTask) {
        boolean retVal = true;
        if (!isNewSystem && (isIpAppearsAsComponentInSystem(mapTask.getLocalSdcIp1(), ScaleIORole.SDC) ||
                isIpAppearsAsComponentInSystem(mapTask.getLocalSdcIp2(), ScaleIORole.SDC))) {
            logger.info("Will not delete SCSI targets for task " + mapTask);
            return false;
        }
        List<String> targets = new ArrayList<>();
        addNonNull(mapTask.getLocalSdcIp1(), targets);
        addNonNull(mapTask.getLocalSdcIp2(), targets);
        addNonNull(mapTask.getRemoteSdcIp1(), targets);
        addNonNull(mapTask.getRemoteSdcIp2(), targets);
        mapTask.setStatus(TaskStatus.ROLLBACK_STARTED);
        persistenceService.writeToRollbackLogStore(mapTask);
        try {
            persistenceService.updateTaskStatus(mapTask);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
        }
        try {
            pluginVmwareService.removeIscsiTargets(mapTask.getHostname(), targets);
            mapTask.setStatus(TaskStatus.ROLLBACK_SUCCEEDED);
            persistenceService.writeToRollbackLogStore(mapTask);
        } catch (PluginServiceException e) {
            mapTask.setStatus(TaskStatus.ROLLBACK_FAILED);
            persistenceService.writeToRollbackLogStore(mapTask);
            retVal = false;
        }
        try {
            persistenceService.updateTaskStatus(mapTask);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
            retVal = false;
        }
        return retVal;
    }

    /**
     * Uninstalls the package for the task's role over SSH at the task IP, logging in with the
     * given credentials. The annotation edit that follows runs whether or not the uninstall
     * worked, and only the uninstall outcome decides the result.
     */
    private Boolean uninstallRpm(InstallPackageTask installTask, String username, String password) {
        boolean retVal = true;
        installTask.setStatus(TaskStatus.ROLLBACK_STARTED);
        persistenceService.writeToRollbackLogStore(installTask);
        try {
            persistenceService.updateTaskStatus(installTask);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
        }
        try {
            sshService.uninstallRpm(installTask.getIp(), username, password, installTask.getRole());
            installTask.setStatus(TaskStatus.ROLLBACK_SUCCEEDED);
            persistenceService.writeToRollbackLogStore(installTask);
        } catch (PluginServiceException e) {
            installTask.setStatus(TaskStatus.ROLLBACK_FAILED);
            persistenceService.writeToRollbackLogStore(installTask);
            retVal = false;
        }
        try {
            // The VM is looked up by the task IP, which is the SVM the package was installed on.
            VM vm = pluginVmwareService.getVirtualMachineInfo(installTask.getIp());
            String annotation = vm.getAnnotation();
            // Removes the first occurrence of the role name from the annotation and collapses the
            // comma left behind. For example, "SDS,SDC,MDM" with SDC removed becomes "SDS,,MDM"
            // and then "SDS,MDM"; a comma left first (after the "ScaleIO VM:" prefix) or last is
            // dropped too. A failure here is only logged and does not change the result.
            if (annotation != null && !annotation.isEmpty() && annotation.contains(installTask.getRole().toString())) {
                String newAnnotation = annotation.replaceFirst(installTask.getRole().toString(), "");
                newAnnotation = newAnnotation.replaceFirst(",,", ",");
                newAnnotation = newAnnotation.replaceAll("(^|:),|,$", "$1");
                logger.info(String.format("Updated VM annotation for %s is: %s", installTask.getIp(), newAnnotation));
                pluginVmwareService.setVmAnnotation(vm.getId(), newAnnotation);
            }
        } catch (PluginServiceException e) {
            logger.error(String.format("Was unable to update VM annotation after performing RPM uninstall. VM IP: %s, RPM: %s", installTask.getIp(), installTask.getRole()));
        }
        try {
            persistenceService.updateTaskStatus(installTask);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
        }
        return retVal;
    }

    /**
     * For an existing system, the management IP and any distinct non-empty data IPs are checked
     * against all system IPs. If any matches, false is returned before the status changes, which
     * leaves the task ROLLBACK_NOT_STARTED for the final sweep. When no VM with the task's name is
     * found, the delete is skipped and counted as success.
     */
    private Boolean deleteSvm(VmDeploymentTask task) {
        boolean retVal = true;
        if (!isNewSystem) {
            List<String> ipsList = new LinkedList<>();
            ipsList.add(task.getMgmtIp());
            if (task.getDataIp() != null && !task.getDataIp().isEmpty() && !ipsList.contains(task.getDataIp())) {
                ipsList.add(task.getDataIp());
            }
            if (task.getDataIp2() != null && !task.getDataIp2().isEmpty() && !ipsList.contains(task.getDataIp2())) {
                ipsList.add(task.getDataIp2());
            }
            if (isIpsPartOfSioSystem(ipsList)) {
                return false;
            }
        }
        task.setStatus(TaskStatus.ROLLBACK_STARTED);
        persistenceService.writeToRollbackLogStore(task);
        try {
            persistenceService.updateTaskStatus(task);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
        }
        if (!isSvmExists(task.getName())) {
            task.setStatus(TaskStatus.ROLLBACK_SUCCEEDED);
            persistenceService.writeToRollbackLogStore(task);
        } else {
            try {
                pluginVmwareService.deleteVm(task.getVmId(), true, task.getName());
                task.setStatus(TaskStatus.ROLLBACK_SUCCEEDED);
                persistenceService.writeToRollbackLogStore(task);
            } catch (PluginServiceException e) {
                task.setStatus(TaskStatus.ROLLBACK_FAILED);
                persistenceService.writeToRollbackLogStore(task);
                retVal = false;
            }
        }
        try {
            persistenceService.updateTaskStatus(task);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
        }
        return retVal;
    }

    /**
     * For an existing system, the step is skipped and false returned when any of the host's ESX
     * IPs belongs to the system in any role. Otherwise module params are removed over SSH as root,
     * using the task's decrypted password.
     */
    private Boolean removeModuleParams(InstallVibTask vibTask) {
        boolean retVal = true;
        if (!isNewSystem && isIpsPartOfSioSystem(vibTask.getEsxIps())) {
            logger.info("Will not remove module params - ip " + vibTask.getEsxIps() + " is already SDC in SIO system");
            return false;
        }
        vibTask.setStatus(TaskStatus.ROLLBACK_STARTED);
        persistenceService.writeToRollbackLogStore(vibTask);
        try {
            persistenceService.updateTaskStatus(vibTask);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
        }
        try {
            EsxSshUtil.removeSdcModuleParams(esxSshService, pluginVmwareService, vibTask.getHostname(), vibTask.getEsxIps(), "root", vibTask.getDecryptedPassword());
            vibTask.setStatus(TaskStatus.ROLLBACK_SUCCEEDED);
            persistenceService.writeToRollbackLogStore(vibTask);
            try {
                persistenceService.updateTaskStatus(vibTask);
            } catch (PluginServiceException e1) {
                logger.error("Failed to update task status in the persistence");
            }
        } catch (PluginServiceException e) {
            vibTask.setStatus(TaskStatus.ROLLBACK_FAILED);
            persistenceService.writeToRollbackLogStore(vibTask);
            // Persisting ROLLBACK_FAILED is tried up to five times, with 500 ms pauses between
            // failures; the loop breaks on the first success.
            int i = 0;
            while (i < 5) {
                try {
                    persistenceService.updateTaskStatus(vibTask);
                } catch (PluginServiceException e1) {
                    logger.error("Error updating remove module params task status to failure", e1);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e2) {}
                    i++;
                    continue;
                }
                break;
            }
            retVal = false;
        }
        // Persists the final status once more, whichever branch ran above.
        try {
            persistenceService.updateTaskStatus(vibTask);
        } catch (PluginServiceException e) {
            logger.error("Failed to update task status in the persistence");
        }
        return retVal;
    }

    /**
     * Lets performRollback run on the thread made by startRollbackThread.
     */
    private class RollbackPerformer implements Runnable {

        @Override
        public void run() {
            performRollback();
        }
    }

    /**
     * Undoes one host's queued tasks; the set it holds is the same object stored in
     * esxToTasksRollbackMap.
     */
    private class EsxRollbackPerformer implements Callable<Boolean> {

        private Set<DeployTask> rollbackTasks;
        private String hostname;

        private EsxRollbackPerformer(String hostname, Set<DeployTask> rollbackTasks) {
            this.rollbackTasks = rollbackTasks;
            this.hostname = hostname;
        }

        @Override
        public Boolean call() throws Exception {
            if (rollbackTasks == null || rollbackTasks.isEmpty()) {
                return true;
            }
            VmDeploymentTask deploymentTask = null;
            List<VmDeploymentTask> deploymentTaskWrapper = new LinkedList<>();
            VmDeploymentTask imDeploymentTask = null;
            List<VmDeploymentTask> imDeploymentTaskWrapper = new LinkedList<>();
            List<ChangeCredentialsTask> changeCredsTaskWrapper = new LinkedList<>();
            List<ChangeCredentialsTask> imChangeCredsTaskWrapper = new LinkedList<>();
            List<InstallPackageTask> installTasks = new LinkedList<>();
            List<CreateDSTask> dsTasks = new LinkedList<>();
            List<CreateVmdkTask> vmdkTasks = new LinkedList<>();
            List<CreateRdmTask> rdmTasks = new LinkedList<>();
            List<AddExistingVmdkTask> attachVmdkTasks = new LinkedList<>();
            List<AddSdsDeviceTask> addSdsDeviceTasks = new LinkedList<>();
            IscsiMapTask iscsiMapTask = null;
            List<IscsiMapTask> iscsiMapTaskWrapper = new LinkedList<>();
            InstallVibTask vibTask = null;
            List<InstallVibTask> vibTaskWrapper = new LinkedList<>();
            categorizeHostTasks(rollbackTasks, deploymentTaskWrapper, imDeploymentTaskWrapper, changeCredsTaskWrapper, imChangeCredsTaskWrapper,
                    installTasks, dsTasks, vmdkTasks, rdmTasks, attachVmdkTasks, addSdsDeviceTasks, iscsiMapTaskWrapper, vibTaskWrapper);
            if (deploymentTaskWrapper.size() > 0) {
                deploymentTask = deploymentTaskWrapper.get(0);
            }
            if (imDeploymentTaskWrapper.size() > 0) {
                imDeploymentTask = imDeploymentTaskWrapper.get(0);
            }
            if (iscsiMapTaskWrapper.size() > 0) {
                iscsiMapTask = iscsiMapTaskWrapper.get(0);
            }
            if (vibTaskWrapper.size() > 0) {
                vibTask = vibTaskWrapper.get(0);
            }
            boolean rollbackSuccessful = true;
            // Devices are detached first, while the SVM still exists to detach them from.
            if (!attachVmdkTasks.isEmpty() || !rdmTasks.isEmpty() || !vmdkTasks.isEmpty()) {
                rollbackSuccessful = rollbackDeviceTasks(attachVmdkTasks, rdmTasks, vmdkTasks);
            }
            if (rollbackSuccessful && !installTasks.isEmpty()) {
                rollbackSuccessful = rollbackInstallTasks(installTasks);
            }
            if (rollbackSuccessful && iscsiMapTask != null) {
                rollbackSuccessful = deleteIscsiTargets(iscsiMapTask);
            }
            if (rollbackSuccessful && deploymentTask != null) {
                rollbackSuccessful = deleteSvm(deploymentTask);
            }
            // Datastores are removed only after the SVM that used them has been handled.
            if (rollbackSuccessful && !dsTasks.isEmpty()) {
                rollbackSuccessful = rollbackDsTasks(dsTasks);
            }
            if (rollbackSuccessful && imDeploymentTask != null) {
                rollbackSuccessful = deleteSvm(imDeploymentTask);
                // Runs after the IM SVM delete whatever that returned, with existingSystemId as
                // collected at start.
                persistenceService.removeImIpFromClusterEntry(existingSystemId);
            }
            if (rollbackSuccessful && vibTask != null) {
                rollbackSuccessful = removeModuleParams(vibTask);
            }
            // Make sure all tasks statuses are updated at the end
            List<DeployTask> tasksToUpdateStatus = new LinkedList<>();
            for (DeployTask task : rollbackTasks) {
                // Example: if deleteIscsiTargets returned false, the SVM and datastore tasks are
                // still ROLLBACK_NOT_STARTED and are forced to ROLLBACK_FAILED here.
                if (task.getStatus() == TaskStatus.ROLLBACK_NOT_STARTED || task.getStatus() == TaskStatus.ROLLBACK_STARTED) {
                    task.setStatus(TaskStatus.ROLLBACK_FAILED);
                    tasksToUpdateStatus.add(task);
                    logger.warn("Forcing task status update to ROLLBAKC_FAILED: " + task);
                }
            }
            if (!tasksToUpdateStatus.isEmpty()) {
                persistenceService.updateTasksStatus(tasksToUpdateStatus);
            }
            return rollbackSuccessful;
        }

        /**
         * For an existing system, an SDS install whose IP is a system SDS, or an SDC install whose
         * IP is a system SDC, is skipped; the skip does not make the result false, but the task is
         * swept to failed later. Other roles are always uninstalled. The loop stops at the first
         * failed uninstall.
         */
        private boolean rollbackInstallTasks(List<InstallPackageTask> installTasks) {
            boolean retVal = true;
            for (InstallPackageTask installTask : installTasks) {
                if (!isNewSystem && (installTask.getRole() == ScaleIORole.SDS && isIpAppearsAsComponentInSystem(installTask.getIp(), ScaleIORole.SDS)
                        || installTask.getRole() == ScaleIORole.SDC && isIpAppearsAsComponentInSystem(installTask.getIp(), ScaleIORole.SDC))) {
                    logger.info("Will not rollback the following install task: " + installTask);
                } else {
                    if (!uninstallRpm(installTask, "root", persistenceService.getDecryptedSvmPassword(installTask.getIp()))) {
                        retVal = false;
                        break;
                    }
                }
            }
            return retVal;
        }

        /**
         * Removes datastores in list order and stops at the first failure, leaving the rest for
         * the final sweep.
         */
        private boolean rollbackDsTasks(List<CreateDSTask> dsTasks) {
            boolean retVal = true;
            for (CreateDSTask dsTask : dsTasks) {
                if (!deleteDs(dsTask)) {
                    retVal = false;
                    break;
                }
            }
            return retVal;
        }

        /**
         * Returns the management IP and the distinct non-empty data IPs of the first VM deployment
         * task for the given host. Both regular and IM tasks are searched, so list order decides
         * which one matches, and a host with no task gives an empty list.
         */
        private List<String> getSdsIpsForDevice(String hostname) {
            List<String> retList = new LinkedList<>();
            if (cfg != null && cfg.getVmDeploymentTasks() != null) {
                for (VmDeploymentTask task : cfg.getVmDeploymentTasks()) {
                    if (task.getHostname().equals(hostname)) {
                        retList.add(task.getMgmtIp());
                        if (task.getDataIp() != null && !task.getDataIp().isEmpty() && !retList.contains(task.getDataIp())) {
                            retList.add(task.getDataIp());
                        }
                        if (task.getDataIp2() != null && !task.getDataIp2().isEmpty() && !retList.contains(task.getDataIp2())) {
                            retList.add(task.getDataIp2());
                        }
                        break;
                    }
                }
            }
            return retList;
        }

        /**
         * Builds two index-aligned lists, disk object IDs and delete-file flags, and removes them
         * in one call. Flags are false for attached existing VMDKs, true for RDMs, and
         * deleteEagerZeroedVmdks for created VMDKs. Tasks are skipped when the host's SVM IPs are
         * a system SDS. If the name-to-ID map cannot be read, false is returned and no status
         * changes.
         */
        private boolean rollbackDeviceTasks(List<AddExistingVmdkTask> attachVmdkTasks, List<CreateRdmTask> rdmTasks, List<CreateVmdkTask> vmdkTasks) {
            logger.info(String.format("Start rolling back device tasks for host %s. AttachVmdk tasks: %s,Rdm tasks: %s, Vmdk taks: %s",
                    hostname, attachVmdkTasks, rdmTasks, vmdkTasks));
            List<String> deviceObjectIds = new LinkedList<>();
            List<Boolean> removeFileFlags = new LinkedList<>();
            List<DeployTask> tasksForStatusUpdate = new LinkedList<>();
            Map<String, String> vmdkNameToDiskObjectIdMap;
            try {
                // Disk object IDs are resolved by VMDK name from the regular SVM, found by its
                // management IP.
                vmdkNameToDiskObjectIdMap = VmDevicesService.getVmdkNameToDiskObjectIdMap(pluginVmwareService, esxToSvmMgmtIpMap.get(hostname));
            } catch (PluginServiceException e) {
                return false;
            }

            for (AddExistingVmdkTask attachTask : attachVmdkTasks) {
                if (isIpsAppearAsComponentInSystem(getSdsIpsForDevice(attachTask.getHostname()), ScaleIORole.SDS)) {
                    logger.info(String.format("Will not rollback AttachVmdk task %s. The host %s is active SDS.", attachTask, attachTask.getHostname()));
                } else {
                    deviceObjectIds.add(vmdkNameToDiskObjectIdMap.get(attachTask.getVmdkName()));
                    removeFileFlags.add(Boolean.FALSE);
                    attachTask.setStatus(TaskStatus.ROLLBACK_STARTED);
                    tasksForStatusUpdate.add(attachTask);
                }
            }
            for (CreateRdmTask rdmTask : rdmTasks) {
                if (isIpsAppearAsComponentInSystem(getSdsIpsForDevice(rdmTask.getHostname()), ScaleIORole.SDS)) {
                    logger.info(String.format("Will not rollback RDM task %s. The host %s is active SDS.", rdmTask, rdmTask.getHostname()));
                } else {
                    deviceObjectIds.add(vmdkNameToDiskObjectIdMap.get(rdmTask.getVmdkName()));
                    removeFileFlags.add(true);
                    rdmTask.setStatus(TaskStatus.ROLLBACK_STARTED);
                    tasksForStatusUpdate.add(rdmTask);
                }
            }
            for (CreateVmdkTask vmdkTask : vmdkTasks) {
                if (isIpsAppearAsComponentInSystem(getSdsIpsForDevice(vmdkTask.getHostname()), ScaleIORole.SDS)) {
                    logger.info(String.format("Will not rollback VMDK task %s. The host %s is active SDS.", vmdkTask, vmdkTask.getHostname()));
                } else {
                    deviceObjectIds.add(vmdkNameToDiskObjectIdMap.get(vmdkTask.getVmdkName()));
                    removeFileFlags.add(deleteEagerZeroedVmdks);
                    vmdkTask.setStatus(TaskStatus.ROLLBACK_STARTED);
                    tasksForStatusUpdate.add(vmdkTask);
                }
            }
            // ROLLBACK_STARTED is persisted before removal, so an interrupted run shows which
            // tasks were in progress.
            try {
                persistenceService.updateTasksStatus(tasksForStatusUpdate);
            } catch (PluginServiceException e) {
                logger.error("Failed to store ROLLBACK_STARTED status in persistence", e);
            }
            Set<String> devObjectIdsToUpdateFailed = new HashSet<>();
            Set<String> devObjectIdsToUpdateSuccess = new HashSet<>();
            boolean removeSucceeded = true;
            try {
                // On success every targeted disk counts as removed.
                pluginVmwareService.removeDevices(esxToSvmIdMap.get(hostname), deviceObjectIds, removeFileFlags);
                devObjectIdsToUpdateSuccess.addAll(deviceObjectIds);
            } catch (PluginServiceException e) {
                // After a failed removal, disks still attached are listed. Targeted ones go to the
                // failed set, and untargeted ones go to the success set, which no task maps to. A
                // removed disk lands in neither set, so its task stays ROLLBACK_STARTED until the
                // final sweep in call marks it ROLLBACK_FAILED.
                removeSucceeded = false;
                // Disks still attached to the SVM were not removed
                try {
                    List<VMVirtualDisk> vmDevices = pluginVmwareService.getVirtualMachineDisks(esxToSvmMgmtIpMap.get(hostname));
                    for (VMVirtualDisk dev : vmDevices) {
                        if (deviceObjectIds.contains(dev.getDiskObjectId())) {
                            devObjectIdsToUpdateFailed.add(dev.getDiskObjectId());
                        } else {
                            devObjectIdsToUpdateSuccess.add(dev.getDiskObjectId());
                        }
                    }
                } catch (PluginServiceException e1) {}
            }
            // Each device task is matched to its outcome through its VMDK name and the name-to-ID
            // map.
            for (DeployTask task : tasksForStatusUpdate) {
                if (task instanceof AddDeviceTask) {
                    AddDeviceTask devTask = (AddDeviceTask)task;
                    if (devObjectIdsToUpdateFailed.contains(vmdkNameToDiskObjectIdMap.get(devTask.getVmdkName()))) {
                        task.setStatus(TaskStatus.ROLLBACK_FAILED);
                    } else if (devObjectIdsToUpdateSuccess.contains(vmdkNameToDiskObjectIdMap.get(devTask.getVmdkName()))) {
                        task.setStatus(TaskStatus.ROLLBACK_SUCCEEDED);
                    }
                }
            }
            try {
                persistenceService.updateTasksStatus(tasksForStatusUpdate);
            } catch (PluginServiceException e) {
                logger.error("Failed to store ROLLBACK_SUCCEEDED status in persistence", e);
            }
            // The result reflects only the removal call, so a partial failure stops the later
            // steps for this host.
            return removeSucceeded;
        }
    }
}
