/*
 * Wraps one vSphere session, opened through the vim25 library, in methods that look up, inspect
 * and change virtual machines, hosts, datastores, storage devices, iSCSI adapters and host
 * networking. The constructors set serviceInstance, rootFolder and searchIndex once; every other
 * method reads them, through InventoryNavigator searches from the root folder, SearchIndex lookups
 * by IP or DNS name, or the server connection used to rebuild managed objects from references. The
 * get...Config and get...ConfigSpec methods only build change specs, which take effect once passed
 * to reconfigureVirtualMachine or its asynchronous variant. getNextKey, getFreeUnitNumber(s) and
 * the controller lookups supply the keys, units and controller keys those disk specs need. Long
 * operations such as clone, power, delete and reconfigure either wait for their task and turn task
 * faults into the plugin's exceptions, or return the Task for polling with getTaskProgress.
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
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DiskPartition;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DistributedSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PhysicalNIC;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PortGroup;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Template;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmNic;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.AutoStartDefaults;
import com.vmware.vim25.AutoStartPowerInfo;
import com.vmware.vim25.AutoStartWaitHeartbeatSetting;
import com.vmware.vim25.CustomizationAdapterMapping;
import com.vmware.vim25.CustomizationFixedIp;
import com.vmware.vim25.CustomizationFixedName;
import com.vmware.vim25.CustomizationGlobalIPSettings;
import com.vmware.vim25.CustomizationIPSettings;
import com.vmware.vim25.CustomizationLinuxOptions;
import com.vmware.vim25.CustomizationLinuxPrep;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSpecInfo;
import com.vmware.vim25.CustomizationSpecItem;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DistributedVirtualSwitchHostMember;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.FileAlreadyExists;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostAutoStartManagerConfig;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostDiskPartitionAttributes;
import com.vmware.vim25.HostDiskPartitionInfo;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaDiscoveryProperties;
import com.vmware.vim25.HostInternetScsiHbaSendTarget;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostMultipathInfo;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostMultipathInfoLogicalUnitPolicy;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostParallelScsiHba;
import com.vmware.vim25.HostPlugStoreTopologyAdapter;
import com.vmware.vim25.HostPlugStoreTopologyDevice;
import com.vmware.vim25.HostPlugStoreTopologyPath;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostService;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualNicSpec;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.HostVirtualSwitchBondBridge;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.IscsiFaultVnicAlreadyBound;
import com.vmware.vim25.IscsiPortInfo;
import com.vmware.vim25.LinkDiscoveryProtocolConfig;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MemorySizeNotSupported;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.NoDiskSpace;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.Tag;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostAutoStartManager;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.SearchIndex;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one logged-in session for its lifetime. Only the constructors assign the three connection
 * fields, and logOut ends the session, so an instance must not be used after logOut.
 */
public class VMwareClient {
	
	private EcsLogger logger = ECSLogFactory.getLogger(this.getClass());
	/**
	 * Key passed to the host service system to start and stop the SSH service; isSshEnabled finds
	 * the same service by its label "SSH" instead.
	 */
	private static final String SSH_SERVICE_KEY = "TSM-SSH";

	/**
	 * Session handle from which the root folder, search index, customization spec manager and
	 * extension manager are all obtained.
	 */
	private ServiceInstance serviceInstance;
	private SearchIndex searchIndex;
	/**
	 * Package-private root of the inventory; every InventoryNavigator search in this class starts
	 * here, so it covers all datacenters.
	 */
	Folder rootFolder;
	
	
	/**
	 * Opens a new session with a user name and password, then caches the root folder and search
	 * index that the other methods rely on.
	 */
	public VMwareClient(String url, String username, String password) throws MalformedURLException, RemoteException {
		serviceInstance = new ServiceInstance(new URL(url), username, password, false);
		rootFolder = serviceInstance.getRootFolder();
		searchIndex = serviceInstance.getSearchIndex();
		
		// The about info is read through the search index's server connection, which belongs to
		// the same service instance created above.
		AboutInfo about = searchIndex.getServerConnection().getServiceInstance().getAboutInfo();
		String version = about.apiVersion;
		logger.debug("Found api version " + version);
		// Only a reported API version beginning with "6" is changed, for example "6.0" or "6.7";
		// "5.5" or "7.0" are left alone. The new value "5.5" is written onto the AboutInfo
		// returned by getAboutInfo.
		if( version.startsWith("6"))
		{
			logger.debug("Found version 6, setting api version to 5.5");
			searchIndex.getServerConnection().getServiceInstance().getAboutInfo().setApiVersion("5.5");
		}
	}
	
	/**
	 * Same setup as the credential constructor, but it joins an existing session identified by
	 * sessionStr instead of logging in.
	 */
	public VMwareClient(String url, String sessionStr) throws MalformedURLException, RemoteException {
		serviceInstance = new ServiceInstance(new URL(url), sessionStr, false);
		rootFolder = serviceInstance.getRootFolder();
		searchIndex = serviceInstance.getSearchIndex();
		
		AboutInfo about = searchIndex.getServerConnection().getServiceInstance().getAboutInfo();
		String version = about.apiVersion;
		logger.debug("Found api version " + version);
		if( version.startsWith("6"))
		{
			logger.debug("Found version 6, setting api version to 5.5");
			searchIndex.getServerConnection().getServiceInstance().getAboutInfo().setApiVersion("5.5");
		}
	}

	
	/**
	 * Searches all datacenters for virtual machines with the IP; null comes back when nothing
	 * matches. A matching annotation wins first; otherwise the first powered-on machine is
	 * returned, even when an annotation was given but matched nothing. Example: A (off, annotation
	 * "x") and B (on) share the IP; annotation "x" gives A, "y" or null gives B; if both are off
	 * and nothing matches, null.
	 */
	public VirtualMachine getVirtualMachineFromIp(String ip, String annotation) throws RemoteException {
		
		// The null datacenter means the whole inventory is searched, and the true flag limits the
		// search to virtual machines, which is why each result is cast to VirtualMachine.
		ManagedEntity[] managedEntities = searchIndex.findAllByIp(null, ip, true);
		
		if (managedEntities == null) {
			return null; 
		}

		if (annotation != null) {
			// get the vm that matches the annotation
			for ( ManagedEntity managedEntity : managedEntities ) {
				VirtualMachine vm = (VirtualMachine)managedEntity;		
				
				String vmAnnotation = getVmAnnotation(vm);
				if (vmAnnotation != null && vmAnnotation.equals(annotation)) {
					return vm; 
				}
			}
		}
		
		// return the vm that is powered on
		for ( ManagedEntity managedEntity : managedEntities ) {
			VirtualMachine vm = (VirtualMachine)managedEntity;
			if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) {
				return vm;
			} 
		}
		
