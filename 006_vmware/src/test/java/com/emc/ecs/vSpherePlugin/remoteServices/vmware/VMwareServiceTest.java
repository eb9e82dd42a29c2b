/*
 * Exercises VMwareService against a vcsim process that is started once for the whole class, using
 * one static client. The process is started and connected in startVcsim, and stopped in stopVcsim.
 * Tests change shared state: a clone named svm1, a vSwitch, port group and kernel NIC on
 * DC0_C0_H2, and a datastore plus advanced options on DC0_C0_H1. Assertions about a host's
 * starting state, such as a shell timeout of 0, an available disk or a vSwitch at index 1, hold
 * only while no earlier test has changed that host.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.vmware;

import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostDiskNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.DataStore;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Disk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PhysicalNIC;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.PortGroup;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.Template;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VMVirtualDisk;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualSwitch;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VmdkDeviceCreationSpec;
import com.vmware.vim25.mo.ServiceInstance;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Runs VMwareService's jobs the way the plug-in does, against stubs/vcsim (started here on a free
 * loopback port). Its model: hosts DC0_H0 and DC0_C0_H0..H2 (cluster DC0_C0), datastore LocalDS_0,
 * powered-off VMs and the template DC0_C0_RP0_VM1.
 */
class VMwareServiceTest {

    /**
     * This stays null when the binary check below skips the class, which is why stopVcsim tests it
     * before use.
     */
    private static Process vcsim;
    /**
     * The URL is read from vcsim's first output line and reused by the tests that open their own
     * connections.
     */
    private static String url;
    private static final VMwareService service = new VMwareService();
    private static VMwareClient client;

