/*
 * Reads the virtual disks of the VM at a given IP through PluginVmwareService and indexes them by
 * the base name of each disk file. One pair of methods maps each name to the disk object ID, the
 * other to the disk's controller and unit pair. Each public method fetches the disk list and hands
 * it to a private overload of the same name that builds the map.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VmDevicesService {
	public static Map<String, String> getVmdkNameToDiskObjectIdMap(
			PluginVmwareService pluginVmwareService, String vmIp) throws PluginServiceException {
		Map<String, String> vmdkNameToUuidMap = null;
		List<VMVirtualDisk> vmDisks = pluginVmwareService.getVirtualMachineDisks(vmIp);
		// A null disk list becomes an empty one, so the caller gets an empty map.
		if ( vmDisks == null ) {
			vmDisks = new LinkedList<VMVirtualDisk>(); 
		}
		vmdkNameToUuidMap = getVmdkNameToDiskObjectIdMap(vmDisks);
		return vmdkNameToUuidMap;
	}

	private static Map<String, String> getVmdkNameToDiskObjectIdMap(
			List<VMVirtualDisk> vmDisks) {
		Map<String, String> vmdkNameToUuid = new HashMap<String, String>();
		for (VMVirtualDisk disk : vmDisks) {
			String fileName = disk.getFileName();
			// The key is the text between the last '/' and the last '.', so "vm1/vm1_2.vmdk" gives
			// "vm1_2". The file name must have a '.' after its last '/' or substring throws, and
			// disks that share a base name keep only the last one's value.
			vmdkNameToUuid.put(
					fileName.substring(fileName.lastIndexOf("/") + 1,
							fileName.lastIndexOf(".")), disk.getDiskObjectId());
		}
		return vmdkNameToUuid;
	}


	public static Map<String, AbstractMap.SimpleEntry<Integer, Integer>> getVmdkNameToControllerUnitMap(
			PluginVmwareService pluginVmwareService, String vmIp) throws PluginServiceException {
		List<VMVirtualDisk> vmDisks = pluginVmwareService.getVirtualMachineDisks(vmIp);
		Map<String, AbstractMap.SimpleEntry<Integer, Integer>> vmdkNameToControllerUnitMap = getVmdkNameToControllerUnitMap(vmDisks);


		return vmdkNameToControllerUnitMap;
	}

	private static Map<String, AbstractMap.SimpleEntry<Integer, Integer>> getVmdkNameToControllerUnitMap(
			List<VMVirtualDisk> vmDisks) {
		Map<String, AbstractMap.SimpleEntry<Integer, Integer>> vmdkNameToControllerUnitMap = new HashMap<String, AbstractMap.SimpleEntry<Integer, Integer>>();
		for (VMVirtualDisk disk : vmDisks) {
			String fileName = disk.getFileName();

			// The entry's key is the controller and its value the unit, and the map key follows
			// the same base-name rule as the disk ID map.
			vmdkNameToControllerUnitMap.put(
					fileName.substring(fileName.lastIndexOf("/") + 1,
							fileName.lastIndexOf(".")),
							new AbstractMap.SimpleEntry(disk.getController(), disk.getUnit()));
		}

		return vmdkNameToControllerUnitMap;
	}

}
