/*
 * Moves each ESX host in the deployment from reaching ScaleIO volumes through an SVM's iSCSI
 * target to using an SDC installed on the host itself, and removes or strips the SVM afterwards.
 * The caller first builds the work with createGeneralPreEsxTasks and createEsxTasksMap, then calls
 * runNextTask repeatedly. Each call runs the pending tasks of one stage in order: first the single
 * pre-ESX stage, then each SdcDetails in list order. Each task's status is saved before and after
 * it runs. The initial-details task fills the shared maps and the target/initiator graphs, and
 * later tasks read and change them in place. pauseDeployment and getStatus let a caller stop the
 * run between tasks and read progress.
 */
package com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode;

import com.emc.ecs.vSpherePlugin.common.models.base.CollectionUtil;
import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.Function;
import com.emc.ecs.vSpherePlugin.common.models.base.MethodInterruptedException;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.base.ScsiInitiatorObj;
import com.emc.ecs.vSpherePlugin.common.models.base.SdcDetails;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcDeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcModeTask;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcProcessStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DeleteVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.PowerOffVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Disk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.model.SwitchSdcDeployment;
import com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.util.SwitchSdcModeHelper;
import com.emc.ecs.vSpherePlugin.uiServices.util.EsxSshUtil;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Holds one deployment's progress across many runNextTask calls. signaledPause is the only
 * volatile field: pauseDeployment writes it, and the task loop and the adapter wait loop poll it.
 */
public class SdcModeSwitcher
{
    private final VMwareClient client;
    private final SwitchSdcDeployment switchSdcDeployment;
    private final IVMwareService vmwareService;
    private final PersistenceService persistenceService;
    private final EsxSshService esxSshService;
    private final SshService sshService;
    private final MdmCmdService mdmCmdService;
    private final MdmService mdmService;
    private final Long clusterId;
    private final int maxThreadNum;
    private final List<String> mdmPrimaryIps;
    private final List<String> mdmSecondaryIps;
    /**
     * IPs of every SDC registered in the cluster, read from the MDM by the initial-details task
     * and used when picking and filtering iSCSI target IPs.
     */
    private Set<String> allSdcIps;
    /**
     * Target IP to the ESX IPs whose initiators use it, derived from scsiInitiatorToTargets; later
     * tasks remove entries from it in place as SVMs and targets go away.
     */
    private Map<String, Set<String>> scsiTargetToInitiators;
    /**
     * ESX IP to the iSCSI target IPs configured on it; removeScsiTargetIpsOfSdcsFromEsx looks it
     * up by the host's ESX IP.
     */
    private Map<String, Set<String>> scsiInitiatorToTargets;
    /**
     * Filled by the helper during initial details and passed on when new targets are added to
     * initiators that would be left short.
     */
    private Map<String, String> svmToHostMap;
    /**
     * Created eagerly because getSvmToHostMap fills it as an out-parameter. Only an explicit FALSE
     * value leads to pausing or disabling; a missing host (null) or TRUE is left alone.
     */
    private Map<String, Boolean> esxHostToIsLunComparisonDisabled = new HashMap<>();
    /**
     * SDC IP to all IPs of the VM it runs on, filled by getSvmToHostMap. When an SVM has no entry,
     * target lookups fall back to the SVM IP alone.
     */
    private Map<String, Set<String>> sdcIpToAllOfItsVmIps;
    /**
     * Keyed by the name vCenter returns for each requested host and looked up with
     * SdcDetails.getEsxIp; a miss makes the initiator tasks log a warning and do nothing.
     */
    private Map<String, ScsiInitiatorObj> ipToScsiInitiatorMap;
    private static final EcsLogger log = ECSLogFactory.getLogger(SdcModeSwitcher.class);
    /**
     * Key is the SVM IP, or the ESX IP when the SVM IP is null; getCurrentRunningTasks must use
     * the same rule to find a host's list.
     */
    private HashMap<String, List<SwitchSdcModeTask>> tasksMap;
    /**
     * Null while the pre-ESX stage runs; getNextSdc sets it when moving to a host's stage.
     */
    private SdcDetails currentSdcRunningTasks;
    /**
     * -1 means no host stage has started yet; getNextSdc pre-increments it, so the first host is
     * index 0.
     */
    private int currentSdcIndex = -1;
    private LinkedList<SwitchSdcModeTask> preEsxTasks;
    private volatile boolean signaledPause;
    /**
     * Set when the initial check pauses the run, so that the next getStatus lists the hosts that
     * still compare LUN numbers. Cleared after that one report.
     */
    private boolean needToDisplayLunComparisonConfirmation = false;

    /**
     * Only stores collaborators; every vCenter, MDM and SSH call happens later, inside the tasks.
     */
    public SdcModeSwitcher(List<String> mdmPrimaryIps, List<String> mdmSecondaryIps,
                           MdmService mdmService, IVMwareService vmwareService,
                           Long clusterId,
                           SwitchSdcDeployment switchSdcDeployment, PersistenceService persistenceService,
                           EsxSshService esxSshService,
                           MdmCmdService mdmCmdService, SshService sshService, VMwareClient client,
                           int maxThreadNum) throws PluginServiceException, MalformedURLException,
        RemoteException
    {
        this.switchSdcDeployment = switchSdcDeployment;
        this.esxSshService = esxSshService;
        this.maxThreadNum = maxThreadNum;
        this.mdmCmdService = mdmCmdService;
        this.sshService = sshService;
        this.vmwareService = vmwareService;
        this.persistenceService = persistenceService;
        this.mdmService = mdmService;
        this.clusterId = clusterId;
        this.mdmPrimaryIps = mdmPrimaryIps;
        this.mdmSecondaryIps = mdmSecondaryIps;
        this.client = client;
    }

