package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.SdsDeviceCmdService;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.SdsDeviceCmdServiceImpl.HasStoragePoolsResult;
import com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model.ObjectForAddSdsDevice;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.mo.VirtualMachine;

/** sds1's devices sdc, sdd and sde are the storage VM's SCSI disks 1:0, 0:2 and 0:3, VMDKs but sdd. */
class SdsDeviceCmdServiceTest extends PluginStandIns {
    /**
     * Every disk file is this prefix plus the device name plus ".vmdk"; for example, sde becomes
     * "[LocalDS_0] DC0_H0_VM0/ScaleIO-VMDK-sde.vmdk".
     */
    private static final String DISK = "[LocalDS_0] DC0_H0_VM0/ScaleIO-VMDK-";
    private final SdsDeviceCmdService devices = bean("sdsDeviceCmdService", SdsDeviceCmdService.class);

    @BeforeAll
    static void disks() throws Exception {
        VirtualMachine svm = (VirtualMachine) entity("VirtualMachine", "DC0_H0_VM0");
        // The negative key -1 marks a controller added within the same spec; the sdc disk below
        // names -1 as its controller, which places it on bus 1.
        ParaVirtualSCSIController bus1 = new ParaVirtualSCSIController();
        bus1.setKey(-1);
        bus1.setBusNumber(1);
        bus1.setSharedBus(VirtualSCSISharing.noSharing);
        // The list is copied into an ArrayList because List.of is immutable and more changes are
        // appended below.
        List<VirtualDeviceConfigSpec> changes = new ArrayList<>(List.of(change(bus1, null)));
        for (VirtualDevice device : svm.getConfig().getHardware().getDevice()) {
            // Only the existing bus 0 controller receives sde, at unit 3, giving SCSI 0:3; if no
            // such controller exists, sde is never added.
            if (device instanceof VirtualSCSIController && ((VirtualSCSIController) device).getBusNumber() == 0) {
                changes.add(change(vmdk(device.getKey(), 3, "sde"), VirtualDeviceConfigSpecFileOperation.create));
            }
        }
        // Controller key -1 refers to the new bus 1 controller, so sdc is disk 1:0.
        changes.add(change(vmdk(-1, 0, "sdc"), VirtualDeviceConfigSpecFileOperation.create));
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
        spec.setDeviceChange(changes.toArray(new VirtualDeviceConfigSpec[0]));
        // All the changes go in one reconfiguration, because the temporary key -1 has meaning only
        // inside this single spec.
        svm.reconfigVM_Task(spec).waitForTask();
        call("sdsDeviceCmdService", "checkCredentials", "127.0.0.1", "root", "admin");
    }

    private static VirtualDisk vmdk(int controller, int unit, String device) {
        VirtualDisk disk = new VirtualDisk();
        // Each disk gets a temporary key of -2 minus its unit: unit 3 gives -5 and unit 0 gives
        // -2, so neither clashes with the controller's -1.
        disk.setKey(-2 - unit);
        disk.setControllerKey(controller);
        disk.setUnitNumber(unit);
        // 1024 × 1024 KB is 1 GiB.
        disk.setCapacityInKB(1024L * 1024);
        VirtualDiskFlatVer2BackingInfo file = new VirtualDiskFlatVer2BackingInfo();
        file.setFileName(DISK + device + ".vmdk");
        file.setDiskMode("persistent");
        disk.setBacking(file);
        return disk;
    }

    private static VirtualDeviceConfigSpec change(VirtualDevice device, VirtualDeviceConfigSpecFileOperation file) {
        VirtualDeviceConfigSpec change = new VirtualDeviceConfigSpec();
        // Every change adds a device; the file operation is create for disks, so their VMDK files
        // are made, and null for the controller, which has no file.
        change.setOperation(VirtualDeviceConfigSpecOperation.add);
        change.setFileOperation(file);
        change.setDevice(device);
        return change;
    }

