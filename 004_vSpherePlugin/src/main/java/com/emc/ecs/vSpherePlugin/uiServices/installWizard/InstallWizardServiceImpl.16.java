package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VnicAlreadyBoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.ConfigureNetworkStatus;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.CreateHostNetworkError;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.HostNetworkConfiguration;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.NIC;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.PG;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.networking.VmKernel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class InstallWizardServiceImpl implements InstallWizardService {
	
	private static final EcsLogger log = ECSLogFactory.getLogger(InstallWizardServiceImpl.class);
	private final PersistenceService _persistenceService;
	private final IVMwareService _vmwareService;
	/**
	 * One static lock guards every read and write of configureNetworkStatus, both the per-host
	 * increments and the snapshot in getCreateNetworkStatus.
	 */
	private static Object configureNetworkStatusLock = new Object();
	private ConfigureNetworkStatus configureNetworkStatus = null;
	
	/**
	 * Thread to create host network
	 *
	 */
	private class NetworkCreator implements Callable<CommandResult> {
		private Map<String,String> esxToNicMap;
		private Map<String,String> esxToKernelIpMap;
		private Map<String,String> esxToKernelSubnetMask;
		private Map<String,HostNetworkConfiguration> networkConfigMap;
		
		private String host;
		
		private VMwareClient client;
		
		private String portGroupName;
		private int vlanId;
		
		private String vmKernelName;
				
		@Override
		public CommandResult call() throws Exception {
			
			// Starts as SUCCESS with the host as event data. Every failure path replaces both the
			// error code and the event data before returning.
			CommandResult result = new CommandResult(ErrorCode.SUCCESS, host);
			String logMsg = "";
			
			log(LogLevel.INFO, String.format("Start configuring network for host %s", host));
			
			// isInterrupted does not clear the flag, so once cancelled, every later check also
			// returns CANCELED_BY_A_USER. Objects already created on the host are left in place.
			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			boolean newSwitchCreated = false;
			
			String nic = esxToNicMap.get(host);
			
			HostNetworkConfiguration hostNetConfig = networkConfigMap.get(host);
						
			List<NIC> hostNics = hostNetConfig.getNics();

			NIC requiredNic = null;
			
			for(NIC hostNic: hostNics) {
				if(hostNic.getName().equals(nic)) {
					requiredNic = hostNic;
					break;
				}
			}
			
			// The NIC chosen for this host must appear in the host's discovered NIC list.
			// Otherwise no remote change is made.
			if(requiredNic == null) {
				
				result.setErrorCode(ErrorCode.VMWARE_NIC_NOT_FOUND);
				result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_NIC_NOT_FOUND.toString(), nic));
				return result;
			}
			
			String vSwitchName = "vSwitch_sio";
			if(requiredNic.getvSwitch() == null) {
				// Suffix the new vSwitch name with one more than the highest existing "vSwitch_sio" number
				Integer numToAppend = null;
				for(NIC hostNic : hostNics) {
					if(hostNic.getvSwitch() == null) {
						continue;
					}
					String name = hostNic.getvSwitch().getName();
					if(name.contains("vSwitch_sio")) {
						String num = name.substring("vSwitch_sio".length(), name.length());

						if(num.isEmpty()) {
							numToAppend = 1;
 						} else {
							Integer currNum = Integer.parseInt(num) + 1;
							if(numToAppend == null ||  currNum > numToAppend) {
								numToAppend = currNum;
							}
						}
					}
				}
				if(numToAppend != null) {
					
					vSwitchName += numToAppend;
				}
			}	else {
				// A NIC already on a switch keeps that switch, and no new one is created.
				vSwitchName = requiredNic.getvSwitch().getName();
			}
			
			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			// Create New VSwitch
			if(requiredNic.getvSwitch() == null) {
				logMsg = String.format("Host %s: STARTED creating vSwitch [Nic: %s, vSwitch: %s]", host, nic, vSwitchName);
				log(LogLevel.INFO, logMsg);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				try {
					_vmwareService.addVirtualSwitch(client, host, vSwitchName, nic, 128);
				} catch (Exception e) {
					logMsg = String.format("Host %s: FAILED creating vSwitch [Nic: %s, vSwitch: %s]. Error: %s", host, nic, vSwitchName, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg);

					result.setErrorCode(ErrorCode.VMWARE_CANNOT_CREATE_VSWITCH);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_CANNOT_CREATE_VSWITCH.toString(), e.getMessage()));
					return result;
				}
				logMsg = String.format("Host %s: SUCCEEDED to create vSwitch [Nic: %s, vSwitch: %s]", host, nic, vSwitchName);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				log(LogLevel.INFO, logMsg);
				newSwitchCreated = true;
			}
			else {
				InstallWizardServiceImpl.log(LogLevel.INFO, String.format("VSwitch %s already exists on nic %s (host %s) - an existing vSwitch will be used",
						vSwitchName, nic, host));
			}
			
			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			// Check if the port group already exists on the current vSwitch
			boolean createNewPortGroup = true;
			List<PG> hostPortGroups = new ArrayList<>();
			
			// An empty list here makes the VM kernel name check further down a no-op when the
			// switch is new.
			if (!newSwitchCreated) { // If vSwitch is new, it doesn't have any port groups
				hostPortGroups = requiredNic.getvSwitch().getPortGroups();
				
				// Check if the port group with the same name already exists on the current vSwtich
				boolean portGroupAlreadyExists = false;
				for(PG hostPG : hostPortGroups) {
					if(hostPG.getName().equals(portGroupName)) {
						portGroupAlreadyExists = true;
						
						// An existing port group is reused only if it is not of VMKernel type and has the same VLAN ID
						if(hostPG.isVmKernel() || hostPG.getVlanId() != vlanId) {
							log(LogLevel.ERROR, String.format("Port Group %s already exists on host %s, but its configurations are different than those provided by the user", 
									portGroupName, host));
							result.setErrorCode(ErrorCode.VMWARE_PORT_GROUP_WITH_DEFFERENT_CONFIGURATIONS_EXISTS);
							result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_PORT_GROUP_WITH_DEFFERENT_CONFIGURATIONS_EXISTS.toString(), null));
							return result;
						}
						
						break;
					}
				}
				
				if(portGroupAlreadyExists) {
					createNewPortGroup = false;
				}
			}
			
			// Create PortGroup (if needed)
			if(createNewPortGroup) {
				logMsg = String.format("Host %s: START creating port group [vSwitch: %s, Port Group: %s, Vlan Id: %s]", host, vSwitchName, portGroupName, vlanId);
				log(LogLevel.INFO, logMsg);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				try {
					_vmwareService.addPortGroup(client, host, portGroupName, vlanId, vSwitchName);
				} catch (Exception e) {
					logMsg = String.format("Host %s: FAILED creating port group [vSwitch: %s, Port Group: %s, Vlan Id: %s]. Error: %s", host, vSwitchName, portGroupName, vlanId, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg, e);
					
					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_CREATE_PORT_GROUP);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_CREATE_PORT_GROUP.toString(), e.getMessage()));
					return result;
				}
				logMsg = String.format("Host %s: SUCCEEDED to create port group [vSwitch: %s, Port Group: %s, Vlan Id: %s]", host, vSwitchName, portGroupName, vlanId);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				log(LogLevel.INFO, logMsg);
			}
			
			else {
				InstallWizardServiceImpl.log(LogLevel.INFO, String.format("The port group %s (vlanId: %d) already exists on vSwitch %s (host %s) - using existing port group", 
						portGroupName, vlanId, vSwitchName, host));
			}
			
			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			// Add VMKernel to Host
			String vmKernelIp = esxToKernelIpMap.get(host);
			String subnetMask = esxToKernelSubnetMask.get(host);
			
			boolean createNewVmKernel = true;
			String vmKernelDeviceName = null;
						
			if(!newSwitchCreated) {
				List<VmKernel> hostVmKernels = requiredNic.getvSwitch().getVmKernels();
				for(PG pg : hostPortGroups) {
					// A plain port group that already carries the VM kernel name would clash with
					// the kernel's own port group, so the host fails before any kernel is added.
					if (pg.getName().equals(vmKernelName) && !pg.isVmKernel()) {
						InstallWizardServiceImpl.log(LogLevel.INFO, String.format("Port group with name VM Kernel name provided by a user (%s) exists on host %s",
								vmKernelName, host));
						
						result.setErrorCode(ErrorCode.VMWARE_PORT_GROUP_WITH_DEFFERENT_CONFIGURATIONS_EXISTS);
						result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_PORT_GROUP_WITH_DEFFERENT_CONFIGURATIONS_EXISTS.toString(), null));
						return result;
					}
				}
				
				for(VmKernel vmKernel : hostVmKernels) {
					if(vmKernel.getVmKernelName().equals(vmKernelName)) {
						// An existing kernel is reused only when its VLAN, IP and subnet mask all
						// match. The IP and mask are compared as strings.
						if(vmKernel.getVlanId() != vlanId || !vmKernel.getIp().equals(vmKernelIp) || !vmKernel.getSubnetMask().equals(subnetMask)) {
							InstallWizardServiceImpl.log(LogLevel.ERROR, String.format("VM Kernel %s already exists on host %s, but its configuration is different from the provided by user", vmKernelName, host));
							
							result.setErrorCode(ErrorCode.VMWARE_VM_KERNEL_WITH_DEFFERENT_CONFIGURATIONS_EXISTS);
							result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_VM_KERNEL_WITH_DEFFERENT_CONFIGURATIONS_EXISTS.toString(), null));
							return result;
						}
						
						createNewVmKernel = false;
						vmKernelDeviceName = vmKernel.getDeviceName();
						break;
					}
				}
			}
			
			// A new kernel's device name is not returned by addVMKernel, so it is looked up from
			// the host's virtual NICs afterwards.
			if(createNewVmKernel) {
				logMsg = String.format("Host %s: START creating VMKernel [vSwitch: %s, VMKernel: %s, Vlan Id: %d, VMKernel IP: %s, Subnet Mask: %s]", host, vSwitchName, vmKernelName, vlanId, vmKernelIp, subnetMask);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				log(LogLevel.INFO, logMsg);
				try {
					_vmwareService.addVMKernel(client, host, vmKernelName, vlanId, vSwitchName, vmKernelIp, subnetMask);
				} catch (Exception e) {
					logMsg = String.format("Host %s: FAILED creating VMKernel [vSwitch: %s, VMKernel: %s, Vlan Id: %d, VMKernel IP: %s, Subnet Mask: %s]. Error: %s", host, vSwitchName, vmKernelName, vlanId, vmKernelIp, subnetMask, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg);
					e.printStackTrace();
					
					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_CREATE_VMKERNEL);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_CREATE_VMKERNEL.toString(), e.getMessage()));
					return result;
				}
				logMsg = String.format("Host %s: SUCCEEDED to create VMKernel [vSwitch: %s, VMKernel: %s, Vlan Id: %d, VMKernel IP: %s, Subnet Mask: %s]", host, vSwitchName, vmKernelName, vlanId, vmKernelIp, subnetMask);
				_persistenceService.writeToNetworkCreationLogStore(logMsg);
				log(LogLevel.INFO, logMsg);
				
				if (Thread.currentThread().isInterrupted()) {
					result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
					return result;
				}
				
				List<VirtualNic> newVirtualNics = _vmwareService.getHostVirtualNics(client, host);
				// There is no break, so if several virtual NICs use this port group name, the last
				// one wins.
				for(VirtualNic virtualNic : newVirtualNics) {
					if(virtualNic.getPortGroupName().equals(vmKernelName)) {
						vmKernelDeviceName = virtualNic.getDevice();
					}
				}
				
				// The device name is needed to bind the VMKernel to the iSCSI adapter below. A
				// kernel that was just created but is missing from the host's virtual NICs stops
				// the run here.
				if(vmKernelDeviceName == null) {
					log(LogLevel.ERROR, String.format("Failed to retrieve VM Kernel Device name for VM Kernel %s (host %s)", vmKernelName, host));
					
					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_RETRIEVE_VM_KERNEL_DEVICE_NAME);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_RETRIEVE_VM_KERNEL_DEVICE_NAME.toString(), null));
					return result;
				}
			}
			
			else {
				log(LogLevel.INFO, String.format("VM Kernel with required name (%s), VLAN ID (%d), IP (%s) and Subnet Mask (%s) already exists on host %s", 
						vmKernelName, vlanId, vmKernelIp, subnetMask, host));
			}

			if (Thread.currentThread().isInterrupted()) {
				result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
				return result;
			}
			
			// iSCSI setup runs only when the server config allows it. Without it,
			// vmKernelDeviceName is resolved but not used.
			if (_persistenceService.getServerConfig().isAllowSvmAndOlderVersions()){
				// enable iSCSI adapter
				try {
					logMsg = String.format("Host %s: START enabling iSCSI adapter", host);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
					_vmwareService.configureIScsiDevice(client, host);
					logMsg = String.format("Host %s: SUCCEEDED to enable iSCSI adapter", host);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
				} catch (Exception e) {
					logMsg = String.format("Host %s: FAILED to enable iSCSI adapter. Error: %s", host, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg);
					e.printStackTrace();

					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_ENABLE_SCSI_ADAPTER);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_ENABLE_SCSI_ADAPTER.toString(), e.getMessage()));
					return result;
				}

				if (Thread.currentThread().isInterrupted()) {
					result.setErrorCode(ErrorCode.CANCELED_BY_A_USER);
					return result;
				}

				// add VMKernel to binding list
				try {
					logMsg = String.format("Host %s: START adding VMKernel to iSCSI adapter [VMKernel: %s]", host, vmKernelName);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
					_vmwareService.addVMKernelNicToIScsiAdapter(client, host, vmKernelDeviceName);
					logMsg = String.format("Host %s: SUCCEEDED to add VMKernel to iSCSI adapter [VMKernel: %s]", host, vmKernelName);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
				}catch (VnicAlreadyBoundException e){
					logMsg = String.format("Host %s: VMKernel is already bound to iSCSI adapter [VMKernel: %s]", host, vmKernelName);
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.INFO, logMsg);
				}catch (Exception e) {
					logMsg = String.format("Host %s: FAILED to add VMKernel to iSCSI adapter [VMKernel: %s]. Error: %s", host, vmKernelName, e.getMessage());
					_persistenceService.writeToNetworkCreationLogStore(logMsg);
					log(LogLevel.ERROR, logMsg);
					e.printStackTrace();
					result.setErrorCode(ErrorCode.VMWARE_FAILED_TO_ADD_VM_KERNEL_TO_SCSI_ADAPTER);
					result.setEventData(new CreateHostNetworkError(host, ErrorCode.VMWARE_FAILED_TO_ADD_VM_KERNEL_TO_SCSI_ADAPTER.toString(), e.getMessage()));
					return result;
				}
			}
			
			// Only a host that gets through every step is counted. Error and cancellation returns
			// leave the count unchanged. configureNetworkStatus must be set before any
			// NetworkCreator runs, or this line throws NullPointerException.
			synchronized(configureNetworkStatusLock) {
				configureNetworkStatus.setCompletedHosts(configureNetworkStatus.getCompletedHosts() + 1);
			}
			
			return result;
		}
		
	}
	
	/**
	 * Returns a copy made under the lock, so callers never see the shared object change. Before
	 * any run it reports 0 of 0 hosts.
	 */
	@Override
	public CommandResult getCreateNetworkStatus() {
		CommandResult result = new CommandResult(ErrorCode.SUCCESS);
		ConfigureNetworkStatus status = null;
		synchronized(configureNetworkStatusLock) {
			if(configureNetworkStatus != null) {
				// A new object is built instead of handing out configureNetworkStatus, because
				// NetworkCreator threads keep incrementing the shared one.
				status = new ConfigureNetworkStatus(configureNetworkStatus.getCompletedHosts(), configureNetworkStatus.getTotalHosts());
			}
			else {
				status = new ConfigureNetworkStatus(0,0);
			}
		}
		
		result.setEventData(status);
		return result;
	}
	
	/**
	 * Logger log level
	 *
	 */
	public enum LogLevel{
		INFO, DEBUG, ERROR
	}
}
