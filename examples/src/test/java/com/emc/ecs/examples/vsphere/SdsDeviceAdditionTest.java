package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.deploymentStatusForHost.HostDeploymentStatus;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.SdsDeviceCmdService;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model.AddSdsDevicesCmdStatus;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * Adds the ESX host's disk to sds1 through the storage VM: as a VMDK on a datastore on the disk, or as an
 * RDM. Either becomes the VM's SCSI disk 0:1, /dev/sdb, where the vCenter stand-in can make it.
 */
class SdsDeviceAdditionTest extends PluginStandIns {
    private final SdsDeviceCmdService devices = bean("sdsDeviceCmdService", SdsDeviceCmdService.class);

    private CommandResult add(String sds1, DeviceObjPrxy disk) {
        return devices.addDevicesToScaleIO(cluster, sds1, List.of(disk), VCENTER, "DC0_H0", "127.0.0.1", "127.0.0.1", null, "user", "pass");
    }

    @Test
    void addDevicesToScaleIOWithItsStatusAndNoSecondStart() throws Exception {
        call("sdsDeviceCmdService", "checkCredentials", "127.0.0.1", "root", "admin");
        String sds1 = id("serverDataAdapter", "ecs:Server", "sds1");
        DeviceObjPrxy disk = new DeviceObjPrxy();
        disk.deviceName = "mpx.vmhba0:C0:T0:L0";
        disk.esxName = "DC0_H0";
        disk.storagePool = "pool1";
        disk.addToScaleIO = true;
        disk.freeCapacity = 32L << 30;
        // the storage VM's 32 MB are too few for an SDS with these devices
        assertEquals(ErrorCode.SVM_NOT_ENOUGH_MEMORY, add(sds1, disk).getErrorCode());
        VirtualMachineConfigSpec memory = new VirtualMachineConfigSpec();
        memory.setMemoryMB(2048L);
        ((VirtualMachine) entity("VirtualMachine", "DC0_H0_VM0")).reconfigVM_Task(memory).waitForTask();

        CompletableFuture<CommandResult> adding = CompletableFuture.supplyAsync(() -> add(sds1, disk));
        while (!adding.isDone() && (Boolean) devices.allowStartAddDevicesCmd(cluster, sds1).getEventData()) {
            Thread.sleep(20);
        }
        assertTrue(devices.getAddSdsDevicesStatus(cluster, sds1).getEventData() instanceof AddSdsDevicesCmdStatus);
        assertEquals(ErrorCode.ADD_SDS_DEVICES_FOR_THIS_SDS_ALREADY_RUNNING, add(sds1, disk).getErrorCode());
        // the result tells whether the device got into the MDM; else the task that failed comes back
        CommandResult added = adding.get();
        boolean inMdm = !query("serverDataAdapter", "ecs:SdsDevice", uri("ecs:Server", sds1), "relation=sdsDevice",
                "where=currentPath=sdb").isEmpty();
        assertEquals(inMdm ? ErrorCode.SUCCESS : ErrorCode.CANNOT_ADD_ALL_THE_DEVICES_TO_SCALEIO, added.getErrorCode());
        assertEquals(inMdm ? null : "FAILED", inMdm ? added.getEventData()
                : ((HostDeploymentStatus) added.getEventData()).getAllTasksForHost().iterator().next().getTaskStatus());
        assertEquals(true, devices.allowStartAddDevicesCmd(cluster, sds1).getEventData());
        assertEquals(null, devices.getAddSdsDevicesStatus(cluster, sds1).getEventData());
    }
}