    /**
     * Runs two independent lookups at the same time: ESX iSCSI initiator IQNs, and the SDC list
     * with the target graphs built from it. The LUN-comparison check runs only after both have
     * finished without error.
     */
    private void getInitialDetails() throws MethodInterruptedException
    {
        //get initial data for this process and save the lun comparison state in the dictionary
        // The two callables wait on tasks they hand to this same pool: two threads more than the
        // limit, or with a limit of 2 or less they would hold every thread and wait forever.
        ExecutorService executor = Executors.newFixedThreadPool(maxThreadNum + 2);
        List<Callable<Void>> callables = new LinkedList<>();

        callables.add(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // Assigned from the worker thread; invokeAll returning after every callable
                // completes is what lets the check and later tasks read the field.
                ipToScsiInitiatorMap = getScsiInitiatorIpMap(executor);
                return null;
            }
        });

        callables.add(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // Must come first in this callable, because the graph and the SVM-to-host lookups
                // both take the SDC IP set as input.
                allSdcIps = getAllClients();
                scsiInitiatorToTargets = SwitchSdcModeHelper.getScsiTargetGraph(vmwareService, client, allSdcIps, executor);
                scsiTargetToInitiators = SwitchSdcModeHelper.getScsiInitiatorGraph(scsiInitiatorToTargets);
                // A fresh map, filled by getSvmToHostMap together with
                // esxHostToIsLunComparisonDisabled.
                sdcIpToAllOfItsVmIps = new HashMap<>();
                svmToHostMap = SwitchSdcModeHelper.getSvmToHostMap(client, vmwareService, allSdcIps,
                                                                       esxHostToIsLunComparisonDisabled,
                                                                       sdcIpToAllOfItsVmIps, executor);
                return null;
            }
        });

        try
        {
            // invokeAll blocks until both callables are done. Each get then rethrows a callable's
            // exception wrapped in ExecutionException, checking the initiator lookup first.
            List<Future<Void>> futures = executor.invokeAll(callables);
            for (Future<Void> future : futures)
            {
                future.get();
            }
        }
        catch (InterruptedException e)
        {
            log.error("Interrupted while getting initial details", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.CANNOT_RETRIEVE_SDC_INFO));
        }
        catch (ExecutionException e)
        {
            log.error("Failed to get initial details", e);
            // Unwrapping keeps the specific error code a helper chose, such as
            // VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER from the initiator lookup. Any other
            // cause becomes CANNOT_RETRIEVE_SDC_INFO.
            if (e.getCause() instanceof MethodInterruptedException)
            {
                throw (MethodInterruptedException) e.getCause();
            }
            throw new MethodInterruptedException(new CommandResult(ErrorCode.CANNOT_RETRIEVE_SDC_INFO));
        }
        finally
        {
            // In finally so the pool is shut down on success and on each failure path alike.
            // shutdown accepts no new work and lets running work end.
            executor.shutdown();
        }
        // Pausing here does not fail the task. The task still ends SUCCEEDED, and the flag stops
        // the run at the first pending task of the next runNextTask call. Trace: the pre-ESX stage
        // finishes, getNextSdc moves to host 0 and Running is returned; the next call meets
        // signaledPause before GetSvmInformation and returns Paused.
        checkLunComparisonAndPauseIfNecessary();
    }

    /**
     * Turns the MDM client list into a set of IPs, so duplicate IPs collapse to one. An MDM
     * failure becomes CANNOT_RETRIEVE_SDC_INFO.
     */
    private Set<String> getAllClients() throws MethodInterruptedException
    {
        log.info("Getting all sdcs");
        try
        {
            List<ClientObj> sdcs = mdmService.getAllClients(clusterId);
            Set<String> sdcIps = CollectionUtil.getSetFromProperty(sdcs, new Function<ClientObj, String>()
            {
                @Override
                public String apply(ClientObj input)
                {
                    return input.getIp();
                }
            });

            log.info("found sdcs: " + sdcIps);
            return sdcIps;
        }
        catch (PluginServiceException e)
        {
            log.error("Failed to get clients from mdm", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.CANNOT_RETRIEVE_SDC_INFO));
        }
    }

    /**
     * Looks for the first deployment host whose value is an explicit FALSE and pauses at that
     * host. The full list of such hosts is built later, in getStatus.
     */
    private void checkLunComparisonAndPauseIfNecessary()
    {
        boolean paused = false;
        for (SdcDetails sdcDetails : switchSdcDeployment.getSdcDetailsList())
        {
            Boolean isEsxLunComparisonDisabled = esxHostToIsLunComparisonDisabled.get(sdcDetails.getEsxIp());
            log.info("Checking lun comparison for " + sdcDetails.getEsxIp() + " from sdc " + sdcDetails.getSvmIp()  + "found: " +
                         isEsxLunComparisonDisabled);
            // Skips null (host missing from the map) as well as TRUE, so a host vCenter did not
            // report never causes a pause.
            if (!Boolean.FALSE.equals(isEsxLunComparisonDisabled))
            {
                continue;
            }

            log.info("pausing deployment because " + sdcDetails.getEsxIp() + " has lun comparison enabled");
            pauseDeployment();
            paused = true;
            //next status should display the esxes to disable comparison
            needToDisplayLunComparisonConfirmation = true;
            break;
        }

        if (!paused)
        {
            log.info("no host found with lun comparison disabled");
        }

    }

    /**
     * Asks vCenter for all host names, using the parallelism limit stored in persistence, and
     * turns a RemoteException into a host-data error.
     */
    private Set<String> getAllHostNames() throws MethodInterruptedException
    {
        try
        {
            log.info("getting host names from vmware");
            Set<String> allHostNames = vmwareService.getAllHostNames(client, persistenceService.getParallelismLimit());
            log.info("Got: " + allHostNames);
            return allHostNames;
        }
        catch (RemoteException e)
        {
            log.error("failed to get host names from vmware", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER));
        }
    }

    /**
     * Builds an ESX-to-initiator map holding each host's IQN, using the shared pool from
     * getInitialDetails for the vCenter queries. That is one reason the pool is sized above
     * maxThreadNum.
     */
    private Map<String, ScsiInitiatorObj> getScsiInitiatorIpMap(ExecutorService executor)
        throws MethodInterruptedException
    {
        log.info("getting scsi initiator map for cluster " + clusterId);
        List<String> hostNames = new ArrayList<>(switchSdcDeployment.getSdcDetailsList().size());
        Map<String, ScsiInitiatorObj> ipToScsiInitiatorMap = new HashMap<>();

        try
        {
            // One ESX IP per SdcDetails, in list order, so a host that appears twice is requested
            // twice.
            for (SdcDetails sdcDetails : switchSdcDeployment.getSdcDetailsList())
            {
                hostNames.add(sdcDetails.getEsxIp());
            }

            log.info("getting esx data for hostnames: " + hostNames);
            List<ESX> hostsData = vmwareService.getHostsData(client, hostNames, executor, false, true);
            for (ESX esx : hostsData)
            {
                // If two returned hosts share a name, the later IQN replaces the earlier one.
                ipToScsiInitiatorMap.put(esx.getName(), new ScsiInitiatorObj(esx.getName(), esx.getIqn()));
            }

            log.info("scsi initiator map: " + ipToScsiInitiatorMap);
            return ipToScsiInitiatorMap;
        }
        catch (RemoteException e)
        {
            log.error("Couldn't get hosts data for hosts " + hostNames, e);
            // One failed host fails the whole lookup, and no partial map is returned.
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER));
        }
    }

    /**
     * Moves to the next host stage, or returns null at the end without changing the index. Example
     * with three hosts: index -1 gives element 0 and index 0; at index 2 the test 3 > 3 fails,
     * null comes back, and currentSdcRunningTasks keeps the last host.
     */
    private SdcDetails getNextSdc()
    {
        if (switchSdcDeployment.getSdcDetailsList().size() > currentSdcIndex + 1)
        {
            currentSdcRunningTasks = switchSdcDeployment.getSdcDetailsList().get(++currentSdcIndex);
            return currentSdcRunningTasks;
        }
        return null;
    }

    /**
     * create all tasks and for each esx-sdc, which will populate the map <esx, tasks-list>
     */
    public Map<String, List<SwitchSdcModeTask>> createEsxTasksMap()
    {
        // Each host's list is run front to back, so list order is execution order. A host with a
        // non-empty SVM IP gets 8 tasks, or 15 when iSCSI target handling is not skipped. A host
        // without one gets only ConfigureVibAndCheckAdapter, a single task, which isSwitchMode
        // relies on.
        List<SdcDetails> sdcDetailsList = switchSdcDeployment.getSdcDetailsList();
        boolean skipIScsiTargetsFixing = switchSdcDeployment.isSkipIScsiTargetsFixing();
        // A new map on each call, so calling this again drops all saved status held in memory.
        tasksMap = new HashMap<>(sdcDetailsList.size());
        for (SdcDetails sdcDetails : sdcDetailsList)
        {
            List<SwitchSdcModeTask> tasksListForEsx = new LinkedList<>();
            // GetSvmInformation must stay first: it fills allSvmIps, allEsxIps, the SDC id, the VM
            // id and both volume sets that later tasks read from the SdcDetails.
            if (sdcDetails.getSvmIp() != null && sdcDetails.getSvmIp().length() > 0)
            {
                tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.GetSvmInformation.name(),
                                                       TaskStatus.NOT_STARTED.name()));

            }

            // Added for every host, with or without an SVM, so each host gets the VIB and an SDC
            // adapter.
            tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.ConfigureVibAndCheckAdapter.name(),
                                                      TaskStatus.NOT_STARTED.name()));

            if (sdcDetails.getSvmIp() != null && sdcDetails.getSvmIp().length() > 0)
            {
                tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.DisableLunComparison.name(),
                                                          TaskStatus.NOT_STARTED.name()));
                tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.MapVolumesToNewSdcAndRescanAdapters.name(),
                                                          TaskStatus.NOT_STARTED.name()));

                tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.CheckNewPathForVolumes.name(),
                                                          TaskStatus.NOT_STARTED.name()));

                tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.SetVolumesPathToEsxSdc.name(),
                                                          TaskStatus.NOT_STARTED.name()));

                tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.RemoveVolumesFromEsxScsiInitiator.name(),
                                                          TaskStatus.NOT_STARTED.name()));
                tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.RemoveScsiInitiatorFromMdm.name(),
                                                          TaskStatus.NOT_STARTED.name()));

                //if in switch mode (but not skipping iscsi targets):
                if (!skipIScsiTargetsFixing)
                {
                    tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.RemoveScsiTargetIpsOfSdcsFromEsx.name(),
                                                              TaskStatus.NOT_STARTED.name()));
                    tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.ReplaceScsiTargetsToEsxesThatWillLoseCurrentSdc.name(),
                                                              TaskStatus.NOT_STARTED.name()));
                    tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.MapOriginalSvmVolumesToNewSvms.name(),
                                                              TaskStatus.NOT_STARTED.name()));
                    tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.UnmapVolumesFromSvm.name(),
                                                              TaskStatus.NOT_STARTED.name()));
                    tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.UninstallOrDeleteSvm.name(),
                                                              TaskStatus.NOT_STARTED.name()));
                    tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.RescanStorageAdaptersForEsxesAffected.name(),
                                                              TaskStatus.NOT_STARTED.name()));
                    tasksListForEsx.add(new SwitchSdcModeTask(sdcDetails, SwitchSdcModeTask.TaskType.RefreshGraphAfterRemovingSvm.name(),
                                                              TaskStatus.NOT_STARTED.name()));
                }
            }



            // If two details produce the same key, the later list replaces the earlier one in the
            // map.
            tasksMap.put(sdcDetails.getSvmIp() != null ? sdcDetails.getSvmIp() : sdcDetails.getEsxIp(), tasksListForEsx);
        }

        return tasksMap;
    }


    /**
     * Runs every pending task of the current stage in one call and stops at the first task that
     * does not leave the run Running. When the stage is complete it moves to the next host and
     * returns Running. After the last host it returns NotStarted. Tasks already SUCCEEDED are
     * skipped, so a call after a failure or pause starts again at the first unfinished task.
     */
    public SwitchSdcProcessStatus runNextTask()
    {
        List<SwitchSdcModeTask> esxTasks = getCurrentRunningTasks();


        for (SwitchSdcModeTask esxTask : esxTasks)
        {
            if (esxTask.getTaskStatus() == TaskStatus.SUCCEEDED.name())
            {
                //this task is in succeeded status, nothing to do
                continue;
            }

            // The flag is cleared as it is consumed, so one pauseDeployment call stops the run
            // once.
            if (signaledPause)
            {
                log.info("Pausing sdc switch mode process");
                signaledPause = false;
                return SwitchSdcProcessStatus.Paused;
            }

            SwitchSdcProcessStatus status = runTaskAndUpdateStatus(esxTask);
            // Failed, or Paused from a task that stopped itself. A WARNING task also ends here as
            // Failed, because only SUCCEEDED maps to Running, and the next call runs that task
            // again.
            if (status != SwitchSdcProcessStatus.Running)
            {
                log.info("Stopped sdc switch mode process in status " + status);
                signaledPause = false;
                return status;
            }
        }


        // When the loop finished normally, every task has succeeded and this is true. It is also
        // true for an empty list.
        if (currentStageFinishedTasks()){
            log.info("finished tasks for current sdc");
            //last sdc tasks are done, should get next sdc if there is one.
            if (getNextSdc() == null)
            {
                return SwitchSdcProcessStatus.NotStarted;
            }
        }

        return SwitchSdcProcessStatus.Running;
    }

    /**
     * The pre-ESX list is used until the first host is selected. createGeneralPreEsxTasks must
     * have run before the first runNextTask, and createEsxTasksMap before the pre-ESX stage
     * completes, or this returns null.
     */
    private List<SwitchSdcModeTask> getCurrentRunningTasks()
    {
        return currentSdcRunningTasks == null ? preEsxTasks :
            tasksMap.get(currentSdcRunningTasks.getSvmIp() != null ?
                             currentSdcRunningTasks.getSvmIp() :
                             currentSdcRunningTasks.getEsxIp());
    }

    /**
     * True only when every task in the stage has status SUCCEEDED; an empty stage counts as
     * finished.
     */
    private boolean currentStageFinishedTasks()
    {
        List<SwitchSdcModeTask> currentRunningTasks = getCurrentRunningTasks();
        for (SwitchSdcModeTask switchSdcModeTask : currentRunningTasks)
        {
            if (switchSdcModeTask.getTaskStatus() != TaskStatus.SUCCEEDED.name())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Marks the task STARTED and clears its old error code, so a retry does not show the previous
     * failure. It saves that state, runs the task, saves the outcome, and turns the task status
     * into a process status.
     */
    private SwitchSdcProcessStatus runTaskAndUpdateStatus(SwitchSdcModeTask esxTask)
    {
        log.info("Running task for " + (esxTask.getSdc() == null ? "pre-esx tasks" : esxTask.getSdc().getSvmIp()) +
                     ", task type: " + esxTask.getTaskType());

        esxTask.setTaskStatus(TaskStatus.STARTED.name());
        esxTask.setErrorCode(null);

        try
        {
            // Saved before running, so saved state can show a task in progress. If saving fails,
            // the task does not run and stays STARTED in memory.
            persistenceService.updateSwitchSdcTaskState(esxTask);
        }
        catch (PluginServiceException e)
        {
            log.error("Couldn't save task status to file: task " + esxTask, e);
            return SwitchSdcProcessStatus.Failed;
        }

        runTask(esxTask);

        log.info("task for " + esxTask.getSdc() + ", task type: " + esxTask.getTaskType() + " finished with state " +
                     esxTask.getTaskStatus());

        try
        {
            persistenceService.updateSwitchSdcTaskState(esxTask);
        }
        catch (PluginServiceException e)
        {
            log.error("Couldn't save task status to file: task " + esxTask, e);
            return SwitchSdcProcessStatus.Failed;
        }

        // A handler that paused itself leaves NOT_STARTED; that counts as Paused only while
        // signaledPause is still set.
        if (esxTask.getTaskStatus() == TaskStatus.SUCCEEDED.name())
        {
            return SwitchSdcProcessStatus.Running;
        }
        else if (esxTask.getTaskStatus() == TaskStatus.NOT_STARTED.name() && signaledPause)
        {
            return SwitchSdcProcessStatus.Paused;
        }

        return SwitchSdcProcessStatus.Failed;
    }

    /**
     * Runs the handler for the task type and records the outcome on the task. A handler throwing
     * MethodInterruptedException gives FAILED with that error code; any other exception gives
     * FAILED with ERROR. A type name that valueOf cannot resolve also ends in the generic catch.
     */
    private void runTask(SwitchSdcModeTask esxTask)
    {
        try
        {
            switch (SwitchSdcModeTask.TaskType.valueOf(esxTask.getTaskType()))
            {
                case GetInitialDetails:
                    getInitialDetails();
                    break;
                case GetSvmInformation:
                    gatherSvmInformation(esxTask.getSdc());
                    break;
                case DisableLunComparison:
                    disableLunComparison(esxTask.getSdc());
                    break;
                case ConfigureVibAndCheckAdapter:
                    configureVibAndCheckAdapterExists(esxTask);
                    break;
                case MapVolumesToNewSdcAndRescanAdapters:
                    mapVolumesToNewSdcAndRescanAdapters(esxTask.getSdc());
                    break;
                case CheckNewPathForVolumes:
                    checkNewPathForVolumes(esxTask.getSdc());
                    break;
                case SetVolumesPathToEsxSdc:
                    setVolumesPathToEsxSdc(esxTask.getSdc());
                    break;
                case RemoveVolumesFromEsxScsiInitiator:
                    removeVolumesFromEsxScsiInitiator(esxTask.getSdc());
                    break;
                case RemoveScsiInitiatorFromMdm:
                    removeScsiInitiatorFromMdm(esxTask.getSdc());
                    break;
                case RemoveScsiTargetIpsOfSdcsFromEsx:
                    removeScsiTargetIpsOfSdcsFromEsx(esxTask.getSdc());
                    break;
                case ReplaceScsiTargetsToEsxesThatWillLoseCurrentSdc:
                    replaceScsiTargetsToEsxesThatWillLoseCurrentSdc(esxTask);
                    break;
                case MapOriginalSvmVolumesToNewSvms:
                    mapOriginalSvmVolumesToNewSvms(esxTask.getSdc());
                    break;
                case UnmapVolumesFromSvm:
                    unmapVolumesFromSvm(esxTask.getSdc());
                    break;
                case UninstallOrDeleteSvm:
                    uninstallOrDeleteSvm(esxTask.getSdc());
                    break;
                case RescanStorageAdaptersForEsxesAffected:
                    rescanStorageAdaptersForEsxesAffected(esxTask.getSdc());
                    break;
                case RefreshGraphAfterRemovingSvm:
                    refreshGraphAfterRemovingSvm(esxTask.getSdc());
                    break;
            }
            // Only STARTED is turned into SUCCEEDED. A handler that set its own status, such as
            // WARNING for target removal or NOT_STARTED for a pause, keeps it.
            if (esxTask.getTaskStatus() == TaskStatus.STARTED.name())
            {
                esxTask.setTaskStatus(TaskStatus.SUCCEEDED.name());
            }
        }
        catch (MethodInterruptedException e)
        {
            esxTask.setTaskStatus(TaskStatus.FAILED.name());
            esxTask.setErrorCode(e.getResult().getErrorCode().name());
        }
        catch (Exception e)
        {
            log.error("Unknown exception cought while executing task " + esxTask.getSdc() + ":" +
                          esxTask.getTaskType(), e);
            esxTask.setTaskStatus(TaskStatus.FAILED.name());
            esxTask.setErrorCode(ErrorCode.ERROR.name());
        }
    }

    /**
     * Calls vCenter once in set mode; the result says whether any LUN path had to change. If one
     * did, it waits 60 seconds and calls again in check-only mode. A true result then means
     * changes were still needed, so the paths did not stay and the task fails.
     */
    public void setVolumesPathToEsxSdc(SdcDetails sdc) throws MethodInterruptedException
    {
        boolean madePathChanges;
        try
        {
            madePathChanges = vmwareService.checkOrSetLunsPathToEsxSdc(client, sdc.getEsxIp(), true);
        }
        catch (RemoteException e)
        {
           log.error("failed to set lun paths to local svm", e);
           throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_FAILED_TO_SET_LUN_PATH));
        }

        if (madePathChanges)
        {
            log.info("sleeping for 60 seconds to make sure path changes stayed put.");
            try
            {
                // An interrupt ends the wait early and the check runs at once.
                Thread.sleep(60000);
            }
            catch (InterruptedException e)
            {
            }

            try
            {
                //after sleeping, if there were changes needed they are still gone.
                boolean checkAllGood = !vmwareService.checkOrSetLunsPathToEsxSdc(client, sdc.getEsxIp(), false);
                if (!checkAllGood)
                {
                    log.error("not all path changes stayed.");
                    throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_PATH_CHANGES_DID_NOT_STAY));
                }
                else
                {
                    log.info("all path changes stayed.");
                }
            }
            catch (RemoteException e)
            {
                log.error("failed to check lun paths", e);
                throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_FAILED_TO_GET_LUN_PATHS));
            }
        }
        else
        {
            log.info("no path changes were made.");
        }
    }

    public void checkNewPathForVolumes(SdcDetails sdc) throws MethodInterruptedException
    {
        // Polls the host every 5 seconds for up to 90 seconds until every ScaleIO volume has more
        // than one adapter. Only disks with model ScaleIO and vendor EMC count. A single-adapter
        // volume is accepted when that adapter is not iSCSI. The host having no such volume at all
        // also ends the wait.
        final long timeoutInMillis = 90000;
        log.info("Checking if the volumes got the extra path from the ESX's SDC");
        String esxIp = sdc.getEsxIp();
        long timeBeforeStart = System.currentTimeMillis();
        try
        {
            boolean timeoutPast;
            do
            {
                boolean foundVolumeWithOneAdapterOnly = false;
                boolean foundScaleIoDevices = false;

                log.info("Getting host information for " + esxIp);
                ESX esx = vmwareService.getHostData(client, esxIp, true);
                log.info("Finished getting host information for " + esxIp +
                             ", iterating its volumes...");

                Map<String, Disk> disks = esx.getDisks();
                for (Map.Entry<String, Disk> diskEntry : disks.entrySet())
                {
                    Disk disk = diskEntry.getValue();
                    if (!"ScaleIO".equals(disk.getModel()) ||
                        !"EMC".equals(disk.getVendor()))
                    {
                        continue;
                    }

                    log.info("found ScaleIO volume " + disk.getDisplayName());
                    foundScaleIoDevices = true;

                    //check if 'hasMultipleAdapters' to understand if volume got second path
                    if (!disk.isHasMultipleAdapters())
                    {
                        if (disk.isIscsiDevice())
                        {
                            log.warn("Volume " + disk.getDisplayName() + " does not have multiple adapters yet. will " +
                                         "retry..");
                            foundVolumeWithOneAdapterOnly = true;
                            // One single-path iSCSI volume is enough to retry, so the rest of the
                            // disks in this scan are not examined.
                            break;
                        }
                        else
                        {
                            log.warn("Volume " + disk.getDisplayName() + " doesn't have multiple adapters, " +
                                         "but it's adapter is not iSCSI so it's ok to continue (possibly removed the " +
                                         "volume " +
                                         "in another process).");
                        }
                    }
                    else
                    {
                        log.info("Volume " + disk.getDisplayName() + " does have multiple adapters.");
                    }
                }

                if (!foundScaleIoDevices)
                {
                    log.info("No ScaleIO volumes found! Carrying on...");
                    return;
                }

                if (!foundVolumeWithOneAdapterOnly)
                {
                    log.info("All ScaleIO volumes have multiple adapters. Carrying on...");
                    return;
                }

                // Elapsed time is checked after each scan. Example: a scan at 88 seconds still
                // finds a single path, so it sleeps 5 seconds and scans again at about 93 seconds.
                // If that scan also finds one, the elapsed check fails and the timeout error is
                // thrown, so the last scan may fall past 90 seconds.
                long currentTime = System.currentTimeMillis();
                // true while still within the timeout
                timeoutPast = currentTime - timeBeforeStart < timeoutInMillis;

                if (timeoutPast)
                {
                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            } while (timeoutPast);

            throw new MethodInterruptedException(new CommandResult(ErrorCode.VOLUMES_DIDNT_GET_ANOTHER_PATH_TIMEOUT));
        }
        catch (RemoteException e)
        {
            log.error("Couldn't retrieve host information for " + esxIp, e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER));
        }
        catch (HostNotFoundException e)
        {
            log.error("Couldn't retrieve host information for " + esxIp, e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER));
        }
    }


    /**
     * Removes the deleted SVM's targets from both shared graphs, so target choices for later hosts
     * in this run no longer count them.
     */
    private void refreshGraphAfterRemovingSvm(SdcDetails sdc)
    {
        log.info("refreshing scsi initiator<->target graph");
        SwitchSdcModeHelper.removeMappingFromGraphsAfterRemovingSvm(
            sdc.getSvmIp(), sdcIpToAllOfItsVmIps,
            scsiTargetToInitiators, scsiInitiatorToTargets);

        log.info("finished refreshing scsi initiator<->target graph");
        log.info("scsiTargetToInitiators: " + scsiTargetToInitiators);
        log.info("scsiInitiatorToTargets: " + scsiInitiatorToTargets);
    }

    /**
     * Rescans the adapters of this host and of the hosts recorded as losing this SVM's target.
     * Failures are only logged, so the task still succeeds.
     */
    private void rescanStorageAdaptersForEsxesAffected(SdcDetails sdc) throws MethodInterruptedException
    {
        try
        {
            log.info("rescanning storage adapters on " + sdc.getEsxIp());
            SwitchSdcModeHelper.rescanStorageAdapters(vmwareService, client, sdc.getEsxIp(),
                                                      sdc.getEsxesThatWillLoseSvmTarget());
            log.info("successfully rescanned storage adapters on " + sdc.getEsxIp());
        }
        catch (RemoteException e)
        {
            log.info("failed to rescan storage adapters on " + sdc.getEsxIp(), e);
        }
        catch (HostNotFoundException e)
        {
            log.info("failed to rescan storage adapters on " + sdc.getEsxIp(), e);
        }
    }

    /**
     * Finds credentials for any of the SVM's IPs. It deletes the whole VM only when the VM has
     * exactly one virtual disk and its package list was read and holds none of the mdm, sds, tb or
     * gateway packages. Otherwise it uninstalls only the iSCSI target and SDC packages. Either way
     * it then removes the SDC from the MDM.
     */
    private void uninstallOrDeleteSvm(SdcDetails sdc) throws MethodInterruptedException
    {
        SvmCredentials creds;
        try
        {
            log.info("getting credentials for svm " + sdc.getAllSvmIps());
            creds = persistenceService.getCredsForSvm(new LinkedList<>(sdc.getAllSvmIps()));
        }
        catch (PluginServiceException e)
        {
            log.info("failed to retrieve credentials for svm " + sdc.getAllSvmIps(), e);
            throw new MethodInterruptedException(new CommandResult(e.getErrorCode()));
        }

        if (creds == null)
        {
            // A null result, meaning no stored credentials matched, fails the task with
            // SVM_PASSWORD_IS_WRONG.
            throw new MethodInterruptedException(new CommandResult(ErrorCode.SVM_PASSWORD_IS_WRONG));
        }

        log.info("Getting vm disks to see if should delete VM...");
        boolean proceedCheck;
        try
        {
            List<VMVirtualDisk> vmDisks = vmwareService.getVirtualMachineDisks(client, creds.getSvmIp());
            int disksNum = vmDisks.size();
            // Example: a VM with two disks gives false, so the package check is skipped and only
            // the two packages are uninstalled. A failed disk lookup also gives false.
            proceedCheck = disksNum == 1;

            log.info("found " + disksNum + " devices. will" + (disksNum > 1 ? " not " : " ") +
                         "proceed to check for ScaleIO packages");
        }
        catch (RemoteException e)
        {
            log.error("Couldn't get vm disks. only removing required packages (will not delete VM)",
                e);
            proceedCheck = false;
        }

        Set<String> installedPackages = null;
        if (proceedCheck)
        {
            log.info("Getting installed ScaleIO packages on VM to check if should delete the VM...");
            try
            {
                installedPackages = sshService.getInstalledPackages(creds.getSvmIp(),
                                                                    creds.getUsername(),
                                                                    creds.getDecryptedPassword());
            }
            catch (PluginServiceException e)
            {
                log.error("Couldn't get installed packages. only removing required packages (" +
                              "will " +
                              "not delete VM)", e);
            }

            log.info("Installed packages: " + installedPackages);
        }

        // A null package set, from a failed SSH query, falls to the uninstall branch, so the VM is
        // not deleted when its packages are unknown.
        if (proceedCheck &&
            installedPackages != null &&
            !installedPackages.contains("EMC-ScaleIO-mdm") &&
            !installedPackages.contains("EMC-ScaleIO-sds") &&
            !installedPackages.contains("EMC-ScaleIO-tb") &&
            !installedPackages.contains("EMC-ScaleIO-gateway")) {
            log.info("deleting vm " + creds.getSvmIp() + " (morid: " +
                sdc.getVmMorId() + ")");
            try
            {
                // Deletion failures are only logged, and the task goes on to remove the SDC from
                // the MDM.
                vmwareService.deleteVm(client, sdc.getVmMorId());
            }
            catch (RemoteException e)
            {
                log.warn("failed to delete vm " + creds.getSvmIp(), e);
            }
            catch (DeleteVirtualMachineException e)
            {
                log.warn("failed to delete vm " + creds.getSvmIp(), e);
            }
            catch (PowerOffVirtualMachineException e)
            {
                log.warn("failed to delete vm " + creds.getSvmIp(), e);
            }
            catch (VirtualMachineNotFoundException e)
            {
                log.warn("failed to delete vm " + creds.getSvmIp(), e);
            }
        }
        else
        {
            try
            {
                log.info("uninstalling iScsi target package from " + sdc.getSvmIp());
                sshService.uninstallPackage(creds.getSvmIp(), creds.getUsername(), creds.getDecryptedPassword(),
                                            ScaleIORole.ISCSI_TARGET);
                log.info("uninstalling SDC package from " + sdc.getSvmIp());
                sshService.uninstallPackage(creds.getSvmIp(), creds.getUsername(), creds.getDecryptedPassword(),
                                            ScaleIORole.SDC);
                log.info("successfully uninstalled sdc and iScsi target packages from sdc " + sdc.getSvmIp());
            }
            catch (PluginServiceException e)
            {
                log.error("failed to uninstall package from sdc " + sdc.getSvmIp(), e);
                throw new MethodInterruptedException(new CommandResult(e.getErrorCode()));
            }
        }

        log.info("removing sdc " + creds.getSvmIp() + " from mdm");
        //remove the sdc from MDM, no need to fail deployment because of this
        try
        {
            // Uses the SDC id stored by gatherSvmInformation.
            mdmCmdService.removeSdc(clusterId, sdc.getSdcId());
            log.info("successfully removed sdc " + sdc.getSdcId() + " from mdm");
        }
        catch (PluginServiceException e)
        {
            log.warn("couldn't remove sdc " + sdc.getSdcId() + " from mdm", e);
        }
    }

    /**
     * Unmaps the stored volume IDs from the SVM's SDC. By this point sdcVolumes holds the set last
     * written by mapVolumesToNewSdcAndRescanAdapters, which replaced the set from
     * gatherSvmInformation. A null set skips the MDM call.
     */
    private void unmapVolumesFromSvm(SdcDetails sdc) throws MethodInterruptedException
    {
        log.info("unmapping all volumes from sdc " + sdc.getSvmIp());
        try
        {
            if (sdc.getSdcVolumes() != null)
            {
                mdmCmdService.unMapVolumesFromSdc(sdc.getSdcId(), clusterId, sdc.getSdcVolumes());
                log.info("Successfully unmapped volumes from sdc " + sdc.getSvmIp());
            }
            else
            {
                log.info("no volumes to unmap from sdc " + sdc.getSvmIp());
            }
        }
        catch (PluginServiceException e)
        {
            log.info("Failed to unmap volumes from sdc " + sdc.getSvmIp());
            throw new MethodInterruptedException(new CommandResult(e.getErrorCode()));
        }
    }

    /**
     * Uses the two sets stored by replaceScsiTargetsToEsxesThatWillLoseCurrentSdc, which runs just
     * before it. If either set is null or empty there is nothing to do. Otherwise the volumes are
     * mapped to the replacement SVMs, and the initiator adapters of the hosts losing their target
     * are rescanned.
     */
    private void mapOriginalSvmVolumesToNewSvms(SdcDetails sdc) throws MethodInterruptedException
    {
        Set<String> esxesThatWillLoseSvmTarget = sdc.getEsxesThatWillLoseSvmTarget();
        log.info("esxesThatWillLoseSvmTarget = " + esxesThatWillLoseSvmTarget);
        if (SwitchSdcModeHelper.isNullOrEmpty(esxesThatWillLoseSvmTarget))
        {
            return;
        }


        Set<String> svmsToReplaceSvmTarget = sdc.getSvmsToReplaceSvmTarget();
        log.info("svmsToReplaceSvmTarget = " + svmsToReplaceSvmTarget);
        if (SwitchSdcModeHelper.isNullOrEmpty(svmsToReplaceSvmTarget))
        {
            return;
        }

        SwitchSdcModeHelper.mapVolumesToSvms(mdmCmdService, clusterId,
            svmsToReplaceSvmTarget, sdc.getSdcVolumes());

        SwitchSdcModeHelper.rescanInitiatorAdapters(
            vmwareService, client, esxesThatWillLoseSvmTarget);
    }

    /**
     * Works out which other hosts would be left without any iSCSI target once this SVM goes. It
     * adds targets on the least used SVMs to those hosts and removes this SVM's targets from them.
     * It stores the affected hosts and the chosen SVMs on the SdcDetails for the tasks that
     * follow.
     */
    private void replaceScsiTargetsToEsxesThatWillLoseCurrentSdc(SwitchSdcModeTask task) throws MethodInterruptedException
    {
        SdcDetails sdc = task.getSdc();
        String svmIp = sdc.getSvmIp();
        String esxIp = sdc.getEsxIp();
        log.info("svmIp=" + svmIp);
        log.info("esxIp=" + esxIp);

        Set<String> svmIps = sdcIpToAllOfItsVmIps.get(svmIp);
        log.info("svmIps=" + svmIps);

        // All of this SVM's IPs that appear as a target in the graph. If the VM's IPs are unknown,
        // only the SVM IP itself is tried.
        Set<String> svmTargetIps = new HashSet<>();
        if (svmIps == null)
        {
            if (scsiTargetToInitiators.containsKey(svmIp))
            {
                svmTargetIps.add(svmIp);
            }
        }
        else
        {
            for (String vmIp : svmIps)
            {
                if (scsiTargetToInitiators.containsKey(vmIp))
                {
                    svmTargetIps.add(vmIp);
                }
            }
        }

        log.info("svmTargetIps=" + svmTargetIps);
        if (svmTargetIps.isEmpty())
        {
            log.info("SVM " + svmIp + "'s iSCSI target doesn't have any initiators using " +
                         "it. Continuing...");
            return;
        }

        // removing the esx from each svmTarget's hostnames
        for (String svmTargetIp : svmTargetIps)
        {
            Set<String> esxesToRemove = scsiTargetToInitiators.get(svmTargetIp);
            esxesToRemove.remove(esxIp);
        }
        log.info("scsiTargetToInitiators=" + scsiTargetToInitiators);

        //taking a target
        String svmTargetIp = svmTargetIps.iterator().next();
        // getting esx's that will lose connection from the selected target
        Set<String> esxesThatWillLoseSvmTarget = SwitchSdcModeHelper.getEsxesThatWillLoseTarget(svmTargetIp,
                                                                                                sdcIpToAllOfItsVmIps, scsiTargetToInitiators);
        log.info("esxesThatWillLoseSvmTarget=" + esxesThatWillLoseSvmTarget);
        sdc.setEsxesThatWillLoseSvmTarget(esxesThatWillLoseSvmTarget);

        if (SwitchSdcModeHelper.isNullOrEmpty(esxesThatWillLoseSvmTarget))
        {
            // all the affected esx (if there are affected esxes) have at least one other target, so
            // no changes needed
            return;
        }

        // getting svmIps of least used targets in cluster, using count=x+1 where x =
        // esxesThatWillLoseSvmTarget.size()
        Set<String> leastUsedSvms = SwitchSdcModeHelper.getLeastUsedSvms(esxesThatWillLoseSvmTarget.size()
                                                                             + 1, scsiTargetToInitiators, svmIp, sdcIpToAllOfItsVmIps, allSdcIps);
        log.info("leastUsedSvms=" + leastUsedSvms);
        sdc.setLeastUsedSvms(leastUsedSvms);

        Set<String> svmsToUse = SwitchSdcModeHelper.addNewTargetsToInitiatorsWithNotEnoughTargets(
            vmwareService, client,
            esxesThatWillLoseSvmTarget, leastUsedSvms, scsiTargetToInitiators, scsiInitiatorToTargets,
            svmToHostMap);
        svmsToUse = SwitchSdcModeHelper.getSdcIpsOfSvmsToUse(svmsToUse, allSdcIps,
                                                             sdcIpToAllOfItsVmIps);
        log.info("svmsToUse=" + svmsToUse);

        try
        {
            SwitchSdcModeHelper.removeScsiTargetsFromEsxes(vmwareService, client,
                                                           sdc.getAllSvmIps(),
                                                           esxesThatWillLoseSvmTarget);
        }
        catch (MethodInterruptedException e)
        {
            // Only a failed target deletion is tolerated: the task is marked WARNING, which
            // runNextTask then reports as Failed. Any other error code is rethrown.
            if (e.getResult().getErrorCode() != ErrorCode.VMWARE_FAILED_TO_DELETE_ISCSI_TARGET)
            {
                throw e;
            }
            task.setTaskStatus(TaskStatus.WARNING.name());
            task.setErrorCode(e.getResult().getErrorCode().name());
        }

        // Runs on the WARNING path too, so the later mapping task still has its replacement SVMs.
        sdc.setSvmsToReplaceSvmTarget(svmsToUse);
    }

    /**
     * Asks the helper which targets configured on this host belong to an SDC's VM IPs, removes
     * them from the host, and then drops the host's target mappings from both graphs. An empty or
     * null result leaves the host and graphs untouched.
     */
    private void removeScsiTargetIpsOfSdcsFromEsx(SdcDetails sdc) throws MethodInterruptedException
    {
        Set<String> targetIpsToRemoveSet = SwitchSdcModeHelper.getScsiTargetIpsFromSdcsForEsx(
            sdcIpToAllOfItsVmIps, allSdcIps, scsiInitiatorToTargets.get(sdc.getEsxIp()));
        log.info("targetIpsToRemoveSet= " + targetIpsToRemoveSet);
        if (SwitchSdcModeHelper.isNullOrEmpty(targetIpsToRemoveSet))
        {
            return;
        }

        SwitchSdcModeHelper.removeScsiTargetsFromEsx(vmwareService, client, targetIpsToRemoveSet,
                                                     sdc.getEsxIp());
        SwitchSdcModeHelper.removeMappingFromGraphsAfterRemovingEsxTargets(
            sdc.getEsxIp(), scsiTargetToInitiators, scsiInitiatorToTargets);
        log.info("scsiTargetToInitiators=" + scsiTargetToInitiators);
        log.info("scsiInitiatorToTargets=" + scsiInitiatorToTargets);
    }

    /**
     * Unmaps from the host's iSCSI initiator the volumes recorded for it by gatherSvmInformation,
     * identified by IQN.
     */
    private void removeVolumesFromEsxScsiInitiator(SdcDetails sdc) throws MethodInterruptedException
    {
        ScsiInitiatorObj scsiInitiator = ipToScsiInitiatorMap.get(sdc.getEsxIp());
        if (scsiInitiator != null)
        {
            SwitchSdcModeHelper.unMapVolumesFromScsiInitiator(mdmCmdService, scsiInitiator.getIqn(),
                                                              sdc.getIscsiVolumes(), clusterId);
        }
        else
        {
            log.warn(sdc.getEsxIp() + " is not a scsi initiator according to initial scan...");
        }
    }

    /**
     * MDM failures are only logged, so the task succeeds even if the initiator stays in the MDM.
     */
    private void removeScsiInitiatorFromMdm(SdcDetails sdc) throws MethodInterruptedException
    {
        ScsiInitiatorObj scsiInitiator = ipToScsiInitiatorMap.get(sdc.getEsxIp());
        if (scsiInitiator != null)
        {
            try
            {
                mdmCmdService.removeScsiInitiator(clusterId, scsiInitiator.getIqn());
            }
            catch (PluginServiceException e)
            {
                log.error("failed to remove scsi initiator " + scsiInitiator.getIqn(), e);
            }
        }
        else
        {
            log.warn(sdc.getEsxIp() + " is not a scsi initiator according to initial scan...");
        }
    }

    /**
     * Takes the volumes mapped to this host's iSCSI adapter, stores them as the host's SDC volume
     * set (replacing the SVM's set), and maps them to the new SDC named by the host's IPs. It then
     * rescans that SDC adapter so the new paths appear.
     */
    private void mapVolumesToNewSdcAndRescanAdapters(SdcDetails sdc)
        throws MethodInterruptedException
    {
        // May be null when the host had no initiator in the initial scan; it is passed on to the
        // helper as it is.
        ScsiInitiatorObj scsiInitiator = ipToScsiInitiatorMap.get(sdc.getEsxIp());

        Set<Long> volumeIds = CollectionUtil.getSetFromProperty(
            SwitchSdcModeHelper.getMappedVolumesToEsxIscsiAdapter(mdmService, sdc.getEsxIp(),
                                                                  scsiInitiator, clusterId),
            volumeIdGetter);
        log.info("mappedVolumesToEsxIscsiAdapter= " + volumeIds);
        sdc.setSdcVolumes(volumeIds);

        SwitchSdcModeHelper.mapVolumesToSdc(mdmCmdService, clusterId, volumeIds, sdc.getAllEsxIps());
        SwitchSdcModeHelper.rescanSdcAdapter(vmwareService, client, sdc.getEsxIp());

    }

    /**
     * Acts only on an explicit FALSE recorded during initial details. Both failure kinds report
     * VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER.
     */
    private void disableLunComparison(SdcDetails sdc) throws MethodInterruptedException
    {
        if (Boolean.FALSE.equals(esxHostToIsLunComparisonDisabled.get(sdc.getEsxIp())))
        {
            try
            {
                log.info("disabling lun number comparison for " + sdc.getEsxIp());
                vmwareService.disableLunNumberComparison(client, sdc.getEsxIp());
            }
            catch (RemoteException e)
            {
                log.error("Couldn't disable lun number comparison for " + sdc.getEsxIp(), e);
                throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER));
            }
            catch (HostNotFoundException e)
            {
                log.error("Couldn't disable lun number comparison for " + sdc.getEsxIp(), e);
                throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER));
            }
        }
        else
        {
            log.info("no need to disable lun number comparison for " + sdc.getEsxIp());
        }
    }

    /**
     * Installs the SDC VIB over SSH, finds and rescans the SDC adapter, then waits for vCenter to
     * show it: up to 10 more checks 30 seconds apart, about five minutes. A pause during the wait
     * sets NOT_STARTED and returns, so the whole task, VIB install included, runs again on resume.
     */
    private void configureVibAndCheckAdapterExists(SwitchSdcModeTask task) throws MethodInterruptedException
    {
        ServerConfig serverConfig = persistenceService.getServerConfig();
        SdcDetails sdc = task.getSdc();
        // Chosen by substring: an ESX version containing 5.5 gets the 5.5 VIB, and any other
        // version, e.g. 6.0.0, gets the 6.0 VIB.
        String vibPath = sdc.getEsxVersion().contains("5.5") ? switchSdcDeployment.getSelectedVib55Path()
                                                                      : switchSdcDeployment.getSelectedVib60Path();

        SwitchSdcModeHelper.installVibsOnEsx(esxSshService, sdc.getEsxIp(), sdc.getSvmIp(), clusterId, mdmPrimaryIps,
                                                  mdmSecondaryIps, sdc.getEsxUsername(), sdc.getEsxPassword(),
                                                  mdmCmdService, vibPath,
                                                  persistenceService.getServerConfig().isSupportUnsignedVib(),
                                                  new PluginVmwareService(vmwareService, client, 1,
                                                                          serverConfig.getVmwareTimeoutInMinutes()));

        String sdcAdapterName;
        try
        {
            // Used only when gatherSvmInformation has not filled allEsxIps, as on hosts without an
            // SVM task.
            HashSet<String> esxIp = new HashSet<>();
            esxIp.add(sdc.getEsxIp());
            sdcAdapterName = EsxSshUtil.getSdcAdapterName(esxSshService,
                                                              new PluginVmwareService(vmwareService, client, 1,
                                                                                      serverConfig.getVmwareTimeoutInMinutes()),
                                                              sdc.getEsxIp(),
                                                              new ArrayList<>((sdc.getAllEsxIps() != null ? sdc.getAllEsxIps() : esxIp)),
                                                              sdc.getEsxUsername(), sdc.getEsxPassword());
        }
        catch (PluginServiceException e)
        {
            log.error("failed to get sdc adapter name", e);
            throw new MethodInterruptedException(new CommandResult(e.getErrorCode()));
        }

        SwitchSdcModeHelper.rescanSdcAdapter(vmwareService, client, sdc.getEsxIp(),
                                                 sdcAdapterName);

        boolean sdcAdapterExists = SwitchSdcModeHelper.isAdapterExists(vmwareService, client, sdc.getEsxIp());
        int cyclesPast = 0;
        while (!sdcAdapterExists && cyclesPast < 10)
        {
            if (signaledPause)
            {
                log.info("user requested process pause.");
                task.setTaskStatus(TaskStatus.NOT_STARTED.name());
                return;
            }

            log.info("waiting 30 seconds to check if sdc adapter exists...");
            try
            {
                Thread.sleep(30000);
            }
            catch (InterruptedException e)
            {
            }

            sdcAdapterExists = SwitchSdcModeHelper.isAdapterExists(vmwareService, client, sdc.getEsxIp());
            cyclesPast++;
        }

        if (!sdcAdapterExists)
        {
            throw new MethodInterruptedException(new CommandResult(ErrorCode.ISCSI_ADAPTER_DOESNT_EXIST));
        }
    }

    /**
     * Does every vCenter and MDM lookup before any setter runs, so a failure part way leaves the
     * SdcDetails unchanged. On success it records the SVM's IPs and VM id, the host's IPs, the SDC
     * id and annotation, and two volume-ID sets: volumes mapped to the SVM's SDC, and volumes
     * mapped to the host's iSCSI initiator.
     */
    private void gatherSvmInformation(SdcDetails sdc) throws MethodInterruptedException
    {
        try
        {
            VM vm = vmwareService.getVirtualMachineInfo(client, sdc.getSvmIp());
            ESX esx = vmwareService.getHostByIp(client, sdc.getEsxIp(), false);
            // The SDC id is found by the SVM IP in the MDM and is used for the volume lookup just
            // below.
            long sdcId = mdmService.getClientByIp(clusterId, sdc.getSvmIp()).getId();
            Set<Volume> originalSvmVolumes =
                new HashSet<>(mdmService.getVolumesByClientId(clusterId, sdcId));
            ScsiInitiatorObj scsiInitiator = ipToScsiInitiatorMap.get(sdc.getEsxIp());
            Set<Volume> volumesForScsiInitiator = mdmService.getVolumesForScsiInitiator(
                sdc.getEsxIp(), scsiInitiator, clusterId);

            sdc.setAllSvmIps(new HashSet<>(vm.getIp()));
            sdc.setAllEsxIps(new HashSet<>(esx.getIps()));
            sdc.setVmMorId(vm.getId());
            sdc.setSdcId(sdcId);
            sdc.setIscsiVolumes(CollectionUtil.getSetFromProperty(volumesForScsiInitiator,
                                                                  volumeIdGetter));
            Set<Long> volumeIds = CollectionUtil.getSetFromProperty(originalSvmVolumes,
                                                                    volumeIdGetter);
            sdc.setSdcVolumes(volumeIds);
            sdc.setVmAnnotation(vm.getAnnotation());

            log.info("SVM info got: " + sdc);
        }
        catch (RemoteException e)
        {
            log.error("Failed to retrieve svm information for " + sdc.getSvmIp(), e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_RETRIEVE_VM_INFO));
        }
        catch (PluginServiceException e)
        {
            log.error("Failed to retrieve svm information for " + sdc.getSvmIp(), e);
            throw new MethodInterruptedException(new CommandResult(e.getErrorCode()));
        }
    }

    /**
     * Shared mapper from a volume to its id; collecting through a set drops duplicate ids.
     */
    private static Function<Volume, Long> volumeIdGetter = new Function<Volume, Long>()
    {
        @Override
        public Long apply(Volume input)
        {
            return input.getId();
        }
    };

    /**
     * The pre-ESX stage has one task, with a null SdcDetails; runTaskAndUpdateStatus logs it as
     * pre-esx tasks for that reason.
     */
    public List<SwitchSdcModeTask> createGeneralPreEsxTasks()
    {
        preEsxTasks = new LinkedList<>();
        preEsxTasks.add(new SwitchSdcModeTask(null, SwitchSdcModeTask.TaskType.
            GetInitialDetails.name(),
                                              TaskStatus.NOT_STARTED.name()));

        return preEsxTasks;
    }

    /**
     * Only sets the flag. Work stops at the next check: before the next pending task in
     * runNextTask, or inside the adapter wait loop.
     */
    public void pauseDeployment()
    {
        signaledPause = true;
    }

    /**
     * Reports the task lists, mode and VIB paths. After a LUN-comparison pause, it also reports
     * each deployment host still recorded as FALSE, and does so only once.
     */
    public SwitchSdcDeploymentConfig getStatus()
    {
        SwitchSdcDeploymentConfig config = new SwitchSdcDeploymentConfig();
        config.setGeneralPreEsxTasks(preEsxTasks);
        config.setSdcToTasksMap(tasksMap);
        config.setSwitchMode(isSwitchMode(tasksMap));
        config.setVib55File(switchSdcDeployment.getSelectedVib55Path());
        config.setVib60File(switchSdcDeployment.getSelectedVib60Path());

        if (needToDisplayLunComparisonConfirmation)
        {
            List<String> esxesToDisableLunComparison = new LinkedList<>();
            for (SdcDetails sdcDetails : switchSdcDeployment.getSdcDetailsList())
            {
                Boolean isEsxLunComparisonDisabled = esxHostToIsLunComparisonDisabled.get(
                    sdcDetails.getEsxIp());
                if (Boolean.FALSE.equals(isEsxLunComparisonDisabled))
                {
                    esxesToDisableLunComparison.add(sdcDetails.getEsxIp());
                }
            }
            config.setEsxesToDisableLunComparison(esxesToDisableLunComparison);
            //after we already displayed to the frontend, we shouldn't display again if not needed
            needToDisplayLunComparisonConfirmation = false;
        }

        return config;
    }

    /**
     * Decides from the first list the map iterates: a single-task list is the VIB-only layout
     * built for hosts without an SVM, so it returns false. An empty map returns true.
     */
    private boolean isSwitchMode(HashMap<String, List<SwitchSdcModeTask>> tasksMap)
    {
        for (List<SwitchSdcModeTask> tasksList : tasksMap.values())
        {
            if (tasksList.size() == 1)
            {
                return false;
            }
            return true;
        }
        return true;
    }
}
