package com.emc.ecs.vSpherePlugin.remoteServices.vmware;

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
import com.vmware.vim25.HostAutoStartManagerConfig;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * this interface contains the VMWare API wrapper functions
 *
 */
public interface IVMwareService {
    /**
     * Connect to vCenter server as a given user
     * @param username
     * @param password
     * @return a new VMwareClient handler
     * @throws MalformedURLException
     * @throws RemoteException
     */
    public VMwareClient connect(String username, String password) throws MalformedURLException, RemoteException;

    /**
     * Connect to vCenter server as a given user, using a Kerberos Ticket
     * @param pathToKrb5Conf path to the krb5.conf file on the local file system
     * @param kdc krb5 kdc. will be used in the communication with vCenter
     * @param enable_canonicalize_host_name determines if host canonicalization should be used in kerberos communication
     * @return a new VMwareClient handler
     * @throws MalformedURLException
     * @throws RemoteException
     */
    public VMwareClient connect(String pathToKrb5Conf, String kdc, String enable_canonicalize_host_name) throws MalformedURLException, RemoteException;

    /**
     * logout from vCenter server
     * @param client will not be used after
     */
	public void logOut(VMwareClient client);

    /**
     * get information of an existing VM
     * @param client
     * @param vmName
     * @return a {@link VM} object with all the VM data
     * @throws RemoteException
     */
    public VM getVirtualMachineInfo(VMwareClient client, String vmName) throws RemoteException;

    /**
     * get information of an existing VM
     * @param client
     * @param vmName
     * @param hostName is analog to {@link VirtualMachine#getRuntime().getHost()}
     * @return a {@link VM} object with all the VM data
     * @throws RemoteException
     */
    public VM getVirtualMachineInfo(VMwareClient client, String vmName, String hostName) throws RemoteException;

    /**
     * get all VMs
     * @param client
     * @param timeout max seconds to fetch all VM list
     * @return a list of all VMs
     * @throws RemoteException
     */
    public List<VM> getAllVms(VMwareClient client, int timeout) throws RemoteException;

    /**
     * get VM by name.
     * <br>This function utilize FindByName which is much faster than getAllVms, thus is preferred when exact vm name is known.
     * @param client
     * @param vmName
     * @return a {@link VM} object with data for VM 'vmName'
     */
    public VM getVmByName(VMwareClient client, String vmName) throws RemoteException;

    /**
     * get all Hosts
     * @param client
     * @param timeout max seconds to fetch all Hosts list
     * @param threads
     * @return a list of all Hosts
     * @throws RemoteException
     */
    public List<ESX> getAllHosts(VMwareClient client, int timeout, int threads) throws RemoteException;
    /**
     * Overload of getAllHosts that takes a caller-owned ExecutorService instead of a thread count.
     * The caller therefore decides pool size and lifetime. detailedFlag chooses between full and
     * brief host objects, like the detailed flag of getHostsData.
     */
    public List<ESX> getAllHosts(VMwareClient client, ExecutorService executor, boolean detailedFlag, int timeout) throws RemoteException;

   /**
     * gather data from several ESX hosts concurrently
     * @param timeout
     * @param detailed, choose if to fill data
     */
    public List<ESX> getHostsData(VMwareClient client, List<String> hostNames, int timeout, boolean detailed, boolean cache) throws RemoteException;

    /**
     * get detailed information of ESX host 'hostName'
     * @param client
     * @param hostName
     * @return a {@link com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX} object with all available Host data
     * @throws RemoteException, HostNotFoundException
     */
    public ESX getHostData(VMwareClient client, String hostName) throws RemoteException, HostNotFoundException;
    /**
     * Overload of getHostData with an added cache flag. It declares the same exceptions as the
     * form without the flag.
     */
    public ESX getHostData(VMwareClient client, String hostName, boolean cache) throws RemoteException, HostNotFoundException;

    /**
     * Create Datastore on an ESX host
     * @param client
     * @param lunName -
     *          -on Test VMWare RPC Runtime Fault
     *          -on Real setup LUN name, similar to naa.58e56d5945dc0175
     * @param dsName - the name the newly created datastore will have
     * @param hostName - one of the entries returned from {@link #getAllHosts(VMwareClient, int, int)}
     * @throws RemoteException, HostNotFoundException, HostDiskNotFoundException, NoDatastoreCreateOptionsException, DatastoreAlreadyExistsException
     */
    public void createDatastore(VMwareClient client, String hostName, String lunName, String dsName) throws RemoteException,
            HostNotFoundException, HostDiskNotFoundException, NoDatastoreCreateOptionsException, DatastoreAlreadyExistsException;