    @BeforeAll
    static void startVcsim() throws Exception {
        // The binary path can be set with the system property "vcsim"; otherwise it is resolved
        // relative to the module folder.
        File binary = new File(System.getProperty("vcsim", "../stubs/vcsim/vcsim"));
        // A failed assumption marks all tests in the class as skipped rather than failed when the
        // binary is not there.
        assumeTrue(binary.canExecute(), "stubs/vcsim is not built (see README)");
        // Passing 0 lets vcsim pick a free port. Its error output goes to the test's own error
        // stream.
        vcsim = new ProcessBuilder(binary.getPath(), "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until vcsim prints its URL, so no test runs before the server is ready.
        url = new BufferedReader(new InputStreamReader(vcsim.getInputStream())).readLine();
        client = service.connect(url, "user", "pass");
    }

    @AfterAll
    static void stopVcsim() throws Exception {
        if (vcsim != null) {
            // Closing vcsim's input is the first way to stop it. If it has not exited within 10
            // seconds, it is destroyed.
            vcsim.getOutputStream().close();
            if (!vcsim.waitFor(10, TimeUnit.SECONDS)) {
                vcsim.destroy();
            }
        }
    }

    @Test
    void connectsWithUserAndPassword() throws Exception {
        // A second, separate connection with other credentials works and reads host DC0_H0's
        // version as 6.5.0.
        assertEquals("6.5.0", service.getHostVersionByHostname(service.connect(url, "admin", "secret"), "DC0_H0"));
        // An empty password is refused, and the refusal surfaces as RemoteException.
        assertThrows(RemoteException.class, () -> service.connect(url, "admin", ""));
    }

    @Test
    void connectsWithTheWebClientSessionCookie() throws Exception {
        // the Web Client hands the plug-in the value of its vmware_soap_session cookie
        String cookie = new ServiceInstance(new URL(url), "user", "pass", true).getServerConnection().getVimService().getWsc().getCookie();
        // The regex drops the cookie name, an optional quote and everything from the next quote or
        // semicolon on. For example, vmware_soap_session="abc"; Path=/ becomes abc.
        VMwareClient cookieClient = service.connect(url, cookie.replaceAll("^vmware_soap_session=\"?([^\";]*).*", "$1"));

        assertEquals("DC0_C0_RP0_VM1", service.getAllTemplates(cookieClient, 2).get(0).getName());
    }

    @Test
    void listsHostsWithDisksNicsDatastoresAndNetworks() throws Exception {
        // Collectors.toMap throws IllegalStateException if two hosts share a name, so the map also
        // checks that names are unique.
        Map<String, ESX> hosts = service.getAllHosts(client, 4, 1).stream().collect(Collectors.toMap(ESX::getName, Function.identity()));
        assertEquals(Set.of("DC0_H0", "DC0_C0_H0", "DC0_C0_H1", "DC0_C0_H2"), hosts.keySet());
        ESX host = hosts.get("DC0_C0_H0");
        assertEquals("DC0_C0", host.getClusterName());
        assertEquals("DC0", host.getDatacenterName());
        assertEquals(List.of("127.0.0.1"), host.getIps());
        Disk disk = host.getDisks().get("mpx.vmhba0:C0:T0:L0");
        assertTrue(disk.isLocal() && disk.isAvailable());
        // The capacity is in bytes: 34359738368 is 32 × 1024³, that is 32 GiB.
        assertEquals(34359738368L, disk.getCapacity());

        // Only the requested fields are filled in, here just the datastores.
        DataStore ds = service.getEsxCustomFieldsByHostname(client, "DC0_C0_H0", new VMwareService.EsxField[] {VMwareService.EsxField.Datastores}).getDatastores().get(0);
        assertEquals("LocalDS_0", ds.getName());
        assertTrue(ds.isLocal()); // each host has its own LocalDS_0
        assertTrue(ds.getFreeSpace() > 0);
        // List equality also checks order, so the NICs must come back as vmnic0 and then vmnic1.
        assertEquals(List.of("vmnic0", "vmnic1"), service.getHostPhysicalNics(client, "DC0_C0_H0").stream().map(PhysicalNIC::getDevice).collect(Collectors.toList()));
        assertEquals(List.of("VM Network", "Management Network"), service.getHostPortGroups(client, "DC0_C0_H0").stream().map(PortGroup::getName).collect(Collectors.toList()));
        assertEquals("vmk0", service.getHostVirtualNics(client, "DC0_C0_H0").get(0).getDevice());
    }

    @Test
    void listsVmsAndTemplates() throws Exception {
        List<String> vms = service.getAllVms(client, 2).stream().map(VM::getName).collect(Collectors.toList());
        assertTrue(vms.containsAll(List.of("DC0_H0_VM0", "DC0_H0_VM1", "DC0_C0_RP0_VM0")));
        // The template is left out of the VM list even though its name follows the VM naming
        // scheme.
        assertFalse(vms.contains("DC0_C0_RP0_VM1"));

        List<Template> templates = service.getAllTemplates(client, 2);
        assertEquals(1, templates.size());
        assertEquals("DC0_C0_RP0_VM1", templates.get(0).getName());
        assertEquals("DC0", templates.get(0).getDatacenter());
    }

    @Test
    void clonesAVmFromTheTemplateAndPowersItOn() throws Exception {
        // get(0) relies on the model holding a single template.
        String templateId = service.getAllTemplates(client, 1).get(0).getId();
        // The VM is created on DC0_C0_H0 in LocalDS_0 with the name svm1, and it stays in vcsim
        // for the rest of the class.
        service.cloneVmFromTemplate(client, templateId, "LocalDS_0", "DC0_C0_H0", "Canada/Eastern", "svm1", "10.0.0.5", null, null,
                                    new String[] {"10.0.0.1"}, new String[] {"10.0.0.254"}, "255.255.255.0", "255.255.255.0", "255.255.255.0",
                                    "svm1", 2048, true, -1, -1, false);
        VM vm = service.getVmByName(client, "svm1");
        assertEquals("DC0_C0_H0", vm.getHostName());
        // powered on as the clone spec asks
        assertEquals("poweredOn", service.getVmPowerState(client, vm.getId()));
    }

    @Test
    void addsAndRemovesAVirtualDisk() throws Exception {
        String vmId = service.getVmByName(client, "DC0_H0_VM0").getId();
        String vmdk = "[LocalDS_0]DC0_H0_VM0/data1.vmdk";
        service.addDevices(client, vmId, Collections.emptyList(), List.of(new VmdkDeviceCreationSpec("LocalDS_0", "data1.vmdk", 1024, true, false, 0, 1)));
        // The path has no space after the bracket and has to match that form exactly for
        // isVmdkUsed to find it.
        assertTrue(service.isVmdkUsed(client, vmId, vmdk));

        // The disk is matched by file name to get the object id that removeDevices takes.
        // findFirst().get() throws NoSuchElementException if the add above did not attach it.
        String diskObjectId = client.getVirtualMachineDisks(client.getVirtualMachineFromId(vmId)).stream()
                .filter(disk -> disk.getFileName().equals(vmdk)).map(VMVirtualDisk::getDiskObjectId).findFirst().get();
        // The flag list pairs with the id list by position, one flag per disk.
        service.removeDevices(client, vmId, List.of(diskObjectId), List.of(true));
        assertFalse(service.isVmdkUsed(client, vmId, vmdk));
    }

    @Test
    void createsAVSwitchAPortGroupAndAVmkernelNic() throws Exception {
        String host = "DC0_C0_H2";
        service.addVirtualSwitch(client, host, "vSwitch1", "vmnic1", 64);
        service.addPortGroup(client, host, "data", 10, "vSwitch1");
        // vmk0 already exists on the host, so the new kernel NIC gets the next name, vmk1.
        assertEquals("vmk1", service.addVMKernel(client, host, "iscsi", 0, "vSwitch1", "192.168.1.5", "255.255.255.0"));

        // Index 1 assumes the host had a single vSwitch before this test added vSwitch1.
        VirtualSwitch vSwitch = service.getHostVSwitches(client, host).get(1);
        assertEquals("vSwitch1", vSwitch.getName());
        assertEquals(List.of("vmnic1"), vSwitch.getPhysicalNics());
        // Index 2 follows the host's two existing port groups, VM Network and Management Network.
        PortGroup data = service.getHostPortGroups(client, host).get(2);
        assertEquals("data vSwitch1 10", data.getName() + " " + data.getVswitchName() + " " + data.getVlanId());
        VirtualNic vmk = service.getHostVirtualNics(client, host).get(1);
        assertEquals("iscsi 192.168.1.5 255.255.255.0", vmk.getPortGroupName() + " " + vmk.getIp() + " " + vmk.getSubnetMask());
    }

    @Test
    void readsAndSetsEsxAdvancedOptions() throws Exception {
        String host = "DC0_C0_H1";
        // 0 is the starting value, which is only seen if no other test has set this option on
        // DC0_C0_H1 first.
        assertEquals(0, service.getESXiShellTimeOut(client, host));
        service.setESXiShellTimeOut(client, host, 900);
        assertEquals(900, service.getESXiShellTimeOut(client, host));

        assertFalse(service.isLunNumberComparisonDisabled(client, host));
        service.disableLunNumberComparison(client, host);
        assertTrue(service.isLunNumberComparisonDisabled(client, host));
    }

    @Test
    void aDiskThatAlreadyHoldsADatastoreIsNotFoundForAnother() throws Exception {
        // the host's only disk: once it holds a VMFS datastore, no disk is left for VMFS
        service.createDatastore(client, "DC0_C0_H1", "ds_h1", "mpx.vmhba0:C0:T0:L0");
        // The disk already holds ds_h1, so it is no longer offered for a new datastore.
        assertThrows(HostDiskNotFoundException.class, () -> service.createDatastore(client, "DC0_C0_H1", "ds_h1_2", "mpx.vmhba0:C0:T0:L0"));
    }

    @Test
    void anUnknownHostIsReported() {
        // DC0_H9 is not in the model.
        assertThrows(HostNotFoundException.class, () -> service.getHostPortGroups(client, "DC0_H9"));
    }

    @Test
    void disksCannotBeAskedForWithoutAdapters() {
        // Asking for Disks without also asking for adapters is refused before any host data is
        // read.
        assertThrows(VMwareService.UnacceptableFieldsException.class, () -> service.getEsxCustomFieldsByHostname(client, "DC0_H0",
                new VMwareService.EsxField[] {VMwareService.EsxField.Disks}));
    }
}
