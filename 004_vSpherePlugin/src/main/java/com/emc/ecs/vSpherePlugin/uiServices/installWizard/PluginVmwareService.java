/*
 * Wraps one connected vCenter session (a VMwareClient) around an IVMwareService, so install-wizard
 * code can run host, datastore, iSCSI, VM and device operations without handling the client
 * itself. Most public methods hand the stored client and their arguments to the matching
 * IVMwareService call. Many of them log the attempt and turn remote or lookup exceptions into a
 * PluginServiceException with an operation-specific ErrorCode; others declare the underlying
 * exceptions and let them pass unchanged. A constructor sets the client and disconnectSession
 * clears it, so calls made after disconnecting pass a null client. The parallelism limit and
 * timeout given at construction feed the bulk host and VM queries and size the thread pool that
 * gathers per-host annotations.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.CloneVmFromTemplateException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DatastoreAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DatastoreNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.DeleteVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostDiskNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.InsufficientDiskSpaceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NicNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoDatastoreCreateOptionsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoIScsiAdapterFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoIscsiTargetsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NotEnoughMemoryForVmException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.PortGroupNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.PowerOffVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.PowerOnVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.ReconfigureVirtualMachineException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.SshServiceNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.TaskException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VirtualMachineNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.VmdkAlreadyExistsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DistributedSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.RdmDeviceCreationSpec;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.TaskWrapper;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmNic;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkDeviceCreationSpec;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * There are three ways to build an instance: from credentials, from an already connected client,
 * or from a session cookie. Only the credentials constructor fills username, password and
 * vCenterUrl, and finalize relies on those fields to decide whether to log out.
 */
public class PluginVmwareService {

	/**
	 * getVmMorId uses this message when the lookup by IP returns null instead of throwing, so
	 * callers can tell that case apart from a remote failure.
	 */
	private static final String RETRIEVED_VM_IS_NULL = "Retrieved VM is null";

	/**
	 * Shared by all instances; every wrapped failure is logged here before it is rethrown.
	 */
	private static final EcsLogger _logger = ECSLogFactory.getLogger(PluginVmwareService.class);

	/**
	 * Backend that performs every remote operation; each delegating method passes it the client
	 * field below.
	 */
	private IVMwareService vmwareService;

	/**
	 * Only disconnectSession synchronizes on this lock, around the clearing of the credential
	 * fields and the client; the getters, setters and finalize read and write those fields without
	 * it.
	 */
	private Object dataLock = new Object();
	/**
	 * The credential fields are filled only by the credentials constructor or by the setters
	 * below. finalize treats non-empty username and password as the sign that this instance owns a
	 * session it should close.
	 */
	private String username;
	private String password;
	private String vCenterUrl;

	/**
	 * Session handle passed to every vmwareService call; it is null once disconnectSession has
	 * run.
	 */
	private VMwareClient client;

	/**
	 * Upper bound for the annotation thread pool in getHostToSvmAnnotationMap; also passed to
	 * getAllHosts() and getAllVMs().
	 */
	private int paralellizmLimit;
	/**
	 * Passed unchanged to both getAllHosts overloads; this class uses it nowhere else.
	 */
	private int vmwareTimeoutInMinutes;

	/**
	 * Marker text that each VmAnnotationChecker passes to getEsxSvmAnnotation when scanning a
	 * host's VM annotations.
	 */
	public static final String ANNOTATION_SVM = "ScaleIO VM:";

	/**
	 * Connects with the given credentials. All fields are assigned before validation, but a
	 * missing value throws CANNOT_CONNECT_TO_VCENTER_NO_CREDS before any network call is made.
	 */
	public PluginVmwareService(IVMwareService vmwareService, String vCenterUrl, String username, String password, int paralellizmLimit, int vmwareTimeoutInMinutes) throws PluginServiceException {
		this.vmwareService = vmwareService;
		this.vCenterUrl = vCenterUrl;
		this.username = username;
		this.password = password;

		this.paralellizmLimit = paralellizmLimit;
		this.vmwareTimeoutInMinutes = vmwareTimeoutInMinutes;

		// Only null is rejected here; empty strings pass and reach connect, and finalize later
		// refuses to log out such an instance because it requires non-empty credentials.
		if (username == null || password == null || vCenterUrl == null) {
			throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_VCENTER_NO_CREDS);
		}