    /**
     * Remove datastore
     * @param client
     * @param hostName
     * @param dsName
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public void removeDatastore(VMwareClient client, String hostName, String dsName) throws HostNotFoundException, RemoteException, DatastoreNotFoundException;

    /**
     * Remove devices device from VM. supports both RDM and VMDK
     * @param client
     * @param vmName
     * @param deviceNames RDM Raw UUID device-name or VMDK file path
     * @param wipeFileList determines if to delete VMDK files
     * @throws RemoteException
     * @throws ReconfigureVirtualMachineException
     * @throws InterruptedException
     * @throws VirtualMachineNotFoundException
     */
    public void removeDevices(VMwareClient client, String vmName, List<String> deviceNames, List<Boolean> wipeFileList)
            throws RemoteException, ReconfigureVirtualMachineException, InterruptedException, VirtualMachineNotFoundException,
            VmdkAlreadyExistsException, InsufficientDiskSpaceException;

    /**
     * Get all templates in vCenter server
     * @param client
     * @param timeout Max seconds to fetch all Templates list
     * @return a list of all Templates
     * @throws RemoteException
     */
    public List<Template> getAllTemplates(VMwareClient client, int timeout) throws RemoteException;

    /**
     * Clones a new VM from template
     * @param client
     * @param templateName - template name to use as base
     * @param vmName - name of new VM
     * @param IP - OS VM IP address
     * @param netmask - OS VM netmask
     * @param gateway - OS VM Gateway address
     * @param domain - OS VM Domain name
     * @param hostName - OS VM Host name
     * @param pass - OS VM Password
     * @param nameServer - DNS Server address
     * @param searchDomains - DNS search domains
     * @param hostname ESXi host on which to create the vm
     * @param datastoreName Datastore in which to create new VM files or copy the template to.
     * @param folderInTree The folder in which all details should be stored
     * @param cluster Cluster on which to create the vm
     * @param cpuCount Number of vCPUS
     * @param powerOn If you with to power on the new VM after creation.
     * @param memory In Megabytes
     * @param storageDiskSize In Gigabytes
     * @param enableHttpInterface
     * @throws RemoteException
     * @throws CloneVmFromTemplateException
     * @throws DatastoreNotFoundException
     * @throws VirtualMachineNotFoundException
     * @throws VirtualMachineAlreadyExistsException
     * @throws InsufficientDiskSpaceException
     */
    public void cloneVmFromTemplate(VMwareClient client, String templateName, String vmName, String IP, String netmask, String gateway,
                                    String domain, String hostName, String pass, String[] nameServer, String[] searchDomains, String hostname, String datastoreName,
                                    String folderInTree, String cluster, int cpuCount, boolean powerOn, int memory, int storageDiskSize, boolean enableHttpInterface)
                                    throws RemoteException, CloneVmFromTemplateException, DatastoreNotFoundException, VirtualMachineNotFoundException, VirtualMachineAlreadyExistsException, InsufficientDiskSpaceException;

    /**
     * Non-blocking counterpart of cloneVmFromTemplate. It returns the vSphere Task at once, so the
     * caller must follow the task to learn whether the clone succeeded. It takes no guest host
     * name, password, folder, cluster, CPU count, memory, disk size, HTTP flag or power-on flag.
     * It also does not declare DatastoreNotFoundException, VirtualMachineAlreadyExistsException or
     * InsufficientDiskSpaceException, so callers cannot catch those types from this call.
     */
    public Task cloneVmFromTemplateAsynchronous(VMwareClient client, String templateName, String vmName, String IP, String netmask, String gateway,
                                                           String domain, String[] nameServer, String[] searchDomains, String hostname,
                                                           String datastoreName)
                                                           throws RemoteException, CloneVmFromTemplateException, VirtualMachineNotFoundException;

    /**
     * Delete VM. Will be automatically shut down if powered on.
     * <br>WARNING: will attempt to delete VMDK files regardless to whether deletion will succeed fully or not.
     * @param client
     * @param vmName
     * @throws RemoteException
     * @throws DeleteVirtualMachineException
     * @throws PowerOffVirtualMachineException
     * @throws VirtualMachineNotFoundException
     */
    public void deleteVm(VMwareClient client, String vmName) throws RemoteException, DeleteVirtualMachineException, PowerOffVirtualMachineException, VirtualMachineNotFoundException;
        