    /** The storage VM's ScaleIO VMDKs. */
    private static List<VirtualDisk> vmdks() throws Exception {
        List<VirtualDisk> disks = new ArrayList<>();
        for (VirtualDevice device : ((VirtualMachine) entity("VirtualMachine", "DC0_H0_VM0")).getConfig().getHardware().getDevice()) {
            // Only disks whose backing file begins with the DISK prefix count, so any other disks
            // the VM has are left out.
            if (device instanceof VirtualDisk && ((VirtualDiskFlatVer2BackingInfo) device.getBacking()).getFileName().startsWith(DISK)) {
                disks.add((VirtualDisk) device);
            }
        }
        return disks;
    }

    private static boolean hasVmdk(String device) throws Exception {
        // The match is on the full file name, so "sd" alone matches nothing.
        return vmdks().stream().anyMatch(disk -> ((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).getFileName().equals(DISK + device + ".vmdk"));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked at most 100 times, 200 ms apart, which is about 20 s in all; on
        // timeout the method returns quietly, and the callers assert afterwards.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(200);
        }
    }

    private String sds(String name) throws Exception {
        return id("serverDataAdapter", "ecs:Server", name);
    }

    /** The id of the SDS's device with the path. */
    private String device(String sds, String path) throws Exception {
        // The device is looked up by path, such as "/dev/sde", within the given SDS's sdsDevice
        // relation, so equal paths on sds1 and sds2 stay apart.
        return id("serverDataAdapter", "ecs:SdsDevice", path, uri("ecs:Server", sds(sds)), "relation=sdsDevice");
    }

    @Test
    void getDevicesForAdding() throws Exception {
        // sds2 has no storage VM in vCenter, so it is refused before any device lookup.
        assertEquals(ErrorCode.SDS_CANNOT_BE_FOUND_IN_VMWARE, devices.getDevicesForAdding(cluster, sds("sds2")).getErrorCode());
        // the plug-in finds the storage VM's management IP by a connection to its SSH port
        try (ServerSocket port22 = new ServerSocket(22, 1, InetAddress.getLoopbackAddress())) {
            // Runs only while the loopback port 22 is held open by the test's socket.
            ObjectForAddSdsDevice found = (ObjectForAddSdsDevice) devices.getDevicesForAdding(cluster, sds("sds1")).getEventData();
            // The device names are joined through List.toString, so a single device reads
            // "[mpx.vmhba0:C0:T0:L0]".
            assertEquals(List.of("DC0_H0", "127.0.0.1", "pool1", "[mpx.vmhba0:C0:T0:L0]"), List.of(found.getHostname(),
                    found.getSvmIp(), found.getStoragePools().get(0), found.getDevices().stream().map(dev -> dev.deviceName).toList().toString()));
        } catch (IOException e) {
            // A failed bind marks the test as skipped rather than failed.
            assumeTrue(false, "port 22 is taken or may not be bound here: " + e);
        }
    }

    @Test
    void removeSdsDevice() throws Exception {
        String sde = device("sds1", "/dev/sde");
        // SUCCESS arrives before the VM's disk is gone; the disk is removed later, hence the wait.
        assertEquals(ErrorCode.SUCCESS, devices.removeSdsDevice(cluster, sde, true, "user", "pass", VCENTER).getErrorCode());
        // once the MDM has removed the device the plug-in removes its disk from the storage VM
        waitFor(() -> !hasVmdk("sde"));
        assertFalse(hasVmdk("sde"));
        assertFalse(names("serverDataAdapter", "ecs:SdsDevice", uri("ecs:Server", sds("sds1")), "relation=sdsDevice").contains("/dev/sde"));
        // Removing the same id again is refused, because the MDM no longer has the device.
        assertEquals(ErrorCode.DEVICE_DOES_NOT_EXIST, devices.removeSdsDevice(cluster, sde, true, "user", "pass", VCENTER).getErrorCode());
    }