		try {
			_logger.debug(String.format("Connecting to vCenter %s with username %s", vCenterUrl, username));
			// The returned client becomes the shared session handle for every later call on this
			// instance.
			this.client = vmwareService.connect(vCenterUrl, username, password);
			_logger.debug(String.format("Successfully connected to vCenter %s with username %s", vCenterUrl, username));
		} catch (Exception e) {
			// Because the catch is for Exception, any failure, checked or unchecked, ends as
			// VMWARE_CANNOT_CONNECT_TO_VCENTER with the cause's localized message. The log shows
			// URL and username only.
			_logger.error(String.format("Failed to connect to vCenter %s with username %s", vCenterUrl, username), e);
			throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER, e.getLocalizedMessage());
		}
	}

	/**
	 * Adopts a client that is already connected and makes no remote call. Username, password and
	 * vCenterUrl stay null, so finalize never logs this client out; the caller that supplied it
	 * keeps responsibility for closing it.
	 */
	public PluginVmwareService(IVMwareService vmwareService, VMwareClient client, int paralellizmLimit, int vmwareTimeoutInMinutes) {
		super();
		this.vmwareService = vmwareService;
		this.client = client;
		this.paralellizmLimit = paralellizmLimit;
		this.vmwareTimeoutInMinutes = vmwareTimeoutInMinutes;
	}

	/**
	 * Reattaches to an existing vCenter session using a session cookie. Neither the URL nor any
	 * credentials are stored, so finalize skips logout and the log line in disconnectSession has
	 * no URL to show.
	 */
	public PluginVmwareService(IVMwareService vmwareService, String url, String cookie, int paralellizmLimit, int vmwareTimeoutInMinutes) throws PluginServiceException {
		_logger.debug(String.format("Connecting to vCenter %s with existing session cookie", url));
		this.vmwareService = vmwareService;
		this.paralellizmLimit = paralellizmLimit;
		this.vmwareTimeoutInMinutes = vmwareTimeoutInMinutes;
		try {
			// Only MalformedURLException and RemoteException are converted into
			// PluginServiceException below; any unchecked exception from connect reaches the
			// caller unchanged.
			this.client = vmwareService.connect(url, cookie);
			_logger.debug(String.format("Successfully connected to vCenter %s with existing session cookie", url));
		} catch (MalformedURLException e) {
			_logger.error(String.format("Failed to connect to vCenter %s with session cookie", url), e);
			throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER, e.getLocalizedMessage());
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to connect to vCenter %s with session cookie", url), e);
			throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER, e.getLocalizedMessage());
		}
	}

	// this method is being called to test the connection to the vCenter (Cheking login credentials)
	public static void tryConnection(IVMwareService vmwareService, String vCenterUrl, String username, String password) throws PluginServiceException {

		// c stays null if connect throws, so the finally block logs out only a session that
		// actually opened. A successful check therefore leaves no session behind.
		VMwareClient c = null;

		try {
			c = vmwareService.connect(vCenterUrl, username, password);
		} catch (MalformedURLException e) {
			// Both failure kinds map to the same code and drop the cause message; the stack trace
			// goes to standard error, not to _logger.
			e.printStackTrace();
			throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER);

		} finally {
			// Runs on success and on either failure, so the throwaway session from a successful
			// connect is always released before the method returns.
			if (c != null) {
				vmwareService.logOut(c);
			}
		}

	}

	/**
	 * Logs out first and clears state afterwards. The client must still be set when this runs;
	 * once a call has cleared it, client.logOut() would dereference null.
	 */
	public void disconnectSession() {
		client.logOut();

		_logger.debug("Disconnected from session with " + vCenterUrl);

		// Clearing username and password here also stops finalize from calling this method again,
		// since finalize requires both to be non-empty.
		synchronized (dataLock) {
			this.username = null;
			this.password = null;
			this.client = null;
			this.vCenterUrl = null;
		}
	}

	/**
	 * Collects the distinct hostnames from the attach tasks and asks the service which of the
	 * given files are orphan VMDKs on those hosts. For example, tasks on hosts a, a and b give the
	 * set {a, b}. On a RemoteException the failure is only logged and an empty list is returned,
	 * so callers cannot tell a failed query from no matches.
	 */
	public List<String> getAvailableVmdkFiles(List<String> files, List<AddExistingVmdkTask> attachVmdkTasks) {
		List<String> availableVmdks = new ArrayList<String>();
		try {
			_logger.debug(String.format("Perform vCenter query: getAvailableVmdks for %s", files));
			Set<String> hostsToLookForVmdksIn = new HashSet<String>();
			for (AddExistingVmdkTask task : attachVmdkTasks) {
				hostsToLookForVmdksIn.add(task.getHostname());
			}
			// A HashSet is used so that each host is passed once, however many tasks target it.
			availableVmdks = vmwareService.getOrphanVmdkFiles(client, files, hostsToLookForVmdksIn);
			_logger.debug(String.format("Received result for vCenter query for getAvailableVmdks: %s", availableVmdks));
		} catch (RemoteException e) {
			_logger.debug("Failed to retrieve getAvailableVmdk query from the vCenter");
			e.printStackTrace();
		}

		return availableVmdks;
	}

	/**
	 * Pure pass-through with no logging: every declared exception reaches the caller unchanged,
	 * and the caller must handle the clone failure cases itself.
	 */
	public void cloneVmFromTemplate(String templateId, String datastoreName, String hostName, String timezone, String hostname, String ipAddress1, String ipAddress2, String ipAddress3, String[] dnsList, String[] gatewaysList,
	        String subnetMask1,
	        String subnetMask2, String subnetMask3, String vmName, int memoryInMb,
	        boolean reserveAllMemory, int memoryReservation, int memoryLimit, boolean cpuShareHigh) throws RemoteException, CloneVmFromTemplateException,
	        DatastoreNotFoundException, VirtualMachineNotFoundException, VirtualMachineAlreadyExistsException, InsufficientDiskSpaceException {

		vmwareService.cloneVmFromTemplate(client, templateId, datastoreName, hostName, timezone, hostname, ipAddress1, ipAddress2, ipAddress3, dnsList, gatewaysList, subnetMask1,
		        subnetMask2, subnetMask3, vmName, memoryInMb,
		        reserveAllMemory, memoryReservation, memoryLimit, cpuShareHigh);
	}

	/**
	 * Looks the VM up by IP and returns its managed object id. Both a remote failure and a null
	 * lookup result become VMWARE_CANNOT_RETRIEVE_VM_MOR_ID, but with different detail texts.
	 */
	public String getVmMorId(String vmIp) throws PluginServiceException {
		_logger.debug("Retrieveing VM morId for the deployed vm: " + vmIp + "...");
		VM vm = null;
		try {
			vm = vmwareService.getVirtualMachineInfo(client, vmIp);
		} catch (RemoteException e) {
			_logger.error("Could not retrieve VM morID for ip " + vmIp);
			e.printStackTrace();
			// This is the only caller of formatErrorDetails, so only this error message is
			// flattened and capped at 100 characters.
			throw new PluginServiceException(formatErrorDetails(e.getMessage()), ErrorCode.VMWARE_CANNOT_RETRIEVE_VM_MOR_ID);
		}

		String morId = null;

		// A null VM means the lookup succeeded without a match; it is turned into an exception so
		// callers never receive a null id from this branch.
		if (vm != null) {
			morId = vm.getId();
			_logger.debug("The morId for " + vmIp + " is: " + morId);
		} else {
			throw new PluginServiceException(RETRIEVED_VM_IS_NULL, ErrorCode.VMWARE_CANNOT_RETRIEVE_VM_MOR_ID);
		}

		return morId;
	}

	/**
	 * Forwards the four lists unchanged to changeVMNicNetowrk. Each of the eight checked failures
	 * is caught on its own, logged with every input list, and rethrown under
	 * VMWARE_CANNOT_CONFIGURE_NETWORKS with the cause message.
	 */
	public void changeVMNetowrks(String vmId, List<Integer> adaptersList, List<String> portGroupList, List<String> dSwitchList, List<Boolean> connectedList)
	        throws PluginServiceException {
		try {
			vmwareService.changeVMNicNetowrk(client, vmId, adaptersList, portGroupList, dSwitchList, connectedList);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to configure networks for %s. Adapters: %s, Port groups: %s, dSwitches: %s, Connected: %s", vmId, adaptersList, portGroupList, dSwitchList, connectedList), e
			        );
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_CONFIGURE_NETWORKS);
		} catch (VirtualMachineNotFoundException e) {
			_logger.error(String.format("Failed to configure networks for %s. Adapters: %s, Port groups: %s, dSwitches: %s, Connected: %s", vmId, adaptersList, portGroupList, dSwitchList, connectedList), e
			        );
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_CONFIGURE_NETWORKS);
		} catch (ReconfigureVirtualMachineException e) {
			_logger.error(String.format("Failed to configure networks for %s. Adapters: %s, Port groups: %s, dSwitches: %s, Connected: %s", vmId, adaptersList, portGroupList, dSwitchList, connectedList), e
			        );
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_CONFIGURE_NETWORKS);
		} catch (InterruptedException e) {
			_logger.error(String.format("Failed to configure networks for %s. Adapters: %s, Port groups: %s, dSwitches: %s, Connected: %s", vmId, adaptersList, portGroupList, dSwitchList, connectedList), e
			        );
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_CONFIGURE_NETWORKS);
		} catch (NicNotFoundException e) {
			_logger.error(String.format("Failed to configure networks for %s. Adapters: %s, Port groups: %s, dSwitches: %s, Connected: %s", vmId, adaptersList, portGroupList, dSwitchList, connectedList), e
			        );
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_CONFIGURE_NETWORKS);
		} catch (VmdkAlreadyExistsException e) {
			_logger.error(String.format("Failed to configure networks for %s. Adapters: %s, Port groups: %s, dSwitches: %s, Connected: %s", vmId, adaptersList, portGroupList, dSwitchList, connectedList), e
			        );
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_CONFIGURE_NETWORKS);
		} catch (InsufficientDiskSpaceException e) {
			_logger.error(String.format("Failed to configure networks for %s. Adapters: %s, Port groups: %s, dSwitches: %s, Connected: %s", vmId, adaptersList, portGroupList, dSwitchList, connectedList), e
			        );
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_CONFIGURE_NETWORKS);
		} catch (PortGroupNotFoundException e) {
			_logger.error(String.format("Failed to configure networks for %s. Adapters: %s, Port groups: %s, dSwitches: %s, Connected: %s", vmId, adaptersList, portGroupList, dSwitchList, connectedList), e
			        );
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_CONFIGURE_NETWORKS);
		}
	}

	/**
	 * Writes the annotation text on the VM through a reconfigure call. Every checked failure,
	 * including an interruption, becomes VMWARE_FAILED_TO_SET_VM_ANNOTATION with the cause
	 * message.
	 */
	public void setVmAnnotation(String vmId, String annotation) throws PluginServiceException {
		try {
			_logger.debug(String.format("Start setting VM annotation %s on vm %s", annotation, vmId));
			vmwareService.setVmAnnotation(client, vmId, annotation);
			_logger.debug(String.format("Successfully set VM annotation %s on vm %s", annotation, vmId));
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to set vm annotation %s on vm %s", annotation, vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_SET_VM_ANNOTATION);
		} catch (VirtualMachineNotFoundException e) {
			_logger.error(String.format("Failed to set vm annotation %s on vm %s", annotation, vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_SET_VM_ANNOTATION);
		} catch (VmdkAlreadyExistsException e) {
			_logger.error(String.format("Failed to set vm annotation %s on vm %s", annotation, vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_SET_VM_ANNOTATION);
		} catch (ReconfigureVirtualMachineException e) {
			_logger.error(String.format("Failed to set vm annotation %s on vm %s", annotation, vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_SET_VM_ANNOTATION);
		} catch (InsufficientDiskSpaceException e) {
			_logger.error(String.format("Failed to set vm annotation %s on vm %s", annotation, vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_SET_VM_ANNOTATION);
		} catch (InterruptedException e) {
			// An interrupt is reported here like any other failure; the thread's interrupt flag is
			// not set again.
			_logger.error(String.format("Failed to set vm annotation %s on vm %s", annotation, vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_SET_VM_ANNOTATION);
		}

	}

	/**
	 * Turns the message into a single-line string of at most 100 characters; null is returned as
	 * null. For example, a 150-character message with one "\n" becomes the first 100 characters,
	 * with that newline replaced by a space if it fell inside them. Only "\n" is replaced, so "\r"
	 * characters stay.
	 */
	private String formatErrorDetails(String error) {
		String errorDetails = error;
		if (errorDetails != null) {
			errorDetails = errorDetails.replace("\n", " ");
			// The length check keeps substring inside its bounds: a 40-character message stays 40
			// characters long, and a 250-character one is cut to 100.
			errorDetails = errorDetails.substring(0, errorDetails.length() > 100 ? 100 : errorDetails.length());
		}
		return errorDetails;
	}

	/**
	 * Pass-through; host, disk, option and duplicate-name failures all reach the caller as their
	 * own exception types.
	 */
	public void createDatastore(String hostName, String datastoreName, String deviceId) throws RemoteException, HostNotFoundException, HostDiskNotFoundException, NoDatastoreCreateOptionsException,
	        DatastoreAlreadyExistsException {
		vmwareService.createDatastore(client, hostName, datastoreName, deviceId);
	}

	/**
	 * Unlike the two-argument overload below, a missing host here is reported under the general
	 * host-data code rather than VMWARE_HOST_NOT_FOUND.
	 */
	public ESX getHostData(String hostName) throws PluginServiceException {
		try {
			return vmwareService.getHostData(client, hostName);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get host data for %s", hostName), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to get host data for %s", hostName), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER);
		}
	}

	/**
	 * Reports a missing host as VMWARE_HOST_NOT_FOUND, so callers can tell it apart from a remote
	 * failure. fullData is passed through without being interpreted here.
	 */
	public ESX getHostData(String hostname, boolean fullData) throws PluginServiceException {
		try {
			return vmwareService.getHostData(client, hostname, fullData);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get host data for %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to get host data for %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_HOST_NOT_FOUND);
		}
	}

	/**
	 * Blocking variant: it returns only after the service call finishes, and all device,
	 * disk-space and reconfigure failures reach the caller unchanged.
	 */
	public void addDevices(String vmId, List<RdmDeviceCreationSpec> rdmDevices, List<VmdkDeviceCreationSpec> vmdkDevices) throws RemoteException, InterruptedException, VmdkAlreadyExistsException,
	        DatastoreNotFoundException, InvalidPropertiesFormatException, VirtualMachineNotFoundException, ReconfigureVirtualMachineException, InsufficientDiskSpaceException {
		vmwareService.addDevices(client, vmId, rdmDevices, vmdkDevices);
	}

	/**
	 * Returns a TaskWrapper instead of waiting; callers can poll its progress with getTaskStatus.
	 */
	public TaskWrapper addDevicesAsync(String vmId, List<RdmDeviceCreationSpec> rdmDevices, List<VmdkDeviceCreationSpec> vmdkDevices) throws RemoteException, InterruptedException, VmdkAlreadyExistsException,
	        DatastoreNotFoundException, InvalidPropertiesFormatException, VirtualMachineNotFoundException, ReconfigureVirtualMachineException, InsufficientDiskSpaceException {
		return vmwareService.addDevicesAsync(client, vmId, rdmDevices, vmdkDevices);
	}

	/**
	 * Logs every parameter before the call, so a failed attach can be traced to its bus and unit.
	 * Exceptions are not wrapped.
	 */
	public void addRdmDevice(String datastoreName, String vmdkFileName, String vmId, int busNumber, int unit, String deviceName) throws RemoteException, InvalidPropertiesFormatException,
	        ReconfigureVirtualMachineException, InterruptedException, VirtualMachineNotFoundException, VmdkAlreadyExistsException, InsufficientDiskSpaceException {

		_logger.debug(String.format("Call addRdmDevice with following parameters: datastore name: %s, vmdkFileName: %s, vmId: %s, busNumber: %d, unit: %d, deviceName: %s", datastoreName, vmdkFileName, vmId,
		        busNumber, unit, deviceName));

		vmwareService.addRdmDevice(client, datastoreName, vmdkFileName, vmId, busNumber, unit, deviceName);

		_logger.debug(String.format("Rreturned from addRdmDevice() call for device %s", deviceName));

	}

	/**
	 * Pass-through that renames a host storage device; a missing host or disk reaches the caller
	 * as its own exception.
	 */
	public void setHostDeviceDisplayName(String hostName, String deviceName, String newName) throws RemoteException, HostNotFoundException, HostDiskNotFoundException {
		vmwareService.setHostDeviceDisplayName(client, hostName, deviceName, newName);
	}

	/**
	 * The lookup result is returned as it is; getVmMorId checks the same call for null, so callers
	 * should also expect a null VM here.
	 */
	public VM getVirtualMachineInfo(String vmIp) throws PluginServiceException {
		try {
			return vmwareService.getVirtualMachineInfo(client, vmIp);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get VM info for VM %s", vmIp), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_RETRIEVE_VM_INFO);
		}
	}

	/**
	 * Same lookup as getVirtualMachineInfo, but a RemoteException is logged and turned into null.
	 * A null result can therefore mean either no match or a failed query. Unchecked exceptions
	 * still propagate.
	 */
	public VM getVmByIpNoException(String vmIp) {
		try {
			_logger.debug(String.format("Get VM info for %s", vmIp));
			VM retVal = vmwareService.getVirtualMachineInfo(client, vmIp);
			_logger.debug(String.format("Finished getting VM info for %s", vmIp));
			return retVal;
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get VM info for VM %s", vmIp), e);
			return null;
		}
	}

	/**
	 * Removes the listed targets from the host's iSCSI adapter. A missing host, a missing adapter
	 * and an absent target all become VMWARE_FAILED_TO_DELETE_ISCSI_TARGET.
	 */
	public void removeIscsiTargets(String hostName, List<String> targets) throws PluginServiceException {
		try {
			_logger.debug(String.format("Removing the following iSCSI targets from ESX %s: %s", hostName, targets));
			vmwareService.removeIscsiTargets(client, hostName, targets);
			_logger.debug(String.format("Successfully removed the following iSCSI targets from ESX %s: %s", hostName, targets));
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to remove the following iSCSI targets from ESX %s: %s", hostName, targets), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_ISCSI_TARGET);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to remove the following iSCSI targets from ESX %s: %s", hostName, targets), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_ISCSI_TARGET);
		} catch (NoIScsiAdapterFoundException e) {
			_logger.error(String.format("Failed to remove the following iSCSI targets from ESX %s: %s", hostName, targets), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_ISCSI_TARGET);
		} catch (NoIscsiTargetsException e) {
			_logger.error(String.format("Failed to remove the following iSCSI targets from ESX %s: %s", hostName, targets), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_ISCSI_TARGET);
		}
	}

	/**
	 * Pass-through; the port is forwarded as given.
	 */
	public void addIscsiTarget(String hostName, String serverIp, int port) throws RemoteException, HostNotFoundException, NoIScsiAdapterFoundException {
		vmwareService.addIscsiTarget(client, hostName, serverIp, port);
	}

	/**
	 * Deletes by managed object id when one is known, and otherwise falls back to a lookup by
	 * name. The log text names whichever identifier was used. Both branches map the same four
	 * failures to VMWARE_FAILED_TO_DELETE_VM.
	 */
	public void deleteVm(String vmId, boolean powerOff, String vmName) throws PluginServiceException {

		if (vmId == null)// no id known, delete by name
		{
			try {
				// vmName is required on this branch, because it is the only identifier the service
				// gets.
				vmwareService.deleteVmByName(client, vmName);
			} catch (RemoteException e) {
				_logger.error(String.format("Failed to delete vm %s", vmName), e);
				throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_VM);
			} catch (DeleteVirtualMachineException e) {
				_logger.error(String.format("Failed to delete vm %s", vmName), e);
				throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_VM);
			} catch (VirtualMachineNotFoundException e) {
				_logger.error(String.format("Failed to delete vm %s", vmName), e);
				throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_VM);
			} catch (PowerOffVirtualMachineException e) {
				_logger.error(String.format("Failed to delete vm %s", vmName), e);
				throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_VM);
			}
		} else {
			try {
				vmwareService.deleteVm(client, vmId);
			} catch (RemoteException e) {
				_logger.error(String.format("Failed to delete vm %s", vmId), e);
				throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_VM);
			} catch (DeleteVirtualMachineException e) {
				_logger.error(String.format("Failed to delete vm %s", vmId), e);
				throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_VM);
			} catch (VirtualMachineNotFoundException e) {
				_logger.error(String.format("Failed to delete vm %s", vmId), e);
				throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_VM);
			} catch (PowerOffVirtualMachineException e) {
				_logger.error(String.format("Failed to delete vm %s", vmId), e);
				throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_VM);
			}

		}

	}

	/**
	 * Removes the named datastore from the given host; a remote failure, a missing host and a
	 * missing datastore all become VMWARE_FAILED_TO_DELETE_DS.
	 */
	public void removeDatastore(String hostName, String datastoreName) throws PluginServiceException {
		try {
			_logger.debug(String.format("Strart deleting datastore %s on ESX %s", datastoreName, hostName));
			vmwareService.removeDatastore(client, hostName, datastoreName);
			_logger.debug(String.format("Successfully deleted datastore %s on host %s", datastoreName, hostName));
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to delete datastore %s on host %s", datastoreName, hostName), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_DS);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to delete datastore %s on host %s", datastoreName, hostName), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_DS);
		} catch (DatastoreNotFoundException e) {
			_logger.error(String.format("Failed to delete datastore %s on host %s", datastoreName, hostName), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DELETE_DS);
		}
	}

	/**
	 * Pass-through; not-found and remote failures are not wrapped.
	 */
	public void rebootVm(String vmId) throws VirtualMachineNotFoundException, RemoteException {
		vmwareService.rebootVm(client, vmId);
	}

	/**
	 * Returns the VMkernel NICs bound to the host's iSCSI adapter. This method uses the
	 * constructor that takes (ErrorCode, message), while most others in this class pass (message,
	 * ErrorCode).
	 */
	public List<VirtualNic> getIScsiAdapterVMKernelNics(String hostName) throws PluginServiceException {
		try {
			return vmwareService.getIScsiAdapterVMKernelNics(client, hostName);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get VM kernel list for iSCSI adapter of %s", hostName), e);
			throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_GET_VM_KERNELS_FOR_ISCSI_ADAPTER, e.getMessage());
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to get VM kernel list for iSCSI adapter of %s", hostName), e);
			throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_GET_VM_KERNELS_FOR_ISCSI_ADAPTER, e.getMessage());
		} catch (NoIScsiAdapterFoundException e) {
			_logger.error(String.format("Failed to get VM kernel list for iSCSI adapter of %s", hostName), e);
			throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_GET_VM_KERNELS_FOR_ISCSI_ADAPTER, e.getMessage());
		}
	}

	/**
	 * Calls configureIScsiDevice on the host; failures become
	 * VMWARE_FAILED_TO_CREATE_ISCSI_ADAPTER.
	 */
	public void createIscsiAdapter(String hostName) throws PluginServiceException {
		try {
			vmwareService.configureIScsiDevice(client, hostName);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to create iSCSI software adapter for %s", hostName), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_CREATE_ISCSI_ADAPTER);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to create iSCSI software adapter for %s", hostName), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_CREATE_ISCSI_ADAPTER);
		}
	}

	/**
	 * Pass-through that starts the VM on the given host; a memory shortage reaches the caller as
	 * NotEnoughMemoryForVmException.
	 */
	public void powerOnVm(String vmId, String hostName) throws PowerOnVirtualMachineException, HostNotFoundException, VirtualMachineNotFoundException, RemoteException, NotEnoughMemoryForVmException {
		vmwareService.powerOnVm(client, vmId, hostName);
	}

	/**
	 * Returns the power state as the service reports it, as a string; no mapping is done here.
	 */
	public String getVmPowerState(String vmId) throws VirtualMachineNotFoundException, RemoteException {
		return vmwareService.getVmPowerState(client, vmId);
	}

	/**
	 * All three failures become VMWARE_FAILED_TO_DETECT_WHETHER_SSH_ENABLED_ON_ESX with no cause
	 * message; the detail is only in the log.
	 */
	public boolean isSshEnabled(String hostname) throws PluginServiceException {
		try {
			return vmwareService.isSshEnabled(client, hostname);
		} catch (RemoteException e) {
			_logger.error(String.format("Could not detect whether SSH service is enabled on %s", hostname), e);
			throw new PluginServiceException(ErrorCode.VMWARE_FAILED_TO_DETECT_WHETHER_SSH_ENABLED_ON_ESX);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Could not detect whether SSH service is enabled on %s", hostname), e);
			throw new PluginServiceException(ErrorCode.VMWARE_FAILED_TO_DETECT_WHETHER_SSH_ENABLED_ON_ESX);
		} catch (SshServiceNotFoundException e) {
			_logger.error(String.format("Could not detect whether SSH service is enabled on %s", hostname), e);
			throw new PluginServiceException(ErrorCode.VMWARE_FAILED_TO_DETECT_WHETHER_SSH_ENABLED_ON_ESX);
		}
	}

	/**
	 * Turns on the host's SSH service; remote and missing-host failures share
	 * VMWARE_FAILED_TO_ENABLE_SSH.
	 */
	public void enableSsh(String hostname) throws PluginServiceException {
		try {
			vmwareService.enableSsh(client, hostname);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to enable SSH on %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_ENABLE_SSH);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to enable SSH on %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_ENABLE_SSH);
		}
	}

	/**
	 * Counterpart of enableSsh, with its own error code VMWARE_FAILED_TO_DISABLE_SSH.
	 */
	public void disableSsh(String hostname) throws PluginServiceException {
		try {
			vmwareService.disableSsh(client, hostname);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to disable SSH on %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DISABLE_SSH);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to disable SSH on %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DISABLE_SSH);
		}
	}

	/**
	 * Builds a map from host name to the matching VM annotation by running one VmAnnotationChecker
	 * per host in parallel. The checkers call the pluginVmwareService argument, not this instance,
	 * so the argument must hold a live client. A host whose lookup failed or found nothing maps to
	 * null. A checker that throws anything other than PluginServiceException leaves its host out
	 * of the map. If names repeat, the entry later in hostsList wins.
	 */
	public Map<String, String> getHostToSvmAnnotationMap(List<ESX> hostsList, PluginVmwareService pluginVmwareService) throws PluginServiceException {
		Map<String, String> retMap = new HashMap<>();

		List<Callable<AbstractMap.SimpleEntry<String, String>>> callables = new ArrayList<Callable<AbstractMap.SimpleEntry<String, String>>>();
		for (ESX esx : hostsList) {
			callables.add(new VmAnnotationChecker(esx.getName(), pluginVmwareService));
		}

		// The pool has min(host count, paralellizmLimit) threads, but at least one. For example,
		// 10 hosts with a limit of 4 give 4 threads; 3 hosts with a limit of 8 give 3; an empty
		// host list or a limit of 0 or less gives 1.
		ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, callables.size() < paralellizmLimit ? callables.size() : paralellizmLimit));
		try {
			// invokeAll blocks until every checker has finished and returns the futures in the
			// same order as the callables. If the thread is interrupted, unfinished checkers are
			// cancelled, the interrupt status is restored and the call fails.
			List<Future<AbstractMap.SimpleEntry<String, String>>> futureResults = executor.invokeAll(callables);
			// Futures are read in host-list order; invokeAll has already waited, so get() does not
			// block here.
			for (Future<AbstractMap.SimpleEntry<String, String>> futureResult : futureResults) {
				try {
					AbstractMap.SimpleEntry<String, String> entry = futureResult.get();
					retMap.put(entry.getKey(), entry.getValue());
				} catch (ExecutionException e) {
					// The failing host is simply missing from the result rather than mapped to
					// null, and the other hosts' entries are still collected.
					_logger.error("Failed getting future result for VmAnnotationChecker", e);
				}
			}

		} catch (InterruptedException e) {
			_logger.error("Failed running invokeAll on VmAnnotationCheckers", e);
			// Sets the interrupt flag again before converting the interruption, so code further up
			// the call stack can still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_VMS_ANNOTATION);
		} finally {
			// Runs on both paths so the pool's threads end; the work is already finished or
			// cancelled by invokeAll, so shutdown does not cut any checker short.
			executor.shutdown();
		}

		return retMap;
	}

	/**
	 * Polls a task such as the one addDevicesAsync returns, and gives back the progress value from
	 * getTaskProgress.
	 */
	public int getTaskStatus(TaskWrapper task) throws RemoteException, TaskException {
		return vmwareService.getTaskProgress(client, task);
	}

	/**
	 * Pass-through; a missing host or datastore reaches the caller as its own exception.
	 */
	public DataStore getDatastore(String hostname, String dsName) throws DatastoreNotFoundException, RemoteException, HostNotFoundException {
		return vmwareService.getDatastore(client, hostname, dsName);
	}

	/**
	 * One lookup per host, run on the executor in getHostToSvmAnnotationMap. It pairs the host
	 * name with whatever annotation getEsxSvmAnnotation returns for ANNOTATION_SVM.
	 */
	private class VmAnnotationChecker implements Callable<AbstractMap.SimpleEntry<String, String>> {

		private String hostname;
		/**
		 * This can be an instance other than the enclosing one; the lookup goes through this
		 * reference.
		 */
		private PluginVmwareService pluginVmwareService;

		public VmAnnotationChecker(String hostname, PluginVmwareService pluginVmwareService) {
			this.hostname = hostname;
			this.pluginVmwareService = pluginVmwareService;
		}

		/**
		 * Returns the annotation, or null, for the host. Only PluginServiceException is absorbed;
		 * anything else escapes into the Future and is logged by the collecting loop.
		 */
		@Override
		public AbstractMap.SimpleEntry<String, String> call() throws Exception {
			String annotation = null;
			try {
				annotation = pluginVmwareService.getEsxSvmAnnotation(hostname, ANNOTATION_SVM);
			} catch (PluginServiceException e) {
				// Null stands for both a failed lookup and a host with no annotated VM, so a
				// single host's failure does not abort the whole map.
				annotation = null;
			}
			return new AbstractMap.SimpleEntry<String, String>(hostname, annotation);
		}
	}

	/**
	 * Hands paralellizmLimit and the timeout to the service, which fetches all hosts; only a
	 * RemoteException is converted, under VMWARE_CANNOT_RETRIEVE_ALL_HOSTS.
	 */
	public List<ESX> getAllHosts() throws PluginServiceException {
		try {
			_logger.debug("Start getting all hosts in vCenter");
			List<ESX> retList = vmwareService.getAllHosts(client, paralellizmLimit, vmwareTimeoutInMinutes);
			_logger.debug("Finished getting all hosts in vCenter");
			return retList;
		} catch (RemoteException e) {
			_logger.error("Failed retrieveing all hosts in the vCenter", e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_RETRIEVE_ALL_HOSTS);
		}
	}

	/**
	 * Uses the caller's executor instead of a thread count. The executor is not shut down here, so
	 * its lifetime stays with the caller.
	 */
	public List<ESX> getAllHosts(ExecutorService executor, boolean withAdapters) throws PluginServiceException {
		try {
			_logger.debug("Start getting all hosts in vCenter");
			List<ESX> retList = vmwareService.getAllHosts(client, executor, withAdapters, vmwareTimeoutInMinutes);
			_logger.debug("Finished getting all hosts in vCenter");
			return retList;
		} catch (RemoteException e) {
			_logger.error("Failed retrieveing all hosts in the vCenter", e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_RETRIEVE_ALL_HOSTS);
		}
	}

	/**
	 * Returns the host's virtual NICs; remote and missing-host failures become
	 * VMWARE_FAILED_TO_GET_HOST_VIRTUAL_NICS.
	 */
	public List<VirtualNic> getHostVirtualNics(String hostname) throws PluginServiceException {
		try {
			return vmwareService.getHostVirtualNics(client, hostname);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get host virtual nics for %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_HOST_VIRTUAL_NICS);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to get host virtual nics for %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_HOST_VIRTUAL_NICS);
		}
	}

	/**
	 * Returns the configured iSCSI targets for the host as a set; a missing host and a remote
	 * failure share one error code.
	 */
	public Set<String> getHostIscsiTargets(String hostname) throws PluginServiceException {
		try {
			return vmwareService.getHostIScsiTargets(client, hostname);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get HostIscsiTargets for %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_ISCSI_TARGETS_FOR_HOST);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to get HostIscsiTargets for %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_ISCSI_TARGETS_FOR_HOST);
		}
	}

	/**
	 * Lists the VM's network adapters; a missing VM and a remote failure both become
	 * VMWARE_FAILED_TO_GET_VIRTUAL_NICS_FOR_VM.
	 */
	public List<VmNic> getVmNics(String vmId) throws PluginServiceException {
		try {
			return vmwareService.getVmNics(client, vmId);
		} catch (VirtualMachineNotFoundException e) {
			_logger.error(String.format("Failed to get virtual nics for VM %s", vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_VIRTUAL_NICS_FOR_VM);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get virtual nics for VM %s", vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_VIRTUAL_NICS_FOR_VM);
		}
	}

	/**
	 * Asks the service for a VM annotation on the host that matches textToContain. A null result
	 * is returned as a normal outcome and logged as no match. Only remote and missing-host
	 * failures become VMWARE_FAILED_TO_GET_VMS_ANNOTATION.
	 */
	public String getEsxSvmAnnotation(String hostname, String textToContain) throws PluginServiceException {
		try {
			_logger.debug(String.format("Start checking whether ESX has annotated SVM. ESX: %s, annotation to seek: %s", hostname, textToContain));
			String annotation = vmwareService.getEsxVmsAnnotation(client, hostname, textToContain);
			if (annotation == null) {
				_logger.debug(String.format("ESX %s does not contain any SVM with annotation %s.", hostname, textToContain));
			} else {
				_logger.debug(String.format("ESX %s has SVM annotated with %s", hostname, annotation));
			}
			return annotation;
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get VM annotations for ESX %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_VMS_ANNOTATION);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to get VM annotations for ESX %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_VMS_ANNOTATION);
		}
	}

	/**
	 * Fetches every VM in the vCenter, passing paralellizmLimit to the service; only a
	 * RemoteException is converted.
	 */
	public List<VM> getAllVMs() throws PluginServiceException {
		try {
			_logger.debug("Get all VMs in the vCenter");
			List<VM> retList = vmwareService.getAllVms(client, paralellizmLimit);
			_logger.debug("Successfully completed query for all the VMs in the vCenter");
			return retList;
		} catch (RemoteException e) {
			_logger.error("Faield to perform query for all the VMs in the vCenter", e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_ALL_VMS);
		}
	}

	/**
	 * Looks the VM up by IP, not by id, and logs the disk list it receives at info level.
	 */
	public List<VMVirtualDisk> getVirtualMachineDisks(String ip) throws PluginServiceException {
		try {
			_logger.info("Performing getVirtualMachineDisks for " + ip + "...");
			List<VMVirtualDisk> disks = vmwareService.getVirtualMachineDisks(client, ip);
			_logger.info(String.format("Received the following disks for vm %s: %s", ip, disks));
			return disks;
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get disks for VM %s", ip), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_VM_DISKS);
		}
	}

	/**
	 * Returns the service's map of integer keys to lists of free unit numbers as it is, after
	 * logging it.
	 */
	public Map<Integer, List<Integer>> getScsiControllersFreeUnits(String vmId) throws PluginServiceException {
		try {
			_logger.info(String.format("Start getting SCSI controllers free units for VM %s", vmId));
			Map<Integer, List<Integer>> retMap = vmwareService.getScsiControllersFreeUnits(client, vmId);
			_logger.info(String.format("Received SCSI controllers free units for VM %s: controllers map: %s", vmId, retMap));
			return retMap;
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get SCSI controllers free units for VM %s", vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_SCSI_CONTROLLERS_FREE_UNITS);
		} catch (VirtualMachineNotFoundException e) {
			_logger.error(String.format("Failed to get SCSI controllers free units for VM %s", vmId), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_GET_SCSI_CONTROLLERS_FREE_UNITS);
		}
	}

	/**
	 * Adds a controller on the given bus number; all six failures, including an interruption,
	 * become VMWARE_FAILED_TO_ADD_SCSI_CONTROLLER.
	 */
	public void addScsiController(String vmId, int busNumber) throws PluginServiceException {
		try {
			vmwareService.addScsiController(client, vmId, busNumber);
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to add SCSI controllers to VM %s on bus number %d", vmId, busNumber), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_ADD_SCSI_CONTROLLER);
		} catch (VirtualMachineNotFoundException e) {
			_logger.error(String.format("Failed to add SCSI controllers to VM %s on bus number %d", vmId, busNumber), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_ADD_SCSI_CONTROLLER);
		} catch (ReconfigureVirtualMachineException e) {
			_logger.error(String.format("Failed to add SCSI controllers to VM %s on bus number %d", vmId, busNumber), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_ADD_SCSI_CONTROLLER);
		} catch (InterruptedException e) {
			_logger.error(String.format("Failed to add SCSI controllers to VM %s on bus number %d", vmId, busNumber), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_ADD_SCSI_CONTROLLER);
		} catch (VmdkAlreadyExistsException e) {
			_logger.error(String.format("Failed to add SCSI controllers to VM %s on bus number %d", vmId, busNumber), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_ADD_SCSI_CONTROLLER);
		} catch (InsufficientDiskSpaceException e) {
			_logger.error(String.format("Failed to add SCSI controllers to VM %s on bus number %d", vmId, busNumber), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_ADD_SCSI_CONTROLLER);
		}

	}

	/**
	 * The lookup result is returned without a null check; only a RemoteException is converted.
	 */
	public VM getVmByName(String vmName) throws PluginServiceException {

		try {
			_logger.debug(String.format("Get VM by name: %s", vmName));
			VM retVal = vmwareService.getVmByName(client, vmName);
			_logger.debug(String.format("Retrieved VM with name %s", vmName));
			return retVal;
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to retrieve VM with name %s", vmName), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_RETRIEVE_VM_INFO);
		}

	}

	/**
	 * Passes the id list and the per-device deleteFiles flags to the service unchanged; every
	 * failure becomes VMWARE_FAILED_TO_REMOVE_DEVICES.
	 */
	public void removeDevices(String vmId, List<String> diskObjectIds, List<Boolean> deleteFiles) throws PluginServiceException {
		try {
			_logger.debug(String.format("Start removing the following devices from vm %s: %s", vmId, diskObjectIds));
			vmwareService.removeDevices(client, vmId, diskObjectIds, deleteFiles);
			_logger.debug(String.format("Successfully finished removing the following devices from vm %s: %s", vmId, diskObjectIds));
		} catch (RemoteException e) {
			_logger.error(String.format("Failed removing the following devices from vm %s: %s", vmId, diskObjectIds), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_REMOVE_DEVICES);
		} catch (ReconfigureVirtualMachineException e) {
			_logger.error(String.format("Failed removing the following devices from vm %s: %s", vmId, diskObjectIds), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_REMOVE_DEVICES);
		} catch (InterruptedException e) {
			_logger.error(String.format("Failed removing the following devices from vm %s: %s", vmId, diskObjectIds), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_REMOVE_DEVICES);
		} catch (VirtualMachineNotFoundException e) {
			_logger.error(String.format("Failed removing the following devices from vm %s: %s", vmId, diskObjectIds), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_REMOVE_DEVICES);
		} catch (VmdkAlreadyExistsException e) {
			_logger.error(String.format("Failed removing the following devices from vm %s: %s", vmId, diskObjectIds), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_REMOVE_DEVICES);
		} catch (InsufficientDiskSpaceException e) {
			_logger.error(String.format("Failed removing the following devices from vm %s: %s", vmId, diskObjectIds), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_REMOVE_DEVICES);
		}
	}
	
	/**
	 * Catches Exception, so every failure, unchecked ones included, becomes
	 * VMWARE_MEMORY_HOT_ADD_ERROR with the cause message.
	 */
	public void setVmMemory(String vmId, int memoryInMB) throws PluginServiceException{		
		try {
			vmwareService.setVmMemory(client, vmId, memoryInMB);
		} catch (Exception e) {
			_logger.error(String.format("Error when trying to set VM with id %s memory to %d", vmId, memoryInMB), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_MEMORY_HOT_ADD_ERROR);
		}	
	}

	/**
	 * Applies the host setting through the service; remote and missing-host failures share one
	 * error code.
	 */
	public void disableLunNumberComparison(String hostname) throws PluginServiceException {
		try {
			_logger.debug(String.format("Disable LUN number comparison on ESX %s", hostname));
			vmwareService.disableLunNumberComparison(client, hostname);
			_logger.debug(String.format("Successfully disabled LUN number comparison on ESX %s", hostname));
		} catch (RemoteException e) {
			_logger.error(String.format("failed to disable LUN number comparison on ESX %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DISABLE_LUN_NUMBER_COMPARISON);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("failed to disable LUN number comparison on ESX %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_DISABLE_LUN_NUMBER_COMPARISON);
		}
	}

	/**
	 * Triggers a rescan of all storage adapters on the host and logs it at info level; failures
	 * become VMWARE_FAILED_TO_RESCAN_STORAGE_ADAPTERS.
	 */
	public void rescanStorageAdapters(String hostname) throws PluginServiceException {
		try {
			_logger.info(String.format("Rescan all storage adapters for host %s", hostname));
			vmwareService.rescanStorageAdapters(client, hostname);
			_logger.info(String.format("Successfully rescanned all storage adapters for host %s", hostname));
		} catch (RemoteException e) {
			_logger.error(String.format("Faield to rescan storage adapters for esx %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_RESCAN_STORAGE_ADAPTERS);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Faield to rescan storage adapters for esx %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_FAILED_TO_RESCAN_STORAGE_ADAPTERS);
		}
	}

	/**
	 * Returns the host's shell timeout as the service reports it, with no unit conversion here.
	 */
	public long getESXiShellTimeOut(String hostname) throws PluginServiceException {
		_logger.info(String.format("Get ESXi shell timeout value for %s", hostname));
		try {
			long retVal = vmwareService.getESXiShellTimeOut(client, hostname);
			_logger.info(String.format("Received ESXi shell timeout value for %s: %s", hostname, retVal));
			return retVal;
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to get ESXi shell timeout value for %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_ESXI_SHELL_TIMEOUT_VALUE);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to get ESXi shell timeout value for %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_ESXI_SHELL_TIMEOUT_VALUE);
		}
	}

	/**
	 * Forwards newValue unchanged and logs the value both before and after the call.
	 */
	public void setESXiShellTimeOut(String hostname, long newValue) throws PluginServiceException {
		_logger.info(String.format("Set ESXi shell timeout value for %s, new value: %s", hostname, newValue));
		try {
			vmwareService.setESXiShellTimeOut(client, hostname, newValue);
			_logger.info(String.format("Successfully set ESXi shell timeout value for %s, new value: %s", hostname, newValue));

		} catch (RemoteException e) {
			_logger.error(String.format("Failed to set ESXi shell timeout value %s for %s", newValue, hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_SET_ESXI_SHELL_TIMEOUT_VALUE);
		} catch (HostNotFoundException e) {
			_logger.error(String.format("Failed to set ESXi shell timeout value %s for %s", newValue, hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_SET_ESXI_SHELL_TIMEOUT_VALUE);
		}
	}

	/**
	 * Fetches only the requested fields for the host. Only the service's unacceptable-fields
	 * rejection is converted, under the general host-data code.
	 */
	public ESX getEsxCustomFieldsByHostname(String hostname, VMwareService.EsxField[] fields) throws PluginServiceException {
		_logger.debug(String.format("Get ESX custom fields for %s", hostname));
		try {
			ESX esx = vmwareService.getEsxCustomFieldsByHostname(client, hostname, fields);
			_logger.debug("Received ESX data for " + hostname);
			return esx;
		} catch (VMwareService.UnacceptableFieldsException e) {
			_logger.error(String.format("Error getting custom ESX fields from %s", hostname), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER);
		}
	}

	/**
	 * Same as the hostname variant, but the host is located by IP.
	 */
	public ESX getEsxCustomFieldsByIp(String ip, VMwareService.EsxField[] fields) throws PluginServiceException {
		_logger.debug(String.format("Get ESX custom fields for %s", ip));
		try {
			ESX esx = vmwareService.getEsxCustomFieldsByIp(client, ip, fields);
			_logger.debug("Received ESX data for " + ip);
			return esx;
		} catch (VMwareService.UnacceptableFieldsException e) {
			_logger.error(String.format("Error getting custom ESX fields from %s", ip), e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER);
		}
	}

	/**
	 * Only a RemoteException is converted; the version string is returned as the service gives it.
	 */
	public String getHostVersionByIp(String ip) throws PluginServiceException {
		try {
			return vmwareService.getHostVersionByIp(client, ip);
		} catch (RemoteException e) {
			_logger.error("Failed getting host version for " + ip, e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER);
		}
	}

	/**
	 * Hostname counterpart of getHostVersionByIp, with the same error handling.
	 */
	public String getHostVersionByHostname(String hostname) throws PluginServiceException {
		try {
			return vmwareService.getHostVersionByHostname(client, hostname);
		} catch (RemoteException e) {
			_logger.error("Failed getting host version for " + hostname, e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER);
		}
	}

	/**
	 * Returns the vCenter's distributed switches and logs the list at info level; a
	 * RemoteException becomes VMWARE_CANNOT_GET_DSWITCHES.
	 */
	public List<DistributedSwitch> getDistributedSwitches() throws PluginServiceException {
		try {
			_logger.info("Get distributed switches from the vCenter");
			List<DistributedSwitch> dSwitches = vmwareService.getDistributedVSwitches(client);
			_logger.info(String.format("Received dSwitches: %s", dSwitches));
			return dSwitches;
		} catch (RemoteException e) {
			_logger.error("Failed to get dSwitches", e);
			throw new PluginServiceException(e.getMessage(), ErrorCode.VMWARE_CANNOT_GET_DSWITCHES);
		}
	}
	
	/**
	 * A false result from the service is treated as a disabled autostart manager and raised as
	 * VMWARE_CANNOT_SET_VM_AUTO_START without a cause message. The values 20 and 1 are passed
	 * through unexplained.
	 */
	public void enableVmAutoStartOnHost(String hostname, String vmId) throws PluginServiceException{
		try {
			_logger.info(String.format("enableVmAutoStartOnHost for host %s",hostname));
			if (!vmwareService.enableVmAutoStartOnHost(client, hostname, vmId, 20, 1)){
				_logger.error(String.format("Failed to enableVmAutoStartOnHost for host %s and vm with id %s. the autostart manager is disabled.", hostname, vmId));
				throw new PluginServiceException(ErrorCode.VMWARE_CANNOT_SET_VM_AUTO_START);	
			}
		} catch (RemoteException e) {
			_logger.error(String.format("Failed to enableVmAutoStartOnHost for host %s and vm with id %s", hostname, vmId),e);
			throw new PluginServiceException(e.getMessage(),ErrorCode.VMWARE_CANNOT_SET_VM_AUTO_START);
		} catch (HostNotFoundException e) {
			// This log line has no exception attached, so the stack of the missing-host failure is
			// not recorded.
			_logger.error(String.format("Can't find host %s for enableVmAutoStartOnHost", hostname));
			throw new PluginServiceException(e.getMessage(),ErrorCode.VMWARE_CANNOT_SET_VM_AUTO_START);	
		}
	}

	/**
	 * Logs out at garbage collection only when both credentials are non-empty. That means
	 * instances built from credentials, or given them through the setters. Because
	 * disconnectSession clears the credentials, an explicitly disconnected instance does not log
	 * out twice.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (this.username != null && this.password != null && this.username.length() > 0 && this.password.length() > 0) {
			disconnectSession();
		}
		super.finalize();
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Writes without dataLock. Giving a client-built or cookie-built instance non-empty
	 * credentials makes finalize log its session out.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Same effect on finalize as setUsername; both values must be non-empty.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getvCenterUrl() {
		return vCenterUrl;
	}

	/**
	 * Only used by the disconnect log message; changing it does not reconnect the client.
	 */
	public void setvCenterUrl(String vCenterUrl) {
		this.vCenterUrl = vCenterUrl;
	}

}