	/**
	 * Second delete-by-name entry with the same parameters and the same four checked exceptions as
	 * deleteVm. Only their order differs, so the signatures alone give no reason to prefer one
	 * over the other.
	 */
	public void deleteVmByName(VMwareClient client, String vmName) throws RemoteException, DeleteVirtualMachineException, VirtualMachineNotFoundException, PowerOffVirtualMachineException;

    /**
     * Get task progress by {@link com.vmware.vim25.ManagedObjectReference} of the main task
     * @param client
     * @param taskRunningObject
     * @return task progress. 0-100
     * @throws RemoteException
     * @throws com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.TaskException
     */
    public int getTaskProgress(VMwareClient client, TaskWrapper taskRunningObject) throws RemoteException, TaskException;

    /**
     * Answers with a flag only. getHostVSwitches returns the switches themselves, and both throw
     * HostNotFoundException for an unknown host.
     */
    public boolean hasVSwitch(VMwareClient client, String hostName) throws RemoteException, HostNotFoundException;

    /**
     * Get vSwitches configuration of a certain host.
     * <br>UseCase: return value will be used in {@link #addPortGroup}
     * @param client
     * @param hostName
     * @return one or more vSwitches. As array.
     */
    public List<VirtualSwitch> getHostVSwitches(VMwareClient client, String hostName)
            throws HostNotFoundException, RemoteException;

    /**
     * Lists distributed switches for the whole connection. It takes no host name and so declares
     * no HostNotFoundException, unlike the per-host getHostVSwitches.
     */
    public List<DistributedSwitch> getDistributedVSwitches(VMwareClient client)
            throws RemoteException;

    /**
     * Per-host listing that throws HostNotFoundException when hostName is not found.
     */
    public List<PortGroup> getHostPortGroups(VMwareClient client, String hostName) throws RemoteException, HostNotFoundException;

    /**
     * Per-host listing of physical NICs, with the same exceptions as getHostPortGroups.
     */
    public List<PhysicalNIC> getHostPhysicalNics(VMwareClient client, String hostName) throws RemoteException, HostNotFoundException;

