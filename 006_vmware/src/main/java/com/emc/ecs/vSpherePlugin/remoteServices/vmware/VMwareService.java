/*
 * Implements IVMwareService as a thin layer over VMwareClient. Most public methods resolve a host
 * by DNS name or a VM by id, name or IP, turn a missing object into a typed not-found exception,
 * and pass the real work to the client. Bulk reads (templates, VMs, hosts, host names, iSCSI
 * targets, VM-to-host maps) wrap one Callable per item, run them through invokeAll on a fixed pool
 * or a caller-supplied ExecutorService, and keep only non-null results. Host inventory goes
 * through getEsxCustomFields, which fetches only the requested EsxField groups and lets its
 * helpers share lazily fetched storage, network and config objects through small holder objects.
 * Three LUN path methods walk the host's multipath info and compare or rewrite the fixed policy's
 * preferred path.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.AttachDeviceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.CloneVmFromTemplateException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DatastoreAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DatastoreNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DeleteVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DetachDeviceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DeviceAlreadyAttachedException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostDiskNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.InsufficientDiskSpaceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.MountDatastoreException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NicNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoDatastoreCreateOptionsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoHbaAdapterFound;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoIScsiAdapterFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoIscsiTargetsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoVSwitchFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NotEnoughMemoryForVmException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.PortGroupNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.PowerOffVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.PowerOnVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.ReconfigureVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.SshServiceNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.TaskException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.UnmountDatastoreException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VmdkAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VnicAlreadyBoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Disk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DiskPartition;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DistributedSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESXAdapter;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PhysicalNIC;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PortGroup;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.RdmDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.TaskWrapper;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Template;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmNic;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkFile;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostAutoStartManagerConfig;
import com.vmware.vim25.HostBlockHba;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFirewallInfo;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaSendTarget;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostMultipathInfoFixedLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoPath;
import com.vmware.vim25.HostParallelScsiHba;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.KernelModuleInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostFirewallSystem;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class VMwareService implements IVMwareService {

    /**
     * The logger is bound to the runtime class, so a subclass logs under its own name. It is the
     * only field, so the service keeps no per-call state between invocations and all context comes
     * from the client argument.
     */
    private EcsLogger logger = ECSLogFactory.getLogger(this.getClass());

    @Override
    public VMwareClient connect(String url, String cookie) throws MalformedURLException, RemoteException {
        // Only the bare cookie value is expected from callers. It is prefixed with the
        // vmware_soap_session cookie name here, and the resulting name=value string is what the
        // client constructor receives.
        String sessionStr = "vmware_soap_session=" + cookie;
        VMwareClient client = new VMwareClient(url, sessionStr);

        return client;
    }

    @Override
    public VMwareClient connect(String url, String username, String password) throws MalformedURLException, RemoteException {
        // Builds a client that logs in with credentials rather than reusing an existing session
        // cookie. Connection or login failures reach the caller as MalformedURLException or
        // RemoteException from the constructor.
        VMwareClient client= new VMwareClient(url, username, password);
        return client;
    }

    @Override
    public void logOut(VMwareClient vmwareClient) {
        // A null client is ignored, so cleanup code can call logOut even when connect never
        // returned a client.
        if (vmwareClient != null)
            vmwareClient.logOut();
    }

    @Override
    public List<Template> getAllTemplates(VMwareClient vmwareClient, int numOfThreads) throws RemoteException {
        logger.debug("getAllTemplates(:vmwareClient = ["+ vmwareClient+"], numOfThreads = ["+numOfThreads+"]"+")");
        List<Template> templates = new LinkedList<Template>();
        // The client returns raw managed entities; each one is turned into a Template by a
        // separate parallel task below.
        ManagedEntity[] entities = vmwareClient.getAllTemplates();

        // When the client reports no templates at all, an empty list is returned and no thread
        // pool is created.
        if (entities == null) {
            return templates;
        }

        List<Callable<Template>> callables = new ArrayList<Callable<Template>>();
        // numOfThreads is used as given, unlike getAllVms and getAllHosts, which clamp it.
        // newFixedThreadPool throws IllegalArgumentException for values below 1, so callers must
        // pass at least 1.
        ExecutorService executor = Executors.newFixedThreadPool(numOfThreads);

        for (final ManagedEntity entity : entities) {
            // Each callable captures one entity and the shared client, so all template fetches use
            // the same connection at once.
            callables.add(new Callable<Template>()
                          {
                              @Override
                              public Template call() throws Exception {
                                  return vmwareClient.getTemplate(entity);
                              }
                          }
                         );
        }

        try {
            // invokeAll blocks until every callable has finished and returns the futures in the
            // same order as the callables, so the result list follows the order of the entities.
            List<Future<Template>> futureResults = executor.invokeAll(callables);

            for (Future<Template> futureResult : futureResults) {
                // get rethrows a task's failure as ExecutionException, which ends the loop. The
                // templates collected so far are returned and later futures are not read. For
                // example, with five entities and a failing third task, only the first two
                // templates come back.
                Template template = futureResult.get();

                // A task may return null for an entity it could not turn into a Template; such
                // entries are skipped rather than added as nulls.
                if (template != null)
                    templates.add(template);
            }
        } catch (InterruptedException e) {
            logger.error("Got exception: ", e);
            // Restores the thread's interrupt flag after logging, so callers can still see the
            // interruption. The method then returns whatever was collected, possibly an empty
            // list.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.error("Got exception: ", e);
        } finally {
            // The pool created above is shut down on every exit path, so its worker threads do not
            // outlive this call.
            executor.shutdown();
        }

        return templates;
    }

    @Override
    public void setVmMemory(VMwareClient vmwareClient, String vmId, int memoryInMB) throws
            VirtualMachineNotFoundException, RemoteException, VmdkAlreadyExistsException,
            ReconfigureVirtualMachineException, InsufficientDiskSpaceException, InterruptedException {
        logger.debug("setVmMemory(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"], memoryInMB = ["+memoryInMB+"]"+")");
        // The id lookup throws VirtualMachineNotFoundException instead of returning null, so the
        // client's setVmMemory is only reached with an existing VM.
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        vmwareClient.setVmMemory(vm, memoryInMB);
    }

    @Override
    public void cloneVmFromTemplate(VMwareClient vmwareClient, String templateId, String datastoreName, String hostName,
                                    String timezone, String hostname, String ipAddress1, String ipAddress2, String ipAddress3, String[] dnsList,
                                    String[] gatewaysList, String subnetMask1, String subnetMask2, String subnetMask3, String vmName, int memoryInMB, boolean reserveAllMemory,
                                    int memoryReservation, int memoryLimit, boolean cpuShareHigh) throws
                                                                                                      RemoteException, CloneVmFromTemplateException, DatastoreNotFoundException, VirtualMachineAlreadyExistsException, InsufficientDiskSpaceException {
        logger.debug("cloneVmFromTemplate(:vmwareClient = ["+ vmwareClient+"], templateId = ["+templateId+"], datastoreName = ["+datastoreName+
                     "], hostName = ["+hostName+"], timezone = ["+timezone+"], hostname = ["+hostname+"], ipAddress1 = ["+ipAddress1+
                     "], ipAddress2 = ["+ipAddress2+"], ipAddress3 = ["+ipAddress3+"], dnsList = ["+dnsList+"], gatewaysList = ["+gatewaysList+
                     "], subnetMask1 = ["+subnetMask1+"], subnetMask2 = ["+subnetMask2+"], subnetMask3 = ["+subnetMask3+"], vmName = ["+vmName+
                     "], memoryInMB = ["+memoryInMB+"], reserveAllMemory = ["+reserveAllMemory+"], memoryReservation = ["+memoryReservation+
                     "], memoryLimit = ["+memoryLimit+"]"+")");
        // Every clone setting is passed to the client positionally and unchanged in one
        // synchronous call. Nothing here checks the three IP and subnet pairs or the DNS and
        // gateway arrays; any validation is the client's.
        vmwareClient.cloneVirtualMachine(templateId, datastoreName, hostName, timezone, hostname, ipAddress1, ipAddress2, ipAddress3,
                                         dnsList, gatewaysList, subnetMask1, subnetMask2, subnetMask3, vmName, memoryInMB, reserveAllMemory, memoryReservation, memoryLimit
                                         , cpuShareHigh);
    }

    @Override
    public Task cloneVmFromTemplateAsynchronous(VMwareClient vmwareClient, String templateId, String datastoreName, String hostName, String timezone, String hostname,
                                                String ipAddress, String[] dnsList, String[] gatewaysList, String subnetMask, String vmName)
            throws RemoteException, CloneVmFromTemplateException, VirtualMachineNotFoundException {
        logger.debug("cloneVmFromTemplateAsynchronous(:vmwareClient = ["+ vmwareClient+"], templateId = ["+templateId+"], datastoreName = ["+datastoreName+
                     "], hostName = ["+hostName+"], timezone = ["+timezone+"], hostname = ["+hostname+"], ipAddress = ["+ipAddress+
                     "], dnsList = ["+dnsList+"], gatewaysList = ["+gatewaysList+
                     "], subnetMask = ["+subnetMask+"], vmName = ["+vmName+"]"+")");
        // Unlike cloneVmFromTemplate this takes a single IP and subnet pair and returns the
        // client's Task immediately, so the caller must poll or wait on it to learn when the clone
        // finishes.
        return vmwareClient.cloneVirtualMachineAsynchronous(templateId, datastoreName, hostName, timezone, hostname, ipAddress,
                                                            dnsList, gatewaysList, subnetMask, vmName);
    }

    @Override
    public void deleteVm(VMwareClient vmwareClient, String vmId) throws RemoteException,
            DeleteVirtualMachineException, PowerOffVirtualMachineException,
            VirtualMachineNotFoundException {
        logger.debug("deleteVm(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"]"+")");
        // Resolves the VM by id first, so an unknown id fails with VirtualMachineNotFoundException
        // before any power-off or delete is attempted by the client.
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        vmwareClient.deleteVirtualMachine(vm);
    }

    @Override
    public void deleteVmByName(VMwareClient vmwareClient, String vmName) throws RemoteException,
            DeleteVirtualMachineException, VirtualMachineNotFoundException,
            PowerOffVirtualMachineException {
        logger.debug("deleteVmByName(:vmwareClient = ["+ vmwareClient+"], vmName = ["+vmName+"]"+")");
        // The name lookup returns null for an unknown name. That case is turned into the same
        // VirtualMachineNotFoundException the id-based path throws, so both delete methods report
        // a missing VM the same way.
        VirtualMachine vm = vmwareClient.getVirtualMachineFromName(vmName);
        if (vm == null) {
            throw new VirtualMachineNotFoundException();
        }
        vmwareClient.deleteVirtualMachine(vm);
    }

    @Override
    public void powerOnVm(VMwareClient vmwareClient, String vmId, String hostName)
            throws VirtualMachineNotFoundException, RemoteException, HostNotFoundException,
            PowerOnVirtualMachineException, NotEnoughMemoryForVmException {
        logger.debug("powerOnVm(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"], hostName = ["+hostName+"]"+")");
        // The VM is resolved before the host, so when both the id and the host name are wrong the
        // caller sees VirtualMachineNotFoundException, not HostNotFoundException.
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        HostSystem host = getHostFromName(vmwareClient, hostName);
        vmwareClient.powerOnVirtualMachine(vm, host);
    }

    @Override
    public void rebootVm(VMwareClient vmwareClient, String vmId) throws VirtualMachineNotFoundException,
            RemoteException {
        logger.debug("rebootVm(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"]"+")");
        // Only the VM is resolved; the reboot is issued on whatever host the VM currently runs on.
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        vmwareClient.rebootVirtualMachine(vm);
    }

    @Override
    public int getTaskProgress(VMwareClient vmwareClient, TaskWrapper task) throws
            RemoteException, TaskException {
        logger.debug("getTaskProgress(:vmwareClient = ["+ vmwareClient+"], task = ["+task+"]"+")");
        // The wrapper only carries the underlying Task; progress is read from that Task by the
        // client, and task failures surface as TaskException.
        return vmwareClient.getTaskProgress(task.getTask());
    }

    @Override
    public void createDatastore(VMwareClient vmwareClient, String hostName, String datastoreName,
                                String deviceId) throws RemoteException,
            HostNotFoundException, HostDiskNotFoundException,
            NoDatastoreCreateOptionsException, DatastoreAlreadyExistsException {
        logger.debug("createDatastore(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], datastoreName = ["+datastoreName+
                     "], deviceId = ["+deviceId+"]"+")");
        // The datastore is created on the named host using the device with the given id; host
        // lookup failure stops the call before the client is used.
        HostSystem host = getHostFromName(vmwareClient, hostName);
        vmwareClient.createDatastore(datastoreName, deviceId, host);
    }

    @Override
    public void removeDatastore(VMwareClient vmwareClient, String hostName, String datastoreName)
            throws HostNotFoundException, RemoteException,
            DatastoreNotFoundException {
        logger.debug("removeDatastore(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], datastoreName = ["+datastoreName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // Host resolution converts an unknown DNS name into HostNotFoundException; a missing
        // datastore is reported by the client as DatastoreNotFoundException.
        vmwareClient.removeDatastore(datastoreName, host);
    }

    @Override
    public void unmountDatastore(VMwareClient vmwareClient, String hostName,
                                 String datastoreName) throws
                                                              HostNotFoundException, RemoteException, DatastoreNotFoundException,
            UnmountDatastoreException {
        logger.debug("unmountDatastore(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], datastoreName = ["+datastoreName+
                     "]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // Note the argument order differs from removeDatastore: the client's unmount and mount
        // take the host first, then the datastore name.
        vmwareClient.unmountDatastore(host, datastoreName);
    }

    @Override
    public void mountDatastore(VMwareClient vmwareClient, String hostName, String datastoreName)
            throws HostNotFoundException, RemoteException,
            DatastoreNotFoundException, MountDatastoreException {
        logger.debug("mountDatastore(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], datastoreName = ["+datastoreName+
                     "]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        vmwareClient.mountDatastore(host, datastoreName);
    }

    @Override
    public Map<String, List<DiskPartition>> getDisksPartitions(
            VMwareClient vmwareClient, String hostName, List<String> diskNames)
            throws RemoteException, RuntimeFault,
            HostNotFoundException {
        logger.debug("getDisksPartitions(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], diskNames = ["+diskNames+
                     "]"+")");
        // Collects the host's SCSI disks whose canonical name appears in diskNames. Names that
        // match no disk are dropped silently rather than reported.
        List<HostScsiDisk> disks = new LinkedList<HostScsiDisk>();
        HostSystem host = getHostFromName(vmwareClient, hostName);
        HostStorageDeviceInfo hostStorageDeviceInfo = vmwareClient.getHostStorageDeviceInfo(host);
        List<HostScsiDisk> allDisks = vmwareClient.getHostDisks(hostStorageDeviceInfo);

        // The nested loop adds a disk once per matching name, so a duplicate name also duplicates
        // the disk. For example, diskNames [a, a, x] with host disks a and b yields [a, a], and x
        // is ignored.
        for (HostScsiDisk disk : allDisks) {
            for (String name : diskNames) {
                if (disk.getCanonicalName().equals(name)) {
                    disks.add(disk);
                }
            }
        }

        // Only the matched disks are passed on, so an empty or fully unmatched diskNames sends an
        // empty list to getPartitions.
        return vmwareClient.getPartitions(host, disks);
    }

    @Override
    public void detachLun(VMwareClient vmwareClient, String hostName, String lunId)
            throws HostNotFoundException, RemoteException, DetachDeviceException {
        logger.debug("detachLun(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], lunId = ["+lunId+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        vmwareClient.detachLun(host, lunId);
    }

    @Override
    public void attachLun(VMwareClient vmwareClient, String hostName, String lunId)
            throws HostNotFoundException, RemoteException, AttachDeviceException, DeviceAlreadyAttachedException {
        logger.debug("attachLun(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], lunId = ["+lunId+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        vmwareClient.attachLun(host, lunId);
    }

    @Override
    public List<String> getOrphanVmdkFiles(VMwareClient vmwareClient, List<String> files, Set<String> hostsToLookForVmdksIn) throws RemoteException {
        logger.debug("getOrphanVmdkFiles(:vmwareClient = ["+ vmwareClient+"], files = ["+files+"], hostsToLookForVmdksIn = ["+hostsToLookForVmdksIn+
                     "]"+")");
        // Returns the given files that no VM on the listed hosts references. The comparison is
        // exact string equality against the client's set, so paths must be in the same form the
        // client reports.
        List<String> res = new LinkedList<String>();
        Set<String> usedVmdks = vmwareClient.getAllVmdks(hostsToLookForVmdksIn);

        // Order and duplicates of the input list are kept. For example, files [d1, d2, d1] with
        // used set {d2} gives [d1, d1].
        for (String file : files) {
            if (! usedVmdks.contains(file)) {
                res.add(file);
            }
        }

        return res;
    }

    @Override
    public boolean isVmdkUsed(VMwareClient vmwareClient, String vmId, String vmdk) throws VirtualMachineNotFoundException, RemoteException {
        logger.debug("isVmdkUsed(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"], vmdk = ["+vmdk+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        // The vmdk argument must match one of the VM's used vmdk strings exactly; no path
        // normalisation happens here.
        Set<String> usedVmdks = vmwareClient.getVmUsedVmdks(vm);
        return usedVmdks.contains(vmdk);
    }

    private VirtualMachine getVirtualMachineFromIp(VMwareClient vmwareClient, String vmIp, String annotation)
            throws RemoteException, VirtualMachineNotFoundException {
        logger.debug("getVirtualMachineFromIp(:vmwareClient = ["+ vmwareClient+"], vmIp = ["+vmIp+"], annotation = ["+annotation+
                     "]"+")");
        // The annotation is passed to the client's IP lookup as an extra filter; a null annotation
        // means IP alone decides. A null result becomes VirtualMachineNotFoundException, which
        // getHostsIScsiTargets relies on to fall back to a host lookup.
        VirtualMachine vm = vmwareClient.getVirtualMachineFromIp(vmIp, annotation);
        if (vm == null) {
            throw new VirtualMachineNotFoundException();
        }
        return vm;
    }

    private VirtualMachine getVirtualMachineFromIp(VMwareClient vmwareClient, String vmIp)
            throws RemoteException, VirtualMachineNotFoundException {
        logger.debug("getVirtualMachineFromIp(:vmwareClient = ["+ vmwareClient+"], vmIp = ["+vmIp+"]"+")");
        // Delegates with a null annotation, so only the IP is used to find the VM.
        return getVirtualMachineFromIp(vmwareClient, vmIp, null);
    }

    private VirtualMachine getVirtualMachineFromId(VMwareClient vmwareClient, String vmId)
            throws VirtualMachineNotFoundException, RemoteException {
        logger.debug("getVirtualMachineFromId(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"]"+")");
        // Shared resolver for all id-based operations: it converts the client's null into
        // VirtualMachineNotFoundException so callers never receive a null VM.
        VirtualMachine vm = vmwareClient.getVirtualMachineFromId(vmId);

        if (vm == null) {
            throw new VirtualMachineNotFoundException();
        }

        return vm;
    }

    @Override
    public Map<Integer, List<Integer>> getScsiControllersFreeUnits(
            VMwareClient vmwareClient, String vmId)
            throws VirtualMachineNotFoundException, RemoteException {
        logger.debug("getScsiControllersFreeUnits(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        // Returns, per SCSI controller bus number, the unit numbers the client reports as free on
        // that controller.
        return vmwareClient.getFreeUnitNumbers(vm);
    }

    @Override
    public List<VmNic> getVmNics(VMwareClient vmwareClient, String vmId)
            throws VirtualMachineNotFoundException, RemoteException {
        logger.debug("getVmNics(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        return vmwareClient.getVmNics(vm);
    }

    @Override
    public void changeVMNicNetowrk(VMwareClient vmwareClient,
                                   String vmId, List<Integer> networkAdapterKeys,
                                   List<String> newPortGroupName, List<String> dSwitchName,
                                   List<Boolean> connected)
            throws VirtualMachineNotFoundException, RemoteException, ReconfigureVirtualMachineException,
            InterruptedException, NicNotFoundException, VmdkAlreadyExistsException, InsufficientDiskSpaceException, PortGroupNotFoundException {
        logger.debug("changeVMNicNetowrk(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"], networkAdapterKeys = ["+networkAdapterKeys+
                     "], newPortGroupName = ["+newPortGroupName+"], dSwitchName = ["+dSwitchName+"], connected = ["+connected+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        // The client builds one config spec from four parallel lists. Entry i of each list
        // describes the same adapter key, so the lists are expected to be equally long. All
        // adapter changes are then applied in a single reconfigure call.
        VirtualMachineConfigSpec spec = vmwareClient.getNICDeviceConfigSpec(vm, networkAdapterKeys, newPortGroupName, dSwitchName, connected);
        vmwareClient.reconfigureVirtualMachine(vm, spec);
    }

    @Override
    public void addDevices(VMwareClient vmwareClient, String vmId,
                           List<RdmDeviceCreationSpec> rdmDevices,
                           List<VmdkDeviceCreationSpec> vmdkDevices)
            throws VirtualMachineNotFoundException, RemoteException,
            InvalidPropertiesFormatException, DatastoreNotFoundException, VmdkAlreadyExistsException,
            ReconfigureVirtualMachineException, InsufficientDiskSpaceException, InterruptedException {
        logger.debug("addDevices(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"], rdmDevices = ["+rdmDevices+"], vmdkDevices = ["+
                     vmdkDevices+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        // Device keys start from the VM's next free key and grow by one per device spec, RDM
        // devices first and then VMDKs. For example, with next key 2000, two RDMs and one VMDK get
        // keys 2000, 2001 and 2002.
        int key = vmwareClient.getNextKey(vm);
        List<VirtualDeviceConfigSpec> devicesSpecs = new LinkedList<VirtualDeviceConfigSpec>();

        // Each creation spec may yield several VirtualDeviceConfigSpec entries, but the key is
        // still advanced by exactly one per creation spec.
        for (RdmDeviceCreationSpec rdmSpec : rdmDevices) {
            List<VirtualDeviceConfigSpec> specs = vmwareClient.getAddRdmDeviceConfig(rdmSpec.getDatastoreName(),
                                                                                     rdmSpec.getVmdkFileName(),
                                                                                     vm, rdmSpec.getDeviceName(),
                                                                                     rdmSpec.getBusNumber(),
                                                                                     rdmSpec.getUnit(),
                                                                                     key);
            key++;
            devicesSpecs.addAll(specs);
        }

        for (VmdkDeviceCreationSpec vmdkSpec : vmdkDevices) {
            List<VirtualDeviceConfigSpec> specs = vmwareClient.getAddDeviceConfig(vmdkSpec.getDatastoreName(),
                                                                                  vmdkSpec.getVmdkFileName(),
                                                                                  vm, vmdkSpec.getCapacityInKb(),
                                                                                  vmdkSpec.isCreateNewDevice(),
                                                                                  vmdkSpec.getEagerlyScrub(),
                                                                                  vmdkSpec.getBusNumber(),
                                                                                  vmdkSpec.getUnit(),
                                                                                  key);
            key ++;
            devicesSpecs.addAll(specs);
        }

        // All device additions are combined into one VM config spec and applied in a single
        // synchronous reconfigure, so the VM is changed once rather than once per device.
        VirtualMachineConfigSpec vmSpec = vmwareClient.getVmAddConfigSpec(vm, devicesSpecs);
        vmwareClient.reconfigureVirtualMachine(vm, vmSpec);
    }

    @Override
    public TaskWrapper addDevicesAsync(VMwareClient vmwareClient, String vmId,
                                       List<RdmDeviceCreationSpec> rdmDevices,
                                       List<VmdkDeviceCreationSpec> vmdkDevices)
            throws VirtualMachineNotFoundException, RemoteException,
            InvalidPropertiesFormatException, DatastoreNotFoundException, VmdkAlreadyExistsException,
            ReconfigureVirtualMachineException, InsufficientDiskSpaceException, InterruptedException {
        logger.debug("addDevicesAsync(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"], rdmDevices = ["+rdmDevices+"], vmdkDevices = ["+
                     vmdkDevices+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        // Builds the same device specs and keys as addDevices; the only difference is the final
        // step.
        int key = vmwareClient.getNextKey(vm);
        List<VirtualDeviceConfigSpec> devicesSpecs = new LinkedList<VirtualDeviceConfigSpec>();

        for (RdmDeviceCreationSpec rdmSpec : rdmDevices) {
            List<VirtualDeviceConfigSpec> specs = vmwareClient.getAddRdmDeviceConfig(rdmSpec.getDatastoreName(),
                                                                                     rdmSpec.getVmdkFileName(),
                                                                                     vm, rdmSpec.getDeviceName(),
                                                                                     rdmSpec.getBusNumber(),
                                                                                     rdmSpec.getUnit(),
                                                                                     key);
            key++;
            devicesSpecs.addAll(specs);
        }

        for (VmdkDeviceCreationSpec vmdkSpec : vmdkDevices) {
            List<VirtualDeviceConfigSpec> specs = vmwareClient.getAddDeviceConfig(vmdkSpec.getDatastoreName(),
                                                                                  vmdkSpec.getVmdkFileName(),
                                                                                  vm, vmdkSpec.getCapacityInKb(),
                                                                                  vmdkSpec.isCreateNewDevice(),
                                                                                  vmdkSpec.getEagerlyScrub(),
                                                                                  vmdkSpec.getBusNumber(),
                                                                                  vmdkSpec.getUnit(),
                                                                                  key);
            key ++;
            devicesSpecs.addAll(specs);
        }

        VirtualMachineConfigSpec vmSpec = vmwareClient.getVmAddConfigSpec(vm, devicesSpecs);
        // Starts the reconfigure asynchronously and returns the wrapped task, so the caller must
        // track completion and failures through that task.
        return new TaskWrapper(vmwareClient.reconfigureVirtualMachineAsynchronous(vm, vmSpec));
    }

    @Override
    public void addRdmDevice(VMwareClient vmwareClient,
                             String datastoreName, String vmdkFileName,
                             String vmId, int busNumber, int unit, String deviceName)
            throws RemoteException, InvalidPropertiesFormatException, ReconfigureVirtualMachineException,
            InterruptedException, VirtualMachineNotFoundException, VmdkAlreadyExistsException, InsufficientDiskSpaceException {
        logger.debug("addRdmDevice(:vmwareClient = ["+ vmwareClient+"], datastoreName = ["+datastoreName+"], vmdkFileName = ["+vmdkFileName+
                     "], vmId = ["+vmId+"], busNumber = ["+busNumber+"], unit = ["+unit+"], deviceName = ["+deviceName+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        // A single RDM device is added using the VM's next free key, following the same
        // spec-then-reconfigure sequence as addDevices.
        int key = vmwareClient.getNextKey(vm);
        List<VirtualDeviceConfigSpec> specs = vmwareClient.getAddRdmDeviceConfig(datastoreName, vmdkFileName, vm, deviceName, busNumber, unit, key);
        VirtualMachineConfigSpec vmSpec = vmwareClient.getVmAddConfigSpec(vm, specs);
        vmwareClient.reconfigureVirtualMachine(vm, vmSpec);
    }

    @Override
    public void setVmAnnotation(VMwareClient vmwareClient, String vmId,
                                String annotation) throws VirtualMachineNotFoundException,
            RemoteException, VmdkAlreadyExistsException, ReconfigureVirtualMachineException,
            InsufficientDiskSpaceException, InterruptedException {
        logger.debug("setVmAnnotation(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"], annotation = ["+annotation+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        // The annotation change is done as a normal VM reconfigure, so it can raise the same
        // reconfigure-related exceptions as device changes.
        VirtualMachineConfigSpec spec = vmwareClient.getVmAnnotationConfigSpec(vm, annotation);
        vmwareClient.reconfigureVirtualMachine(vm, spec);
    }

    @Override
    public String getVmPowerState(VMwareClient vmwareClient, String vmId) throws
            VirtualMachineNotFoundException, RemoteException {
        logger.debug("getVmPowerState(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        // Returns the power state as the client formats it into a string; nothing here maps it to
        // other values.
        return vmwareClient.getVmPowerState(vm);
    }

    @Override
    public String getEsxVmsAnnotation(VMwareClient vmwareClient,
                                      String hostName, String annotation) throws
                                                                                  HostNotFoundException, RemoteException {
        logger.debug("getEsxVmsAnnotation(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], annotation = ["+annotation+
                     "]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // A null VM array, which the host returns when it has no VMs, yields null rather than an
        // empty search.
        VirtualMachine[] vms = vmwareClient.getHostVirtualMachines(host);

        if (vms == null) {
            return null;
        }

        // Returns the first VM annotation that contains the given text as a substring, in the
        // host's VM order. VMs without an annotation are skipped; if none matches, the result is
        // null.
        for (VirtualMachine vm : vms) {
            String svmAnnotation = vmwareClient.getVmAnnotation(vm);

            if (svmAnnotation != null && svmAnnotation.contains(annotation)) {
                return svmAnnotation;
            }
        }

        return null;
    }

    @Override
    public boolean isSshEnabled(VMwareClient vmwareClient, String hostName)
            throws HostNotFoundException, RemoteException,
            SshServiceNotFoundException {
        logger.debug("isSshEnabled(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // The client reports SshServiceNotFoundException when the host has no matching service, so
        // false here means the service exists but is not enabled.
        return vmwareClient.isSshEnabled(host);
    }

    @Override
    public void enableSsh(VMwareClient vmwareClient, String hostName)
            throws HostNotFoundException, RemoteException {
        logger.debug("enableSsh(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        vmwareClient.enableSsh(host);
    }

    @Override
    public void disableSsh(VMwareClient vmwareClient, String hostName)
            throws HostNotFoundException, RemoteException {
        logger.debug("disableSsh(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        vmwareClient.disableSsh(host);
    }

    @Override
    public void disableLunNumberComparison(VMwareClient vmwareClient,
                                           String hostName)  throws HostNotFoundException, RemoteException {
        logger.debug("disableLunNumberComparison(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // Host resolution is the only step done here; the setting itself, and what it changes on
        // the host, belong to the client.
        vmwareClient.disableLunNumberComparison(host);
    }

    @Override
    public boolean isLunNumberComparisonDisabled(VMwareClient vmwareClient,
                                                 String hostName)   throws HostNotFoundException, RemoteException {
        logger.debug("isLunNumberComparisonDisabled(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // Reads back the same host setting that disableLunNumberComparison changes;
        // getVmIpToHostInfo reads it too, once per resolved VM.
        return vmwareClient.isLunComparisonDisabled(host);
    }

    @Override
    public String getEsxVersion(VMwareClient vmwareClient, String hostName)
            throws HostNotFoundException, RemoteException {
        logger.debug("getEsxVersion(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // Version is read from the resolved HostSystem; getHostVersionByIp and
        // getHostVersionByHostname do the same but return null instead of throwing for unknown
        // hosts.
        return vmwareClient.getHostVersion(host);
    }

    @Override
    public void addScsiController(VMwareClient vmwareClient, String vmId,
                                  int busNumber) throws VirtualMachineNotFoundException,
            RemoteException, ReconfigureVirtualMachineException, InterruptedException,
            VmdkAlreadyExistsException, InsufficientDiskSpaceException {
        logger.debug("addScsiController(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"], busNumber = ["+busNumber+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        // Adds a SCSI controller on the given bus number through one reconfigure; the bus number
        // is not checked against existing controllers here.
        VirtualMachineConfigSpec spec = vmwareClient.getAddControllerConfig(vm, busNumber);
        vmwareClient.reconfigureVirtualMachine(vm, spec);
    }

    @Override
    public void removeDevices(VMwareClient vmwareClient, String vmId,
                              List<String> deviceObjectIds,
                              List<Boolean> deleteFiles)
            throws RemoteException, ReconfigureVirtualMachineException, InterruptedException,
            VirtualMachineNotFoundException, VmdkAlreadyExistsException, InsufficientDiskSpaceException {
        logger.debug("removeDevices(:vmwareClient = ["+ vmwareClient+"], vmId = ["+vmId+"], deviceObjectIds = ["+deviceObjectIds+
                     "], deleteFiles = ["+deleteFiles+"]"+")");
        VirtualMachine vm = getVirtualMachineFromId(vmwareClient, vmId);
        List<VirtualDeviceConfigSpec> devicesSpecs = new LinkedList<VirtualDeviceConfigSpec>();

        // deleteFiles is read by index alongside deviceObjectIds, so it needs at least as many
        // entries; a shorter list makes get(i) throw IndexOutOfBoundsException after earlier
        // lookups have already run.
        for (int i = 0; i < deviceObjectIds.size(); i++) {
            String deviceObjectId = deviceObjectIds.get(i);
            // Each device is found by its disk object id on this VM, and a remove spec is built
            // for it with that entry's delete-files flag.
            VirtualDisk virtualDisk = vmwareClient.getVmDiskByDiskObjectId(vm, deviceObjectId);
            VirtualDeviceConfigSpec deviceSpec = vmwareClient.getRemoveDeviceConfig(vm, virtualDisk, deleteFiles.get(i));
            devicesSpecs.add(deviceSpec);
        }

        // All removals go into one config spec and one synchronous reconfigure, so the VM is
        // changed once for the whole list.
        VirtualMachineConfigSpec vmSpec = vmwareClient.getVmRemoveConfigSpec(vm, devicesSpecs);
        vmwareClient.reconfigureVirtualMachine(vm, vmSpec);
    }

    @Override
    public VM getVirtualMachineInfo(VMwareClient vmwareClient, String vmIp, String vmAnnotation)
            throws RemoteException {
        logger.debug("getVirtualMachineInfo(:vmwareClient = ["+ vmwareClient+"], vmIp = ["+vmIp+"], vmAnnotation = ["+vmAnnotation+
                     "]"+")");
        // A null client yields null instead of an exception, unlike the other public methods,
        // which would fail on the first client call.
        if (vmwareClient == null) {
            return null;
        }

        // Calls the client directly instead of the private helper, so an unknown IP gives null
        // rather than VirtualMachineNotFoundException.
        VirtualMachine virtualMachine = vmwareClient.getVirtualMachineFromIp(vmIp, vmAnnotation);

        if (virtualMachine == null) {
            return null;
        }

        String name = vmwareClient.getVirtualMachineName(virtualMachine);
        HostSystem host = vmwareClient.getVirtualMachineHost(virtualMachine);
        String annotation = vmwareClient.getVmAnnotation(virtualMachine);
        List<String> ips = new LinkedList<String>();
        // IPs come from the guest's network info: every address of every guest NIC is added in
        // order. A null NIC array or a NIC with no addresses contributes nothing, so the list may
        // be empty.
        GuestNicInfo[] nics = virtualMachine.getGuest().getNet();

        if (nics != null) {
            for (GuestNicInfo nic : nics) {
                String[] guestIps = nic.getIpAddress();

                if (guestIps != null) {
                    for (String ip : guestIps) {
                        ips.add(ip);
                    }
                }
            }
        }

        // When the VM has no resolvable host, the host name and cluster name fields are null
        // rather than causing a failure.
        return new VM(vmwareClient.getVirtualMcahineId(virtualMachine), ips, name,
                      host == null ? null : vmwareClient.getHostName(host),
                      host == null ? null : vmwareClient.getHostClusterName(host),
                      annotation, vmwareClient.getMemoryInMB(virtualMachine));
    }

    @Override
    public VM getVirtualMachineInfo(VMwareClient vmwareClient, String vmIp)
            throws RemoteException {
        logger.debug("getVirtualMachineInfo(:vmwareClient = ["+ vmwareClient+"], vmIp = ["+vmIp+"]"+")");
        // Delegates with a null annotation, so only the IP decides which VM is described.
        return getVirtualMachineInfo(vmwareClient, vmIp, null);
    }

    @Override
    public VM getVmByName(VMwareClient vmwareClient, String name)
            throws RemoteException {
        logger.debug("getVmByName(:vmwareClient = ["+ vmwareClient+"], name = ["+name+"]"+")");
        // An unknown name yields null; getVm builds the result the same way getAllVms does.
        VirtualMachine vm = vmwareClient.getVirtualMachineFromName(name);

        if (vm == null) {
            return null;
        }

        return getVm(vmwareClient, vm);
    }

    @Override
    public List<VM> getAllVms(VMwareClient vmwareClient, int threadsNum)
            throws RemoteException {
        logger.debug("getAllVms(:vmwareClient = ["+ vmwareClient+"], threadsNum = ["+threadsNum+"]"+")");
        List<VM> res = new LinkedList<VM>();
        List<Callable<VM>> callables = new ArrayList<Callable<VM>>();
        // The thread count is clamped to the VM count, with a floor of 1 because a fixed pool
        // needs at least one thread. For example, 8 threads and 3 VMs gives 3; 8 threads and 0 VMs
        // gives 1.
        List<VirtualMachine> vms = vmwareClient.getAllVirtualMachines();

        if (threadsNum > vms.size()) {
            threadsNum = Math.max(1, vms.size());
        }

        ExecutorService executor = Executors.newFixedThreadPool(threadsNum);

        for (final VirtualMachine vm : vms) {
            callables.add(new Callable<VM>()
                          {
                              @Override
                              public VM call() throws Exception {
                                  // Any exception for one VM is logged and turned into null inside
                                  // the task, so a single failing VM is left out instead of
                                  // aborting the collection of the others.
                                  try {
                                      return getVm(vmwareClient, vm);
                                  } catch (Exception e) {
                                      logger.error(String.format("Failed to get vm %s", vm), e);
                                      return null;
                                  }
                              }
                          }
                         );
        }

        try {
            List<Future<VM>> futureResults = executor.invokeAll(callables);

            for (Future<VM> futureResult : futureResults) {
                // Because each task catches its own exceptions, get does not normally throw here,
                // and the null results from failed VMs are skipped.
                VM vm = futureResult.get();

                if (vm != null) {
                    res.add(vm);
                }
            }
        } catch (InterruptedException e) {
            logger.error("Got exception: ", e);
        } catch (ExecutionException e) {
            logger.error("Got exception: ", e);
        } finally {
            // The pool created by this method is shut down on every path; results already
            // collected are returned.
            executor.shutdown();
        }

        return res;
    }

    /**
     * Unlike getVirtualMachineInfo, IPs come from the client's getVmIps, not from the guest NIC
     * array. A VM without a host still produces a VM object with null host and cluster names.
     */
    private VM getVm(VMwareClient  vmwareClient, VirtualMachine virtualMachine) throws RemoteException {
        HostSystem host = vmwareClient.getVirtualMachineHost(virtualMachine);
        String annotation = vmwareClient.getVmAnnotation(virtualMachine);

        return new VM(vmwareClient.getVirtualMcahineId(virtualMachine), vmwareClient.getVmIps(virtualMachine),
                      vmwareClient.getVirtualMachineName(virtualMachine),
                      host == null ? null : vmwareClient.getHostName(host),
                      host == null ? null : vmwareClient.getHostClusterName(host),
                      annotation, vmwareClient.getMemoryInMB(virtualMachine));
    }

    @Override
    public List<ESX> getAllHosts(final VMwareClient vmwareClient, int threadsNum, int vmwareTimeoutInMinutes)
            throws RemoteException {
        logger.debug("getAllHosts(:vmwareClient = ["+ vmwareClient+"], threadsNum = ["+threadsNum+"]"+")");
        // Lists every host, clamps the pool size to the host count with a floor of 1, and always
        // fetches adapters through the three-argument-plus-list overload.
        List<HostSystem> hosts = vmwareClient.getAllHosts();

        if (threadsNum > hosts.size()) {
            threadsNum = Math.max(1, hosts.size());
        }

        ExecutorService executor = Executors.newFixedThreadPool(threadsNum);
        try {
            return getAllHosts(vmwareClient, executor, hosts, true, vmwareTimeoutInMinutes);
        } finally {
            // The pool belongs to this method and is shut down once the overload returns or
            // throws.
            executor.shutdown();
        }
    }

    @Override
    public List<ESX> getAllHosts(final VMwareClient vmwareClient, ExecutorService executor, boolean withAdapters, int vmwareTimeoutInMinutes)
            throws RemoteException {
        logger.debug("getAllHosts(:vmwareClient = ["+ vmwareClient+"], executor = ["+executor+"]"+")");
        // Uses the caller's executor and does not shut it down; the caller keeps ownership of the
        // pool.
        List<HostSystem> hosts = vmwareClient.getAllHosts();
        return getAllHosts(vmwareClient, executor, hosts, withAdapters, vmwareTimeoutInMinutes);
    }

    public List<ESX> getAllHosts(final VMwareClient vmwareClient, ExecutorService executor, List<HostSystem> hosts, boolean retrieveAdapters, int vmwareTimeoutInMinutes)
            throws RemoteException {
        logger.debug("getAllHosts(:vmwareClient = ["+ vmwareClient+"], executor = ["+executor+"], hosts = ["+ hosts+"], retrieveAdapters = ["+retrieveAdapters+"]"+")");

        List<Callable<ESX>> callables = new ArrayList<>();
        List<ESX> res = new LinkedList<>();
        Set<String> failedHosts = new HashSet<>();

        // Every host name is first added to failedHosts and removed only when its task returns a
        // non-null ESX, so whatever is left at the end names the hosts that failed, timed out or
        // returned null.
        for (final HostSystem host : hosts) {
            failedHosts.add(host.getName());
            callables.add(new Callable<ESX>() {
                              @Override
                              public ESX call() throws Exception {
                                  // Each task calls getESX, which catches its own exceptions and
                                  // returns null, so most failures show up as a null result rather
                                  // than an ExecutionException.
                                  return getESX(vmwareClient, host, retrieveAdapters);
                              }
                          }
                         );
        }

        try {
            // With a timeout, invokeAll cancels tasks still running when the time runs out and
            // returns futures in host order.
            List<Future<ESX>> futureResults = executor.invokeAll(callables, vmwareTimeoutInMinutes, TimeUnit.MINUTES);
            for (Future<ESX> futureResult : futureResults) {
                try {
                    // Cancelled futures are skipped because get on them would throw
                    // CancellationException, which is not caught here. Their hosts stay in
                    // failedHosts.
                    if (! futureResult.isCancelled()) {

                        ESX esx = futureResult.get();
                        if (esx != null) {
                            res.add(esx);
                            // The ESX name equals host.getName(), since getESX passes that as the
                            // host name, so removing it from failedHosts marks the right host as
                            // done.
                            failedHosts.remove(esx.getName());
                        }
                    }
                }
                catch (InterruptedException e) {
                    logger.error("failed to get host information, interrupted: ", e);
                }
                catch (ExecutionException e) {
                    logger.error("failed to get host information, excution exception: ", e);
                }
            }
        }
        catch (InterruptedException e) {
            logger.error("failed to get hosts information, interrupted: ", e);
        }

        // One summary line lists every host missing from the result; the method still returns the
        // hosts that succeeded.
        if (!failedHosts.isEmpty()) {
            logger.error("Failed to get host information for the following hosts: " + failedHosts);
        }
        return res;
    }

    /**
     * Groups of host data that getEsxCustomFields can fetch. Only the listed groups cost extra
     * calls; base fields such as connection state, memory, version and maintenance mode are always
     * filled.
     */
    public enum EsxField {
        Disks, DiskNumber, AvailableDisks, Adapters, Modules, Firewall, Datastores, Cluster, Datacenter, IpAddresses, Partitions, VirtualNics;
    }

    /**
     * Mutable holder so helper methods can fetch the host config lazily and leave it for later
     * helpers in the same getEsxCustomFields call. A new holder is created per call.
     */
    private class HostConfigContainer {
        HostConfigInfo hostConfig;
    }

    /**
     * Holder for the host network system; getIpAddresses fills it and getVirtualNics reuses it if
     * already set.
     */
    private class HostNetworkContainer {
        HostNetworkSystem hostNetworkSystem;
    }

    /**
     * Holder for the host storage system, shared by the adapter, disk and datastore steps so it is
     * fetched at most once per call when available.
     */
    private class HostStorageSystemContainer {
        HostStorageSystem hostStorageSystem;
    }

    public class UnacceptableFieldsException extends Exception {
        /**
         * Records which field was missing and which requested field needed it, for the message
         * built in toString.
         */
        private EsxField neededField, fieldThatNeedsOther;

        public UnacceptableFieldsException(EsxField neededField, EsxField fieldThatNeedsOther) {
            this.neededField = neededField;
            this.fieldThatNeedsOther = fieldThatNeedsOther;
        }

        @Override
        public String toString() {
            // Example message: with Disks requested and Adapters missing, it reads that Disks
            // cannot be given without Adapters.
            return "Request field " + fieldThatNeedsOther + " cannot be given without field " + neededField;
        }
    }

    @Override
    public ESX getEsxCustomFields(final VMwareClient vmwareClient, HostSystem host, String hostName, EsxField[] fieldsArray)
            throws UnacceptableFieldsException {
        logger.debug("getEsxCustomFields(:vmwareClient = ["+ vmwareClient+"], " + "host = ["+host+"], hostName = ["+hostName+"])");


        // Converting the array to a set removes duplicates and makes each later contains check
        // independent of order.
        Set<EsxField> fields = new HashSet<EsxField>(fieldsArray.length);
        fields.addAll(Arrays.asList(fieldsArray));
        logger.info("fields="+fields);
        // Fails before any remote call when Disks is requested without Adapters.
        validateFields(fields);

        final HostConfigContainer hostConfigContainer = new HostConfigContainer();
        final HostNetworkContainer hostNetworkContainer = new HostNetworkContainer();
        final HostStorageSystemContainer hostStorageSystemContainer = new HostStorageSystemContainer();

        // The summary is read in every case, because the ESX constructor below always needs total
        // memory and the host version from it.
        HostListSummary hostSummary = host.getSummary();

        HostHostBusAdapter[] adapters = null;
        List<HostScsiDisk> disks = null;
        String iscsiAdapterName = null;
        String iscsiAdapterIqn = null;

        String cluster = null;
        String datacenter = null;

        if (fields.contains(EsxField.Adapters)) {
            // Asking for Adapters is what first loads the storage system; later steps reuse it
            // through the holder.
            hostStorageSystemContainer.hostStorageSystem = vmwareClient.getHostStorageSystem(host);

            // If the storage system cannot be fetched, adapters stays null, and the iSCSI name and
            // IQN stay null too.
            if (hostStorageSystemContainer.hostStorageSystem != null) {
                adapters = vmwareClient.getHostBusAdapters(hostStorageSystemContainer.hostStorageSystem.getStorageDeviceInfo());
                // The iSCSI HBA is picked from the adapter array; when none exists, both iSCSI
                // fields of the ESX remain null.
                HostInternetScsiHba iscsiAdapter = vmwareClient.getHostIscsiHba(adapters);

                if (iscsiAdapter != null) {
                    iscsiAdapterName = vmwareClient.getIscsiHbaName(iscsiAdapter);
                    iscsiAdapterIqn = vmwareClient.getIscsiHbaQualifiedName(iscsiAdapter);
                }
            }
        }

        if (fields.contains(EsxField.Cluster)) {
            cluster = vmwareClient.getHostClusterName(host);
        }

        if (fields.contains(EsxField.Datacenter)) {
            datacenter = vmwareClient.getDatacenter(host);
        }

        // This runs before the Firewall and VirtualNics steps on purpose: the network system or
        // full config it may fetch is left in the holders and reused there.
        List<String> ipAddresses = getIpAddresses(vmwareClient, hostName, fields, host, hostConfigContainer, hostNetworkContainer);

        // Connection state, memory, version and maintenance mode are always read, whatever fields
        // were requested, so even a minimal request makes these remote calls.
        ESX esx = new ESX(ipAddresses, hostName, cluster, datacenter, iscsiAdapterName, iscsiAdapterIqn,
                          vmwareClient.getHostConnectionState(host), vmwareClient.getHostTotalMemoryInMB(hostSummary),
                          vmwareClient.getHostVersion(hostSummary.getConfig()), host.getRuntime().isInMaintenanceMode());

        // Adapters is non-null only when the Adapters field was requested and the storage system
        // was available.
        if (adapters != null) {
            for (HostHostBusAdapter adapter : adapters) {
                esx.addAdapter(new ESXAdapter(adapter.getModel(), adapter.getDevice(), adapter.getDriver()));
            }
        }

        if (fields.contains(EsxField.Firewall)) {
            setFirewallRuleOnEsx(host, hostConfigContainer, esx);
        }

        if (fields.contains(EsxField.Modules)) {
            // A failed kernel module query makes the whole result null instead of returning an ESX
            // with the module flag left unset.
            if (! setSdcModuleLoadedOnEsx(host, esx)) {
                return null;
            }
        }

        if (fields.contains(EsxField.VirtualNics)) {
            List<VirtualNic> hostVirtualNics = getVirtualNics(vmwareClient, hostName, host, hostNetworkContainer);
            esx.setVirtualNics(hostVirtualNics);
        }

        if (fields.contains(EsxField.Disks)) {
            // validateFields guarantees Adapters was requested here, so the adapter array used for
            // SCSI adapter names and locality was at least attempted.
            disks = getDisks(vmwareClient, host, hostStorageSystemContainer, disks);
            Set<String> scsiAdapters = vmwareClient.getHostScsiHbas(adapters);
            List<String> availableDisksNames = new LinkedList<String>();

            // Available disks are those the host offers for a new VMFS datastore. A fault while
            // querying them makes the whole result null.
            if (fields.contains(EsxField.AvailableDisks)) {
                HostScsiDisk[] availableDisks = null;

                try {
                    availableDisks = vmwareClient.getAvailableDisksForVmfs(host);
                } catch (RuntimeFault e) {
                    logger.error(String.format("Failed to get host from dns name %s", hostName), e);
                    return null;
                } catch (RemoteException e) {
                    logger.error(String.format("Failed to get host from dns name %s", hostName), e);
                    return null;
                }

                if (availableDisks != null) {
                    for (HostScsiDisk disk : availableDisks) {
                        availableDisksNames.add(disk.getCanonicalName());
                    }
                }
            }

            if (disks != null) {
                // disks is non-null only if getDisks found a storage system, so the holder's
                // storage system is set here and its device info can be read.
                Map<String, Set<String>> runtimeNamesMap = vmwareClient.getDeviceToRuntimeNamesMap(hostStorageSystemContainer.hostStorageSystem.getStorageDeviceInfo());
                Map<String, Boolean> adapterToLocal = getAdapterToLocalMap(adapters);
                setEsxDisks(vmwareClient, host, disks, iscsiAdapterName, esx, scsiAdapters, availableDisksNames, runtimeNamesMap, adapterToLocal);

                // Gathers the disks whose ESX Disk entry exists and is marked local. Disks skipped
                // by setEsxDisks have no entry and are left out. Only these gathered disks are
                // sent to the partition format query.
                List<HostScsiDisk> hostScsiRemoteDisks = new LinkedList<HostScsiDisk>();

                for (HostScsiDisk disk : disks) {
                    if (esx.getDisks().get(disk.getCanonicalName()) != null && esx.getDisks().get(disk.getCanonicalName()).isLocal()) {
                        hostScsiRemoteDisks.add(disk);
                    }
                }

                Map<String, String> diskNameToPartitionFormat = getNameToPartitionMap(vmwareClient, hostStorageSystemContainer.hostStorageSystem, hostName, hostScsiRemoteDisks);

                // If the partition format query fails, the whole result is null.
                if (diskNameToPartitionFormat == null) {
                    return null;
                }

                for (HostScsiDisk disk : disks) {
                    // Formats are keyed by device path, not canonical name. A disk without an
                    // entry, including every non-local disk, gets an empty string.
                    String format = diskNameToPartitionFormat.containsKey(disk.getDevicePath()) ? diskNameToPartitionFormat.get(disk.getDevicePath()) : "";
                    if (esx.getDisks().get(disk.getCanonicalName()) != null) {
                        esx.getDisks().get(disk.getCanonicalName()).setPartitionFormat(format);
                    }
                }
            }
        }
        else if (fields.contains(EsxField.DiskNumber)) {
            // Without Disks but with DiskNumber, only the count matters: one EmptyDisk placeholder
            // is added per disk, and no partition or locality work is done.
            disks = getDisks(vmwareClient, host, hostStorageSystemContainer, disks);

            for (int i = 0; disks != null && i < disks.size(); i ++) {
                esx.addDisk(new EmptyDisk());
            }
        }

        if (fields.contains(EsxField.Datastores)) {
            // The locality map is taken from the shared storage system, fetching it only if an
            // earlier step did not.
            Map<String, Boolean> datastoreNamesToIsLocal = getDatastoreNamesToIsLocal(hostName, host, hostStorageSystemContainer);

            if (datastoreNamesToIsLocal == null) {
                return null;
            }

            Datastore[] datastores = null;

            try {
                // A fault while listing the host's datastores makes the whole result null, as do
                // the other mandatory sub-queries.
                datastores = vmwareClient.getDatastores(host);
            } catch (RuntimeFault e) {
                logger.error(String.format("Failed to get host from dns name %s", hostName), e);
                return null;
            } catch (RemoteException e) {
                logger.error(String.format("Failed to get host from dns name %s", hostName), e);
                return null;
            }

            if (datastores != null) {
                for (Datastore datastore : datastores) {
                    // Read-only is decided from this host's mount entry, and locality from the
                    // VMFS map with a fallback to the summary's multiple-host-access flag.
                    boolean isReadOnlyDatastore = isReadOnlyDatastore(host, datastore);
                    boolean isLocal = isDatastoreLocal(datastore, datastoreNamesToIsLocal);
                    DataStore dataStore = new DataStore(datastore.getName(), datastore.getSummary().getType(), datastore.getSummary().getCapacity(), datastore.getSummary().getFreeSpace(), isReadOnlyDatastore, isLocal);
                    esx.addDatastore(dataStore);

                    // Each extent's disk name is recorded on the datastore, linking datastores to
                    // the disks they occupy.
                    HostScsiDiskPartition[] datastoreExtents = vmwareClient.getDatastoreExtents(datastore);

                    if (datastoreExtents != null) {
                        for (HostScsiDiskPartition hostScsiDiskPartition : datastoreExtents) {
                            dataStore.addExtent(hostScsiDiskPartition.getDiskName());
                        }
                    }
                }
            }
        }

        return esx;
    }

    class EmptyDisk extends Disk {
        public EmptyDisk() {
            // Placeholder with null names, zero capacity and all flags false, used only so the ESX
            // disk count is right for the DiskNumber field.
            super(null, null, 0L, null, null, false, false, false, null, false, null, false, false, null);
        }
    }

    /**
     * Classifies adapters by type: Fibre Channel and iSCSI HBAs map to false (not local), block
     * and parallel SCSI HBAs to true. Other adapter types are not added, and setEsxDisks logs them
     * as unrecognized.
     */
    private Map<String, Boolean> getAdapterToLocalMap(HostHostBusAdapter[] adapters) {
        Map<String, Boolean> adapterToLocal = new HashMap<String, Boolean>();

        if (adapters != null) {
            for (HostHostBusAdapter adapter : adapters) {
                if (adapter instanceof HostFibreChannelHba || adapter instanceof HostInternetScsiHba) {
                    adapterToLocal.put(adapter.getDevice(), false);
                }
                else if (adapter instanceof HostBlockHba || adapter instanceof HostParallelScsiHba) {
                    adapterToLocal.put(adapter.getDevice(), true);
                }
            }
        }

        return adapterToLocal;
    }

    private Map<String, String> getNameToPartitionMap(VMwareClient vmwareClient, HostStorageSystem hostStorageSystem, String hostName, List<HostScsiDisk> disks) {
        Map<String, String> diskNameToPartitionFormat = null;

        try {
            logger.debug(String.format("started getNameToPartitionMap for host %s", hostName));
            // Faults are logged and end with a null map, which getEsxCustomFields treats as a
            // failure of the whole host.
            diskNameToPartitionFormat = vmwareClient.getPartitionsFormat(hostStorageSystem, disks);
        } catch (RuntimeFault e) {
            logger.error(String.format("Failed to get host from dns name %s", hostName), e);
        } catch (RemoteException e) {
            logger.error(String.format("Failed to get host from dns name %s", hostName), e);
        }

        if (diskNameToPartitionFormat == null) {
            return null;
        }

        // Logs how many device paths got a format, which may be fewer than the disks passed in.
        logger.debug(String.format("getNameToPartitionMap for host %s found %d values", hostName, diskNameToPartitionFormat.size()));

        return diskNameToPartitionFormat;
    }

    private void setEsxDisks(VMwareClient vmwareClient, HostSystem host, List<HostScsiDisk> disks, String iscsiAdapterName,
                             ESX esx, Set<String> scsiAdapters, List<String> availableDisksNames,
                             Map<String, Set<String>> runtimeNamesMap, Map<String, Boolean> adapterToLocal) {
        for (HostScsiDisk disk : disks) {
            // Skip disks whose model contains "PSAN"
            if (disk.getModel().indexOf("PSAN") != -1) {
                continue;
            }
            // Runtime names of the disk's paths. Their adapter prefixes show which adapters see
            // the disk, and so whether it is local, iSCSI or SCSI and whether it has several
            // paths.
            Set<String> runtimeNames = runtimeNamesMap.get(disk.getCanonicalName());
            Set<String> adapterNames = new HashSet<String>();

            if (runtimeNames != null) {
                for (String runtimeName : runtimeNames) {
                    // The adapter name is the text before the first colon; for example runtime
                    // name vmhba1:C0:T0:L0 gives vmhba1. Each runtime name is expected to contain
                    // a colon.
                    adapterNames.add(runtimeName.substring(0, runtimeName.indexOf(":")));
                }
            }

            boolean isLocal = false;
            boolean isIscsiDev = false, isScsiDev = false;
            // A disk is local as soon as any of its adapters maps to true; once true, later
            // adapters are not consulted for locality. For example, adapters vmhba0 (block) and
            // vmhba2 (Fibre Channel) make the disk local.
            for (String adapterName : adapterNames) {
                if (! isLocal) {
                    if (adapterToLocal.containsKey(adapterName)) {
                        isLocal = adapterToLocal.get(adapterName);
                    }
                    else {
                        logger.warn("Unrecognized adapter: " + adapterName);
                    }
                }
                // iSCSI and SCSI flags are checked for every adapter, independent of the locality
                // check; the iSCSI name is null when no iSCSI HBA was found, so nothing matches it
                // then.
                if (adapterName.equals(iscsiAdapterName)) {
                    isIscsiDev = true;
                }
                if (scsiAdapters.contains(adapterName)) {
                    isScsiDev = true;
                }
            }

            // The first runtime name returned by the set's iterator is stored on the Disk; null
            // when the disk has no runtime names.
            String firstRuntimeName = runtimeNamesMap.get(disk.getCanonicalName()) != null ?
                                      runtimeNamesMap.get(disk.getCanonicalName()).iterator().next() : null;

            List<DiskPartition> partitionsList= new ArrayList<DiskPartition>();
            // partitions are only queried for local disks that are not eui.* devices
            if (isLocal && ! disk.getCanonicalName().toLowerCase().startsWith("eui.")) {
                partitionsList = vmwareClient.getDiskPartitions(host, disk);
            }
            // Capacity in bytes is block size times block count; for example 512 × 2097152 =
            // 1073741824. The disk is marked available if its canonical name is in the
            // VMFS-available list and multipath if more than one adapter sees it.
            esx.addDisk(new Disk(disk.getVendor(), disk.getModel(),
                                 disk.getCapacity().getBlockSize() * disk.getCapacity().getBlock(),
                                 disk.getDisplayName(), disk.getCanonicalName(), availableDisksNames.contains(disk.getCanonicalName()),
                                 disk.getSsd(), isLocal, firstRuntimeName, isIscsiDev, "", isScsiDev, adapterNames.size() > 1, partitionsList));
        }
    }

    @Override
    public ESX getEsxCustomFieldsByIp(VMwareClient vmwareClient, String ip, EsxField[] fields) throws UnacceptableFieldsException {
        try {
            // Resolves the host by IP. An unknown IP or a RemoteException yields null, while an
            // invalid field combination still reaches the caller as UnacceptableFieldsException.
            HostSystem host = vmwareClient.getHostFromIp(ip);

            if (host == null) {
                return null;
            }

            // The host's own name is used as the ESX name here, while the hostname variant uses
            // the name the caller passed.
            return getEsxCustomFields(vmwareClient, host, host.getName(), fields);
        } catch (RemoteException e) {
            logger.error("failed to get host from ip " + ip);
            return null;
        }
    }

    @Override
    public ESX getEsxCustomFieldsByHostname(VMwareClient vmwareClient, String hostname, EsxField[] fields) throws UnacceptableFieldsException {
        try {
            // Resolves the host by DNS name and passes the caller's hostname through, so the ESX
            // name equals the given hostname.
            HostSystem host = vmwareClient.getHostFromDnsName(hostname);

            if (host == null) {
                return null;
            }

            return getEsxCustomFields(vmwareClient, host, hostname, fields);
        } catch (RemoteException e) {
            logger.error("failed to get host from ip " + hostname);
            return null;
        }
    }

    private boolean setSdcModuleLoadedOnEsx(HostSystem host, ESX esx) {
        try {
            // Sets the module flag only when a loaded module's name contains scini. Returns false
            // only on a remote failure, which makes getEsxCustomFields return null.
            KernelModuleInfo[] kernelModuleInfos = host.getHostKernelModuleSystem().queryModules();

            if (kernelModuleInfos != null) {
                for (KernelModuleInfo kernelModuleInfo : kernelModuleInfos) {
                    if (kernelModuleInfo.getName().contains("scini")) {
                        esx.setSdcModuleLoaded(true);
                    }
                }
            }

            return true;
        } catch (RemoteException e) {
            logger.error("failed to get host kernel module system", e);
            return false;
        }
    }

    private void setFirewallRuleOnEsx(HostSystem host, HostConfigContainer hostConfigContainer, ESX esx) {
        HostFirewallInfo hostFirewallInfo = null;

        // The lighter firewall system call is tried first. The full host config is fetched only as
        // a fallback, or reused if getIpAddresses already stored it in the holder.
        if (hostConfigContainer.hostConfig == null) {
            try {
                HostFirewallSystem hfs = host.getHostFirewallSystem();

                if (hfs != null) {
                    hostFirewallInfo = hfs.getFirewallInfo();
                }
            } catch (RemoteException e) {
                logger.warn("failed to get host firewall info, falling back to getting host config", e);
                // The fetched config is stored in the holder, so any later step in the same call
                // can reuse it without another remote fetch.
                hostConfigContainer.hostConfig = host.getConfig();
                hostFirewallInfo = hostConfigContainer.hostConfig.getFirewall();
            }
        }
        else {
            hostFirewallInfo = hostConfigContainer.hostConfig.getFirewall();
        }

        HostFirewallRuleset[] ruleset = null;

        if (hostFirewallInfo != null) {
            ruleset = hostFirewallInfo.getRuleset();
        }

        if (ruleset != null) {
            for (HostFirewallRuleset rule : ruleset) {
                // The first ruleset whose key is exactly sdc sets the flag and ends the search;
                // with no match the flag keeps its default.
                if (rule.getKey() != null && rule.getKey().equals("sdc")) {
                    esx.setSdcFirewallRuleExists(true);
                    return;
                }
            }
        }
    }

    private void validateFields(Set<EsxField> fields)
            throws UnacceptableFieldsException {
        // Disks depends on Adapters because disk classification uses the adapter array for
        // locality and SCSI adapter names. Any other combination, including an empty set, is
        // accepted.
        if (!fields.contains(EsxField.Adapters) && fields.contains(EsxField.Disks)) {
            throw new UnacceptableFieldsException(EsxField.Adapters, EsxField.Disks);
        }
    }

    private List<HostScsiDisk> getDisks(VMwareClient vmwareClient, HostSystem host, HostStorageSystemContainer hostStorageSystemContainer,
                                        List<HostScsiDisk> disks) {
        // The storage system is fetched only if the Adapters step did not already do so; a null
        // result leaves disks unchanged.
        if (hostStorageSystemContainer.hostStorageSystem == null) {
            hostStorageSystemContainer.hostStorageSystem = vmwareClient.getHostStorageSystem(host);
        }

        if (hostStorageSystemContainer.hostStorageSystem != null) {
            disks = vmwareClient.getHostDisks(hostStorageSystemContainer.hostStorageSystem.getStorageDeviceInfo());
        }
        // Returns the passed-in disks unchanged, normally null, when no storage system is
        // available; callers treat null as no disks.
        return disks;
    }

    private List<VirtualNic> getVirtualNics(VMwareClient vmwareClient, String hostName, HostSystem host,
                                            HostNetworkContainer hostNetworkContainer) {
        List<VirtualNic> hostVirtualNics = null;

        try {
            // Reuses the network system that getIpAddresses may have stored, fetching it only when
            // absent.
            if (hostNetworkContainer.hostNetworkSystem == null) {
                hostNetworkContainer.hostNetworkSystem = host.getHostNetworkSystem();
            }

            hostVirtualNics = vmwareClient.getHostVirtualNics(hostNetworkContainer.hostNetworkSystem);
        } catch (RuntimeFault e) {
            logger.error(String.format("Failed to get host from dns name %s", hostName), e);
        } catch (RemoteException e) {
            logger.error(String.format("Failed to get host from dns name %s", hostName), e);
        }
        // On a fault the error is logged and null is returned, so the ESX ends up with a null
        // virtual NIC list instead of failing.
        return hostVirtualNics;
    }

    private List<String> getIpAddresses(VMwareClient vmwareClient, String hostName, Set<EsxField> fields,
                                        HostSystem host, HostConfigContainer hostConfigInfoContainer,
                                        HostNetworkContainer hostNetworkSystemContainer) {
        List<String> ipAddresses;

        if (fields.contains(EsxField.IpAddresses)) {
            HostVirtualNic[] vnics;

            try {
                // Always refetches the network system and stores it in the holder for
                // getVirtualNics to reuse.
                hostNetworkSystemContainer.hostNetworkSystem = host.getHostNetworkSystem();
                vnics = hostNetworkSystemContainer.hostNetworkSystem.getNetworkInfo().getVnic();
            } catch (RemoteException e) {
                logger.warn("failed to get vnics from host " + host.getName() + ", falling back to getting full config", e);
                // If the network system call fails, the full host config is fetched and stored in
                // the holder; setFirewallRuleOnEsx will then take the firewall from it without
                // another call.
                hostConfigInfoContainer.hostConfig = host.getConfig();
                vnics = hostConfigInfoContainer.hostConfig.getNetwork().getVnic();
            }

            ipAddresses = vmwareClient.getHostIps(vnics);
        }
        else {
            // Without IpAddresses, the only address reported is the host name itself, so the ESX
            // still has one entry.
            ipAddresses = Collections.singletonList(hostName);
        }
        return ipAddresses;
    }

    private HostSystem getHostSystem(VMwareClient vmwareClient, String hostName) {
        HostSystem host = null;

        try {
            host = vmwareClient.getHostFromDnsName(hostName);
        } catch (RemoteException e) {
            logger.error(String.format("Failed to get host from dns name %s", hostName), e);
        }
        return host;
    }

    @Override
    public ESX getESX(final VMwareClient vmwareClient, String hostname , boolean retrieveAdapters) {
        logger.debug("getESX(:vmwareClient = ["+ vmwareClient+"], hostname = ["+hostname+"], retrieveAdapters = ["+retrieveAdapters+
                     "]"+")");
        HostSystem host = null;
        try {
            // Resolution failures are logged and turned into null, keeping this overload
            // exception-free for parallel callers such as getHostsData.
            host = getHostFromName(vmwareClient, hostname);
        } catch (RemoteException e) {
            logger.error("RemoteException while running getHostFromName", e);
            return null;
        } catch (HostNotFoundException e) {
            logger.error("HostNotFoundException while running getHostFromName", e);
            return null;
        }

        return getESX(vmwareClient, host, retrieveAdapters);
    }

    @Override
    public ESX getESX(final VMwareClient vmwareClient, HostSystem host, boolean retrieveAdapters) {
        // A fixed field set: adapters, disks with availability, firewall, cluster, datacenter, IPs
        // and virtual NICs. Modules, Datastores, Partitions and DiskNumber are not requested, so
        // those parts of the ESX stay at their defaults.
        final EsxField fieldArray[] = {EsxField.Adapters, EsxField.Disks, EsxField.AvailableDisks, EsxField.Firewall,
                                       EsxField.Cluster, EsxField.Datacenter, EsxField.IpAddresses, EsxField.VirtualNics};

        try {
            logger.info("Start getting esx info for " + host.getName());
            ESX esx = getEsxCustomFields(vmwareClient, host, host.getName(), fieldArray);
            logger.info("Finished getting esx info for " + host.getName());
            return esx;
        } catch (UnacceptableFieldsException e) {
            logger.error("unacceptable fields requested: ", e);
            return null;
        } catch (Exception e) {
            logger.error(String.format("An exception when trying to get ESX data for ESX %s", host.getName()), e);
            return null;
        }
    }

    @Override
    public List<VMVirtualDisk> getVirtualMachineDisks(VMwareClient vmwareClient, String vmIp) throws RemoteException {
        logger.debug("getVirtualMachineDisks(:vmwareClient = ["+ vmwareClient+"], vmIp = ["+vmIp+"]"+")");
        // An unknown IP yields null rather than VirtualMachineNotFoundException.
        VirtualMachine virtualMachine = vmwareClient.getVirtualMachineFromIp(vmIp, null);

        if (virtualMachine == null) {
            return null;
        }

        return vmwareClient.getVirtualMachineDisks(virtualMachine);
    }

    @Override
    public void addIscsiTarget(VMwareClient vmwareClient, String hostName, String serverIp, int port)
            throws RemoteException, HostNotFoundException, NoIScsiAdapterFoundException {
        logger.debug("addIscsiTarget(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], serverIp = ["+serverIp+
                     "], port = ["+port+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // The iSCSI HBA is found from the host's bus adapters; a host without one gets
        // NoIScsiAdapterFoundException before any target is added.
        HostInternetScsiHba iscsiAdapter = getIscsiHba(vmwareClient, host);

        if (iscsiAdapter == null) {
            throw new NoIScsiAdapterFoundException();
        }

        String iscsiAdapterName = vmwareClient.getIscsiHbaName(iscsiAdapter);
        vmwareClient.addiScsiTarget(host, serverIp, iscsiAdapterName, port);
    }

    @Override
    public void removeIscsiTargets(VMwareClient vmwareClient, String hostName, List<String> targets) throws
            HostNotFoundException, RemoteException, NoIScsiAdapterFoundException, NoIscsiTargetsException {
        logger.debug("removeIscsiTargets(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], targets = ["+targets+
                     "]"+")");
        List<HostInternetScsiHbaSendTarget> iScsiTargetsToRemove = new LinkedList<HostInternetScsiHbaSendTarget>();
        List<HostInternetScsiHbaStaticTarget> iScsiStaticTargetsToRemove = new LinkedList<HostInternetScsiHbaStaticTarget>();
        HostSystem host = getHostFromName(vmwareClient, hostName);
        HostInternetScsiHba iscsiAdapter = getIscsiHba(vmwareClient, host);

        if (iscsiAdapter == null) {
            throw new NoIScsiAdapterFoundException();
        }

        HostInternetScsiHbaSendTarget[] iScsiTargets = iscsiAdapter.getConfiguredSendTarget();
        HostInternetScsiHbaStaticTarget[] iScsiStaticTargets = iscsiAdapter.getConfiguredStaticTarget();

        // The adapter lookup runs first, so a host without an iSCSI adapter reports that before a
        // null target list is reported.
        if (targets == null) {
            throw new NoIscsiTargetsException();
        }

        if (iScsiTargets != null) {
            // Send targets are matched to requested addresses by exact string equality; an address
            // given twice in targets adds the same target twice to the removal list.
            for (HostInternetScsiHbaSendTarget scsiTarget : iScsiTargets) {
                for (String target : targets) {
                    if (scsiTarget.getAddress().equals(target)) {
                        iScsiTargetsToRemove.add(scsiTarget);

                    }
                }
            }
        }

        if (iScsiStaticTargets != null) {
            // Static targets are matched the same way and removed in the same client call as the
            // send targets.
            for (HostInternetScsiHbaStaticTarget scsiStatisTarget : iScsiStaticTargets) {
                for (String target : targets) {
                    if (scsiStatisTarget.getAddress().equals(target)) {
                        iScsiStaticTargetsToRemove.add(scsiStatisTarget);

                    }
                }
            }
        }

        // If none of the requested addresses matches either target kind, NoIscsiTargetsException
        // is thrown and nothing is removed.
        if (iScsiTargetsToRemove.size() == 0 && iScsiStaticTargetsToRemove.size() == 0) {
            throw new NoIscsiTargetsException();
        }

        vmwareClient.removeiScsiTargets(host, iscsiAdapter, iScsiTargetsToRemove, iScsiStaticTargetsToRemove);
    }

    @Override
    public void rescanAdapter(VMwareClient client, String esxIp, String sdcAdapterName) throws RemoteException, HostNotFoundException {
        logger.debug("rescanAdapter(:client = ["+ client+"], esxIp = ["+esxIp+"], sdcAdapterName = ["+sdcAdapterName+"]"+")");
        // The esxIp value is resolved through the DNS-name lookup, like every other host-name
        // argument here; the adapter name is passed to the rescan unchanged.
        HostSystem host = getHostFromName(client, esxIp);
        client.rescaniScsiHba(host, sdcAdapterName);
    }

    @Override
    public void rescanSdcAdapter(VMwareClient vmwareClient, String hostName) throws HostNotFoundException, RemoteException, NoHbaAdapterFound {
        logger.debug("rescanSdcAdapter(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // The Fibre Channel HBA the client selects for this host is the one rescanned; its absence
        // is reported as NoHbaAdapterFound.
        HostFibreChannelHba adapter = getSdcHba(vmwareClient, host);

        if (adapter == null) {
            throw new NoHbaAdapterFound();
        }

        String iscsiAdapterName = vmwareClient.getHostFibreChannelHbaName(adapter);
        vmwareClient.rescaniScsiHba(host, iscsiAdapterName);
    }

    @Override
    public boolean checkLunsPathToLocalSvm(VMwareClient client, String hostIp, String svmIp) throws RemoteException {
        logger.info("checkLunsPathToLocalSvm(:client = ["+ client+"], hostIp = ["+hostIp+"], svmIp = ["+svmIp+"]"+")");
        // The host is resolved by IP and dereferenced without a null check.
        HostSystem host = client.getHostFromIp(hostIp);

        HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
        HostStorageDeviceInfo storageDeviceInfo = hostStorageSystem.getStorageDeviceInfo();

        // With no LUNs in the multipath info, the check passes vacuously and true is returned.
        HostMultipathInfoLogicalUnit[] luns = storageDeviceInfo.getMultipathInfo().getLun();

        if (luns == null) {
            return true;
        }

        for (HostMultipathInfoLogicalUnit lun : luns) {
            logger.info("iterating lun " + lun.getLun());
            HostMultipathInfoPath[] paths = lun.getPath();

            if (paths == null) {
                continue;
            }

            // Only LUNs with at least two paths are checked, since a single-path LUN has no
            // preferred-path choice to verify.
            if (paths.length < 2) {
                logger.info("lun irrelevant - has less than 2 paths");
                continue;
            }

            logger.info("lun has more than 2 paths - checking paths");
            for (HostMultipathInfoPath path : paths) {
                logger.info("checking path " + path.getName());
                // Only iSCSI paths are considered; Fibre Channel and other transports are skipped.
                if (! (path.getTransport() instanceof HostInternetScsiTargetTransport)) {
                    logger.info("path " + path.getName() + "isn't iSCSI path. skipping...");
                    continue;
                }

                logger.info("path " + path.getName() + "is an iSCSI path. checking it.");

                String[] addresses = ((HostInternetScsiTargetTransport) path.getTransport()).getAddress();
                boolean isOwnSvmTarget = false;
                String ownSvmPathName = null;

                if (addresses != null) {
                    for (String address : addresses) {
                        if (address != null && address.contains(svmIp)) {
                            logger.info("address " + address + " is of iSCSI target " + svmIp);
                            isOwnSvmTarget = true;
                            ownSvmPathName = path.getName();
                            break;
                        }
                        else {
                            logger.info("address " + address + " isn't of iSCSI target " + svmIp);
                        }
                    }
                }
                else {
                    logger.info("path " + path.getName() + "doesn't have addresses. skipping...");
                }

                // The policy is checked only on a path to the given target. A matching fixed
                // preferred path moves on to the next LUN; a mismatch fails the whole check at
                // once. A non-fixed policy does not fail it, and the remaining paths are still
                // examined.
                if (isOwnSvmTarget) {
                    HostMultipathInfoLogicalUnitPolicy lunPolicy = lun.getPolicy();
                    logger.info("lun " + lun.getLun() + " policy is " + lun.getPolicy().getPolicy());

                    if (lunPolicy instanceof HostMultipathInfoFixedLogicalUnitPolicy) {
                        HostMultipathInfoFixedLogicalUnitPolicy policy = (HostMultipathInfoFixedLogicalUnitPolicy) lunPolicy;
                        String preferred = policy.getPrefer();
                        logger.info("policy preferred is " + preferred);
                        if (preferred != null && preferred.equals(ownSvmPathName)) {
                            logger.info("preferred is as expected");
                            break;
                        }

                        logger.warn("lun " + lun.getLun() + " preferred path is " + preferred + " - not as expected. failing.");
                        return false;
                    }
                }
            }
        }

        // True means no multi-path LUN with a fixed policy and a path to this target prefers a
        // different path.
        return true;
    }

    @Override
    public boolean checkOrSetLunsPathToEsxSdc(VMwareClient client, String hostIp, boolean setPathsIfNeeded) throws RemoteException {
        logger.debug("checkOrSetLunsPathToEsxSdc(:client = ["+ client+"], hostIp = ["+hostIp+"], setPathsIfNeeded = ["+setPathsIfNeeded+
                     "]"+")");
        boolean madeChanges = false;
        // Same LUN walk as checkLunsPathToLocalSvm, but keyed on Fibre Channel paths instead of
        // iSCSI target addresses.
        HostSystem host = client.getHostFromIp(hostIp);

        HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
        HostStorageDeviceInfo storageDeviceInfo = hostStorageSystem.getStorageDeviceInfo();

        HostMultipathInfoLogicalUnit[] luns = storageDeviceInfo.getMultipathInfo().getLun();

        if (luns == null) {
            return madeChanges;
        }

        for (HostMultipathInfoLogicalUnit lun : luns) {
            String lunName = lun.getLun();
            HostMultipathInfoPath[] paths = lun.getPath();

            if (paths == null) {
                continue;
            }

            // LUNs with fewer than two paths are skipped, as in the iSCSI checks.
            if (paths.length < 2) {
                logger.info("iterating lun " + lunName + ", lun irrelevant - has less than 2 paths");
                continue;
            }

            logger.info("iterating lun " + lunName + ", lun " + paths.length  + " paths - checking paths");
            for (HostMultipathInfoPath path : paths) {
                String pathName = path.getName();
                logger.info("checking path " + pathName);
                if (! (path.getTransport() instanceof HostFibreChannelTargetTransport)) {
                    logger.info("path " + pathName + "isn't FC path. skipping...");
                    continue;
                }

                logger.info("path " + pathName + "is an FC path. checking it.");

                HostMultipathInfoLogicalUnitPolicy lunPolicy = lun.getPolicy();
                logger.info("lun " + lunName + " policy is " + lun.getPolicy().getPolicy());

                // Only the first Fibre Channel path of a LUN is examined under a fixed policy: the
                // LUN is accepted if it is preferred, or made preferred when setPathsIfNeeded is
                // true, and then the next LUN is checked.
                if (lunPolicy instanceof HostMultipathInfoFixedLogicalUnitPolicy) {
                    HostMultipathInfoFixedLogicalUnitPolicy policy = (HostMultipathInfoFixedLogicalUnitPolicy) lunPolicy;
                    String preferred = policy.getPrefer();
                    logger.info("policy preferred is " + preferred);
                    if (preferred != null && preferred.equals(pathName)) {
                        logger.info("preferred path is to esx sdc - good. continuing...");
                        break;
                    }

                    if (setPathsIfNeeded) {
                        policy.setPrefer(pathName);
                        logger.info("setting lun " + lunName + " preferred path to " + pathName);
                        madeChanges = true;
                        // The changed policy object is sent back to the host for this LUN id;
                        // madeChanges is set before the call, so it is true even if this remote
                        // call then throws.
                        hostStorageSystem.setMultipathLunPolicy(lun.getId(), policy);
                        logger.info("successfully set lun " + lunName + " preferred path to " + pathName);
                        break;
                    }

                    logger.info("lun " + lunName + "wasn't on the fc path");
                    // In check-only mode, the first LUN whose preferred path is not its first
                    // Fibre Channel path returns true immediately, and later LUNs are not
                    // examined.
                    return true;
                }
                else {
                    // For a non-fixed policy nothing is changed; a warning is logged and the loop
                    // moves on to the LUN's next path.
                    logger.warn("LUN " + lunName + " policy isn't HostMultipathInfoFixedLogicalUnitPolicy!");
                }
            }
        }

        // Returns whether any LUN policy was rewritten; in check-only mode it stays false unless
        // the early return above fires.
        return madeChanges;
    }

    @Override
    public boolean setLunsPathToLocalSvm(VMwareClient client, String hostIp, String svmIp) throws RemoteException {
        logger.info("setLunsPathToLocalSvm(:client = ["+ client+"], hostIp = ["+hostIp+"], svmIp = ["+svmIp+"]"+")");
        boolean madeChanges = false;
        HostSystem host = client.getHostFromIp(hostIp);

        HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
        HostStorageDeviceInfo storageDeviceInfo = hostStorageSystem.getStorageDeviceInfo();

        // Same walk as checkLunsPathToLocalSvm, but instead of failing on a mismatch it rewrites
        // the preferred path.
        HostMultipathInfoLogicalUnit[] luns = storageDeviceInfo.getMultipathInfo().getLun();

        if (luns == null) {
            return madeChanges;
        }

        for (HostMultipathInfoLogicalUnit lun : luns) {
            logger.info("iterating lun " + lun.getLun());
            HostMultipathInfoPath[] paths = lun.getPath();

            if (paths == null) {
                continue;
            }

            if (paths.length < 2) {
                logger.info("lun irrelevant - has less than 2 paths");
                continue;
            }

            logger.info("lun has more than 2 paths - checking paths");
            for (HostMultipathInfoPath path : paths) {
                logger.info("checking path " + path.getName());
                if (! (path.getTransport() instanceof HostInternetScsiTargetTransport)) {
                    logger.info("path " + path.getName() + "isn't iSCSI path. skipping...");
                    continue;
                }

                logger.info("path " + path.getName() + "is an iSCSI path. checking it.");

                String[] addresses = ((HostInternetScsiTargetTransport) path.getTransport()).getAddress();
                boolean isOwnSvmTarget = false;
                String ownSvmPathName = null;

                if (addresses != null) {
                    for (String address : addresses) {
                        if (address != null && address.contains(svmIp)) {
                            logger.info("address " + address + " is of iSCSI target " + svmIp);
                            isOwnSvmTarget = true;
                            ownSvmPathName = path.getName();
                            break;
                        }
                        else {
                            logger.info("address " + address + " isn't of iSCSI target " + svmIp);
                        }
                    }
                }
                else {
                    logger.info("path " + path.getName() + "doesn't have addresses. skipping...");
                }

                // Once an iSCSI path to the target is found under a fixed policy, the LUN is
                // either already correct or gets its preferred path set to that path; in both
                // cases the next LUN follows.
                if (isOwnSvmTarget) {
                    HostMultipathInfoLogicalUnitPolicy lunPolicy = lun.getPolicy();
                    logger.info("lun " + lun.getLun() + " policy is " + lun.getPolicy().getPolicy());

                    if (lunPolicy instanceof HostMultipathInfoFixedLogicalUnitPolicy) {
                        HostMultipathInfoFixedLogicalUnitPolicy policy = (HostMultipathInfoFixedLogicalUnitPolicy) lunPolicy;
                        String preferred = policy.getPrefer();
                        logger.info("policy preferred is " + preferred);
                        if (preferred != null && preferred.equals(ownSvmPathName)) {
                            logger.info("no need to set policy. preferred is good");
                            break;
                        }

                        policy.setPrefer(ownSvmPathName);
                        logger.info("setting lun " + lun.getLun() + " preferred path to " + ownSvmPathName);
                        madeChanges = true;
                        // The updated fixed policy is written back per LUN, so several LUNs can be
                        // changed in one call, each with its own remote request.
                        hostStorageSystem.setMultipathLunPolicy(lun.getId(), policy);
                        logger.info("successfully set lun " + lun.getLun() + " preferred path to " + ownSvmPathName);
                        break;
                    }
                }
            }
        }

        // True if at least one LUN policy was changed.
        return madeChanges;
    }

    @Override
    public void rescanIScsiAdapter(VMwareClient vmwareClient, String hostName) throws HostNotFoundException, RemoteException, NoIScsiAdapterFoundException {
        logger.debug("rescanIScsiAdapter(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // Rescans only the host's iSCSI HBA, addressed by its device name; rescanStorageAdapters
        // rescans all adapters instead.
        HostInternetScsiHba iscsiAdapter = getIscsiHba(vmwareClient, host);

        if (iscsiAdapter == null) {
            throw new NoIScsiAdapterFoundException();
        }

        String iscsiAdapterName = vmwareClient.getIscsiHbaName(iscsiAdapter);
        vmwareClient.rescaniScsiHba(host, iscsiAdapterName);
    }

    @Override
    public void rescanStorageAdapters(VMwareClient vmwareClient, String hostName) throws HostNotFoundException, RemoteException {
        logger.debug("rescanStorageAdapters(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        vmwareClient.rescanStorageAdapters(host);
    }

    @Override
    public DataStore getDatastore(VMwareClient client, String hostname, String dsName) throws RemoteException, HostNotFoundException, DatastoreNotFoundException {
        logger.debug("getDatastore(:client = ["+ client+"], hostname = ["+hostname+"], dsName = ["+dsName+"]"+")");
        HostSystem host = getHostFromName(client, hostname);
        // The datastore is looked up by name on this host; the client throws
        // DatastoreNotFoundException for an unknown name.
        Datastore datastore = client.getHostDatastoreByName(host, dsName);
        Map<String, Boolean> datastoreNamesToIsLocal = getDatastoreNamesToIsLocal(hostname, host);
        // A failure to read the storage system gives a null map, which is reported as
        // RemoteException so callers see a transport-style failure.
        if (datastoreNamesToIsLocal == null) {
            throw new RemoteException("failed to get host storage system for host " + hostname);
        }
        boolean isLocal = isDatastoreLocal(datastore, datastoreNamesToIsLocal);
        boolean isReadOnlyDatastore = isReadOnlyDatastore(host, datastore);
        // Built the same way as the datastores in getEsxCustomFields, but without extents.
        DataStore dataStore = new DataStore(datastore.getName(), datastore.getSummary().getType(), datastore.getSummary().getCapacity(), datastore.getSummary().getFreeSpace(), isReadOnlyDatastore, isLocal);
        return dataStore;
    }

    @Override
    public Set<String> getAllHostNames(final VMwareClient vmwareClient, int threadsNum) throws RemoteException {
        logger.debug("getAllHostNames(:vmwareClient = ["+ vmwareClient+"], threadsNum = ["+threadsNum+"]"+")");
        Set<String> res = new HashSet<String>();
        List<HostSystem> hosts = vmwareClient.getAllHosts();
        List<Callable<String>> callables = new ArrayList<Callable<String>>();

        // Clamped like getAllVms: at most one thread per host, and at least one thread.
        if (threadsNum > hosts.size()) {
            threadsNum = Math.max(1, hosts.size());
        }

        ExecutorService executor = Executors.newFixedThreadPool(threadsNum);

        for (final HostSystem host : hosts) {
            callables.add(new Callable<String>() {
                              @Override
                              public String call() throws Exception {
                                  // Each task only reads the host name; the names go into a
                                  // HashSet, so duplicate names collapse into one entry.
                                  return host.getName();
                              }
                          }
                         );
        }

        try {
            List<Future<String>> futureResults = executor.invokeAll(callables);

            for (Future<String> futureResult : futureResults) {
                // A failing task stops the loop with ExecutionException, and names not yet read
                // are missing from the result.
                res.add(futureResult.get());
            }
        } catch (InterruptedException e) {
            logger.error("Got exception: ", e);
        } catch (ExecutionException e) {
            logger.error("Got exception: ", e);
        } finally {
            executor.shutdown();
        }

        return res;
    }

    /**
     * Per-VM result of getVmIpToHostInfo's tasks. Note the constructor takes the queried IP first
     * and the host name third, the reverse of the field declaration order.
     */
    static class VmIpsAndHostInfo {
        private final String hostname;
        private final List<String> vmIps;
        private final String sdcIp;
        private final boolean isLunComparisonDisabled;

        VmIpsAndHostInfo(String sdcIp, List<String> vmIps, String hostname, boolean isLunComparisonDisabled) {
            this.sdcIp = sdcIp;
            this.vmIps = vmIps;
            this.hostname = hostname;
            this.isLunComparisonDisabled = isLunComparisonDisabled;
        }
    }

    @Override
    public Map<String, String>
    getVmIpToHostInfo(final Set<String> vmIps,
                      final VMwareClient client,
                      Map<String, Boolean> hostToIsLunComparisonDisabledMap,
                      final Map<String, Set<String>> o_SdcIpToAllOfItsVmIps,
                      ExecutorService executor)
            throws RemoteException {
        logger.debug("getVmIpToHostInfo(:vmIps = [" + vmIps + "], client = [" + client + "], hostToIsLunComparisonDisabledMap = ["
                     + hostToIsLunComparisonDisabledMap + "], executor = [" + executor + "]" + ")");

        Map<String, String> vmIpToHostMap = new HashMap<>();
        List<Callable<VmIpsAndHostInfo>> callables = new ArrayList<>();

        // orderedIps records the set's iteration order, the same order in which callables are
        // added. Since invokeAll returns futures in task order, index j below refers to the IP
        // whose task produced future j.
        String[] orderedIps = new String[vmIps.size()];
        int i = 0;
        for (final String vmIp : vmIps) {
            logger.info("looking for host on vm ip " + vmIp);
            orderedIps[i++] = vmIp;
            callables.add(new Callable<VmIpsAndHostInfo>() {
                              @Override
                              public VmIpsAndHostInfo call() throws Exception {
                                  VirtualMachine vm;
                                  List<String> allVmIps;
                                  try {
                                      // A lookup failure for one IP is logged and returns null, so
                                      // that IP is left out of the maps without stopping the
                                      // others.
                                      vm = getVirtualMachineFromIp(client, vmIp);
                                      allVmIps = client.getVmIps(vm);
                                      logger.info("vm " + vmIp + " all ip addresses: " + allVmIps);
                                  } catch (Exception e) {
                                      logger.error(String.format("Failed to get vm %s", vmIp), e);
                                      return null;
                                  }

                                  // A VM without a host also yields null; the LUN comparison flag
                                  // is read only for VMs that have one.
                                  final HostSystem host = client.getVirtualMachineHost(vm);
                                  if (host == null) {
                                      return null;
                                  }

                                  boolean isLunComparisonDisabled = client.isLunComparisonDisabled(host);

                                  return new VmIpsAndHostInfo(vmIp, allVmIps, host.getName(), isLunComparisonDisabled);
                              }
                          }
                         );
        }

        try {
            List<Future<VmIpsAndHostInfo>> futureResults = executor.invokeAll(callables);
            int j = 0;

            for (Future<VmIpsAndHostInfo> futureResult : futureResults) {
                VmIpsAndHostInfo vmIpsAndHostInfo = futureResult.get();

                if (vmIpsAndHostInfo != null) {
                    String hostname = vmIpsAndHostInfo.hostname;
                    List<String> otherVmIps = vmIpsAndHostInfo.vmIps;

                    if (hostname != null) {
                        logger.info("vm " + orderedIps [j] + " on " + hostname);
                        boolean isLunComparisonDisabled = vmIpsAndHostInfo.isLunComparisonDisabled;
                        vmIpToHostMap.put(orderedIps[j], hostname);
                        // The caller's map is filled as an output parameter. VMs on the same host
                        // write the same key, and the last one processed wins.
                        hostToIsLunComparisonDisabledMap.put(hostname, isLunComparisonDisabled);
                        logger.info("host " + hostname + " disable lun comparison = " + isLunComparisonDisabled);

                        if (otherVmIps != null) {
                            // Every IP of the VM maps to one shared set holding all of its IPs, so
                            // a lookup by any of the VM's addresses yields the full group.
                            HashSet<String> allSvmIps = new HashSet<String>(otherVmIps);
                            for (String otherVmIp : otherVmIps) {
                                o_SdcIpToAllOfItsVmIps.put(otherVmIp, allSvmIps);
                            }
                            for (String vmIp : otherVmIps) {
                                logger.info("vm " + orderedIps[j] + " secondary ip " + vmIp + " on " + hostname);
                                vmIpToHostMap.put(vmIp, hostname);
                            }
                        }
                    }
                }
                j++;
            }
        } catch (InterruptedException e) {
            // An interruption or a task failure ends collection; the entries gathered before that
            // point are still returned.
            logger.error("Got exception: " + e);
        } catch (ExecutionException e) {
            logger.error("Got exception: " + e);
        }

        return vmIpToHostMap;
    }

    @Override
    public void configureIScsiDevice(VMwareClient vmwareClient, String hostName) throws RemoteException, HostNotFoundException {
        logger.debug("configureIScsiDevice(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // Enables the host's software iSCSI initiator; no adapter lookup is needed before that.
        vmwareClient.enableSoftwareInitiator(host);
    }

    @Override
    public void setHostDeviceDisplayName(VMwareClient vmwareClient, String hostName, String deviceName, String newName) throws RemoteException, HostNotFoundException, HostDiskNotFoundException {
        logger.debug("setHostDeviceDisplayName(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], deviceName = ["+deviceName+
                     "], newName = ["+newName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // The client finds the device by deviceName on this host and reports a missing device as
        // HostDiskNotFoundException.
        vmwareClient.setDeviceDisplayName(host, deviceName, newName);
    }

    @Override
    public void addVMKernelNicToIScsiAdapter(VMwareClient vmwareClient, String hostName, String vnicDevice) throws HostNotFoundException, RemoteException, NoIScsiAdapterFoundException, VnicAlreadyBoundException {
        logger.debug("addVMKernelNicToIScsiAdapter(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], vnicDevice = ["+vnicDevice+
                     "]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        HostInternetScsiHba iscsiAdapter = getIscsiHba(vmwareClient, host);

        if (iscsiAdapter == null) {
            throw new NoIScsiAdapterFoundException();
        }

        String iscsiAdapterName = vmwareClient.getIscsiHbaName(iscsiAdapter);
        // Binds the VMkernel NIC to the host's iSCSI HBA by adapter name; the client reports an
        // existing binding as VnicAlreadyBoundException.
        vmwareClient.bindVNicToIscsiAdapter(host, iscsiAdapterName, vnicDevice);
    }

    @Override
    public List<VirtualNic> getIScsiAdapterVMKernelNics(VMwareClient vmwareClient, String hostName) throws HostNotFoundException, RemoteException, NoIScsiAdapterFoundException {
        logger.debug("getIScsiAdapterVMKernelNics(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        HostInternetScsiHba iscsiAdapter = getIscsiHba(vmwareClient, host);

        if (iscsiAdapter == null) {
            throw new NoIScsiAdapterFoundException();
        }

        String iscsiAdapterName = vmwareClient.getIscsiHbaName(iscsiAdapter);
        // Lists the VMkernel NICs bound to the host's iSCSI adapter, found the same way as in
        // addVMKernelNicToIScsiAdapter.
        return vmwareClient.getIscsiAdapterVirtualNics(host, iscsiAdapterName);
    }

    private HostInternetScsiHba getIscsiHba(VMwareClient vmwareClient, HostSystem host) {
        logger.debug("getIscsiHba(:vmwareClient = ["+ vmwareClient+"], host = ["+host+"]"+")");
        // Reads storage device info afresh on every call, so each iSCSI operation sees the host's
        // current adapter list.
        HostStorageDeviceInfo hostStorageDeviceInfo = vmwareClient.getHostStorageDeviceInfo(host);
        HostHostBusAdapter[] adapters = vmwareClient.getHostBusAdapters(hostStorageDeviceInfo);
        return vmwareClient.getHostIscsiHba(adapters);
    }

    private HostFibreChannelHba getSdcHba(VMwareClient vmwareClient, HostSystem host) {
        logger.debug("getSdcHba(:vmwareClient = ["+ vmwareClient+"], host = ["+host+"]"+")");
        HostStorageDeviceInfo hostStorageDeviceInfo = vmwareClient.getHostStorageDeviceInfo(host);
        HostHostBusAdapter[] adapters = vmwareClient.getHostBusAdapters(hostStorageDeviceInfo);
        // Selection of the particular Fibre Channel HBA is left to the client's getHostSdcHba;
        // null means none qualified.
        return vmwareClient.getHostSdcHba(adapters);
    }

    @Override
    public List<ESXAdapter> getAdapters(VMwareClient vmwareClient, String hostName) throws HostNotFoundException, RemoteException {
        logger.debug("getAdapters(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        List<ESXAdapter> esxAdapters = new LinkedList<ESXAdapter>();
        HostSystem host = getHostFromName(vmwareClient, hostName);
        HostStorageDeviceInfo hostStorageDeviceInfo = vmwareClient.getHostStorageDeviceInfo(host);
        HostHostBusAdapter[] adapters = vmwareClient.getHostBusAdapters(hostStorageDeviceInfo);

        // A host with no bus adapters gives an empty list, not null.
        if (adapters != null) {
            for (HostHostBusAdapter adapter : adapters) {
                esxAdapters.add(new ESXAdapter(adapter.getModel(), adapter.getDevice(), adapter.getDriver()));
            }
        }

        return esxAdapters;
    }

    @Override
    public void setPreferredIScsiPath(VMwareClient vmwareClient, String hostName, String lunUuid) throws RemoteException, HostNotFoundException, HostDiskNotFoundException {
        logger.debug("setPreferredIScsiPath(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], lunUuid = ["+lunUuid+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // The client finds the LUN by its UUID on the resolved host and sets a fixed multipath
        // policy for it.
        vmwareClient.setFixedMultipathLunPolicy(lunUuid, host);
    }

    @Override
    public boolean hasVSwitch(VMwareClient vmwareClient, String hostName)
            throws RemoteException, HostNotFoundException {
        logger.debug("hasVSwitch(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        return vmwareClient.hasVSwitch(host);
    }

    @Override
    public List<PortGroup> getHostPortGroups(VMwareClient vmwareClient, String hostName) throws
            RemoteException, HostNotFoundException {
        logger.debug("getHostPortGroups(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        return vmwareClient.getHostPortGroups(host);
    }

    @Override
    public List<VirtualNic> getHostVirtualNics(VMwareClient vmwareClient, String hostName) throws
            HostNotFoundException, RemoteException {
        logger.debug("getHostVirtualNics(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        return vmwareClient.getHostVirtualNics(host);
    }

    @Override
    public List<VirtualSwitch> getHostVSwitches(VMwareClient vmwareClient,
                                                String hostName) throws  HostNotFoundException,
            RemoteException {
        logger.debug("getHostVSwitches(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        return vmwareClient.getVSwitches(host);
    }

    @Override
    public List<DistributedSwitch> getDistributedVSwitches(VMwareClient vmwareClient)
            throws RemoteException {
        logger.info("getDistributedVSwitches(:vmwareClient = ["+ vmwareClient+"]"+")");
        return vmwareClient.getAllDistributedSwitches();
    }

    @Override
    public List<PhysicalNIC> getHostPhysicalNics(VMwareClient vmwareClient, String hostName) throws RemoteException, HostNotFoundException {
        logger.debug("getHostPhysicalNics(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        return vmwareClient.getHostPhysicalNics(host);
    }

    @Override
    public void addPortGroup(VMwareClient vmwareClient, String hostName,
                             String portGroupName, int vlanId, String vSwitchName) throws RemoteException,
            HostNotFoundException, NoVSwitchFoundException {
        logger.debug("addPortGroup(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], portGroupName = ["+portGroupName+
                     "], vlanId = ["+vlanId+"], vSwitchName = ["+vSwitchName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        vmwareClient.addPortGroup(host, portGroupName, vlanId, vSwitchName);
    }


    @Override
    public String addVMKernel(VMwareClient vmwareClient, String hostName, String portGroupName,
                              int vlanId, String vswitchName, String ip, String subnetMask) throws
            HostNotFoundException, RemoteException {
        logger.debug("addVMKernel(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], portGroupName = ["+portGroupName+
                     "], vlanId = ["+vlanId+"], vswitchName = ["+vswitchName+"], ip = ["+ip+
                     "], subnetMask = ["+subnetMask+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // Returns whatever identifier the client reports for the new VMkernel NIC, which is
        // created with the given IP, mask, port group, switch and VLAN.
        return vmwareClient.addVirtualNic(host, ip, subnetMask, portGroupName, vswitchName, vlanId);
    }

    @Override
    public void addVirtualSwitch(VMwareClient vmwareClient, String hostName, String vswitchName,
                                 String physicalNic, int numPorts) throws HostNotFoundException, RemoteException {
        logger.debug("addVirtualSwitch(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], vswitchName = ["+vswitchName+
                     "], physicalNic = ["+physicalNic+"], numPorts = ["+numPorts+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // Creates a standard vSwitch with the given port count and uplinks the named physical NIC,
        // as one client call.
        vmwareClient.addVSwitch(host, vswitchName, physicalNic, numPorts);
    }

    private HostSystem getHostFromName(VMwareClient vmwareClient, String hostName) throws  RemoteException, HostNotFoundException {
        logger.debug("getHostFromName(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        // Central host resolver for name-based methods: it looks the host up by DNS name and turns
        // a null into HostNotFoundException, so callers never receive a null host.
        HostSystem host = vmwareClient.getHostFromDnsName(hostName);

        if (host == null) {
            throw new HostNotFoundException();
        }

        return host;
    }

    @Override
    public Map<String, Set<String>>
    getHostsIScsiTargets(final VMwareClient vmwareClient, final Set<String> sdcIps, final Set<String> o_SvmIps, ExecutorService executor) {
        logger.debug("getHostsIScsiTargets(:vmwareClient = ["+ vmwareClient+"], sdcIps = ["+sdcIps+"], o_SvmIps = ["+
                     o_SvmIps+"], executor = ["+executor+"]"+")");
        Map<String, Set<String>> res = new HashMap<String, Set<String>>();
        List<Callable<Map<String, Set<String>>>> callables = new ArrayList<Callable<Map<String, Set<String>>>>();

        for (final String sdcIp : sdcIps) {
            callables.add(new Callable<Map<String, Set<String>>>() {
                              @Override
                              public Map<String, Set<String>> call() throws Exception {
                                  Map<String, Set<String>> res = new HashMap<String, Set<String>>();
                                  logger.info("getting vm or host for sdc ip " + sdcIp);
                                  HostSystem host;

                                  try {
                                      // Each IP is first tried as a VM. On success the IP and all
                                      // other IPs of that VM are added to o_SvmIps, and the VM's
                                      // host is used.
                                      final VirtualMachine vm = getVirtualMachineFromIp(vmwareClient, sdcIp);
                                      // o_SvmIps is written from several pool threads at once, so
                                      // the set passed in must accept concurrent additions.
                                      o_SvmIps.add(sdcIp);
                                      logger.info("adding " + sdcIp + " as possible svm ip");
                                      List<String> vmIps = vmwareClient.getVmIps(vm);
                                      logger.info("adding " + vmIps + " as possible svm ips ( the other vm ips)");
                                      o_SvmIps.addAll(vmIps);
                                      host = vmwareClient.getVirtualMachineHost(vm);
                                  } catch (VirtualMachineNotFoundException e) {
                                      // When no VM has this IP, the IP is tried as a host address
                                      // instead. Other exceptions are not caught and end this task
                                      // with an ExecutionException.
                                      host = vmwareClient.getHostFromIp(sdcIp);

                                      if (host != null) {
                                          logger.info("found host for sdc ip " + sdcIp);
                                      }

                                  }

                                  if (host != null) {
                                      Set<String> hostIScsiTargets = getHostIScsiTargets(vmwareClient, host);
                                      // The per-task map has at most one entry, host name to that
                                      // host's iSCSI send target addresses.
                                      res.put(host.getName(), hostIScsiTargets);
                                  }
                                  else {
                                      logger.info("no host or vm for sdc ip " + sdcIp);
                                  }

                                  return res;
                              }
                          }
                         );
        }

        try {
            List<Future<Map<String, Set<String>>>> futureResults = executor.invokeAll(callables);

            for (Future<Map<String, Set<String>>> futureResult : futureResults) {
                Map<String, Set<String>> hostToTargets = futureResult.get();

                if (hostToTargets != null) {
                    // Maps are merged in sdcIps order; when two IPs resolve to the same host, the
                    // later entry replaces the earlier one with an equal target set.
                    res.putAll(hostToTargets);
                }
            }
        } catch (InterruptedException e) {
            // Interruption or a failed task stops merging; the hosts merged up to then are
            // returned and the executor stays open, as it belongs to the caller.
            logger.error("Got exception: " + e);
        } catch (ExecutionException e) {
            logger.error("Got exception: " + e);
        }

        return res;
    }

    @Override
    public Set<String> getHostIScsiTargets(VMwareClient vmwareClient, String hostName) throws  RemoteException, HostNotFoundException {
        logger.debug("getHostIScsiTargets(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        // Duplicates getHostFromName's lookup so an unknown name gives HostNotFoundException
        // before any adapter query.
        HostSystem host = vmwareClient.getHostFromDnsName(hostName);

        if (host == null) {
            throw new HostNotFoundException();
        }

        return getHostIScsiTargets(vmwareClient, host);
    }

    private Set<String> getHostIScsiTargets(VMwareClient vmwareClient, HostSystem host) throws RemoteException {
        logger.debug("getHostIScsiTargets(:vmwareClient = ["+ vmwareClient+"], host = ["+host+"]"+")");
        Set<String> iscsiTargets = new HashSet<String>();
        // A host without an iSCSI HBA, or one with no configured send targets, yields an empty set
        // rather than an error.
        HostInternetScsiHba iscsiAdapter = getIscsiHba(vmwareClient, host);

        if (iscsiAdapter == null) {
            return iscsiTargets;
        }

        HostInternetScsiHbaSendTarget[] targets = iscsiAdapter.getConfiguredSendTarget();

        if (targets == null) {
            return iscsiTargets;
        }

        // Only send target addresses are collected; static targets are not included.
        for (HostInternetScsiHbaSendTarget target : targets) {
            iscsiTargets.add(target.getAddress());
        }

        return iscsiTargets;
    }

    @Override
    public List<VmdkFile> getDatastoreVmdkFiles(VMwareClient vmwareClient, String hostName, String datastoreName)
            throws HostNotFoundException, RemoteException, DatastoreNotFoundException, InterruptedException {
        logger.debug("getDatastoreVmdkFiles(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], datastoreName = ["+datastoreName+
                     "]"+")");
        List<VmdkFile> vmdks = new LinkedList<VmdkFile>();
        HostSystem host = getHostFromName(vmwareClient, hostName);
        Datastore datastore = vmwareClient.getHostDatastoreByName(host, datastoreName);

        // The client's search results are grouped by folder; each result holds the folder path and
        // the files found there.
        HostDatastoreBrowserSearchResults[] res = vmwareClient.getDatastoreVmdkFiles(datastore);

        if (res != null) {
            for (HostDatastoreBrowserSearchResults result : res) {
                String folderPath = result.getFolderPath();
                FileInfo[] files = result.getFile();

                if (files != null) {
                    for (FileInfo file : files) {
                        // Only files whose path contains flat.vmdk are reported, once each, by
                        // their name up to -flat. For example, folder [ds1] vm1/ and file
                        // disk1-flat.vmdk give [ds1] vm1/disk1.
                        if (file.getPath().indexOf("flat.vmdk") != -1) {
                            int index = file.getPath().indexOf("-flat");
                            String name = file.getPath().substring(0, index);
                            // A null file size is stored as -1 so callers can tell an unknown size
                            // from a real one.
                            vmdks.add(new VmdkFile(folderPath + name, file.getFileSize() != null ? file.getFileSize() : -1L));
                        }
                    }
                }
            }
        }

        return vmdks;
    }

    @Override
    public Boolean isDatastoreEmpty(VMwareClient vmwareClient, String hostName, String datastoreName)
            throws HostNotFoundException, RemoteException, DatastoreNotFoundException, InterruptedException {
        logger.debug("isDatastoreEmpty(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], datastoreName = ["+datastoreName+
                     "]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        Datastore datastore = vmwareClient.getHostDatastoreByName(host, datastoreName);
        HostDatastoreBrowserSearchResults[] res = vmwareClient.getDatastoreVmdkFiles(datastore);

        if (res != null) {
            for (HostDatastoreBrowserSearchResults result : res) {
                // The datastore counts as empty when no folder in the client's vmdk search results
                // holds any file; a null result array also means empty.
                if (result.getFile() != null && result.getFile().length > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public String getPluginVersion(VMwareClient client) throws RemoteException {
        logger.debug("getPluginVersion(:client = ["+ client+"]"+")");
        // The version is the one the client reads for its extension; nothing here parses or
        // compares it.
        String extensionVersion = client.getExtensionVersion();
        return extensionVersion;
    }

    @Override
    public List<ESX> getHostsData(final VMwareClient vmwareClient, List<String> hostNames, ExecutorService executor,
                                  boolean retrieveDisksAndDatastores, final boolean retrieveAdapters) throws RemoteException {
        logger.debug("getHostsData(:vmwareClient = ["+ vmwareClient+"], hostNames = ["+hostNames+"], executor = ["+
                     executor+"], retrieveDisksAndDatastores = ["+retrieveDisksAndDatastores+"], retrieveAdapters = ["+retrieveAdapters+
                     "]"+")");
        List<ESX> res = new LinkedList<ESX>();
        List<Callable<ESX>> callables = new ArrayList<Callable<ESX>>();

        // The flag picks the kind of task for all names: a full detailed fetch of every field
        // group, or the lighter getESX fields.
        for (final String hostName : hostNames) {
            if (retrieveDisksAndDatastores) {
                callables.add(new Callable<ESX>() {
                                  @Override
                                  public ESX call() throws Exception {
                                      return getEsxDetailed(vmwareClient, hostName);
                                  }
                              }
                             );
            }
            else {
                callables.add(new Callable<ESX>() {
                                  @Override
                                  public ESX call() throws Exception {
                                      // retrieveAdapters is passed to getESX, whose fixed field
                                      // list always includes Adapters.
                                      return getESX(vmwareClient, hostName, retrieveAdapters);
                                  }
                              }
                             );
            }
        }

        try {
            List<Future<ESX>> futureResults = executor.invokeAll(callables);

            for (Future<ESX> futureResult : futureResults) {
                // Both task kinds catch their own failures and return null, so hosts that could
                // not be read are simply left out of the result.
                ESX esx = futureResult.get();

                if (esx != null) {
                    res.add(esx);
                }
            }
        } catch (InterruptedException e) {
            // The caller's executor is not shut down here; the int-threads overload owns and
            // closes its own pool.
            logger.error("Got exception: " + e);
        } catch (ExecutionException e) {
            logger.error("Got exception: " + e);
        }

        return res;
    }

    @Override
    public List<ESX> getHostsData(final VMwareClient vmwareClient, List<String> hostNames, int threadsNum, boolean retrieveDisks
    , final boolean retrieveAdapters) throws RemoteException {
        logger.debug("getHostsData(:vmwareClient = ["+ vmwareClient+"], hostNames = ["+hostNames+"], threadsNum = ["+threadsNum+
                     "], retrieveDisks = ["+retrieveDisks+"], retrieveAdapters = ["+retrieveAdapters+"]"+")");

        // Clamped to at most one thread per host name, and at least one thread for an empty list.
        if (threadsNum > hostNames.size()) {
            threadsNum = Math.max(1, hostNames.size());
        }

        ExecutorService executor = Executors.newFixedThreadPool(threadsNum);
        try {
            return getHostsData(vmwareClient, hostNames, executor, retrieveDisks, retrieveAdapters);
        } finally {
            executor.shutdown();
        }
    }

    private ESX getEsxDetailed(VMwareClient vmwareClient, String hostName) {
        try {
            // Requests every EsxField, which passes validation because Adapters and Disks are both
            // included. DiskNumber has no effect then, since the Disks branch takes precedence.
            return getEsxCustomFieldsByHostname(vmwareClient, hostName, EsxField.values());
        } catch (UnacceptableFieldsException e) {
            logger.error("unacceptable fields input ", e);
            return null;
        }
    }

    private boolean isReadOnlyDatastore(HostSystem host, Datastore datastore) {
        logger.debug("isReadOnlyDatastore(:host = ["+ host+"], datastore = ["+datastore+"]"+")");
        boolean isReadOnlyDatastore = false;
        DatastoreHostMount[] hosts = datastore.getHost();

        if (hosts != null) {
            for (DatastoreHostMount hostMount : hosts) {
                // A datastore mount belongs to this host when its managed object reference value
                // equals the host's. If several mounts match, the last one decides.
                if (hostMount.getKey().getVal().equals(host.getMOR().getVal())) {
                    // Only an access mode of exactly readOnly counts; any other mode, or no mount
                    // for this host, leaves the datastore writable.
                    isReadOnlyDatastore = hostMount.getMountInfo().getAccessMode().equals("readOnly");
                }
            }
        }
        return isReadOnlyDatastore;
    }

    private Map<String, Boolean> getDatastoreNamesToIsLocal(String hostName, HostStorageSystem hostStorageSystem) {
        logger.debug("getDatastoreNamesToIsLocal(:hostName = ["+ hostName+"], hostStorageSystem = ["+hostStorageSystem+"]"+")");
        Map<String, Boolean> datastoreNamesToIsLocal = new HashMap<String, Boolean>();
        // Each mount's volume is inspected; a null mount list yields an empty map, so every
        // datastore then falls back to the summary check.
        HostFileSystemMountInfo[] mountInfo = hostStorageSystem.getFileSystemVolumeInfo().getMountInfo();

        if (mountInfo == null) {
            return datastoreNamesToIsLocal;
        }

        for (HostFileSystemMountInfo mount : mountInfo) {
            // Only VMFS volumes carry a local flag; others, such as NFS, are left out, and so are
            // VMFS volumes whose flag is null.
            if (mount.getVolume().getType().equals("VMFS")) {
                HostVmfsVolume volume = (HostVmfsVolume) mount.getVolume();
                String name = volume.getName();
                Boolean isLocal = volume.getLocal();

                if (isLocal != null) {
                    datastoreNamesToIsLocal.put(name, isLocal);
                }
            }
        }

        return datastoreNamesToIsLocal;
    }

    private Map<String, Boolean> getDatastoreNamesToIsLocal(String hostName, HostSystem host, HostStorageSystemContainer hostStorageSystemContainer) {
        // Reuses the storage system from earlier steps when set; otherwise it fetches it, stores
        // it in the holder and returns null only if that fetch fails.
        if (hostStorageSystemContainer.hostStorageSystem == null) {
            try {
                hostStorageSystemContainer.hostStorageSystem = host.getHostStorageSystem();
                return getDatastoreNamesToIsLocal(hostName, hostStorageSystemContainer.hostStorageSystem);

            } catch (RemoteException e) {
                logger.error("failed to get host storage system for host " + hostName, e);
                return null;
            }
        }
        else {
            return getDatastoreNamesToIsLocal(hostName, hostStorageSystemContainer.hostStorageSystem);
        }
    }

    private Map<String, Boolean> getDatastoreNamesToIsLocal(String hostName, HostSystem host) {
        logger.debug("getDatastoreNamesToIsLocal(:hostName = ["+ hostName+"], host = ["+host+"]"+")");
        try {
            // Fetches the storage system fresh each time; any fault returns null, which
            // getDatastore reports as a RemoteException.
            return getDatastoreNamesToIsLocal(hostName, host.getHostStorageSystem());
        } catch (InvalidProperty e) {
            logger.error(String.format("Failed to get host from dns name %s", hostName), e);
            return null;
        } catch (RuntimeFault e) {
            logger.error(String.format("Failed to get host from dns name %s", hostName), e);
            return null;
        } catch (RemoteException e) {
            logger.error(String.format("Failed to get host from dns name %s", hostName), e);
            return null;
        }
    }

    private boolean isDatastoreLocal(Datastore datastore, Map<String, Boolean> datastoresToLocal) {
        logger.debug("isDatastoreLocal(:datastore = ["+ datastore+"], datastoresToLocal = ["+datastoresToLocal+"]"+")");
        // The VMFS local flag wins when present. Otherwise a datastore counts as local only if its
        // summary says it cannot be accessed by several hosts; for example a shared NFS datastore
        // is not local.
        if (datastoresToLocal.containsKey(datastore.getName())) {
            return datastoresToLocal.get(datastore.getName());
        }

        return ! datastore.getSummary().getMultipleHostAccess();
    }

    @Override
    public ESX getHostData(VMwareClient vmwareClient, String hostName ) throws
            RemoteException, HostNotFoundException {
        // Defaults to the lighter getESX field set.
        return getHostData(vmwareClient, hostName, false);
    }

    @Override
    public ESX getHostData(VMwareClient vmwareClient, String hostName,
                           boolean fullData) throws RemoteException, HostNotFoundException {
        logger.debug("getHostData(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"], fullData = ["+fullData+"]"+")");

        // Without fullData the host is resolved first, so an unknown name throws
        // HostNotFoundException; getESX may still return null if reading the host data fails.
        if (! fullData) {
            HostSystem host = getHostFromName(vmwareClient, hostName);
            ESX esx = getESX(vmwareClient, host, true);
            return esx;
        }

        // The full path resolves the name again inside getEsxDetailed and returns null instead of
        // throwing for an unknown host.
        return getEsxDetailed(vmwareClient, hostName);
    }

    @Override
    public ESX getHostByIp(VMwareClient vmwareClient, String ip, boolean fullData) throws RemoteException {
        logger.debug("getHostByIp(:vmwareClient = ["+ vmwareClient+"], ip = ["+ip+"], fullData = ["+fullData+"]"+")");
        HostSystem host = vmwareClient.getHostFromIp(ip);

        if (host == null) {
            return null;
        }

        // For fullData the detailed path re-resolves the host by its own name through a DNS-name
        // lookup, while the light path reuses the HostSystem found by IP.
        return fullData ? getEsxDetailed(vmwareClient, host.getName()) : getESX(vmwareClient, host, true);
    }

    @Override
    public String getHostVersionByIp(VMwareClient vmwareClient, String ip) throws RemoteException {
        logger.debug("getHostVersionByIp(:vmwareClient = ["+ vmwareClient+"], ip = ["+ip+"]"+")");
        HostSystem host = vmwareClient.getHostFromIp(ip);

        if (host == null) {
            return null;
        }

        // An unknown IP gives null; otherwise the version comes from the resolved host, as in
        // getEsxVersion.
        return vmwareClient.getHostVersion(host);
    }

    @Override
    public String getHostVersionByHostname(VMwareClient vmwareClient, String hostname) throws RemoteException {
        logger.debug("getHostVersionByHostname(:vmwareClient = ["+ vmwareClient+"], hsotname = ["+hostname+"]"+")");
        HostSystem host = vmwareClient.getHostFromDnsName(hostname);

        if (host == null) {
            return null;
        }

        return vmwareClient.getHostVersion(host);
    }

    @Override
    public void setESXiShellTimeOut(VMwareClient vmwareClient, String hostName, long newValue) throws RemoteException, HostNotFoundException {
        logger.debug("setESXiShellTimeOut(:vmwareClient = ["+ vmwareClient+"], hostName = ["+hostName+"]"+")");
        HostSystem host = getHostFromName(vmwareClient, hostName);
        // newValue is passed to the client unchanged; only host resolution happens here.
        vmwareClient.updateESXiShellTimeOut(host, newValue);
    }

    @Override
    public long getESXiShellTimeOut(VMwareClient vmwareClient, String hostname) throws RemoteException, HostNotFoundException {
        HostSystem host = getHostFromName(vmwareClient, hostname);
        return vmwareClient.getESXiShellTimeOut(host);
    }

    @Override
    public boolean enableVmAutoStartOnHost(VMwareClient vmwareClient, String hostname, String vmId, int startDelay, int startOrder)
            throws HostNotFoundException, RemoteException {
        HostSystem host = getHostFromName(vmwareClient, hostname);
        // Returns the client's result of adding the VM to the host's autostart list with the given
        // delay and order.
        return vmwareClient.enableVmAutoStartOnHost(host, vmId, startDelay, startOrder);
    }

    @Override
    public HostAutoStartManagerConfig getHostAutoStartConfiguration(VMwareClient vmwareClient, String hostname)
            throws HostNotFoundException, RemoteException {
        HostSystem host = getHostFromName(vmwareClient, hostname);
        // Returns the host's autostart settings as the client reads them.
        return vmwareClient.getHostAutoStartConfiguration(host);
    }

    @Override
    public String getHostLunFromScaleioVolume(String hostname, String volumeId, VMwareClient vmwareClient) throws RemoteException, HostNotFoundException {
        HostSystem host = getHostFromName(vmwareClient, hostname);
        // The volume id is resolved to a LUN identifier on this host by the client; host
        // resolution is the only step done here.
        return vmwareClient.getHostLunFromScaleioVolume(host, volumeId);
    }
}