		return null; 
		
	}
	
	
	/**
	 * Builds the managed object reference locally from the id, which is the MOR value that
	 * getVirtualMcahineId returns, so the two methods round-trip.
	 */
	public VirtualMachine getVirtualMachineFromId(String id) throws RemoteException{
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType("VirtualMachine");
		mor.setVal(id);
		VirtualMachine vm = (VirtualMachine)MorUtil.createExactManagedObject(serviceInstance.getServerConnection(), mor);
		return vm;
	}
	
	/**
	 * Matches the inventory display name of any virtual machine or template under the root folder,
	 * not the guest DNS name used by getVmFromName.
	 */
	public VirtualMachine getVirtualMachineFromName(String name) throws RemoteException {
		// returns null when the vm is not found; the caller handles it
		VirtualMachine vm = (VirtualMachine) new InventoryNavigator(
				rootFolder).searchManagedEntity("VirtualMachine", name);
		if (vm == null) {
			logger.error("Error: virtual machine " + name + " does not exist ");
		}
		return vm;
	}

	/**
	 * The false flag makes the search index look for a host rather than a virtual machine with
	 * this IP.
	 */
	public HostSystem getHostFromIp(String ip) throws RemoteException  {
		return (HostSystem) searchIndex.findByIp(null, ip, false);
	}

	/**
	 * Looks up the guest DNS name across all datacenters, unlike getVirtualMachineFromName, which
	 * matches the inventory name.
	 */
	public VirtualMachine getVmFromName(String name) throws RemoteException  {
		return (VirtualMachine) searchIndex.findByDnsName(null, name, true);
	}

	public HostSystem getHostFromDnsName(String dnsName) throws RemoteException  {
		return (HostSystem) searchIndex.findByDnsName(null, dnsName, false);
	}

	public String getVirtualMachineName(VirtualMachine vm) {
		return vm.getName();
	}

	/**
	 * Returns the MOR value that getVirtualMachineFromId accepts and that cloning uses as the
	 * template id.
	 */
	public String getVirtualMcahineId(VirtualMachine vm) {
		return vm.getMOR().getVal();
	}
	
	/**
	 * Rebuilds a HostSystem around the host reference in the VM's runtime info, using this
	 * session's connection.
	 */
	public HostSystem getVirtualMachineHost(VirtualMachine vm) throws RemoteException  {
		ManagedObjectReference hostMor = vm.getRuntime().getHost();
		return new HostSystem(serviceInstance.getServerConnection(), hostMor);
	}

	public String getVmAnnotation(VirtualMachine vm) {
		return vm.getSummary().getConfig().getAnnotation();
	}

	/**
	 * Maps each vmkernel NIC IP to its subnet mask. NICs without an IP address are skipped; if two
	 * NICs report the same IP, the later one's mask is kept.
	 */
	public Map<String, String> getAllHostIps(HostSystem host) throws RemoteException, RuntimeFault {
		Map<String, String> ipsToSubnetMask = new HashMap<String, String>();
		HostVirtualNic[] nicsHost = host.getHostNetworkSystem().getNetworkInfo().getVnic();
		if(nicsHost != null) {
			for (HostVirtualNic nic : nicsHost) {
				String ip = nic.getSpec().getIp().getIpAddress();
				String subnetMask = nic.spec.getIp().getSubnetMask();
				if (ip != null) {
					ipsToSubnetMask.put(ip, subnetMask);
				}
			}
		}
		return ipsToSubnetMask;
	}

	/**
	 * Returns an empty list, never null, when the inventory holds no hosts.
	 */
	public List<HostSystem> getAllHosts() throws RemoteException {
		List<HostSystem> hosts = new LinkedList<HostSystem>();
		ManagedEntity[] entities = new InventoryNavigator(rootFolder).searchManagedEntities("HostSystem");
		if (entities == null) {
			return hosts;
		}

		for (ManagedEntity entity : entities) {
			hosts.add((HostSystem) entity);
		}
		return hosts;
	}

	/**
	 * Passes a null host set, which makes the private overload return every non-template VM in the
	 * inventory.
	 */
	public List<VirtualMachine> getAllVirtualMachines() throws RemoteException {
		return getAllVirtualMachines(null);
	}
	
	/**
	 * Builds one DistributedSwitch per distributed switch, holding the names of its non-uplink
	 * port groups and the names of its member hosts. An inventory with no distributed switches
	 * yields an empty list.
	 */
	public List<DistributedSwitch> getAllDistributedSwitches() throws  RemoteException, RuntimeFault {
		logger.info("getting distributed switches");
		List<DistributedSwitch> dswitches = new LinkedList<>();
		ManagedEntity[] entities = new InventoryNavigator(rootFolder)
				.searchManagedEntities("DistributedVirtualSwitch");
		if (entities == null) {
			logger.info("entities = null; returning empty.");
			return dswitches;
		}

        logger.debug("got the following managed entities: " + entities);
        for (ManagedEntity entity : entities) {
            logger.debug("checking managed entity: " + entity);
            DistributedVirtualSwitch dvSwitch = (DistributedVirtualSwitch) entity;
            DistributedVirtualPortgroup[] portGroups = dvSwitch.getPortgroup();
            logger.debug("got port groups: " + portGroups);
            List<String> portGroupNames = new LinkedList<>();
            // A port group counts as an uplink group when any of its tags has the key
            // "SYSTEM/DVS.UPLINKPG"; groups with no tags at all are kept.
            for (DistributedVirtualPortgroup pg : portGroups) {
                Tag[] portGroupTags = pg.getTag();
                logger.debug("tags of port groups: " + portGroupTags);
                boolean isUplinkPortGroup = false;
                if (portGroupTags != null) {
                    for (Tag tag : portGroupTags) {
                        if (tag.getKey().equals("SYSTEM/DVS.UPLINKPG")) {
                            logger.debug("tag is uplink ");
                            isUplinkPortGroup = true;
                            break;
                        } else {
                            logger.debug("tag is not uplink");
                        }
                    }
                }
                if (!isUplinkPortGroup) {
                    logger.debug("Adding port group " + pg.getName());
                    portGroupNames.add(pg.getName());
                }
            }
            List<String> hosts = new LinkedList<>();
            DistributedVirtualSwitchHostMember[] members = dvSwitch.getConfig().getHost();
            logger.debug("Hosts of dswitch: " + members);
            if (members != null) {
                for (DistributedVirtualSwitchHostMember hostMember : members) {
                    // Members whose config has no host reference are skipped; for the rest, a
                    // HostSystem is rebuilt from the reference only to read its name.
                    ManagedObjectReference hostMor = hostMember.getConfig().getHost();
                    if (hostMor != null) {
                        HostSystem host = (HostSystem) MorUtil.createExactManagedEntity(
                                searchIndex.getServerConnection(),
                                hostMor);
                        logger.debug("Adding host " + host.getName() + " to dswitch " + dvSwitch.getName());
                        hosts.add(host.getName());
                    }
                }
            }
            DistributedSwitch dSwitch = new DistributedSwitch(dvSwitch.getName(), portGroupNames, hosts);
            logger.debug("Adding dswitch " + dSwitch);
            dswitches.add(dSwitch);
        }
		return dswitches;
	}

	public VirtualMachine[] getHostVirtualMachines(HostSystem host) throws RemoteException {
		return host.getVms();
	}

	/**
	 * Resolving the name first means an unknown datastore raises DatastoreNotFoundException before
	 * any removal request is sent.
	 */
	public void removeDatastore(String datastoreName, HostSystem host) throws DatastoreNotFoundException, RemoteException {

		Datastore datastore = getHostDatastoreByName(host, datastoreName);

		HostDatastoreSystem hostDatastoreSystem = host.getHostDatastoreSystem();
		hostDatastoreSystem.removeDatastore(datastore);
	}

	/**
	 * Builds the VMFS create spec for the device, then creates the datastore. A DuplicateName
	 * fault becomes DatastoreAlreadyExistsException; every other fault propagates unchanged.
	 */
	public void createDatastore(String datastoreName, String deviceId, HostSystem host) throws RemoteException, RuntimeFault, HostDiskNotFoundException, NoDatastoreCreateOptionsException, DatastoreAlreadyExistsException {
		HostDatastoreSystem hostDatastoreSystem = host.getHostDatastoreSystem();
		VmfsDatastoreCreateSpec spec = getCreateDatastoreSpec(hostDatastoreSystem, datastoreName, deviceId);
		try {
			hostDatastoreSystem.createVmfsDatastore(spec);
		} catch (DuplicateName duplicateNameExc) {
			throw new DatastoreAlreadyExistsException();
		}
	}

	/**
	 * The device must appear in the host's list of disks available for VMFS, matched exactly on
	 * canonical name; a null list or no match raises HostDiskNotFoundException. The spec comes
	 * from the first create option the server offers for that disk's path and is renamed to
	 * datastoreName.
	 */
	public VmfsDatastoreCreateSpec getCreateDatastoreSpec(HostDatastoreSystem hostDatastoreSystem, String datastoreName, String deviceId) throws RemoteException, RuntimeFault, HostConfigFault, HostDiskNotFoundException, NoDatastoreCreateOptionsException {
		HostScsiDisk[] availableDisks = hostDatastoreSystem.queryAvailableDisksForVmfs(null);
		if (availableDisks == null) {
			throw new HostDiskNotFoundException();
		}

		HostScsiDisk hostScsiDisk = null;

		for (HostScsiDisk disk : availableDisks) {
			if (disk.getCanonicalName().equals(deviceId)) {
				hostScsiDisk = disk;
				break;
			}
		}

		if (hostScsiDisk == null) {
			throw new HostDiskNotFoundException();
		}

		VmfsDatastoreOption[] datastoreOptions = hostDatastoreSystem.queryVmfsDatastoreCreateOptions(hostScsiDisk.devicePath);
		// An empty option list means the server offers no way to format this disk, so creation
		// stops here.
		if (datastoreOptions.length < 1) {
			throw new NoDatastoreCreateOptionsException();
		}
		
		logger.info("Preparing a datastore for device " + hostScsiDisk.deviceName + " and path " + hostScsiDisk.getDevicePath());

		VmfsDatastoreCreateSpec spec = (VmfsDatastoreCreateSpec) datastoreOptions[0].getSpec();

		spec.getVmfs().setVolumeName(datastoreName);
		// Replaces the spec's extent list with just the VMFS partition from the option, so the new
		// datastore spans that single partition.
		spec.setExtent(new HostScsiDiskPartition[] {spec.getVmfs().getExtent()});
		return spec;
	}

	/**
	 * Picks the UUID by backing type. Flat and raw-disk backings return their own UUID. An RDM
	 * backing returns its UUID or, when that is null, a slice of its LUN UUID. Any other backing,
	 * including null, gives null.
	 */
	public String getVirtualDeviceUuid(VirtualDeviceBackingInfo backingInfo) {
		if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {
			return ((VirtualDiskFlatVer2BackingInfo) backingInfo).getUuid();
		}
		if (backingInfo instanceof VirtualDiskRawDiskVer2BackingInfo) {
			return (((VirtualDiskRawDiskVer2BackingInfo) backingInfo).getUuid());
		}
		if (backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			String uuid = ((VirtualDiskRawDiskMappingVer1BackingInfo) backingInfo).getUuid();
			if (uuid == null) {
				// fall back to extracting the uuid from the lun uuid
				String lunUuid = ((VirtualDiskRawDiskMappingVer1BackingInfo) backingInfo).getLunUuid();
				// Fallback slice by length: a 54-character lunUuid yields the 32 characters at
				// indices 10 to 41; any other length yields the 16 characters at indices 10 to 25.
				// A lunUuid shorter than 26 characters throws StringIndexOutOfBoundsException, and
				// a null one throws NullPointerException.
				if (lunUuid.length() == 54) {
					uuid = lunUuid.substring(10, 42);
				} else {
					uuid = lunUuid.substring(10, 26);
				}
			}

			return uuid;
		}
		return null;
	}

	/**
	 * True only for a flat ver2 backing whose eagerlyScrub flag is set to true; an unset (null)
	 * flag and every other backing type give false.
	 */
	public boolean eagerlyScrub(VirtualDeviceBackingInfo backingInfo) {
		if (backingInfo != null && backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {
			Boolean eagerlyScrub = ((VirtualDiskFlatVer2BackingInfo) backingInfo).getEagerlyScrub();
			if (eagerlyScrub != null) {
				return eagerlyScrub;
			}
		}
		return false;
	}

	/**
	 * Scans the VM's devices for the virtual disk whose diskObjectId equals the argument and
	 * returns null when none matches or the VM has no devices.
	 */
	public VirtualDisk getVmDiskByDiskObjectId(VirtualMachine vm, String diskObjectId) {
		VirtualDevice[] vmVirtualDevices = vm.getConfig().getHardware().getDevice();

		if (vmVirtualDevices != null) {
			for (VirtualDevice virtualDevice : vmVirtualDevices) {
				if (virtualDevice instanceof VirtualDisk) {
					virtualDevice.getBacking();
					if (((VirtualDisk) virtualDevice).diskObjectId.equals(diskObjectId)) {
						return (VirtualDisk) virtualDevice;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Removes every dash and lowercases the rest, so "AB-CD-12" becomes "abcd12". Null is returned
	 * as is.
	 */
	public String normalizeUuid(String uuid) {
		if (uuid == null) {
			return uuid; 
		}
		String normalizedUuid = uuid.replace("-", "");
		return normalizedUuid.toLowerCase(); 
	}

	/**
	 * Returns the key of the SCSI controller on the given bus, or -1 when no controller uses that
	 * bus. getAddRdmDeviceConfig reads -1 as the signal to add a controller. Unlike the reverse
	 * lookup below, this one assumes the device array is not null.
	 */
	public int getControllerKeyFromBusNumber(VirtualMachine vm, int busNumber) {

		VirtualDevice[] deviceList = vm.getConfig().getHardware().getDevice();
		for (VirtualDevice device : deviceList) {
			if (device instanceof VirtualSCSIController) {
				VirtualSCSIController scsiController = (VirtualSCSIController)device;
				if (scsiController.getBusNumber() == busNumber) {
					return scsiController.getKey(); 
				}
			}
		}
		return -1;  
	}
	
	
	/**
	 * Reverse of getControllerKeyFromBusNumber; -1 when no SCSI controller has the key or the VM
	 * has no devices. getVirtualMachineDisks reports this value as a disk's controller.
	 */
	public int getControllerBusNumberFromKey(VirtualMachine vm, int key) {
		
		VirtualDevice[] deviceList = vm.getConfig().getHardware().getDevice();
		if (deviceList != null) {
			for (VirtualDevice device : deviceList) {
				if (device instanceof VirtualSCSIController) {
					VirtualSCSIController scsiController = (VirtualSCSIController)device;
					if (scsiController.getKey() == key) {
						return scsiController.getBusNumber(); 
					}
				}
			}
		}
		return -1;  
	}

    /**
     * Compares the argument with each SCSI controller's device key, not its bus number, so callers
     * must pass a key, such as one from getControllerKeyFromBusNumber.
     */
    public boolean isControllerExist(VirtualMachine vm, int controllerNumber) {

        VirtualDevice[] deviceList = vm.getConfig().getHardware().getDevice();
        for (VirtualDevice device : deviceList) {
            if (device instanceof VirtualSCSIController) {
                VirtualSCSIController scsiController = (VirtualSCSIController)device;
                if (scsiController.key == controllerNumber) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Lists every ethernet card in device order by label and device key; those keys are what the
	 * two NIC spec builders below expect.
	 */
	public List<VmNic> getVmNics(VirtualMachine vm) {
		List<VmNic> nics = new LinkedList<VmNic>();
		
		VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
		VirtualDevice[] vds = vmConfigInfo.getHardware().getDevice();
		for (int i = 0; i < vds.length; i++) {
			if(vds[i] instanceof VirtualEthernetCard) {
				VirtualEthernetCard nic = (VirtualEthernetCard) vds[i];
				
				String label = nic.getDeviceInfo().getLabel();
				int key = nic.getKey();
				
				VmNic vmNic = new VmNic(label, key);
				nics.add(vmNic);
			}
		}
		return nics;
	}
	
	
	/**
	 * Lists are parallel by index: portGroupNames[i], dSwitchNames[i], networkAdapterKeys[i] and
	 * connected[i] describe one change, so all must have the same length or an
	 * IndexOutOfBoundsException follows. Port groups are resolved among the networks of the VM's
	 * current host. The returned spec is only built; it takes effect through
	 * reconfigureVirtualMachine.
	 */
	public VirtualMachineConfigSpec getNICDeviceConfigSpec(VirtualMachine vm, 
			List<Integer> networkAdapterKeys, List<String> portGroupNames, List<String> dSwitchNames, List<Boolean> connected) 
			throws NicNotFoundException, RemoteException, PortGroupNotFoundException {
		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
		VirtualDevice[] vds = vmConfigInfo.getHardware().getDevice();

		List<VirtualDeviceConfigSpec> nicSpecs = new LinkedList<VirtualDeviceConfigSpec>();
		
		// get host corresponding to that port group
		HostSystem host = getVirtualMachineHost(vm);
		Network[] networks = host.getNetworks();
		Network network = null;
		List<Network> networksToChange = new LinkedList<Network>();
		// A host reporting no networks at all can match no port group, so this fails before any
		// name is compared.
		if(networks == null) {
			throw new PortGroupNotFoundException();
		}
		

		// find the network object by the given networkName
        for (int i = 0; i < portGroupNames.size(); i++) {
            // Cleared for each requested name so that a match for an earlier index is never reused
            // for a later one.
            network = null;
            for (Network net : networks) {
                if (net.getName().equals(portGroupNames.get(i))) {
                    // A standard network matches on name alone. A distributed port group must also
                    // belong to the switch named at the same index, because the same group name
                    // can exist on several distributed switches.
                    if (!(net instanceof DistributedVirtualPortgroup)) {
                        network = net;
                        break;
                    }
                    ManagedObjectReference switchMor = ((DistributedVirtualPortgroup)net).getConfig().getDistributedVirtualSwitch();
                    DistributedVirtualSwitch dSwitch = (DistributedVirtualSwitch)MorUtil.createExactManagedEntity(
                            searchIndex.getServerConnection(), switchMor);
                    if (dSwitch.getName().equals(dSwitchNames.get(i))) {
                        network = net;
                        break;
                    }
                }
            }
            if (network == null) {
                throw new PortGroupNotFoundException();
            }
            // Inserting at index i is an append here, because the list always holds exactly i
            // entries when this runs.
            networksToChange.add(i,network);
        }

		// configure the NIC to be associated with the listed network
		for (int j = 0; j < networkAdapterKeys.size(); j++) {
            VirtualDeviceConfigSpec nicSpec = null;
            for (int i = 0; i < vds.length; i++) {
                if (vds[i] instanceof VirtualEthernetCard
                        && vds[i].getKey() == networkAdapterKeys.get(j)) {
                    VirtualEthernetCard nic = (VirtualEthernetCard) vds[i];
                    Object o = null;
                    // distributed port groups need a port connection backing
                    if (networksToChange.get(j) instanceof DistributedVirtualPortgroup) {
                        o = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                        DistributedVirtualSwitchPortConnection con = new DistributedVirtualSwitchPortConnection();
                        String portGroupKey = ((DistributedVirtualPortgroup) networksToChange.get(j)).getKey();
                        DistributedVirtualSwitch dSwitch = (DistributedVirtualSwitch) MorUtil.createExactManagedEntity(
                                searchIndex.getServerConnection(), ((DistributedVirtualPortgroup) networksToChange.get(j)).getConfig().getDistributedVirtualSwitch());
                        String switchUuid = dSwitch.getUuid();

                        con.setPortgroupKey(portGroupKey);
                        con.setSwitchUuid(switchUuid);
                        ((VirtualEthernetCardDistributedVirtualPortBackingInfo) o).setPort(con);
                    } else if (networksToChange.get(j) instanceof Network) {
                        // Standard networks are bound by device name, which here is the requested
                        // port group name.
                        o = new VirtualEthernetCardNetworkBackingInfo();
                        ((VirtualEthernetCardNetworkBackingInfo) o).setDeviceName(portGroupNames.get(j));
                    }

                    nicSpec = new VirtualDeviceConfigSpec();
                    nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
                    // The card object read from the VM's current config is changed in place and
                    // sent as an edit, so only its backing and connect flags differ from what the
                    // server already holds.
                    nic.setBacking((VirtualDeviceBackingInfo) o);
                    nic.getConnectable().setConnected(connected.get(j));
                    nic.getConnectable().setStartConnected(connected.get(j));

                    nicSpec.setDevice(nic);
                }

            }
            // An adapter key that matches no ethernet card aborts the whole build; no partial spec
            // is returned.
            if (nicSpec == null) {
                throw new NicNotFoundException();
            }
            nicSpecs.add(nicSpec);
        }

		VirtualDeviceConfigSpec[] vdiskSpecArray = nicSpecs.toArray(new VirtualDeviceConfigSpec[nicSpecs.size()]);

		vmConfigSpec.setDeviceChange(vdiskSpecArray);
			
		return vmConfigSpec;
	}

	/**
	 * Builds an edit spec that only flips a card's connected and start-connected flags, leaving
	 * its backing alone. It returns at the first card with the key and throws NicNotFoundException
	 * when none has it.
	 */
	public VirtualMachineConfigSpec getNICDeviceConnectionConfigSpec(VirtualMachine vm, int networkAdapterKey, boolean connected) 
			throws NicNotFoundException {
		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
		VirtualDevice[] vds = vmConfigInfo.getHardware().getDevice();

		VirtualDeviceConfigSpec nicSpec = null;
		for (int i=0; i<vds.length; i++) {
			if (vds[i] instanceof VirtualEthernetCard
					&& vds[i].getKey() == networkAdapterKey) {
				VirtualEthernetCard nic = (VirtualEthernetCard) vds[i];
				nicSpec = new VirtualDeviceConfigSpec();
				nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
				nic.getConnectable().setConnected(connected);
				nic.getConnectable().setStartConnected(connected);
				nicSpec.setDevice(nic);

				VirtualDeviceConfigSpec[] vdiskSpecArray = { nicSpec };
				vmConfigSpec.setDeviceChange(vdiskSpecArray);

				return vmConfigSpec; 
			}
		}
		throw new NicNotFoundException();	
	}


	/**
	 * Builds a spec that adds one paravirtual SCSI controller on the given bus, with no bus
	 * sharing and hot add/remove enabled. It gives the new controller device key 1, the same key
	 * the RDM builder uses when it adds a controller.
	 */
	public VirtualMachineConfigSpec getAddControllerConfig(VirtualMachine vm, int controller) {

		VirtualMachineConfigSpec newConfig = new VirtualMachineConfigSpec();

		int diskCtlrKey = 1;

		VirtualDeviceConfigSpec scsiCtrlSpec = new VirtualDeviceConfigSpec();
		scsiCtrlSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

		VirtualSCSIController scsiCtrl = new ParaVirtualSCSIController();
		scsiCtrl.busNumber = controller;
		scsiCtrlSpec.device = scsiCtrl;
		scsiCtrl.key = diskCtlrKey;
		scsiCtrl.sharedBus = VirtualSCSISharing.noSharing;
		
		VirtualDeviceConfigSpec[] vdiskSpecArray = { scsiCtrlSpec };
		newConfig.deviceChange = vdiskSpecArray;
		
		scsiCtrl.setHotAddRemove(true);
		
		return newConfig;

	}
	
	/**
	 * Resolves the bus to an existing controller key. When the bus has no controller, the bus
	 * number itself is passed on in the controller position with createController set. Example:
	 * bus 2 missing gives controller 2, and the overload then creates a controller with busNumber
	 * 2 and key 1 and puts the disk on key 1.
	 */
	public List<VirtualDeviceConfigSpec> getAddRdmDeviceConfig(String datastoreName, String vmdkFileName,
															   VirtualMachine vm, String deviceName,
															   int busNumber, int unit, int key) throws InvalidPropertiesFormatException {


		int controllerKey = getControllerKeyFromBusNumber(vm, busNumber);

		boolean createController;

		if (controllerKey == -1) {
			createController = true;
			controllerKey = busNumber; 
		} else {
			createController = false; 
		}

        List<VirtualDeviceConfigSpec> specs = getAddRdmDeviceConfig(datastoreName, vmdkFileName, vm, key, controllerKey, unit, createController, deviceName);

		return specs;

	}

	/**
	 * Wraps the device specs in one VM spec and copies the VM's current config file path into it,
	 * so the VM keeps its config file location.
	 */
	public VirtualMachineConfigSpec getVmAddConfigSpec(VirtualMachine vm, List<VirtualDeviceConfigSpec> specs) {

		VirtualMachineConfigSpec newConfig = new VirtualMachineConfigSpec();

		newConfig.files = new VirtualMachineFileInfo();
		newConfig.files.vmPathName = vm.getSummary().getConfig().getVmPathName();	

		newConfig.deviceChange = specs.toArray(new VirtualDeviceConfigSpec[specs.size()]);

		return newConfig;

	}

	/**
	 * Wraps the device specs with no other settings; used for removals built by
	 * getRemoveDeviceConfig.
	 */
	public VirtualMachineConfigSpec getVmRemoveConfigSpec(VirtualMachine vm, List<VirtualDeviceConfigSpec> specs) {

		VirtualMachineConfigSpec newConfig = new VirtualMachineConfigSpec();
		
		newConfig.deviceChange = specs.toArray(new VirtualDeviceConfigSpec[specs.size()]);

		return newConfig;

	}
	
	/**
	 * Adds a physical-mode raw device mapping for the host disk at /vmfs/devices/disks/deviceName
	 * and asks for its mapping file to be created. The file path has no space after the bracket:
	 * datastore "ds1", VM "vm1" and file "a.vmdk" give "[ds1]vm1/a.vmdk".
	 */
	public List<VirtualDeviceConfigSpec> getAddRdmDeviceConfig(String datastoreName, String vmdkFileName, VirtualMachine vm,
															   int key, int controller, int unitNumber, boolean createController, String deviceName) {

		VirtualDeviceConfigSpec newDeviceSpecs = new VirtualDeviceConfigSpec();

		List<VirtualDeviceConfigSpec> devicesSpecs = new LinkedList<VirtualDeviceConfigSpec>();

		VirtualDisk virtualDisk = new VirtualDisk();
		VirtualDiskRawDiskMappingVer1BackingInfo virtualDiskBacking = new VirtualDiskRawDiskMappingVer1BackingInfo();

		newDeviceSpecs.device = virtualDisk;
		virtualDisk.backing = virtualDiskBacking;

		newDeviceSpecs.setOperation(VirtualDeviceConfigSpecOperation.add);
		newDeviceSpecs.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);

		virtualDisk.setKey(key);
		virtualDisk.setUnitNumber(unitNumber);
		virtualDiskBacking.fileName = String.format("[%s]%s/%s", 
				datastoreName, vm.getName(), vmdkFileName);
		logger.info("Setting vmdk name for the newly created device : " + vmdkFileName);
		virtualDiskBacking.diskMode = "";
		virtualDiskBacking.compatibilityMode = "physicalMode";
		virtualDiskBacking.deviceName = "/vmfs/devices/disks/" + deviceName;

		// When a controller is needed, its add spec goes into the list before the disk, and the
		// disk refers to the controller's new key 1, so both must be sent in one reconfigure call.
		// Otherwise the disk goes straight onto the existing controller key.
		if (createController) {
			int diskCtlrKey = 1;

			VirtualDeviceConfigSpec scsiCtrlSpec = new VirtualDeviceConfigSpec();
			scsiCtrlSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

			VirtualSCSIController scsiCtrl = new ParaVirtualSCSIController();
			scsiCtrl.busNumber = controller;
			scsiCtrlSpec.device = scsiCtrl;

			scsiCtrl.key = diskCtlrKey;
			scsiCtrl.sharedBus = VirtualSCSISharing.noSharing;

			newDeviceSpecs.device.controllerKey = scsiCtrl.key;

			scsiCtrl.setHotAddRemove(true);

			devicesSpecs.add(scsiCtrlSpec);
			devicesSpecs.add(newDeviceSpecs);

		}
		else {
			devicesSpecs.add(newDeviceSpecs);
			virtualDisk.controllerKey = controller;
		}

		return devicesSpecs;
	}

	/**
	 * Resolves the bus number to a controller key and wraps the single disk spec in a list. Unlike
	 * the RDM variant it never adds a controller, so a bus without one gives controller key -1.
	 */
	public List<VirtualDeviceConfigSpec> getAddDeviceConfig(String datastoreName,
                                                            String vmdkFileName, VirtualMachine vm,
                                                            long capacityInKb,
                                                            boolean createNewDevice,
                                                            boolean eagerlyScrub,
                                                            int busNumber,
                                                            int unit,
                                                            int key) throws InvalidPropertiesFormatException, DatastoreNotFoundException, RemoteException {

		int controllerKey = getControllerKeyFromBusNumber(vm, busNumber);

        List<VirtualDeviceConfigSpec> specs = new LinkedList<VirtualDeviceConfigSpec>();

		VirtualDeviceConfigSpec spec = getAddDeviceConfig(datastoreName, vmdkFileName, vm, key, controllerKey, unit, capacityInKb, createNewDevice, eagerlyScrub);

        specs.add(spec);

		return specs;

	}

	/**
	 * Builds one flat-file disk spec on a datastore of the VM's current host. A positive
	 * capacityInKb is used as is; zero or a negative value is taken relative to the datastore's
	 * free space. When createNew is false, vmdkFileName must already be a full datastore path,
	 * because it is used as the file name unchanged and no file is created.
	 */
	public VirtualDeviceConfigSpec getAddDeviceConfig(String datastoreName, String vmdkFileName, VirtualMachine vm,
												int key, int controller, int unitNumber, long capacityInKb, boolean createNew, boolean eagerlyScrub) throws DatastoreNotFoundException, RemoteException {

		VirtualDeviceConfigSpec newDeviceSpecs = new VirtualDeviceConfigSpec();

		VirtualDisk virtualDisk = new VirtualDisk();
		VirtualDiskFlatVer2BackingInfo virtualDiskBacking = new VirtualDiskFlatVer2BackingInfo();

		newDeviceSpecs.device = virtualDisk;
		virtualDisk.backing = virtualDiskBacking;

		newDeviceSpecs.setOperation(VirtualDeviceConfigSpecOperation.add);
		if (createNew) {
			newDeviceSpecs.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
		}

		virtualDisk.setKey(key);
		virtualDisk.setControllerKey(controller);
		virtualDisk.setUnitNumber(unitNumber);

		HostSystem host = getVirtualMachineHost(vm);
		Datastore datastore = getHostDatastoreByName(host, datastoreName);

		// Example: 10,737,418,240 free bytes give 10,485,760 KB. A capacity of 0 uses all of it,
		// -1,048,576 leaves 9,437,184 KB, and 2,097,152 gives exactly 2,097,152 KB regardless of
		// free space.
		long datastoreSizeInKb = datastore.getSummary().getFreeSpace() / 1024;
		if (capacityInKb > 0) {
			// adding disk with an explicit capacity
			datastoreSizeInKb = capacityInKb;

		}
		else {
			// non-positive capacity is taken relative to the datastore free space
			datastoreSizeInKb += capacityInKb;
		}

		virtualDisk.setCapacityInKB(datastoreSizeInKb);
		virtualDiskBacking.datastore = datastore.getMOR();
		if (createNew) {
			virtualDiskBacking.fileName = String.format("[%s]%s/%s",
					datastoreName, vm.getName(),
					vmdkFileName);
		}
		else {
			virtualDiskBacking.fileName = vmdkFileName;
		}
		logger.info("Setting vmdk name for the newly created device : " + vmdkFileName);
		// The disk is attached independent-persistent and thick, with write-through off. Eager
		// scrubbing is set only when requested; otherwise the flag stays unset for the server to
		// decide.
		virtualDiskBacking.diskMode = "independent_persistent";
		virtualDiskBacking.writeThrough = false;
		virtualDiskBacking.thinProvisioned = false;

		if (eagerlyScrub) {
			virtualDiskBacking.eagerlyScrub = true;
		}

		return newDeviceSpecs;
	}


	/**
	 * Builds a remove spec for an existing disk. With deleteFile the backing file is destroyed as
	 * well; without it the disk is only detached and its file stays on the datastore.
	 */
	public VirtualDeviceConfigSpec getRemoveDeviceConfig(VirtualMachine vm, VirtualDisk virtualDiskToRemove, boolean deleteFile) {

		VirtualDeviceConfigSpec newDeviceSpecs = new VirtualDeviceConfigSpec();

		newDeviceSpecs.setOperation(VirtualDeviceConfigSpecOperation.remove);

		if (deleteFile) {
			newDeviceSpecs.setFileOperation(VirtualDeviceConfigSpecFileOperation.destroy);
		}
		
		newDeviceSpecs.device = virtualDiskToRemove;

		return newDeviceSpecs;
	}


	/**
	 * Returns the first free unit on an existing SCSI controller.
	 * Throws when no existing controller has a free unit.
	 */
	protected VirtualNodeAddress getFreeUnitNumber(VirtualMachine vm) throws InvalidPropertiesFormatException {

		VirtualDevice[] deviceList = vm.getConfig().getHardware().getDevice();

		// Devices are indexed by key because a controller lists its attached devices by key, and
		// each key must be turned back into a unit number.
		Map<Integer,VirtualDevice> devices = new HashMap<Integer,VirtualDevice>();
		List<VirtualSCSIController> scsiControllers = new LinkedList<VirtualSCSIController>();
		for( VirtualDevice device : deviceList) {
			devices.put(device.key, device);
			if ( device instanceof VirtualSCSIController) {
				VirtualSCSIController scsiController = (VirtualSCSIController) device;
				scsiControllers.add(scsiController);
			}
		}

		// One 16-slot table per controller, refilled each pass: the controller's own unit and
		// every attached device's unit are marked as used. Controllers with no unit number of
		// their own are skipped, and device units outside 0 to 15 are ignored.
		int[] freeUnits = new int[16];
		for( VirtualSCSIController scsiController : scsiControllers) {
			// mapping free units in that controller:
			for( int i = 0; i < freeUnits.length; i++) {
				freeUnits[i] = 0;
			}
			if( scsiController.scsiCtlrUnitNumber == null) {
				continue;
			}
			freeUnits[scsiController.scsiCtlrUnitNumber] = 1;
			if( scsiController.device != null) {
				for( int deviceIndex : scsiController.device) {
					VirtualDevice device = devices.get(deviceIndex);
					if( device != null) {
						Integer unit = device.unitNumber;
						if( unit != null) {
							if(unit < 0 || unit >= 16)
								continue;
							freeUnits[unit] = 1;
						}
					}
				}
			}
			// Returns the first unmarked slot, with the controller's key (not bus number) as
			// Controller. Example: a controller with key 1000 at unit 7 and disks on units 0 and 1
			// gives (1000, 2).
			for( int i = 0; i < freeUnits.length; i++) {
				if( freeUnits[i] != 1) {
					return new VirtualNodeAddress(scsiController.key, i);
				}
			}
		}

		throw new InvalidPropertiesFormatException("There is no available free SCSI address on existing Bus Controller ");
	}


	/**
	 * Same unit marking as getFreeUnitNumber, but it collects every free unit of every controller
	 * instead of stopping at the first. Controllers without their own unit number get no entry,
	 * and a VM with no SCSI controller yields an empty map.
	 */
	protected Map<Integer, List<Integer>> getFreeUnitNumbers(VirtualMachine vm) {

		Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();

		VirtualDevice[] deviceList = vm.getConfig().getHardware().getDevice();

		Map<Integer,VirtualDevice> devices = new HashMap<Integer,VirtualDevice>();
		List<VirtualSCSIController> scsiControllers = new LinkedList<VirtualSCSIController>();
		for( VirtualDevice device : deviceList) {
			devices.put(device.key, device);
			if ( device instanceof VirtualSCSIController) {
				VirtualSCSIController scsiController = (VirtualSCSIController) device;
				scsiControllers.add(scsiController);
			}
		}

		int[] freeUnits = new int[16];
		for( VirtualSCSIController scsiController : scsiControllers) {
			// mapping free units in that controller:
			for( int i = 0; i < freeUnits.length; i++) {
				freeUnits[i] = 0;
			}
			if( scsiController.scsiCtlrUnitNumber == null) {
				continue;
			}
			freeUnits[scsiController.scsiCtlrUnitNumber] = 1;
			if( scsiController.device != null) {
				for( int deviceIndex : scsiController.device) {
					VirtualDevice device = devices.get(deviceIndex);
					if( device != null) {
						Integer unit = device.unitNumber;
						if( unit != null) {
							if(unit < 0 || unit >= 16)
								continue;
							freeUnits[unit] = 1;
						}
					}
				}
			}

			// Keyed by bus number, not controller key. Example: bus 0, controller at unit 7 and
			// disks on 0 and 1 give [2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15], thirteen
			// entries.
			result.put(scsiController.getBusNumber(), new LinkedList<Integer>());
			for( int i = 0; i < freeUnits.length; i++) {
				if( freeUnits[i] == 0) {
					result.get(scsiController.getBusNumber()).add(i);
				}
			}
		}

		return result;
	}




	/**
	 * Asks the host to rescan all of its storage adapters, so devices attached since the last scan
	 * can be seen.
	 */
	public void rescanStorageAdapters(HostSystem host) throws RemoteException {
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
		hostStorageSystem.rescanAllHba();
	}


	/**
	 * Finds this host's entry in the datastore's mount list by comparing reference values and
	 * returns its mounted flag. When the host is not listed it logs a warning and answers true, so
	 * unmountDatastore goes ahead and mountDatastore returns without acting.
	 */
	private boolean isDatastoreMounted(HostSystem host, Datastore datastore) {
		for (DatastoreHostMount hostMount : datastore.getHost()) {
			if (hostMount.getKey().get_value().equals(host.getMOR().getVal())) {
				return hostMount.getMountInfo().getMounted();
			}    
		}
		
		logger.warn(String.format("Can't find datastore %s on ESX %s", datastore.getName(), host.getName()));
		return true;
	}
	
	/**
	 * Returns quietly when the datastore is already unmounted. Only VMFS datastores are handled,
	 * unmounted by their VMFS UUID, and a server failure is logged and wrapped in
	 * UnmountDatastoreException.
	 */
	public void unmountDatastore(HostSystem host, String datastoreName) throws RemoteException, DatastoreNotFoundException, UnmountDatastoreException {
		Datastore datastore = getHostDatastoreByName(host, datastoreName);
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();

		if (!isDatastoreMounted(host, datastore)) {
			return; 
		}
		
		DatastoreInfo datastoreInfo = datastore.getInfo();
		if (!(datastoreInfo instanceof VmfsDatastoreInfo)) {
			String errorMsg = "Datastore is not of vmfs type";
			logger.error(errorMsg);
			throw new UnmountDatastoreException(new RemoteException(errorMsg), errorMsg);
		}

		VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) datastoreInfo;
		String datastoreUuid = vmfsInfo.getVmfs().getUuid();

		try {
			hostStorageSystem.unmountVmfsVolume(datastoreUuid);
		}
		catch (RemoteException e) {
			String errorMsg = "Failed unmounting datastore: " + e;
			logger.error(errorMsg);
			throw new UnmountDatastoreException(e, errorMsg);
		}
	}
	
	/**
	 * Mirror of unmountDatastore: it returns when already mounted, accepts only VMFS, mounts by
	 * VMFS UUID and wraps server failures in MountDatastoreException.
	 */
	public void mountDatastore(HostSystem host, String datastoreName) throws RemoteException, DatastoreNotFoundException, MountDatastoreException {
		Datastore datastore = getHostDatastoreByName(host, datastoreName);
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();

		if (isDatastoreMounted(host, datastore)) {
			return; 
		}
		
		DatastoreInfo datastoreInfo = datastore.getInfo();
		if (!(datastoreInfo instanceof VmfsDatastoreInfo)) {
			String errorMsg = "Datastore is not of vmfs type";
			logger.error(errorMsg);
			throw new MountDatastoreException(new RemoteException(errorMsg), errorMsg);
		}

		VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) datastoreInfo;
		String datastoreUuid = vmfsInfo.getVmfs().getUuid();

		try {
			hostStorageSystem.mountVmfsVolume(datastoreUuid);
		}
		catch (RemoteException e) {
			String errorMsg = "Failed mounting datastore: " + e;
			logger.error(errorMsg);
			throw new MountDatastoreException(e, errorMsg);
		}
	}
	
	/**
	 * Finds the LUN by canonical name, ignoring case. Any operational state equal to "off" means
	 * detached; a found LUN without it counts as attached. An unknown LUN is logged and also
	 * reported as attached.
	 */
	private boolean isDeviceAttached(HostStorageSystem hostStorageSystem, String lunId, String hostname) {

		ScsiLun[] luns = hostStorageSystem.getStorageDeviceInfo().getScsiLun();
		if(luns != null) {
			for (ScsiLun lun : luns) {
				if(lun.canonicalName.equalsIgnoreCase(lunId)) {
					String[] states = lun.getOperationalState();
					if (states != null) {
						for (String state : states) {
							if (state.equalsIgnoreCase("off")) {
								return false;
							}
						}
					}
					return true;
				}
			}
		}
		
		logger.warn(String.format("Can't find device %s on ESX %s", lunId, hostname));
		return true;
	}

	/**
	 * Detaching an already detached device is not an error: it is logged and the method returns
	 * before calling the server.
	 */
	public void detachLun(HostSystem host, String lunId) throws RemoteException, DetachDeviceException {
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
		
		if (!isDeviceAttached(hostStorageSystem, lunId, host.getName())) {
			logger.debug(String.format("Device %s is already detached from ESX %s", lunId, host.getName()));
			return;
		}

		try {
			hostStorageSystem.detachScsiLun(lunId);
		}
		catch (RemoteException e) {
			String errorMsg = "Failed detaching device: " + e;
			logger.error(errorMsg);
			throw new DetachDeviceException(e, errorMsg);
		}
	}

	/**
	 * Unlike detachLun, finding the device already attached raises DeviceAlreadyAttachedException,
	 * including the case of a LUN the host does not list.
	 */
	public void attachLun(HostSystem host, String lunId) throws RemoteException, RuntimeFault, AttachDeviceException, DeviceAlreadyAttachedException {
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
		
		if (isDeviceAttached(hostStorageSystem, lunId, host.getName())) {
			logger.debug(String.format("Device %s is already attached to ESX %s", lunId, host.getName()));
			throw new DeviceAlreadyAttachedException();
		}
		
		try {
			hostStorageSystem.attachScsiLun(lunId);
		}
		catch (RemoteException e) {
			String errorMsg = "Failed detaching device: " + e;
			logger.error(errorMsg);
			throw new AttachDeviceException(e, errorMsg);
		}
	}

/**
 * True only when the host's "Scsi.CompareLUNNumber" setting holds a Long equal to 0, the form
 * disableLunNumberComparison writes. An absent option, or a zero of another type such as Integer,
 * gives false.
 */
public boolean isLunComparisonDisabled(HostSystem host) throws RemoteException {
		
		OptionValue[] optionValues = host.getOptionManager().getSetting();

		if (optionValues != null) {
			for (OptionValue optionValue : optionValues) {
				if ("Scsi.CompareLUNNumber".equals(optionValue.getKey())) {
					return new Long(0).equals(optionValue.getValue());
				}
			}
		}
			
		return false;
	}


	/**
	 * Address filled by getFreeUnitNumber: Controller holds the controller's device key and Unit
	 * its free unit number. As a non-static inner class it needs an enclosing VMwareClient
	 * instance to be created.
	 */
	public class VirtualNodeAddress {
		public int Controller;
		public int Unit;

		public VirtualNodeAddress(int controller, int unit) {
			this.Controller = controller;
			this.Unit = unit;
		}

		public int getController() {
			return Controller;
		}

		public void setController(int controller) {
			Controller = controller;
		}

		public int getUnit() {
			return Unit;
		}

		public void setUnit(int unit) {
			Unit = unit;
		}
	}
	
	
	/**
	 * One more than the highest existing device key, or 0 when the VM has no devices. Example:
	 * keys 200, 1000 and 2001 give 2002, a key no current device uses.
	 */
	public int getNextKey(VirtualMachine vm) {
		int key = -1;
		VirtualDevice[] devices = vm.getConfig().getHardware().getDevice();
		if (devices != null) {
			for (VirtualDevice device : devices) {
				if (device.key > key) {
					key = device.key;
				}
			}
		}

		return key + 1;
	}


	/**
	 * Submits the change and blocks until its task ends. Any exception while submitting or waiting
	 * becomes ReconfigureVirtualMachineException. A task ending in error is then mapped by fault:
	 * FileAlreadyExists to VmdkAlreadyExistsException, NoDiskSpace to
	 * InsufficientDiskSpaceException, anything else to ReconfigureVirtualMachineException with the
	 * server's message.
	 */
	public void reconfigureVirtualMachine(VirtualMachine vm, VirtualMachineConfigSpec spec) throws	RemoteException, ReconfigureVirtualMachineException, InterruptedException, VmdkAlreadyExistsException, InsufficientDiskSpaceException {
		Task task;
		try {
			task = vm.reconfigVM_Task(spec);
			task.waitForTask();
			task.getTaskInfo().getResult();
		}
		catch (Exception e){
			String errorMsg = "Exception while reconfiguring virtual machine: " + e;
			logger.error(errorMsg);
			throw new ReconfigureVirtualMachineException(e, errorMsg);
		}

		if (task.getTaskInfo().getState() == TaskInfoState.error){
			if (task.getTaskInfo().getError().getFault() instanceof FileAlreadyExists) {
				throw new VmdkAlreadyExistsException();
			}
			if (task.getTaskInfo().getError().getFault() instanceof NoDiskSpace) {
				throw new InsufficientDiskSpaceException();
			}
			throw new ReconfigureVirtualMachineException(task.getTaskInfo().getError().getFault(), task.getTaskInfo().getError().getLocalizedMessage());
		}
	}
	
	
	
	/**
	 * Returns right after submitting. Task errors are not mapped here; the caller must poll, for
	 * example with getTaskProgress, to learn the outcome.
	 */
	public Task reconfigureVirtualMachineAsynchronous(VirtualMachine vm, VirtualMachineConfigSpec spec) throws RemoteException, ReconfigureVirtualMachineException, InterruptedException {
		Task task;
		try {
			task = vm.reconfigVM_Task(spec);
		}
		catch (Exception e){
			String errorMsg = "Exception while reconfiguring virtual machine: " + e;
			logger.error(errorMsg);
			throw new ReconfigureVirtualMachineException(e, errorMsg);
		}
		
		return task; 
	}

    /**
     * Maps each disk's device path to its partition table format. Disks whose canonical name
     * starts with "eui." in any case are left out of the query. Answers are matched to paths by
     * position, so the server must reply in request order, and answers without a spec are omitted.
     */
    public Map<String, String> getPartitionsFormat(HostStorageSystem hostStorageSystem, List<HostScsiDisk> disks) throws RemoteException, RuntimeFault {

        Map<String, String> diskNameToPartitionFormat = new HashMap<String, String>();

        List<String> diskNames = new ArrayList<String>();
        for (HostScsiDisk disk : disks) {
            if (!disk.getCanonicalName().toLowerCase().startsWith("eui.")) {
                diskNames.add(disk.getDevicePath());
            }
        }

        String[] diskNamesArray = new String[diskNames.size()];
        diskNames.toArray(diskNamesArray);

        HostDiskPartitionInfo[] info = hostStorageSystem.retrieveDiskPartitionInfo(diskNamesArray);

        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getSpec() != null) {
                    String partitionFormat = info[i].getSpec().getPartitionFormat();
                    diskNameToPartitionFormat.put(diskNamesArray[i], partitionFormat);
                }
            }
        }

        return diskNameToPartitionFormat;
    }

    /**
     * Maps each disk's canonical name to its partitions, each with number, start and end sectors
     * and type. Answers are matched back to disks by position, so the i-th answer must belong to
     * disks.get(i).
     */
    public Map<String, List<DiskPartition>> getPartitions(HostSystem host, List<HostScsiDisk> disks) throws RemoteException, RuntimeFault {
        Map<String, List<DiskPartition>> disksPartitions = new HashMap<String, List<DiskPartition>>();
        List<String> diskPaths = new LinkedList<String>();
        for (HostScsiDisk disk : disks) {
            diskPaths.add(disk.getDevicePath());
        }
        String[] diskNamesArray = new String[diskPaths.size()];
        diskPaths.toArray(diskNamesArray);
        HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
        HostDiskPartitionInfo[] info = hostStorageSystem.retrieveDiskPartitionInfo(diskNamesArray);

        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                List<DiskPartition> diskPartitions = new LinkedList<DiskPartition>();
                HostDiskPartitionAttributes[] partitions = info[i].getSpec().getPartition();
                if (partitions != null) {
                    for (HostDiskPartitionAttributes partition : partitions) {
                        diskPartitions.add(new DiskPartition(partition.getPartition(), partition.getStartSector(),
                                partition.getEndSector(), partition.getType()));
                    }
                }
                disksPartitions.put(disks.get(i).getCanonicalName(), diskPartitions);
            }
        }

        return disksPartitions;
    }
    
    
    /**
     * Fetches the host's storage system and delegates. A failure to fetch it is logged and yields
     * an empty list, the same result as a disk with no partitions.
     */
    public List<DiskPartition> getDiskPartitions(HostSystem host,			
			 HostScsiDisk disk) {
    List<DiskPartition> diskPartitions = new LinkedList<DiskPartition>();		
		try {
			return getDiskPartitions(host.getHostStorageSystem(), disk);
		} catch (RuntimeFault e) {
			logger.error("RuntimeFault exception while running getDiskPartitions", e);
		} catch (InvalidProperty e) {
			logger.error("InvalidProperty exception while running getDiskPartitions", e);
		} catch (RemoteException e) {
			logger.error("RemoteException exception while running getDiskPartitions", e);
		}
		
		return diskPartitions; 

}




    /**
     * Queries the single disk's path. Any retrieval fault is logged and an empty list returned, so
     * callers cannot tell a failed query from an unpartitioned disk.
     */
    public List<DiskPartition> getDiskPartitions(HostStorageSystem hostStorageSystem, HostScsiDisk disk) {
        List<DiskPartition> diskPartitions = new LinkedList<DiskPartition>();

        String[] diskNamesArray = new String[] { disk.getDevicePath() };

        HostDiskPartitionInfo[] info;
		try {
			info = hostStorageSystem.retrieveDiskPartitionInfo(diskNamesArray);
		} catch (RuntimeFault e) {
			logger.error("RuntimeFault exception while running getDiskPartitions", e);
			return diskPartitions;
		} catch (InvalidProperty e) {
			logger.error("InvalidProperty exception while running getDiskPartitions", e);
			return diskPartitions;
		} catch (RemoteException e) {
			logger.error("RemoteException exception while running getDiskPartitions", e);
			return diskPartitions;
		} 

        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                HostDiskPartitionAttributes[] partitions = info[i].getSpec().getPartition();
                if (partitions != null) {
                    for (HostDiskPartitionAttributes partition : partitions) {
                        diskPartitions.add(new DiskPartition(partition.getPartition(), partition.getStartSector(),
                                partition.getEndSector(), partition.getType()));
                    }
                }
            }
        }

        return diskPartitions;
    }


	/**
	 * Finds the service whose label is exactly "SSH" and returns whether it is running. A null
	 * service list or no such label raises SshServiceNotFoundException.
	 */
	public boolean isSshEnabled(HostSystem host) throws RemoteException, RuntimeFault, SshServiceNotFoundException {
		HostService[] hostServices = host.getHostServiceSystem().getServiceInfo().getService();
		if (hostServices != null) {
			for (HostService service : hostServices) {
				if ("SSH".equals(service.getLabel())) {
					return service.isRunning(); 
				}
			}
		}

		throw new SshServiceNotFoundException(); 
	}

	public void enableSsh(HostSystem host) throws RemoteException, RuntimeFault  {
		host.getHostServiceSystem().startService(SSH_SERVICE_KEY);
	}

	public void disableSsh(HostSystem host) throws RemoteException, RuntimeFault {
		host.getHostServiceSystem().stopService(SSH_SERVICE_KEY);
	}

    /**
     * Writes 0 as a Long, the exact form isLunComparisonDisabled tests for.
     */
    public void disableLunNumberComparison(HostSystem host) throws RemoteException, RuntimeFault {

        OptionValue compareLunNumber = new OptionValue();
        compareLunNumber.setKey("Scsi.CompareLUNNumber");
        compareLunNumber.setValue(new Long(0));

        OptionValue[] values = new OptionValue[] { compareLunNumber };

        host.getOptionManager().updateOptions(values);
    }

    /**
     * Writes the shell timeout advanced option as a Long; getESXiShellTimeOut reads the same key
     * back.
     */
    public void updateESXiShellTimeOut(HostSystem host, long value) throws RemoteException, RuntimeFault {

        OptionValue optionValue = new OptionValue();
        optionValue.setKey("UserVars.ESXiShellTimeOut");
        optionValue.setValue(new Long(value));

        OptionValue[] values = new OptionValue[] { optionValue };

        host.getOptionManager().updateOptions(values);
    }
    
    /**
     * Matches the key ignoring case and casts the stored value to Long, so a value of another type
     * throws ClassCastException. A missing option or null settings array gives 0.
     */
    public long getESXiShellTimeOut(HostSystem host) throws RemoteException, RuntimeFault { 
        long retVal = 0L;
        OptionValue[] optValues = host.getOptionManager().getSetting();
        if (optValues != null) {
                        for(OptionValue val : optValues) {
                                if ("UserVars.ESXiShellTimeOut".equalsIgnoreCase(val.getKey())) {
                                        retVal = (Long) val.getValue();
                                        break;
                                }
                        }
        }
        
        return retVal;
    }

    public String getHostVersion(HostSystem host) {
        return getHostVersion(host.getSummary().getConfig());
    }

    /**
     * Gives an empty string instead of null when the summary has no product info.
     */
    public String getHostVersion(HostConfigSummary config) {
        return config.getProduct() != null ? config.getProduct().getVersion() : "";
    }

    /**
     * Returns the first iSCSI adapter whose software-based flag is set; hardware iSCSI adapters
     * are passed over, and null comes back when none qualifies.
     */
    public HostInternetScsiHba getHostIscsiHba(HostHostBusAdapter[] adapters) {
		
		if (adapters != null) {
			for (HostHostBusAdapter adapter : adapters) {
				if (adapter instanceof HostInternetScsiHba) {
					HostInternetScsiHba iscsiHba = (HostInternetScsiHba)adapter; 
					if (iscsiHba.isSoftwareBased) {
						return iscsiHba;
					}
				}
			}
		}
		
		return null;
	}

    /**
     * Returns the first fibre channel adapter whose driver name equals "scini" exactly, or null.
     */
    public HostFibreChannelHba getHostSdcHba(HostHostBusAdapter[] adapters) {
	
		if (adapters != null) {
			for (HostHostBusAdapter adapter : adapters) {
				if (adapter instanceof HostFibreChannelHba) {
					HostFibreChannelHba fibreHba = (HostFibreChannelHba)adapter;
					if ("scini".equals(fibreHba.getDriver())) {
						return fibreHba;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Collects device names of parallel SCSI adapters only; as a set it drops duplicate names.
	 */
	public Set<String> getHostScsiHbas(HostHostBusAdapter[] adapters) {
		Set<String> scsiAdapters = new HashSet<String>();

		if (adapters != null) {
			for (HostHostBusAdapter adapter : adapters) {
				if (adapter instanceof HostParallelScsiHba) {
					scsiAdapters.add(adapter.getDevice());
				}
			}
		}

		return scsiAdapters;
	}
	

	public HostHostBusAdapter[] getHostBusAdapters(HostStorageDeviceInfo hostStorageDeviceInfo) {
		HostHostBusAdapter[] adapters = hostStorageDeviceInfo.getHostBusAdapter();
		return adapters;
	}

	
	/**
	 * The already-bound condition can arrive either as the typed fault or as a plain
	 * RemoteException whose message names that fault class. Both become VnicAlreadyBoundException;
	 * any other RemoteException is rethrown unchanged.
	 */
	public void bindVNicToIscsiAdapter(HostSystem host, String iScsiHbaName, String vnicDevice) throws RemoteException, RuntimeFault, VnicAlreadyBoundException {
		
		try {
			host.getIscsiManager().bindVnic(iScsiHbaName, vnicDevice);
		} catch (IscsiFaultVnicAlreadyBound e) {
			throw new VnicAlreadyBoundException();
		}
		catch (RemoteException e) {
			if (e.getMessage().contains("com.vmware.vim25.IscsiFaultVnicAlreadyBound")) {
				throw new VnicAlreadyBoundException();
			}
			throw e;
			
		}
	}
	
	/**
	 * Lists the vmkernel NICs bound to the iSCSI adapter; port entries without a NIC are skipped.
	 */
	public List<VirtualNic> getIscsiAdapterVirtualNics(HostSystem host, String iScsiHbaName) throws RemoteException, RuntimeFault {
		List<VirtualNic> virtualNics = new LinkedList<>();
		
		IscsiPortInfo[] info = host.getIscsiManager().queryBoundVnics(iScsiHbaName);
		if (info != null) {
			for (IscsiPortInfo portInfo : info) {
				HostVirtualNic nic = portInfo.getVnic();

				if (nic != null) { 
					virtualNics.add(new VirtualNic(nic.getSpec().getPortgroup(), nic.getDevice(), nic.getSpec().getIp().getIpAddress(), nic.getSpec().getIp().getSubnetMask()));
				}
			}
		}

		return virtualNics;
	}
	
	
	public String getIscsiHbaQualifiedName(HostInternetScsiHba iscsiHba) {
		return iscsiHba.getIScsiName();
	}
	
	public String getIscsiHbaName(HostInternetScsiHba iscsiHba) {
		return iscsiHba.getDevice();
	}
	
	public String getHostFibreChannelHbaName(HostFibreChannelHba hba) {
		return hba.getDevice();
	}

	/**
	 * Adds one dynamic-discovery target with the given address and port to the named iSCSI
	 * adapter.
	 */
	public void addiScsiTarget(HostSystem host, String ip, String iScsiDevice, int port) throws RemoteException, RuntimeFault {
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();

		HostInternetScsiHbaSendTarget sendTarget = new HostInternetScsiHbaSendTarget();
		sendTarget.setAddress(ip);
		sendTarget.setPort(port);
		
		HostInternetScsiHbaSendTarget[] sendTargets = {sendTarget};
		
		hostStorageSystem.addInternetScsiSendTargets(iScsiDevice, sendTargets);	
	}

	/**
	 * Static targets are removed before send targets, and an empty list skips its server call.
	 * Both lists must be non-null.
	 */
	public void removeiScsiTargets(HostSystem host, HostInternetScsiHba iscsiHba, List<HostInternetScsiHbaSendTarget> iScsiTargetsToRemove, List<HostInternetScsiHbaStaticTarget> iScsiStaticTargetsToRemove) throws RemoteException, RuntimeFault {
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
	
		String iScsiHbaName = getIscsiHbaName(iscsiHba);
		
		if (iScsiStaticTargetsToRemove.size() > 0) {
			hostStorageSystem.removeInternetScsiStaticTargets(iScsiHbaName, iScsiStaticTargetsToRemove.toArray(new HostInternetScsiHbaStaticTarget[iScsiStaticTargetsToRemove.size()]));
		}
		
		if (iScsiTargetsToRemove.size() > 0) {
			hostStorageSystem.removeInternetScsiSendTargets(iScsiHbaName, iScsiTargetsToRemove.toArray(new HostInternetScsiHbaSendTarget[iScsiTargetsToRemove.size()]));
		}
		
	}

	public void rescaniScsiHba(HostSystem host, String iScsiDevice) throws RemoteException, RuntimeFault {
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
		
		hostStorageSystem.rescanHba(iScsiDevice);
	}

	public void enableSoftwareInitiator(HostSystem host) throws RemoteException, RuntimeFault {

		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();

		hostStorageSystem.updateSoftwareInternetScsiEnabled(true);
	}

	/**
	 * Name and alias are set in two separate calls; if the name update fails, the alias is not
	 * attempted.
	 */
	public void updateIScsiProperties(HostSystem host, String iScsiDevice, String iScsiName, String iScsiAlias) throws RemoteException, RuntimeFault {
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();

		hostStorageSystem.updateInternetScsiName(iScsiDevice, iScsiName);
		hostStorageSystem.updateInternetScsiAlias(iScsiDevice, iScsiAlias);
	}
	
	/**
	 * Turns on both send-targets and static-target discovery for the adapter in one update.
	 */
	public void updateIScsiDiscovery(HostSystem host, String iScsiDevice) throws RemoteException, RuntimeFault {
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
		
		HostInternetScsiHbaDiscoveryProperties discoveryProperties = new HostInternetScsiHbaDiscoveryProperties();
		discoveryProperties.setSendTargetsDiscoveryEnabled(true);
		discoveryProperties.setStaticTargetDiscoveryEnabled(true);
		hostStorageSystem.updateInternetScsiDiscoveryProperties(iScsiDevice, discoveryProperties);
	}
	
	
	/**
	 * Compares characters 11 to 42 of each multipath LUN id with lunUuid, exactly and
	 * case-sensitively. The loop does not stop at a match, so the last matching id wins, and an id
	 * shorter than 43 characters throws. No match raises HostDiskNotFoundException before the
	 * policy is set.
	 */
	public void setFixedMultipathLunPolicy(String lunUuid, HostSystem host) throws RemoteException, RuntimeFault, HostDiskNotFoundException {
		String lunId = null;
		
		
		HostMultipathInfo info = host.getConfig().getStorageDevice().getMultipathInfo();
		if (info != null) {
			HostMultipathInfoLogicalUnit[] luns = info.getLun(); 
			if (luns != null) {
				for (HostMultipathInfoLogicalUnit lun : luns) {
					String uuid = lun.getId().substring(11, 43);
					if (uuid.equals(lunUuid)) {
						lunId = lun.getId();
					} 
				}
			}
		}
		
		if (lunId == null) {
			// did not find the disk 
			throw new HostDiskNotFoundException();
		}
		
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
		HostMultipathInfoLogicalUnitPolicy policy = new HostMultipathInfoLogicalUnitPolicy();
		policy.setPolicy("fixed");
		hostStorageSystem.setMultipathLunPolicy(lunId, policy);
		
	}
	
	
	/**
	 * Converts each standard port group to its name, VLAN id and virtual switch name; an empty
	 * list when the host reports none.
	 */
	public List<PortGroup> getHostPortGroups(HostSystem host) throws RemoteException, RuntimeFault {
		List<PortGroup> portGroups = new LinkedList<>();
		
		HostPortGroup[] hostPortGroups = host.getHostNetworkSystem().getNetworkInfo().getPortgroup();
		if (hostPortGroups == null) {
			return portGroups; 
		}
		
		for (HostPortGroup portGroup : hostPortGroups) {
			HostPortGroupSpec spec = portGroup.getSpec();
			portGroups.add(new PortGroup(spec.getName(), spec.getVlanId(), spec.getVswitchName()));
		}
		
		return portGroups; 
	}
	
	
	/**
	 * Converts every host vmkernel NIC to its port group, device name, IP and mask; an empty list
	 * when there are none.
	 */
	public List<VirtualNic> getHostVirtualNics(HostSystem host) throws RemoteException, RuntimeFault   {
		List<VirtualNic> virtualNics = new LinkedList<>();
		
		HostVirtualNic[] hostVirtualNics = host.getHostNetworkSystem().getNetworkInfo().getVnic();
		if (hostVirtualNics == null) {
			return virtualNics; 
		}
		
		for (HostVirtualNic nic : hostVirtualNics) {
			virtualNics.add(new VirtualNic(nic.getSpec().getPortgroup(), nic.getDevice(), nic.getSpec().getIp().getIpAddress(), nic.getSpec().getIp().getSubnetMask()));
		}
		
		return virtualNics; 
	}
	
	/**
	 * Same conversion as the host overload, for callers that already hold the host network system.
	 */
	public List<VirtualNic> getHostVirtualNics(HostNetworkSystem hostNetworkSystem) throws RemoteException   {
		List<VirtualNic> virtualNics = new LinkedList<>();
		
		HostVirtualNic[] hostVirtualNics = hostNetworkSystem.getNetworkInfo().getVnic();
		if (hostVirtualNics == null) {
			return virtualNics; 
		}
		
		for (HostVirtualNic nic : hostVirtualNics) {
			virtualNics.add(new VirtualNic(nic.getSpec().getPortgroup(), nic.getDevice(), nic.getSpec().getIp().getIpAddress(), nic.getSpec().getIp().getSubnetMask()));
		}
		
		return virtualNics; 
	}
	
	
	
	/**
	 * True whenever the host reports a virtual switch array, even an empty one.
	 */
	public boolean hasVSwitch(HostSystem host) throws RemoteException, RuntimeFault {
		HostNetworkSystem network = host.getHostNetworkSystem();
		HostVirtualSwitch[] switches = network.getNetworkInfo().getVswitch();
		if (switches == null) {
			return false; 
		}
		else {
			return true; 
		}
	}

	
	/**
	 * Searches the datastore root and all subfolders, asking for file owner and size. It blocks
	 * until the search ends and rethrows a failed task as RemoteException carrying the server's
	 * message and fault.
	 */
	public HostDatastoreBrowserSearchResults[] getDatastoreVmdkFiles(Datastore datastore) throws RemoteException, InterruptedException {

		String searchPath = "[" + datastore.getName() + "]";
		HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();

		FileQueryFlags queryFlags = new FileQueryFlags();
		queryFlags.setFileOwner(true);
		queryFlags.setFileSize(true);
		searchSpec.setDetails(queryFlags);

		Task task = datastore.getBrowser().searchDatastoreSubFolders_Task(searchPath, searchSpec);
		task.waitForTask();
		if (task.getTaskInfo().getState() == TaskInfoState.error) {
			throw new RemoteException(task.getTaskInfo().getError().getLocalizedMessage(), task.getTaskInfo().getError().getFault());
		}
		ArrayOfHostDatastoreBrowserSearchResults res = (ArrayOfHostDatastoreBrowserSearchResults) task.getTaskInfo().getResult();

		return res.getHostDatastoreBrowserSearchResults();
	}

	/**
	 * Collects backing file names of every disk, RDMs included, on the VMs chosen by the host IP
	 * set (null for all VMs). A VM whose config lacks the needed parts throws
	 * NullPointerException, which is caught so that only that VM is skipped.
	 */
	public Set<String> getAllVmdks(Set<String> hosts) throws RemoteException {
		List<VirtualMachine> vmList = getAllVirtualMachines(hosts);

		Set<String> usedVmdks = new HashSet<String>(); 

		for (VirtualMachine vm : vmList) {
			try {
				List<VMVirtualDisk> disks = getVirtualMachineDisks(vm);
	
				if (disks != null) {
					for (VMVirtualDisk disk : disks) {
						usedVmdks.add(disk.getFileName());
					}
				}
			} catch (NullPointerException e){
			}

		}
		
		return usedVmdks; 
	}

	/**
	 * With no host set, every inventory VM except templates is returned. Otherwise each entry is
	 * resolved as a host IP, unknown hosts are skipped, and all of a host's VMs are taken with no
	 * template filter.
	 */
	private List<VirtualMachine> getAllVirtualMachines(Set<String> hosts) throws RemoteException {
		List<VirtualMachine> vms = new LinkedList<VirtualMachine>();
		if (hosts == null) {
			ManagedEntity[] entities = new InventoryNavigator(rootFolder).searchManagedEntities("VirtualMachine");
			if (entities == null) {
				return vms;
			}

			for (ManagedEntity entity : entities) {
				VirtualMachine vm = (VirtualMachine) entity;
				if (!vm.getSummary().getConfig().isTemplate()) {
					vms.add(vm);
				}
			}
		} else {

			for (String host : hosts) {
				HostSystem hostSystem = getHostFromIp(host);
				if (hostSystem != null) {
					VirtualMachine[] hostVms = getHostVirtualMachines(hostSystem);
					if (hostVms != null) {
						for (VirtualMachine vm : hostVms) {
							vms.add(vm);
						}
					}
				}
			}
		}
		return vms;
	}
	
	public Set<String> getAllVmdks() throws RemoteException {
		return getAllVmdks(null);
	}
	
	/**
	 * Backing file names of one VM's disks, with duplicates collapsed by the set.
	 */
	public Set<String> getVmUsedVmdks(VirtualMachine vm) {
		Set<String> usedVmdks = new HashSet<String>();
		List<VMVirtualDisk> disks  = getVirtualMachineDisks(vm);

		if (disks != null) {
			for (VMVirtualDisk disk : disks) {
				usedVmdks.add(disk.getFileName());
			}
		}
		
		return usedVmdks; 
	}
	
	/**
	 * Reads the version of the extension registered under the key shown. When the extension is
	 * absent the lookup fails with NullPointerException, which is logged and turned into an empty
	 * string.
	 */
	public String getExtensionVersion() throws RemoteException {
        try{
            return serviceInstance.getExtensionManager().findExtension("com.emc.s3g.scaleio.vSpherePlugin").getVersion();
        } catch (NullPointerException e) {
            logger.error("could not find scaleio extension");
            return "";
        }
	}
	
	/**
	 * Adds a standard port group with an empty network policy, so the group sets none of its own
	 * policy fields. An existing name raises AlreadyExists.
	 */
	public void addPortGroup(HostNetworkSystem network,
			String portGroupName, int vlanId, String vSwitchName) throws RemoteException, RuntimeFault, HostConfigFault, AlreadyExists {

		HostPortGroupSpec spec = new HostPortGroupSpec();
		spec.setName(portGroupName);
		spec.setVlanId(vlanId);
		spec.setVswitchName(vSwitchName); 
		spec.setPolicy(new HostNetworkPolicy());
		
		network.addPortGroup(spec);
	}

	/**
	 * Creates the switch with the requested port count, then attaches the physical NIC in a second
	 * call. If creation fails, the NIC step is never reached.
	 */
	public void addVSwitch(HostSystem host, String vswitchName, String physicalNic, int numPorts) throws RemoteException, RuntimeFault, HostConfigFault, AlreadyExists {

		HostNetworkSystem network = host.getHostNetworkSystem();

		HostVirtualSwitchSpec spec = new HostVirtualSwitchSpec();
		spec.setNumPorts(numPorts);
		network.addVirtualSwitch(vswitchName, spec);
		
		addPhysicalNic(network, vswitchName, physicalNic);
	}
	
	/**
	 * Re-reads the switch by name and does nothing when it is not found. Otherwise it replaces the
	 * switch's bridge with a bond of just this NIC, with link discovery set to listen for CDP, and
	 * makes this NIC the only active teaming NIC.
	 */
	private void addPhysicalNic(HostNetworkSystem hostNetworkSystem,
			String vSwitchName, String pnic) throws RemoteException, NotFound,
			RuntimeFault, HostConfigFault {

		HostVirtualSwitch[] vSwitches = hostNetworkSystem.getNetworkInfo().getVswitch();
		HostVirtualSwitch vSwitch = null;

		if (vSwitches != null) {
			for (HostVirtualSwitch tmpVSwitch : vSwitches) {
				if (tmpVSwitch.getName().equals(vSwitchName)) {
					vSwitch = tmpVSwitch;
					break;
				}
			}
		}

		if (vSwitch != null) {

			HostVirtualSwitchSpec hvss = vSwitch.getSpec();
			HostVirtualSwitchBondBridge hvsbb = new HostVirtualSwitchBondBridge();
			LinkDiscoveryProtocolConfig ldpc = new LinkDiscoveryProtocolConfig();
			ldpc.setOperation("listen");
			ldpc.setProtocol("cdp");
			hvsbb.setLinkDiscoveryProtocolConfig(ldpc);
			hvsbb.setNicDevice(new String[] {pnic});

			hvss.setBridge(hvsbb);
			hvss.getPolicy().getNicTeaming().getNicOrder().setActiveNic(new String[] { pnic });
			hostNetworkSystem.updateVirtualSwitch(vSwitchName, hvss);

		}

	}

	/**
	 * Only checks that the host has some virtual switch array, not that vSwitchName exists, before
	 * adding the port group.
	 */
	public void addPortGroup(HostSystem host, String portGroupName, int vlanId, String vSwitchName) throws RemoteException, RuntimeFault, NoVSwitchFoundException {
		HostNetworkSystem network = host.getHostNetworkSystem();
		HostVirtualSwitch[] switches = network.getNetworkInfo().getVswitch();
		if (switches == null) {
			throw new NoVSwitchFoundException();
		}

		addPortGroup(network, portGroupName, vlanId, vSwitchName);
	}

	/**
	 * Creates the port group first, then a vmkernel NIC on it with a static IP, and returns the
	 * new NIC's device name. A fault from the port group step, such as AlreadyExists when the
	 * group exists, stops before any NIC is added.
	 */
	public String addVirtualNic(HostSystem host, String ip, String subnetMask, String portGroupName, String switchName, int vlanId) throws RemoteException, RuntimeFault   {
		HostNetworkSystem network = host.getHostNetworkSystem();

		addPortGroup(network, portGroupName, vlanId, switchName);

		HostVirtualNicSpec vNicSpec = createVNicSpecification(ip, subnetMask);

		String device = network.addVirtualNic(portGroupName, vNicSpec);

		return device;

	}

	/**
	 * Static addressing: DHCP is turned off, and only the address and mask are set.
	 */
	private HostVirtualNicSpec createVNicSpecification(String ipAddr, String subnetMask) {
		HostVirtualNicSpec vNicSpec = new HostVirtualNicSpec();
		HostIpConfig ipConfig = new HostIpConfig();
		ipConfig.setDhcp(false);
		ipConfig.setIpAddress(ipAddr);
		ipConfig.setSubnetMask(subnetMask);
		vNicSpec.setIp(ipConfig);

		return vNicSpec;
	}




	/**
	 * Keeps only the text after the last '-' of each physical NIC key: "a-b-c" becomes "c", and a
	 * key with no '-' is kept whole, because lastIndexOf gives -1 and the substring starts at 0.
	 */
	public List<VirtualSwitch> getVSwitches(HostSystem host) throws  RemoteException, RuntimeFault  {
		List<VirtualSwitch> vswitches = new LinkedList<>();
		HostNetworkSystem network = host.getHostNetworkSystem();
		HostVirtualSwitch[] hostVSwitches = network.getNetworkInfo().getVswitch();
		if( hostVSwitches == null) {
			return vswitches; 
		}

		for (HostVirtualSwitch vswitch : hostVSwitches) {
			List<String> pnics = new LinkedList<>();
			String[] nic = vswitch.getPnic();
			if( nic != null) {
				for (String switchNic : nic) {
					pnics.add(switchNic.substring(switchNic.lastIndexOf("-") + 1));
				}
			}

			vswitches.add(new VirtualSwitch(vswitch.getName(), pnics));
		}
		return vswitches;
	}


	/**
	 * A NIC with no reported link speed gets -1 as its speed.
	 */
	public List<PhysicalNIC> getHostPhysicalNics(HostSystem host) throws RemoteException, RuntimeFault  {
		List<PhysicalNIC> physicalNics = new LinkedList<>();
		HostNetworkSystem network = host.getHostNetworkSystem();
		PhysicalNic[] pnics = network.getNetworkInfo().getPnic();
		if( pnics == null) {
			return physicalNics; 
		}
		for (PhysicalNic nic : pnics) {
			physicalNics.add(new PhysicalNIC(nic.getDevice(), nic.getLinkSpeed() != null ? nic.getLinkSpeed().getSpeedMb() : -1 , nic.getMac(), nic.getPci()));
		}

		return physicalNics;
	}
	
	/**
	 * Returns every virtual machine entity, templates and ordinary VMs alike; getTemplate is what
	 * filters them.
	 */
	public ManagedEntity[] getAllTemplates() throws RemoteException{
		ManagedEntity[] entities = new InventoryNavigator(rootFolder).searchManagedEntities("VirtualMachine");
		return entities;
	}
	
	/**
	 * Returns null for an entity that is not a template; otherwise builds a Template from its id,
	 * name, datacenter name, connection state and annotation.
	 */
	public Template getTemplate(ManagedEntity managedEntity) {
		Template template = null;
		VirtualMachine vm = (VirtualMachine)managedEntity;		
		if (vm.getSummary().getConfig().isTemplate()) {
			String annotation = getVmAnnotation(vm);
			template = new Template(vm.getMOR().getVal(), vm.getName(),
					getDatacenter(vm),
					vm.getRuntime().getConnectionState().toString(),
					annotation);
		}
		return template;
	}
	
	/**
	 * Among templates with this exact name, the last one found wins. No entities or no match
	 * raises VirtualMachineNotFoundException.
	 */
	public VirtualMachine getTemplateByName(String templateName) throws  RemoteException, VirtualMachineNotFoundException{
		VirtualMachine virtualMachine=null;
		ManagedEntity[] entities = new InventoryNavigator(rootFolder).searchManagedEntities("VirtualMachine");
		if (entities == null) {
			throw new VirtualMachineNotFoundException();
		}

		for (ManagedEntity entity : entities) {
			VirtualMachine vm = (VirtualMachine)entity;		
			if (vm.getSummary().getConfig().isTemplate() && vm.getName().equals(templateName))
			{
				virtualMachine = vm;
			}	
		}
		if(virtualMachine==null){
			throw new VirtualMachineNotFoundException();
		}
		return virtualMachine;
	}
	
	
	/**
	 * Any state other than powered off, including suspended, first triggers a blocking power-off.
	 * Failures of either step are caught by the catch-all and rethrown as
	 * DeleteVirtualMachineException; a destroy task ending in error raises it with the fault.
	 */
	public void deleteVirtualMachine(VirtualMachine vm) throws  RemoteException, DeleteVirtualMachineException{
		Task task;
		try {
			// Before deleting the vm, check if it is powered off. If not then power it off 
			if(vm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff){
				logger.info("Powering off VM " + vm.getName() + " before deleting");
				powerOffVirtualMachine(vm);
			}

			task = vm.destroy_Task();
			task.waitForTask();

		}
		catch (Exception e){
			String errorMsg ="Exception while deleting virtual machine: " + e;
			logger.error(errorMsg);
			throw new DeleteVirtualMachineException(e,errorMsg);
		}
		
		if (task.getTaskInfo().getState() == TaskInfoState.error){
			String errorMsg = "Failure: Virtual Machine cannot be deleted";
			logger.error(errorMsg);
			throw new DeleteVirtualMachineException(task.getTaskInfo().getError().getFault(),errorMsg);  	
		}  
		else if (task.getTaskInfo().getState() == TaskInfoState.success) {
			logger.info(("Virtual Machine deleted successfully"));
		}
	}
	
	/**
	 * Blocks until the power-off task ends; a submit or wait failure and an error state both
	 * become PowerOffVirtualMachineException.
	 */
	public void powerOffVirtualMachine(VirtualMachine vm) throws PowerOffVirtualMachineException, RemoteException, RuntimeFault{
		Task task;
		try {
			task = vm.powerOffVM_Task();
			task.waitForTask();
		}
		catch (Exception e){
			throw new PowerOffVirtualMachineException(e, "Exception while powering off virtual machine ");
		}

		if (task.getTaskInfo().getState() == TaskInfoState.error){
			String errorMsg = "Failure: Virtual Machine cannot be powered off";
			logger.error(errorMsg);
			throw new PowerOffVirtualMachineException(task.getTaskInfo().getError().getFault(),errorMsg);

		}
	}
	
	/**
	 * Powers on, on the given host, and waits. A task error with a MemorySizeNotSupported fault
	 * becomes NotEnoughMemoryForVmException; any other error becomes
	 * PowerOnVirtualMachineException with the server's message.
	 */
	public void powerOnVirtualMachine(VirtualMachine vm, HostSystem host) throws PowerOnVirtualMachineException, RemoteException, RuntimeFault, NotEnoughMemoryForVmException{
		Task task;
		try {
			task = vm.powerOnVM_Task(host);
			task.waitForTask();
		}
		catch (Exception e) {
			throw new PowerOnVirtualMachineException(e, "Exception while powering on virtual machine ");
		}

		if (task.getTaskInfo().getState() == TaskInfoState.error){
			String errorMsg = task.getTaskInfo().getError().getLocalizedMessage();
			logger.error(errorMsg);
			if(task.getTaskInfo().getError().getFault() instanceof MemorySizeNotSupported){
				throw new NotEnoughMemoryForVmException(errorMsg); 
			}
			else{
				throw new PowerOnVirtualMachineException(task.getTaskInfo().getError().getFault(),errorMsg);
			}
		}
	}
	
	/**
	 * Asks the guest to restart and returns at once, since no task is involved; the declared
	 * ToolsUnavailable and InvalidState faults come from the server.
	 */
	public void rebootVirtualMachine(VirtualMachine vm) throws RemoteException, InvalidState, ToolsUnavailable, RuntimeFault {
		vm.rebootGuest();
	}
	
	/**
	 * Builds a spec that changes only the annotation; it is applied with
	 * reconfigureVirtualMachine.
	 */
	public VirtualMachineConfigSpec getVmAnnotationConfigSpec(VirtualMachine vm, String annotation) {
		
		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		vmConfigSpec.setAnnotation(annotation);

		return vmConfigSpec;
	}
	
	
	/**
	 * Starts a clone of the template and returns the task without waiting. The datastore is found
	 * by name anywhere in the inventory, and the host by inventory name; the clone is placed in
	 * that host's compute resource pool and its datacenter's VM folder. A Linux customization
	 * gives it one static-IP NIC and the given host name.
	 */
	public Task cloneVirtualMachineAsynchronous(String templateId, String datastoreName, String hostName, String timezone, String hostname,String ipAddress, String[] dnsList, String[] gatewaysList,String subnetMask, String vmName) throws RemoteException, CloneVmFromTemplateException, VirtualMachineNotFoundException  {
		VirtualMachine vm =getVirtualMachineFromId(templateId);
		VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
		VirtualMachineRelocateSpec rSpec = new VirtualMachineRelocateSpec();
		ManagedEntity datastore = new InventoryNavigator(rootFolder).searchManagedEntity("Datastore", datastoreName);

		if (datastore == null) {
			String errorMsg = "Error: datastore " + datastoreName + " does not exist ";
			logger.error(errorMsg);
			throw new CloneVmFromTemplateException(errorMsg);
		}


		ManagedObjectReference datastoreref = datastore.getMOR();


		HostSystem host = (HostSystem) new InventoryNavigator(rootFolder).searchManagedEntity("HostSystem", hostName);
		if (host == null) {
			String errorMsg = "Error: esx " + hostName + " does not exist ";
			logger.error(errorMsg);
			throw new CloneVmFromTemplateException(errorMsg);
		}
		ManagedObjectReference hostRef = host.getMOR();


		rSpec.setDatastore(datastoreref);
		ComputeResource hostparent = (ComputeResource) host.getParent();
		ManagedObjectReference resourcePoolRef = hostparent.getResourcePool().getMOR();
		rSpec.setPool(resourcePoolRef);
		rSpec.setHost(hostRef);

		cloneSpec.setLocation(rSpec);
		cloneSpec.setPowerOn(true);
		cloneSpec.setTemplate(false);


		CustomizationSpecInfo info=new CustomizationSpecInfo();

		CustomizationSpecItem specItem=new CustomizationSpecItem();
		specItem.setInfo(info);

		CustomizationSpec customSpec=new CustomizationSpec();

		CustomizationGlobalIPSettings gIP=new CustomizationGlobalIPSettings();
		customSpec.setGlobalIPSettings(gIP);

		CustomizationLinuxOptions linuxOptions=new CustomizationLinuxOptions();
		customSpec.setOptions(linuxOptions);


		CustomizationLinuxPrep linuxPrep=new CustomizationLinuxPrep();
		// The host's inventory name is passed as the guest domain, while the separate hostname
		// argument becomes the guest host name below.
		linuxPrep.setDomain(hostName);
		linuxPrep.setHwClockUTC(true);
		linuxPrep.setTimeZone(timezone);


		CustomizationFixedName fixedName=new CustomizationFixedName();
		fixedName.setName(hostname);
		linuxPrep.setHostName(fixedName);


		customSpec.setIdentity(linuxPrep);

		CustomizationAdapterMapping adaptorMap=new CustomizationAdapterMapping();
		CustomizationIPSettings adapter=new CustomizationIPSettings();
		CustomizationFixedIp fixedIp=new CustomizationFixedIp();
		fixedIp.setIpAddress(ipAddress);

		adapter.setDnsServerList(dnsList);
		adapter.setGateway(gatewaysList);
		adapter.setIp(fixedIp);
		adapter.setSubnetMask(subnetMask);

		adaptorMap.setAdapter(adapter);

		CustomizationAdapterMapping[] nicSettingMap = new CustomizationAdapterMapping[] { adaptorMap };
		customSpec.setNicSettingMap(nicSettingMap);
		CustomizationSpecManager specManager = serviceInstance.getCustomizationSpecManager();

		customSpec.setEncryptionKey(specManager.getEncryptionKey());

		specItem.setSpec(customSpec);     
		// The server checks the customization against the template before the clone is submitted,
		// so an invalid spec fails here as a fault.
		vm.checkCustomizationSpec(specItem.getSpec());
		cloneSpec.setCustomization(customSpec);


		// Walks up from the host to its datacenter to find the VM folder that receives the clone.
		Folder vmFolder = getDC(host).getVmFolder();
		if (vmFolder == null) {
			String errorMsg = "Error: The vm folder of the datacenter " + datastoreName + " is not found ";
			logger.error(errorMsg);
			throw new CloneVmFromTemplateException(errorMsg);
		}
		
		Task task;
		try {
			task = vm.cloneVM_Task(vmFolder, vmName, cloneSpec);
		}
		catch (Exception e){
			String errorMsg = "Exception while cloning: " + e;
			logger.error(errorMsg);
			throw new CloneVmFromTemplateException(e, errorMsg);
		}
		
		return task; 
	
	}
	
	/**
	 * Success reports 100 whatever the task's own figure. An error raises TaskException with the
	 * fault. A running task with no progress reported gives 0, and one at 40 gives 40.
	 */
	public int getTaskProgress(Task task) throws RemoteException, RuntimeFault, TaskException {
		Integer progress = null;
		TaskInfoState state  = task.getTaskInfo().getState();
		progress = task.getTaskInfo().getProgress();
		
		if (state == TaskInfoState.success){
			progress = 100; 
		
		} else if (state == TaskInfoState.error){
			String errorMsg = "Error in task: " + task.getTaskInfo().getName();
			logger.error(errorMsg);
			throw new TaskException(task.getTaskInfo().getError().getFault(), errorMsg);
		}
		else if (progress == null){
			progress = 0; 
		}
		
		return progress; 
	}
	

	/**
	 * -1 means leave memory as it is; the reconfigure still runs with an otherwise empty spec.
	 */
	public void setVmMemory(VirtualMachine vm, int memoryInMB) throws VmdkAlreadyExistsException, ReconfigureVirtualMachineException, InsufficientDiskSpaceException, InterruptedException, RemoteException{
		VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
		
		if (memoryInMB != -1)
			configSpec.setMemoryMB(new Long(memoryInMB));
		
		reconfigureVirtualMachine(vm, configSpec);
	}
	
	/**
	 * Clones synchronously. The datastore must be visible to the target host. The config applied
	 * to the clone sets eager scrubbing on the template's last disk, optional memory size,
	 * reservation, limit and lock, high CPU shares, and disk.EnableUUID. Customization gives one
	 * to three static-IP NICs. A task error is mapped to VirtualMachineAlreadyExistsException
	 * (DuplicateName), InsufficientDiskSpaceException (NoDiskSpace) or
	 * CloneVmFromTemplateException.
	 */
	public void cloneVirtualMachine(String templateId, String datastoreName, String hostName, String timezone, String hostname,String ipAddress1, String ipAddress2, String ipAddress3, String[] dnsList, String[] gatewaysList,String subnetMask1, String subnetMask2, String subnetMask3, String vmName, int memoryInMB, boolean reserveAllMemory, int memoryReservation, int memoryLimit, boolean cpuShareHigh)  throws CloneVmFromTemplateException, RemoteException, DatastoreNotFoundException, VirtualMachineAlreadyExistsException, InsufficientDiskSpaceException  {
		VirtualMachine vm = getVirtualMachineFromId(templateId);
		VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
		VirtualMachineRelocateSpec rSpec = new VirtualMachineRelocateSpec();

		HostSystem host = (HostSystem) new InventoryNavigator(rootFolder).searchManagedEntity("HostSystem", hostName);
		if (host == null) {
			String errorMsg = "Error: esx " + hostName + " does not exist ";
			logger.error(errorMsg);
			throw new CloneVmFromTemplateException(errorMsg);
		}
		ManagedObjectReference hostRef = host.getMOR();

		Datastore datastore = getHostDatastoreByName(host, datastoreName);

		rSpec.setDatastore(datastore.getMOR());
		ComputeResource hostparent = (ComputeResource) host.getParent();
		ResourcePool resourcePool = hostparent.getResourcePool();
		ManagedObjectReference resourcePoolRef = resourcePool.getMOR();
		rSpec.setPool(resourcePoolRef);
		rSpec.setHost(hostRef);
		
		// make the last disk of the template eagerly scrubbed
		VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
		VirtualDevice[] vmVirtualDevices = vm.getConfig().getHardware().getDevice();


		VirtualDisk disk = null;
		if (vmVirtualDevices != null) {
			// Keeps overwriting, so the last virtual disk in device order is chosen. Its backing
			// is then cast to the flat ver2 type, which throws ClassCastException for any other
			// backing type.
			for (VirtualDevice virtualDevice : vmVirtualDevices) {
				if (virtualDevice instanceof VirtualDisk) {
					disk = (VirtualDisk)virtualDevice;
				}
			}
		}
		if (disk != null) {
			VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
			deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
			// The edit travels in the clone spec's config, so the eager-scrub change applies to
			// the clone's disk; the template object read here is only changed locally.
			configSpec.setDeviceChange(new VirtualDeviceConfigSpec[] {deviceSpec});

			((VirtualDiskFlatVer2BackingInfo)disk.getBacking()).setEagerlyScrub(true);
			deviceSpec.setDevice(disk);
			
		}
		// Every -1 argument leaves its setting out of the spec; the allocation object is attached
		// even when both reservation and limit are -1.
		if (memoryInMB != -1)
			configSpec.setMemoryMB(new Long(memoryInMB));
		
		if (reserveAllMemory)
			configSpec.setMemoryReservationLockedToMax(true);
		
		ResourceAllocationInfo allocationInfo = new ResourceAllocationInfo();
		if (memoryReservation != -1)
			allocationInfo.setReservation(new Long(memoryReservation));
		if (memoryLimit != -1)
			allocationInfo.setLimit(new Long(memoryLimit));
		
		configSpec.setMemoryAllocation(allocationInfo);
		if (cpuShareHigh) {
			SharesInfo shares = new SharesInfo();
			shares.setLevel(SharesLevel.high);
			ResourceAllocationInfo cpuAllocation = new ResourceAllocationInfo();
			cpuAllocation.setShares(shares);
			configSpec.setCpuAllocation(cpuAllocation);
				
		}
		
		// The extra config option disk.EnableUUID is set to "TRUE" on the clone.
		OptionValue uuid = new OptionValue();
		uuid.setKey("disk.EnableUUID");
		uuid.setValue("TRUE");
		OptionValue[] values = {uuid};
		configSpec.setExtraConfig(values);
		
		
		cloneSpec.setConfig(configSpec); 
		cloneSpec.setLocation(rSpec);
		cloneSpec.setPowerOn(true);
		cloneSpec.setTemplate(false);


		CustomizationSpecInfo info=new CustomizationSpecInfo();

		CustomizationSpecItem specItem=new CustomizationSpecItem();
		specItem.setInfo(info);

		CustomizationSpec customSpec=new CustomizationSpec();

		CustomizationGlobalIPSettings gIP=new CustomizationGlobalIPSettings();
		// DNS servers are set both globally and on every adapter, while gateways are set only on
		// the first adapter.
		gIP.setDnsServerList(dnsList);
		customSpec.setGlobalIPSettings(gIP);

		CustomizationLinuxOptions linuxOptions=new CustomizationLinuxOptions();
		customSpec.setOptions(linuxOptions);


		CustomizationLinuxPrep linuxPrep=new CustomizationLinuxPrep();
		linuxPrep.setDomain(hostName);
		linuxPrep.setHwClockUTC(true);
		linuxPrep.setTimeZone(timezone);


		CustomizationFixedName fixedName=new CustomizationFixedName();
		fixedName.setName(hostname);
		linuxPrep.setHostName(fixedName);


		customSpec.setIdentity(linuxPrep);

		
		// first adapter
		
		CustomizationAdapterMapping adaptorMap1=new CustomizationAdapterMapping();
		CustomizationIPSettings adapter1=new CustomizationIPSettings();
		CustomizationFixedIp fixedIp1=new CustomizationFixedIp();
	    fixedIp1.setIpAddress(ipAddress1);

		if (dnsList != null)
			adapter1.setDnsServerList(dnsList);
		if (gatewaysList != null)
			adapter1.setGateway(gatewaysList);
		adapter1.setIp(fixedIp1);
		adapter1.setSubnetMask(subnetMask1);
		adaptorMap1.setAdapter(adapter1);
		
				
		// second adapter
		
		CustomizationAdapterMapping adaptorMap2=null;
		if(ipAddress2!=null){
		adaptorMap2=new CustomizationAdapterMapping();
			CustomizationIPSettings adapter2=new CustomizationIPSettings();
			CustomizationFixedIp fixedIp2=new CustomizationFixedIp();
			fixedIp2.setIpAddress(ipAddress2);
	
			if (dnsList != null)
				adapter2.setDnsServerList(dnsList);
			adapter2.setIp(fixedIp2);
			adapter2.setSubnetMask(subnetMask2);  
			adaptorMap2.setAdapter(adapter2);
		}
		CustomizationAdapterMapping adaptorMap3=null;
		if(ipAddress3!=null){
			adaptorMap3=new CustomizationAdapterMapping();
			CustomizationIPSettings adapter3=new CustomizationIPSettings();
			CustomizationFixedIp fixedIp3=new CustomizationFixedIp();
			fixedIp3.setIpAddress(ipAddress3);
	
			if (dnsList != null)
				adapter3.setDnsServerList(dnsList);
			adapter3.setIp(fixedIp3);
			adapter3.setSubnetMask(subnetMask3);  
			adaptorMap3.setAdapter(adapter3);
		}
		
		// Adapter mappings are listed in NIC order: one array entry for ipAddress1 alone, two with
		// ipAddress2, three whenever ipAddress3 is given.
		CustomizationAdapterMapping[] nicSettingMap=null;
		if (adaptorMap3!=null){
		nicSettingMap = new CustomizationAdapterMapping[] { adaptorMap1, adaptorMap2, adaptorMap3};		
		}
		else {
			if (adaptorMap2!=null){
				nicSettingMap = new CustomizationAdapterMapping[] { adaptorMap1, adaptorMap2 };		
			}
			else {
			nicSettingMap = new CustomizationAdapterMapping[] {adaptorMap1};
			}
		}
		customSpec.setNicSettingMap(nicSettingMap);
		CustomizationSpecManager specManager = serviceInstance.getCustomizationSpecManager();
		
		customSpec.setEncryptionKey(specManager.getEncryptionKey());

		specItem.setSpec(customSpec);     
		vm.checkCustomizationSpec(specItem.getSpec());
		cloneSpec.setCustomization(customSpec);

		Folder vmFolder = getDC(host).getVmFolder();
		if (vmFolder == null) {
			String errorMsg = "Error: The vm folder of the datacenter " + datastoreName + " is not found ";
			logger.error(errorMsg);
			throw new CloneVmFromTemplateException(errorMsg);
		}
		Task task;
		try {
			task = vm.cloneVM_Task(vmFolder, vmName, cloneSpec);
			task.waitForTask();
		}
		catch (Exception e){
			String errorMsg = "Exception while cloning: " + e;
			logger.error(errorMsg);
			throw new CloneVmFromTemplateException(e, errorMsg);
		}
		if (task.getTaskInfo().getState() == TaskInfoState.error){
			String errorMsg = "Failure: Virtual Machine cannot be cloned";
			logger.error(errorMsg);
			MethodFault fault = task.getTaskInfo().getError().getFault();
			if(fault!=null){
				if (fault instanceof DuplicateName) {
					throw new VirtualMachineAlreadyExistsException();
				}
				else if (fault instanceof NoDiskSpace) {
					throw new InsufficientDiskSpaceException();
				}
				else {
				throw new CloneVmFromTemplateException(task.getTaskInfo().getError().localizedMessage);
				}
			}
		}
		else if (task.getTaskInfo().getState() == TaskInfoState.success)
			logger.info("Virtual Machine Cloned successfully");

	}
	
	
    /**
     * Scans the host's datastores by exact name, and the last match wins. A null datastore list or
     * no match is logged and raises DatastoreNotFoundException.
     */
    public Datastore getHostDatastoreByName(HostSystem host, String datastoreName) throws RemoteException, DatastoreNotFoundException {
        Datastore datastore = null;
        Datastore[] datastores = host.getDatastores();
        if (datastores == null) {
            String errorMsg = "Error: no datastores for host " + host.getName();
            logger.error(errorMsg);
            throw new DatastoreNotFoundException();
        }

        for (Datastore hostDatastore : datastores) {
            if (hostDatastore.getName().equals(datastoreName)) {
                datastore = hostDatastore;
            }
        }

        if (datastore == null) {
            String errorMsg = "Error: datastore " + datastoreName + " does not exist on host " + host.getName();
            logger.error(errorMsg);
            throw new DatastoreNotFoundException();
        }

        return datastore;
    }
    
    private Datastore getVmDatastoreByName(VirtualMachine vm, String datastoreName) throws RemoteException, DatastoreNotFoundException {
        Datastore datastore = null;
        Datastore[] datastores = vm.getDatastores();
        if (datastores == null) {
            logger.error("Error: no datastores for vm " + vm.getName());
            throw new DatastoreNotFoundException();
        }

        for (Datastore vmDatastore : datastores) {
            if (vmDatastore.getName().equals(datastoreName)) {
                return vmDatastore;
            }
        }
        if (datastore == null) {
            logger.error("Error: datastore " + datastoreName + " does not exist for vm " + vm.getName());
            throw new DatastoreNotFoundException();
        }

        return datastore;
    }
    
    
    /**
     * Maps each datacenter name to the names of every direct child of a folder called exactly
     * "Templates" directly under its VM folder, subfolders included. Returns null rather than an
     * empty map when the inventory has no datacenter. A datacenter without such a folder gets no
     * entry.
     */
    public Map<String,List<String> > getAllTemplatesByTemplatesFolder() throws  RemoteException, RuntimeFault {
		Map<String,List<String> > datacenterTemplates = new HashMap<>();
		ManagedEntity[] entities = new InventoryNavigator(rootFolder).searchManagedEntities("Datacenter");
		if (entities == null) {
			return null;
		} 
		
		for ( ManagedEntity datacenterEntity : entities ) {
			Datacenter datacenter = (Datacenter) datacenterEntity;
			
			String datacenterName = datacenter.getName();
			Folder vmFolder = datacenter.getVmFolder();
			ManagedEntity[] datacenterFolders = vmFolder.getChildEntity();
			if (datacenterFolders != null) {
				for (ManagedEntity folderEntity : datacenterFolders) {
					if (folderEntity instanceof Folder &&
							folderEntity.getName().equals("Templates")) {
						
						ManagedEntity[] retrievedTemplates = ((Folder)folderEntity).getChildEntity();
						
						if (retrievedTemplates != null) {
							List<String> templates = new LinkedList<>();

							for (ManagedEntity template : retrievedTemplates) {
								templates.add(template.getName());
							}
							datacenterTemplates.put(datacenterName, templates);
						}
						
					}
				}
			}
		}
		
		return datacenterTemplates;
	}
    
    /**
     * -1 when the VM summary reports no memory size.
     */
    public int getMemoryInMB(VirtualMachine vm) {
    	Integer memory = vm.getSummary().getConfig().getMemorySizeMB();
    	return memory != null ? memory : -1;  
    }
    
    /**
     * Only a host whose parent is a cluster gives a name; a standalone host's compute resource
     * gives null.
     */
    public String getHostClusterName(HostSystem host) {
	ManagedEntity entity = host.getParent();
	ComputeResource computeResource = (ComputeResource) entity;
	if (!(computeResource instanceof ClusterComputeResource)) {
	    return null;
	}
	
	return computeResource.getName();
    }
    
    public String getHostConnectionState(HostSystem host) {
    	return host.getRuntime().getConnectionState().toString();
    }

	public double getHostTotalMemoryInMB(HostSystem host) {
            return getHostTotalMemoryInMB(host.getSummary());
	}
    
    public double getHostTotalMemoryInMB(HostListSummary summary) {
    	// The division is integer division on long before widening to double, so fractions are
    	// dropped: 17,179,869,184 bytes give 16384.0, and 1,500,000 bytes give 1.0.
    	double totalMemInMB = summary.getHardware().getMemorySize()/(1024*1024);
    	return totalMemInMB;
	}
    
    public String getDatacenter(ManagedEntity managedEntity) {
	    Datacenter datacenter = getDC(managedEntity);
	    return datacenter.getName();
    }
    
    /**
     * Lists every vmkernel NIC's IP address, null addresses included. Unlike the array overload
     * below, it does not skip NICs without an IP config.
     */
    public List<String> getHostIps(HostConfigInfo config) {
    	List<String> ips = new LinkedList<String>();
    	HostVirtualNic[] nics = config.getNetwork().getVnic();
    	if (nics != null) {
	    	for (HostVirtualNic vNic : nics) {
	    		ips.add(vNic.getSpec().getIp().ipAddress);
	    	}
    	}
    	return ips;
    }
    
    public List<String> getHostIps(HostVirtualNic[] vnics) {
        List<String> ips = new LinkedList<String>();
        if (vnics != null) {
            for (HostVirtualNic vNic : vnics) {
                HostIpConfig ipConfig = vNic.getSpec().getIp();
                if (ipConfig != null) {
                    ips.add(ipConfig.getIpAddress());
                }
            }
        }
        return ips;
    }
    
    /**
     * Maps each host bus adapter's key to its device name, the first step in building runtime
     * names.
     */
    private Map<String, String> getHostBusAdapterKeyToAdapterDeviceNameMap(HostStorageDeviceInfo hostStorageDeviceInfo) {
		Map<String, String> hostBusStorageAdapterKeyToAdapterDeviceNameMap = new HashMap<String, String>();
		HostHostBusAdapter[] adapters = hostStorageDeviceInfo.getHostBusAdapter();
		if (adapters != null) {
			for (HostHostBusAdapter adapter : adapters) {
				hostBusStorageAdapterKeyToAdapterDeviceNameMap.put(adapter.getKey(), adapter.getDevice());
			}
		}
		return hostBusStorageAdapterKeyToAdapterDeviceNameMap; 
	}
	
	/**
	 * Maps each plug-store adapter key to the HBA device name through the HBA key it references;
	 * an unmatched HBA key maps to null.
	 */
	private Map<String, String> getHostPlugStoreTopologyAdapterKeyToAdapterDeviceNameMap(HostStorageDeviceInfo hostStorageDeviceInfo) {
		Map<String, String> hostPlugStoreTopologyAdapterKeyToAdapterDeviceNameMap = new HashMap<String, String>();
		Map<String, String> hostBusStorageAdapterKeyToAdapterDeviceNameMap = getHostBusAdapterKeyToAdapterDeviceNameMap(hostStorageDeviceInfo);
		for (HostPlugStoreTopologyAdapter hostPlugStoreTopologyAdapter : hostStorageDeviceInfo.getPlugStoreTopology().getAdapter()) {
			hostPlugStoreTopologyAdapterKeyToAdapterDeviceNameMap.put(hostPlugStoreTopologyAdapter.getKey(), hostBusStorageAdapterKeyToAdapterDeviceNameMap.get(hostPlugStoreTopologyAdapter.getAdapter()));
		}

		return hostPlugStoreTopologyAdapterKeyToAdapterDeviceNameMap; 
	}

	/**
	 * Maps each plug-store path key to the canonical name of the LUN its device points at. Nothing
	 * is built when the host reports no SCSI LUNs.
	 */
	private Map<String, String> getHostPlugStoreTopologyPathKeyToDeviceNameMap(HostStorageDeviceInfo hostStorageDeviceInfo) {
		Map<String, String> hostPlugStoreTopologyPathKeyToDeviceNameMap = new HashMap<String, String>();
		Map<String, String> hostScsiDiskKeyToDeviceNameMap = new HashMap<String, String>();
		ScsiLun[] scsiLuns = hostStorageDeviceInfo.getScsiLun();
		if (scsiLuns != null) {
			for (ScsiLun scsiLun : scsiLuns) {
				hostScsiDiskKeyToDeviceNameMap.put(scsiLun.getKey(), scsiLun.getCanonicalName());
			}
			HostPlugStoreTopologyDevice[] hostPlugStoreTopologyDevices = hostStorageDeviceInfo.getPlugStoreTopology().getDevice();
			if (hostPlugStoreTopologyDevices != null) {
			for (HostPlugStoreTopologyDevice hostPlugStoreTopologyDevice : hostPlugStoreTopologyDevices) {
				if (hostPlugStoreTopologyDevice.getPath() != null) {
				for (String path : hostPlugStoreTopologyDevice.getPath()) {
					hostPlugStoreTopologyPathKeyToDeviceNameMap.put(path, hostScsiDiskKeyToDeviceNameMap.get(hostPlugStoreTopologyDevice.getLun()));
				}
			}
			}
		}
		}
		return hostPlugStoreTopologyPathKeyToDeviceNameMap; 
	}

	/**
	 * returns a map of scsi device canonical name to its possible runtime names 
	 */
	public Map<String, Set<String>> getDeviceToRuntimeNamesMap(HostStorageDeviceInfo hostStorageDeviceInfo) {
	    logger.debug("Started getDeviceToRuntimeNamesMap");
		Map<String, Set<String>> deviceToRuntimeNamesMap = new HashMap<String, Set<String>>();
		Map<String, String> hostPlugStoreTopologyAdapterKeyToAdapterDeviceNameMap = getHostPlugStoreTopologyAdapterKeyToAdapterDeviceNameMap(hostStorageDeviceInfo);
		Map<String, String> hostPlugStoreTopologyPathKeyToDeviceNameMap = getHostPlugStoreTopologyPathKeyToDeviceNameMap(hostStorageDeviceInfo);
		HostPlugStoreTopologyPath[] paths = hostStorageDeviceInfo.getPlugStoreTopology().getPath();
		if (paths == null) {
			return deviceToRuntimeNamesMap; 
		}
		for (HostPlugStoreTopologyPath path : paths) {
			
			String adapter = hostPlugStoreTopologyAdapterKeyToAdapterDeviceNameMap.get(path.getAdapter());
			// A path on adapter "a1", channel 0, target 2, LUN 5 gives "a1:C0:T2:L5". An unknown
			// adapter gives "null:..." and a path with no known device is grouped under a null
			// key.
			String runtimeName = adapter + ":" + "C" + path.getChannelNumber() + ":" + "T" + path.getTargetNumber() + ":" + "L" + path.getLunNumber();
			String deviceName = hostPlugStoreTopologyPathKeyToDeviceNameMap.get(path.getKey()); 
			if (!deviceToRuntimeNamesMap.containsKey(deviceName)) {
				deviceToRuntimeNamesMap.put(deviceName, new HashSet<String>());
			}
			deviceToRuntimeNamesMap.get(deviceName).add(runtimeName);
		}
		logger.debug("Finished getDeviceToRuntimeNamesMap");

		return deviceToRuntimeNamesMap; 
	}
    
	
	/**
	 * Describes each virtual disk by backing file name, RDM flag, eager-scrub flag, controller bus
	 * number (-1 when the controller key is unknown), unit and disk object id; an empty list when
	 * the VM has no devices.
	 */
	public List<VMVirtualDisk> getVirtualMachineDisks(VirtualMachine vm) {
		List<VMVirtualDisk> disks = new LinkedList<VMVirtualDisk>();
		
		VirtualDevice[] vmVirtualDevices = vm.getConfig().getHardware().getDevice();
		
	    if (vmVirtualDevices == null) {
	    	return disks; 
	    }
	    
	    for (VirtualDevice virtualDevice : vmVirtualDevices) {
	        if (virtualDevice instanceof VirtualDisk) {
	        	VirtualDeviceBackingInfo backingInfo = virtualDevice.getBacking();
	        	Integer controller = getControllerBusNumberFromKey(vm, virtualDevice.getControllerKey());
	        	Integer unit = virtualDevice.getUnitNumber(); 
	        	String fileName = getVirtualDeviceFileName(backingInfo);
	        	boolean isRdm = isDevRdm(backingInfo);
	        	boolean eagerlyScrub = eagerlyScrub(backingInfo);
	        	disks.add(new VMVirtualDisk(fileName, isRdm, eagerlyScrub, controller, unit, ((VirtualDisk)virtualDevice).getDiskObjectId()));
	        }
	    }
	    
	    return disks; 
	}
	
	/**
	 * Both raw-disk backing types count as RDM; flat files, other backings and null do not.
	 */
	public boolean isDevRdm(VirtualDeviceBackingInfo backingInfo) {
		if (backingInfo == null) {
			return false;
		}
		
		return (backingInfo instanceof VirtualDiskRawDiskVer2BackingInfo || 
				backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo);
	}
	
	/**
	 * Flat and RDM backings report their file name, raw-disk ver2 reports its descriptor file, and
	 * any other backing or null gives null.
	 */
	public String getVirtualDeviceFileName(VirtualDeviceBackingInfo backingInfo) {
		if (backingInfo == null) {
			return null; 
		}
		
		if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {
			return (((VirtualDiskFlatVer2BackingInfo) backingInfo).getFileName());
		}
		if (backingInfo instanceof VirtualDiskRawDiskVer2BackingInfo) {
			return (((VirtualDiskRawDiskVer2BackingInfo) backingInfo).getDescriptorFileName());
		}
		if (backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			return (((VirtualDiskRawDiskMappingVer1BackingInfo) backingInfo).getFileName());
		}
		return null;
	}
	
	/**
	 * Retrieves the host storage information from the given host config.
	 */
	public HostStorageDeviceInfo getHostStorageDeviceInfo(HostConfigInfo config) {
	    return config.getStorageDevice();
	}

    /**
     * Retrieves the host storage information by calling:
     * host.getHostStorageSystem().getStorageDeviceInfo().
     * If the {@link HostStorageSystem} could not be retrieved
     * then we fall back to using {@link #getHostStorageDeviceInfo(HostConfigInfo)}.
     */
    public HostStorageDeviceInfo getHostStorageDeviceInfo(HostSystem host) {
        logger.debug(new StringBuilder().append("getHostStorageDeviceInfo(:host = [").append(host.getName()).append("]").append(")").toString());
        try {
            return host.getHostStorageSystem().getStorageDeviceInfo();
        } catch (InvalidProperty invalidProperty) {
            logger.warn("failed to retrieve host storage system, falling back to getConfig()", invalidProperty);
        } catch (RuntimeFault runtimeFault) {
            logger.warn("failed to retrieve host storage system, falling back to getConfig()", runtimeFault);
        } catch (RemoteException e) {
            logger.warn("failed to retrieve host storage system, falling back to getConfig()", e);
        }
        return getHostStorageDeviceInfo(host.getConfig());
    }

    /**
     * Any fault while fetching is logged and null returned, so callers must check for null.
     */
    public HostStorageSystem getHostStorageSystem(HostSystem host) {
        logger.debug(new StringBuilder().append("getHostStorageSystem(:host = [").append(host.getName()).append("]").append(")").toString());
        try {
            return host.getHostStorageSystem();
        } catch (InvalidProperty invalidProperty) {
            logger.error("failed to retrieve host storage system", invalidProperty);
        } catch (RuntimeFault runtimeFault) {
            logger.error("failed to retrieve host storage system", runtimeFault);
        } catch (RemoteException e) {
            logger.error("failed to retrieve host storage system", e);
        }
        return null;
    }
    
    /**
     * Gathers every IP address the guest reports on its NICs, skipping nulls. Gives an empty list
     * when the guest reports no NICs.
     */
    public List<String> getVmIps(VirtualMachine vm) {
    	List<String> res = new LinkedList<String>();
    	GuestNicInfo[] nics = vm.getGuest().getNet();
    	if(nics == null) {
            return res;
    	}
    	for(GuestNicInfo nic : nics) {
            String[] ips = nic.getIpAddress();
            if(ips != null) {
                for(String ip : ips) {
                    if(ip != null) {
                        res.add(ip);
                    }
                }
            }
    	}
    	return res;
    }
    
    
    public String getVmPowerState(VirtualMachine vm) {
    	return vm.getRuntime().getPowerState().toString();
    }
    
    
    /**
     * Walks parent links upward and returns the first parent whose reference type is "Datacenter";
     * a null entity gives null.
     */
    private Datacenter getDC(ManagedEntity en){
    	if (en != null) {
	        ManagedEntity parent = en.getParent();
	        if (parent.getMOR().getType().equals("Datacenter")) {    
	    	    return (Datacenter)parent;     
	        } else {
	            return getDC(en.getParent());    
	        }
    	}
        return null;    
    }
    
    public String getHostName(HostSystem host) {
    	return host.getName();
    }

    
	
	/**
	 * Keeps only LUNs that are SCSI disks, dropping other LUN types and null entries.
	 */
	public List<HostScsiDisk> getHostDisks(HostStorageDeviceInfo storageInfo) {
		logger.debug("Retrieving disks for host");
		List<HostScsiDisk> disks = new LinkedList<HostScsiDisk>();
		ScsiLun[] hostLuns = storageInfo.getScsiLun();
		
		if (hostLuns != null) {
			for (ScsiLun lun : hostLuns) {
				if (lun != null && lun instanceof HostScsiDisk) {
					disks.add((HostScsiDisk)lun);
				}
			}
		}
		logger.debug(String.format("Retrieved %d disks for host", disks.size()));
		return disks;
	}
	

	
	/**
	 * The result may be null; the log reports 0 disks in that case.
	 */
	public HostScsiDisk[] getAvailableDisksForVmfs(HostSystem host) throws RemoteException, RuntimeFault {
	    logger.debug("Started getAvailableDisksForVmfs");
	    HostScsiDisk[] disks = host.getHostDatastoreSystem().queryAvailableDisksForVmfs(null);
	    logger.debug(String.format("Finished getAvailableDisksForVmfs. Found %d disks", disks !=null? disks.length: 0));
		return disks;
	}
	
	public Datastore[] getDatastores(HostSystem host) throws RemoteException, RuntimeFault {
		Datastore[] datastores = host.getDatastores();
		return datastores;
	}

	
    /**
     * Null for datastores that are not VMFS; otherwise the VMFS extent partitions.
     */
    public HostScsiDiskPartition[] getDatastoreExtents(Datastore datastore) {
        DatastoreInfo datastoreInfo = datastore.getInfo();
        if (!(datastoreInfo instanceof VmfsDatastoreInfo)) { // not a vmfs datastore
            return null;
        }
        VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) datastoreInfo;
        HostScsiDiskPartition [] datastoreExtents = vmfsInfo.getVmfs().getExtent();
        return datastoreExtents;
    }

    
	/**
	 * Lists the disk name of every VMFS extent on the host's datastores; a disk holding two
	 * extents appears twice, and non-VMFS datastores add nothing.
	 */
	public List<String> getHostDisksWithDatastore(HostSystem host) throws RemoteException, RuntimeFault  {
		List<String> usedDisks = new LinkedList<String>();
		Datastore[] datastores = host.getDatastores();
		if (datastores == null) {
			return usedDisks; 
		}
		for (Datastore datastore : datastores) {
			DatastoreInfo datastoreInfo = datastore.getInfo();
			if (datastoreInfo instanceof VmfsDatastoreInfo) {
				VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) datastoreInfo;
				HostScsiDiskPartition [] datastoreExtents = vmfsInfo.getVmfs().getExtent();
				if (datastoreExtents != null) {
					for (HostScsiDiskPartition hostScsiDiskPartition : datastoreExtents) {
						usedDisks.add(hostScsiDiskPartition.getDiskName());
					}
				}
			}
		}
		
		return usedDisks;
	}
	
	
	/**
	 * Finds the SCSI disk by exact canonical name in the host config and renames it by UUID, only
	 * when the new name differs from the current one. No match raises HostDiskNotFoundException.
	 */
	public void setDeviceDisplayName(HostSystem host, String deviceCanonicalName, String newName) throws RemoteException, HostDiskNotFoundException {
		HostScsiDisk disk = null;
		HostStorageSystem hostStorageSystem = host.getHostStorageSystem();
		ScsiLun[] hostLuns = host.getConfig().getStorageDevice().getScsiLun();
		
		if (hostLuns != null) {
			for (ScsiLun lun : hostLuns) {
				if (lun != null && lun instanceof HostScsiDisk && lun.getCanonicalName().equals(deviceCanonicalName)) {
					disk = (HostScsiDisk)lun;
					break; 
				}
			}
		}
		
		if (disk == null) {
			throw new HostDiskNotFoundException();
		}
		
		if (!newName.equals(disk.getDisplayName())) {
			hostStorageSystem.updateScsiLunDisplayName(disk.getUuid(), newName);
		}
		
	}


 /**
  * Registers one VM for power-on at host start with the given delay and order, sending back the
  * host's current defaults unchanged. The result says whether host-wide autostart was enabled in
  * the defaults read before the change, so true only when that flag was set.
  */
 public boolean enableVmAutoStartOnHost(HostSystem host, String vmId, int startDelay, int startOrder) throws RemoteException, RuntimeFault{
	 
	 HostAutoStartManager autoStartManager = host.getHostAutoStartManager();
	 AutoStartDefaults defaults = autoStartManager.getConfig().getDefaults();
	 HostAutoStartManagerConfig autoStartConfig =new HostAutoStartManagerConfig(); 
	 
	  
	 AutoStartPowerInfo[] powerInfo=new AutoStartPowerInfo[1];	 	
	 AutoStartPowerInfo vmPowerInfo = new AutoStartPowerInfo();
	 
	 ManagedObjectReference mor = new ManagedObjectReference();
	 mor.setType("VirtualMachine");
	 mor.setVal(vmId);

	 vmPowerInfo.setKey(mor);
	 vmPowerInfo.setStartAction("PowerOn");
	 vmPowerInfo.setStartDelay(startDelay);
	 vmPowerInfo.setStartOrder(startOrder);
	 vmPowerInfo.setStopAction("SystemDefault");
	 vmPowerInfo.setStopDelay(-1);
	 vmPowerInfo.setWaitForHeartbeat(AutoStartWaitHeartbeatSetting.systemDefault);
	 
	 powerInfo[0] = vmPowerInfo;
	 autoStartConfig.setPowerInfo(powerInfo);
	 autoStartConfig.setDefaults(defaults);
	 
	 
	 autoStartManager.reconfigureAutostart(autoStartConfig);
		
	 if (defaults != null && defaults.getEnabled() != null && defaults.getEnabled())
		 return true;
	 else
		 return false;
 }
 
 public HostAutoStartManagerConfig getHostAutoStartConfiguration(HostSystem host) throws RemoteException, RuntimeFault{
	 
	 HostAutoStartManager autoStartManager = host.getHostAutoStartManager();
	 HostAutoStartManagerConfig config = autoStartManager.getConfig();
	 
	 return config; 
 }


	/**
	 * Ends the session when one was opened; nothing happens when serviceInstance is null.
	 */
	public void logOut() {
		if(serviceInstance != null) {
			serviceInstance.getServerConnection().logout();
		}
	}


	/**
	 * Lowercases volumeId and returns the canonical name of the first LUN containing it, or null
	 * when none does.
	 */
	public String getHostLunFromScaleioVolume(HostSystem host, String volumeId) throws RemoteException, HostNotFoundException{
		String hostLun = null;
		
		ScsiLun[] luns = host.getHostStorageSystem().getStorageDeviceInfo().getScsiLun();
		
		
		if (luns != null) {
			for (ScsiLun lun : luns) {
				if (lun.getCanonicalName() != null && lun.getCanonicalName().contains(volumeId.toLowerCase())) {
					hostLun = lun.getCanonicalName();
					break; 
				}
			}
		}
		return hostLun; 
	}

}