    /**
     * Per-host listing of virtual NICs. getIScsiAdapterVMKernelNics returns the same element type
     * but narrows it to the iSCSI adapter.
     */
    public List<VirtualNic> getHostVirtualNics(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException;

    /**
     * Add Port Group to vSwitch
     * @param client
     * @param portGroupName any name will work fine
     * @param vlanId
     * @param vSwitchName Name of vSwitch to add port group to
     * @throws RemoteException
     * @throws HostNotFoundException
     * @throws NoVSwitchFoundException
     */
    public void addPortGroup(VMwareClient client, String hostName, String portGroupName, int vlanId, String vSwitchName)
            throws RemoteException, HostNotFoundException, NoVSwitchFoundException;

    /**
     * Create vMotion VMKernel interface on matching PortGroup
     * @param client
     * @param hostName ESXi host
     * @param portGroupName matching PortGroup's name
     * @param MTU
     * @param IP
     * @param netmask
     * @return created vmKernelId
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public String addVMKernel(VMwareClient client, String hostName, String portGroupName, int MTU, String IP, String netmask, String gateway)
            throws HostNotFoundException, RemoteException;

    /**
     * Add new standard virtual switch to an ESXi host
     * @param client
     * @param hostName ESXi host name
     * @param subnet virtual switch name
     * @param uplink name in hostDefinition NetworkInfo
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public void addVirtualSwitch(VMwareClient client, String hostName, String subnet, String uplink, int mtu)
            throws HostNotFoundException, RemoteException;

    /**
     * Get all host names. IP addresses will be also included
     * @param client
     * @param maxSeconds Max seconds to fetch all host names
     * @return full aggregatedSet of all ESX hostNames
     * @throws RemoteException
     */
    public Set<String> getAllHostNames(VMwareClient client, int maxSeconds) throws RemoteException;

    /**
     * Map VM IP to host information by looking at VmKernel interface responsible for sending management traffic
     * If there are multiple such VmKernel, which is actually a misconfiguration, pick the first one for each host
     * @param vmIpAddresses
     * @return
     * @throws RemoteException
     */
    public Map<String, String> getVmIpToHostInfo(Set<String> vmIpAddresses, VMwareClient client, Map<String, Boolean>
            hostsInMaintenanceMode, Map<String, Set<String>> hostToMgmtInterfaces, ExecutorService executor)
            throws RemoteException;

    /**
     * Add iSCSI target(array) to InternetaAdapter adapter of host ESX
     * @param client
     * @param hostName
     * @throws RemoteException
     * @throws HostNotFoundException
     */
    public void configureIScsiDevice(VMwareClient client, String hostName) throws RemoteException, HostNotFoundException;


    /**
     * Binds the host virtual NIC named by HostVirtualNicDevice to the host's iSCSI adapter.
     * NoIScsiAdapterFoundException and VnicAlreadyBoundException are both declared, so repeating
     * the same binding must be handled by the caller.
     */
    public void addVMKernelNicToIScsiAdapter(VMwareClient client, String hostName, String HostVirtualNicDevice)
            throws HostNotFoundException, RemoteException, NoIScsiAdapterFoundException, VnicAlreadyBoundException;

    /**
     * add possible iSCSI targets
     * @param client
     * @param hostName
     * @param netAddress IP address of iScsi target array
     * @param port
     */
    public void addIscsiTarget(VMwareClient client, String hostName, String netAddress, int port)
            throws RemoteException, HostNotFoundException, NoIScsiAdapterFoundException;

    /**
     * Counterpart of addIscsiTarget that takes a list of targets for one host. It additionally
     * declares NoIscsiTargetsException, so the caller must handle that case as well as a missing
     * adapter.
     */
    public void removeIscsiTargets(VMwareClient client, String hostName, List<String> targets)
            throws HostNotFoundException, RemoteException, NoIScsiAdapterFoundException, NoIscsiTargetsException;

    /**
     * Asks ESX to refresh storage IScsi adapters and add new LUNs if possible
     * @param client
     * @param hostName ESXi host name
     * @throws HostNotFoundException
     * @throws RemoteException
     * @throws NoIScsiAdapterFoundException
     */
    public void rescanIScsiAdapter(VMwareClient client, String hostName)
            throws HostNotFoundException, RemoteException, NoIScsiAdapterFoundException;

    /**
     * Asks ESX to refresh storage adapters and add new LUNs if possible
     * @param client
     * @param hostName ESXi host name
     * @throws HostNotFoundException
     * @throws RemoteException
     * @throws NoHbaAdapterFound
     */
    public void rescanSdcAdapter(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException, NoHbaAdapterFound;

    /**
     * Per-host form of the iSCSI target query. It returns a Set, so duplicates are not kept, and
     * an unknown host raises HostNotFoundException.
     */
    public Set<String> getHostIScsiTargets(VMwareClient client, String hostName) throws RemoteException, HostNotFoundException;

    /**
     * Batch form of getHostIScsiTargets that runs on a caller-supplied ExecutorService. It
     * declares no checked exceptions at all, unlike the single-host call, so a per-host
     * RemoteException or HostNotFoundException cannot reach the caller as a checked type from
     * here. The values are Sets, so repeated target entries collapse.
     */
    public Map<String, Set<String>> getHostsIScsiTargets(VMwareClient client, Set<String> aggregatedHostsSet, Set<String> mustContainTargets, ExecutorService executor);

    /**
     * Acts through the adapter named iScsiHba. Besides HostNotFoundException it declares
     * HostDiskNotFoundException, the same pair declared by setHostDeviceDisplayName.
     */
    public void setPreferredIScsiPath(VMwareClient client, String hostName, String iScsiHba) throws RemoteException, HostNotFoundException, HostDiskNotFoundException;

    /**
     * Checks the available disk slots on the SCSI controllers available in a virtual machine.
     *
     * @param vmClient - A reference dto the VMWare client
     * @param vmName - The name of the VM you want to use
     * @return Map of all controller bus numbers and their available disk slots (0-6, 8-15).
     * @throws com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineNotFoundException
     * @throws RemoteException
     */
    public Map<Integer, List<Integer>> getScsiControllersFreeUnits(VMwareClient vmClient, String vmName) throws VirtualMachineNotFoundException, RemoteException;

    /**
     * Add RDM device to Virtual Machine of type VirtualDeviceConfigSpec
     * @param client
     * @param vmName
     * @param diskNAA
     * @param displayName display-name attribute to be assigned to RDM device
     * @param controllerno Bus number of controller to be used
     * @param unitno Place on the controller to be used
     * @throws RemoteException
     * @throws InvalidPropertiesFormatException
     * @throws VirtualMachineNotFoundException
     * @throws ReconfigureVirtualMachineException
     * @throws InterruptedException
     * @throws InsufficientDiskSpaceException
     */
    public void addRdmDevice(VMwareClient client, String vmName, String diskNAA, String displayName, int controllerno, int unitno, String hostName)
            throws RemoteException, InvalidPropertiesFormatException, ReconfigureVirtualMachineException,
            InterruptedException, VirtualMachineNotFoundException, VmdkAlreadyExistsException, InsufficientDiskSpaceException;

    /**
     * Change preforation management vmNic association of Virtual Machine
     * @param client
     * @param vmName
     * @param indexes
     * @param portGroupNames
     * @throws VirtualMachineNotFoundException
     * @throws RemoteException
     * @throws ReconfigureVirtualMachineException
     * @throws InterruptedException
     * @throws NicNotFoundException
     * @throws VmdkAlreadyExistsException
     * @throws InsufficientDiskSpaceException
     * @throws PortGroupNotFoundException
     */
    public void changeVMNicNetowrk(VMwareClient client, String vmName, List<Integer> indexes, List<String> portGroupNames,
                                   List<String> macs, List<Boolean> isConnecteds)
    throws VirtualMachineNotFoundException, RemoteException, ReconfigureVirtualMachineException,
    InterruptedException, NicNotFoundException, VmdkAlreadyExistsException, InsufficientDiskSpaceException, PortGroupNotFoundException;

    /**
     * Add SCSI controller to Virtual Machine
     * @param client
     * @param vmName
     * @param controllerno sets maximum controller number
     * @throws VirtualMachineNotFoundException
     * @throws RemoteException
     * @throws ReconfigureVirtualMachineException
     * @throws InterruptedException
     * @throws InsufficientDiskSpaceException
     */
    public void addScsiController(VMwareClient client, String vmName, int controllerno)
            throws VirtualMachineNotFoundException, RemoteException, ReconfigureVirtualMachineException, InterruptedException, VmdkAlreadyExistsException, InsufficientDiskSpaceException;

    /**
     * Gives the host device naaDeviceName the label displayName. It declares
     * HostDiskNotFoundException along with HostNotFoundException, like createDatastore for its
     * lunName.
     */
    public void setHostDeviceDisplayName(VMwareClient client, String hostName, String naaDeviceName, String displayName)
            throws RemoteException, HostNotFoundException, HostDiskNotFoundException;

    /**
     * Change VM 'Notes' (annotation)
     * @param client
     * @param vmName
     * @param annotation
     * @throws VirtualMachineNotFoundException
     * @throws RemoteException
     * @throws VmdkAlreadyExistsException
     * @throws ReconfigureVirtualMachineException
     * @throws InsufficientDiskSpaceException
     * @throws InterruptedException
     */
    public void setVmAnnotation(VMwareClient client, String vmName, String annotation)
            throws VirtualMachineNotFoundException, RemoteException, VmdkAlreadyExistsException, ReconfigureVirtualMachineException, InsufficientDiskSpaceException, InterruptedException;

    /**
     * Get VM 'Notes' (annotation)
     * @param client
     * @param hostName
     * @param ScaleIOVMName
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public String getEsxVmsAnnotation(VMwareClient client, String hostName, String ScaleIOVMName)
            throws HostNotFoundException, RemoteException;

    /**
     * Query datastore for all VMDK paths
     * @param client
     * @param hostName
     * @param datastoreName
     * @return vmdk names, empty list if none
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public List<VmdkFile> getDatastoreVmdkFiles(VMwareClient client, String hostName, String datastoreName) throws HostNotFoundException, RemoteException, DatastoreNotFoundException, InterruptedException;

    /**
     * Check if datastore is empty of VMDKs
     * @param client
     * @param hostName
     * @param datastoreName
     * @return true/false
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public Boolean isDatastoreEmpty(VMwareClient client, String hostName, String datastoreName) throws HostNotFoundException, RemoteException,
            DatastoreNotFoundException, InterruptedException;

    /**
     * return an ESX object filled with info from custom fields on the ESX host.
     * @param client
     * @param host
     * @param hostname
     * @param fields the needed fields
     * @return
     * @throws com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareService.UnacceptableFieldsException
     */
    public ESX getEsxCustomFields(VMwareClient client, HostSystem host, String hostname, VMwareService.EsxField[] fields)
            throws VMwareService.UnacceptableFieldsException;

    /**
     * Same lookup as getEsxCustomFields, but the host is found by name instead of a HostSystem
     * being passed in. Only UnacceptableFieldsException is declared, so a host that cannot be
     * found is not signalled by a checked type here.
     */
    public ESX getEsxCustomFieldsByHostname(VMwareClient client, String hostname, VMwareService.EsxField[] fields)
            throws VMwareService.UnacceptableFieldsException;
    /**
     * Same as the by-hostname form, but the host is matched by its management interface IP. It
     * also declares nothing beyond UnacceptableFieldsException.
     */
    public ESX getEsxCustomFieldsByIp(VMwareClient client, String management_interface_ip, VMwareService.EsxField[] fields)
            throws VMwareService.UnacceptableFieldsException;

    /**
     * Get ESX object by querying the given client for Host info
     * @param client represents SDK-web connection
     * @param esxName ESX host's name
     * @return ESX object or null if such esx cannot be found
     */
    ESX getESX(VMwareClient client, String esxName, boolean detailedFlag);

    /**
     * Get ESX object from the given host OV
     * @param host represents one particular ESXi host
     * @return ESX object or null if such esx cannot be found
     */
    ESX getESX(VMwareClient client, HostSystem host, boolean detailedFlag);

    /**
     * Get all available VMDK disks on this VM
     * @param client
     * @param vmName name of VM
     * @return list of VMVirtualDisk. and their filePath attr
     * @throws RemoteException
     */
    public List<VMVirtualDisk> getVirtualMachineDisks(VMwareClient client, String vmName)
        throws RemoteException;

    /**
     *  Query remote services for vmdks located at given locations and not occurring in given usedVmdks set
     */
    public List<String> getOrphanVmdkFiles(VMwareClient client, List<String> vmdkPaths,
        Set<String> usedVmdks) throws RemoteException;

    /**
     * Check whether vmdk is mounted by the given VM
     * @param client
     * @param vmName
     * @param vmdkPath
     * @return
     * @throws RemoteException
     */
    public boolean isVmdkUsed(VMwareClient client, String vmName, String vmdkPath) throws VirtualMachineNotFoundException, RemoteException;

    /**
     * Perform guest OS reboot on the given VM
     * @param client
     * @param vmName
     * @throws VirtualMachineNotFoundException
     * @throws RemoteException
     */
    public void rebootVm(VMwareClient client, String vmName) throws VirtualMachineNotFoundException, RemoteException;

    /**
     * power on VM.
     * @param client
     * @param vmName
     * @throws VirtualMachineNotFoundException
     * @throws RemoteException
     * @throws PowerOnVirtualMachineException
     * @throws HostNotFoundException
     * @throws NotEnoughMemoryForVmException
     */
    public void powerOnVm(VMwareClient client, String vmName, String hostName) throws VirtualMachineNotFoundException,
            RemoteException, HostNotFoundException, PowerOnVirtualMachineException, NotEnoughMemoryForVmException;

    /**
     * return poweredOn/poweredOff/suspended as string value
     * @param client
     * @param vmName
     * @return poweredOn/poweredOff/suspended enum value as string
     * @throws VirtualMachineNotFoundException
     * @throws RemoteException
     */
    public String getVmPowerState(VMwareClient client, String vmName) throws VirtualMachineNotFoundException, RemoteException;

    /**
     * Verifies if there are VMkernel with state 'address = null' on the host's iscsi interface
     * @param client
     * @param hostName
     * @return
     * @throws HostNotFoundException
     * @throws RemoteException
     * @throws NoIScsiAdapterFoundException
     */
    public List<VirtualNic> getIScsiAdapterVMKernelNics(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException, NoIScsiAdapterFoundException;

    /**
     * add device should be able to add multiple disks in a single call. by creating and reconfigure in the same call.
     * if the initial configuration fails, the method needs to revert what ever it has changed.
     * if the revert action fails, the method needs to raise an Exception mentioning what is wrong.
     * @param client
     * @param vmName
     * @param rdmSpecs
     * @param vmdkSpecs
     */
    public void addDevices(VMwareClient client, String vmName, List<RdmDeviceCreationSpec> rdmSpecs,
                           List<VmdkDeviceCreationSpec> vmdkSpecs)
            throws VirtualMachineNotFoundException, RemoteException, InvalidPropertiesFormatException,
            DatastoreNotFoundException, VmdkAlreadyExistsException,
            ReconfigureVirtualMachineException, InsufficientDiskSpaceException, InterruptedException;

    /**
     * {@see #addDevices()}
     * @param client
     * @param vmName
     * @param rdmSpecs
     * @param vmdkSpecs
     * @return
     * @throws VirtualMachineNotFoundException
     * @throws RemoteException
     * @throws InvalidPropertiesFormatException
     * @throws DatastoreNotFoundException
     * @throws VmdkAlreadyExistsException
     * @throws ReconfigureVirtualMachineException
     * @throws InsufficientDiskSpaceException
     * @throws InterruptedException
     */
    public TaskWrapper addDevicesAsync(VMwareClient client, String vmName, List<RdmDeviceCreationSpec> rdmSpecs,
                           List<VmdkDeviceCreationSpec> vmdkSpecs)
            throws VirtualMachineNotFoundException, RemoteException, InvalidPropertiesFormatException,
            DatastoreNotFoundException, VmdkAlreadyExistsException,
            ReconfigureVirtualMachineException, InsufficientDiskSpaceException, InterruptedException;

    /**
     * Determine if host's SSH service is enabled
     * @param client
     * @param hostName
     * @return true/false status is on/off
     */
    boolean isSshEnabled(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException, SshServiceNotFoundException;

    /**
     * Enable SSH service on host
     * @param client
     * @param hostName
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public void enableSsh(VMwareClient  client, String hostName) throws HostNotFoundException, RemoteException;

    /**
     * Disable SSH service on host
     * @param client
     * @param hostName
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public void disableSsh(VMwareClient  client, String hostName) throws HostNotFoundException, RemoteException;

    /**
     * Disables LUN this property comparison when attaching a RDM device into a vmkernel
     * @param client
     * @param hostName
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public void disableLunNumberComparison(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException;

    /**
     *
     * @param client
     * @param hostName
     * @return
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public boolean isLunNumberComparisonDisabled(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException;

    /**
     * get verion of ESX.
     * @param client
     * @param hostName
     * @return
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public String getEsxVersion(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException;

    /**
     * Per-host listing of adapters, throwing HostNotFoundException for an unknown host.
     */
    public List<ESXAdapter> getAdapters(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException;

    /**
     * Get a heavy VO with ESX configuration
     * @param client
     * @param ipAddress ESX MgmtInterface IP
     * @return instance of ESX or null if none found
     * @throws RemoteException
     */
    public ESX getHostByIp(VMwareClient client, String ipAddress, boolean cache) throws RemoteException;

    /**
     * Get virtual NICs attached to Virtual Machine
     * @param client
     * @param vmName VM name attribute
     * @return list of VirtualNic vmd containing network resource pools info
     * @throws VirtualMachineNotFoundException
     * @throws RemoteException
     */
    public List<VmNic> getVmNics(VMwareClient client, String vmName) throws VirtualMachineNotFoundException, RemoteException;

    /**
     * Set Virtual Machine memory
     * @param client
     * @param vmName
     * @param memory
     */
    public void setVmMemory(VMwareClient client, String vmName, int memory)
            throws VirtualMachineNotFoundException, RemoteException, VmdkAlreadyExistsException,
            ReconfigureVirtualMachineException, InsufficientDiskSpaceException, InterruptedException;

    /**
     *Asks ESX to rescan all HBAs and vmfs
     * @param client
     * @param hostName
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public void rescanStorageAdapters(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException;

    /**
     * Get DataStore of ESX host
     * @param client
     * @param hostName
     * @param dsName
     * @return
     * @throws RemoteException
     * @throws HostNotFoundException
     * @throws DatastoreNotFoundException
     */
    public DataStore getDatastore(VMwareClient client, String hostName, String dsName) throws RemoteException, HostNotFoundException, DatastoreNotFoundException;

    /**
     * get the version of the host, given its IP.
     * @param ip
     * @return
     * @throws RemoteException
     */
    public String getHostVersionByIp(VMwareClient client, String ip) throws RemoteException;

    /**
     * get the version of the host, given its hostname.
     * @param hostname
     * @return
     * @throws RemoteException
     */
    public String getHostVersionByHostname(VMwareClient client, String hostname) throws RemoteException;

    /**
     * get version of the plugin. similar to about.xml inside the eclipse project.
     * will return in the same format as appears at about.xml 0.x.y.z or 0.x.y
     * @return
     */
    public String getPluginVersion(VMwareClient client) throws RemoteException;

    /**
     * gather data from several ESX hosts concurrently
     * @param executor, where should the request run
     * @param detailed, choose if to fill data
     */
    public List<ESX> getHostsData(VMwareClient client, List<String> hostNames, ExecutorService executor, boolean detailed, boolean cache) throws RemoteException;

    /**
     * Unmount datastore from host
     * @param client
     * @param hostName
     * @param dsName
     * @throws HostNotFoundException
     * @throws UnmountDatastoreException
     */
    public void unmountDatastore(VMwareClient client, String hostName, String dsName) throws HostNotFoundException, RemoteException, DatastoreNotFoundException, UnmountDatastoreException;

    /**
     * Mount datastore from host
     * @param client
     * @param hostName
     * @param dsName
     * @throws HostNotFoundException
     * @throws MountDatastoreException
     */
    public void mountDatastore(VMwareClient client, String hostName, String dsName) throws HostNotFoundException, RemoteException, DatastoreNotFoundException, MountDatastoreException;

    /**
     * Pairs with attachLun on the same host and LUN name. Only DetachDeviceException is declared,
     * with no already-detached type, so a repeated detach cannot be told apart by exception type.
     */
    public void detachLun(VMwareClient client, String hostName, String lunName) throws HostNotFoundException, RemoteException, DetachDeviceException;

    /**
     * Declares DeviceAlreadyAttachedException separately from AttachDeviceException. A caller can
     * therefore treat a LUN that is already attached differently from a failed attach, which
     * detachLun does not allow.
     */
    public void attachLun(VMwareClient client, String hostName, String lunName) throws HostNotFoundException, RemoteException, AttachDeviceException, DeviceAlreadyAttachedException;

    /**
     * get all partitions for the hosts disks.
     * @param client
     * @param hostName
     * @return a map of LUNs to their partitions
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public Map<String, List<DiskPartition> >getDisksPartitions(VMwareClient client, String hostName, List<String> lunDevNames) throws RemoteException, RuntimeFault, HostNotFoundException;


    /**
     *  Set ESXi shell idle timeout
     * @param client
     * @param hostName
     * @param timeoutSeconds time out seconds
     */
    public void setESXiShellTimeOut(VMwareClient client, String hostName, long timeoutSeconds) throws RemoteException, HostNotFoundException;

    /**
     * Get ESXi shell idle timeout
     * @param client
     * @param hostName
     * @return The timeout seconds
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public long getESXiShellTimeOut(VMwareClient client, String hostName)  throws RemoteException, HostNotFoundException;

    /**
     * Check or set the LUNs path to local SVM or other any useful path
     * @param client
     * @param hostName
     * @param checkOnly The flag to check only or do a set at same time
     * @return true for done and false for failure
     */
    public boolean checkOrSetLunsPathToEsxSdc(VMwareClient client, String hostName, boolean checkOnly) throws RemoteException;
    /**
     * Set half of a set/check pair on LUNsPath, beside checkOrSetLunsPathToEsxSdc, which does both
     * behind one flag. Success is reported only through the boolean result. HostNotFoundException
     * is not declared, unlike most per-host calls here, so an unknown host cannot surface as that
     * type.
     */
    public boolean setLunsPathToLocalSvm(VMwareClient  client, String hostName, String LUNsPath) throws RemoteException;
    /**
     * Check half of the pair above, taking the same LUNsPath. It returns a boolean and declares
     * only RemoteException, so a missing host is not reported as HostNotFoundException.
     */
    public boolean checkLunsPathToLocalSvm(VMwareClient client, String hostName, String LUNsPath) throws RemoteException;

    /**
     * Rescans only the single adapter named by adapter. Unlike rescanIScsiAdapter and
     * rescanSdcAdapter, it declares no adapter-not-found exception, and rescanStorageAdapters
     * covers every adapter instead.
     */
    public void rescanAdapter(VMwareClient client, String hostName, String adapter)  throws RemoteException, HostNotFoundException;

    /**
     * Returns a boolean alongside the checked HostNotFoundException and RemoteException.
     * getHostAutoStartConfiguration below reads the host's auto-start settings back.
     */
    public boolean enableVmAutoStartOnHost(VMwareClient client, String hostName, String vmName,
                                           int startDelay, int stopDelay) throws HostNotFoundException, RemoteException;
    /**
     * Retrieve Host Auto Start Configuration
     * @param client
     * @param hostName ESXi host name
     * @return HostAutoStartManagerConfig
     * @throws HostNotFoundException
     * @throws RemoteException
     */
    public HostAutoStartManagerConfig getHostAutoStartConfiguration(VMwareClient client, String hostName) throws HostNotFoundException, RemoteException;

    /** translate scaleio volumeId to Luns name as exist at ESX host
     * @param volId scaleio volumeId
     * @param hostToDedicateClient
     * @param client
     * @return Luns name as appears in ESX host's HBA
     */
    public String getHostLunFromScaleioVolume(String volId, String hostToDedicateClient, VMwareClient client) throws RemoteException, HostNotFoundException;
}
