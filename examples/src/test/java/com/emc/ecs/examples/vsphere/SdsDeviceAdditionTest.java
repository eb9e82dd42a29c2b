package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.DeviceObjPrxy;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.SdsDeviceCmdService;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model.AddSdsDevicesCmdStatus;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * Adds the ESX host's disk, which holds its datastore, to sds1 as a VMDK of the storage VM; the VMDK
 * becomes the VM's SCSI disk 0:1, /dev/sdb.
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
        assertEquals(ErrorCode.SUCCESS, adding.get().getErrorCode());
        assertEquals(List.of("/dev/sdb"), values("currentPath", query("serverDataAdapter", "ecs:SdsDevice", uri("ecs:Server", sds1),
                "relation=sdsDevice", "where=currentPath=sdb", "properties=currentPath")));
        assertEquals(true, devices.allowStartAddDevicesCmd(cluster, sds1).getEventData());
        assertEquals(null, devices.getAddSdsDevicesStatus(cluster, sds1).getEventData());
    }
}