    /** a removal the plug-in still waited for when the Web Client stopped is finished and forgotten by its next start. */
    @Test
    void aPendingRemovalIsFinishedAfterARestart() throws Exception {
        // The persistence record takes numeric ids, so the adapter's string ids are parsed as
        // Long.
        Long sds1 = Long.valueOf(sds("sds1"));
        Long sdc = Long.valueOf(device("sds1", "/dev/sdc"));
        // Uses the disk object id of the VMDK made for sdc in disks(); get() throws if that disk
        // is missing.
        String disk = vmdks().stream().filter(vmdk -> ((VirtualDiskFlatVer2BackingInfo) vmdk.getBacking()).getFileName().endsWith("sdc.vmdk"))
                .findFirst().get().getDiskObjectId();
        // as removeSdsDevice left it
        PersistenceService records = bean("persistenceService", PersistenceService.class);
        records.setWaitingForDeviceRemoval("user", Long.valueOf(cluster), disk, sds1, sdc, true);
        // The MDM side of the removal is done here directly, so only the storage VM's disk remains
        // for the restarted plug-in to remove.
        bean("remoteMdmCmdService", MdmCmdService.class).removeSdsDevice(Long.valueOf(cluster), sdc);
        // try-with-resources closes the second context before the final assertions.
        try (GenericXmlApplicationContext restarted = PluginHost.load(url, "user", "pass")) {
            PluginHost.call(restarted, "serverDataAdapter", "getData", "ecs:Server");
            waitFor(() -> records.getDevsForRemoval().isEmpty());
            // The restarted context's MDM connection to the cluster is closed before that context
            // closes.
            restarted.getBean("mdmService", MdmService.class).disconnectFromCluster(Long.valueOf(cluster));
        }
        // The pending record must be gone from persistence, not just the disk from the VM.
        assertEquals(List.of(), records.getDevsForRemoval());
        assertFalse(hasVmdk("sdc"));
    }

    @Test
    void isDeviceRdm() throws Exception {
        assertEquals(false, devices.isDeviceRdm(cluster, device("sds1", "/dev/sdd")).getEventData());
        // sds2 has no storage VM
        assertEquals(ErrorCode.ERROR, devices.isDeviceRdm(cluster, device("sds2", "/dev/sdb")).getErrorCode());
    }

    @Test
    void getVcenterName() throws Exception {
        assertEquals(VCENTER, devices.getVcenterName(cluster, device("sds1", "/dev/sdd")).getEventData());
        // sds2 has no storage VM, so no vCenter name comes back, only null event data.
        assertEquals(null, devices.getVcenterName(cluster, device("sds2", "/dev/sdb")).getEventData());
    }

    @Test
    void getSdsIp() throws Exception {
        assertEquals(List.of("127.0.0.1"), devices.getSdsIp(cluster, device("sds1", "/dev/sdd")).getEventData());
        // sds2's address comes from the cluster, not from vCenter.
        assertEquals(List.of("10.0.0.12"), devices.getSdsIp(cluster, device("sds2", "/dev/sdb")).getEventData());
    }

    @Test
    void checkCredentials() {
        // A wrong password is reported as an SSH authentication failure.
        assertEquals(ErrorCode.SSH_AUTHENTICATION_FAILURE, devices.checkCredentials("127.0.0.1", "root", "wrong").getErrorCode());
        assertEquals(ErrorCode.SUCCESS, devices.checkCredentials("127.0.0.1", "root", "admin").getErrorCode());
        // with the credentials kept for the IP
        assertEquals(ErrorCode.SUCCESS, devices.checkCredentials("127.0.0.1").getErrorCode());
        assertEquals(ErrorCode.CANNOT_RETRIEVE_SVM_ROOT_CREDENTIALS, devices.checkCredentials("127.0.0.2").getErrorCode());
    }

    @Test
    void checkCredentialsManyIps() {
        assertEquals("127.0.0.1", devices.checkCredentialsManyIps(List.of("127.0.0.2", "127.0.0.1"), "root", "admin").getEventData());
        assertEquals(ErrorCode.SSH_AUTHENTICATION_FAILURE, devices.checkCredentialsManyIps(List.of("127.0.0.1"), "root", "wrong").getErrorCode());
    }

    @Test
    void isSdsHasStoragePoolsToUse() throws Exception {
        assertTrue(((HasStoragePoolsResult) devices.isSdsHasStoragePoolsToUse(cluster, sds("sds1")).getEventData()).getHasSp());
    }

    @Test
    void clearDeviceError() throws Exception {
        assertEquals(ErrorCode.SUCCESS, devices.clearDeviceError(cluster, device("sds1", "/dev/sdd")).getErrorCode());
        // "1" names no device, so clearing its error is refused.
        assertEquals(ErrorCode.DEVICE_DOES_NOT_EXIST, devices.clearDeviceError(cluster, "1").getErrorCode());
    }
}
