/*
 * Starts MdmStandIn and the vcsim binary, prepares three VMs, loads the plug-in through PluginHost
 * and registers the cluster once for all tests. Each test queries one adapter bean through
 * PluginHost.call and checks the printed answer: all objects, one object by URI, objects filtered
 * by a where text, and related objects of another type. The helpers split print's output into
 * lines and pull URIs and property values out of them, so the tests depend on print's two-blank
 * format. Without a built vcsim the whole class is skipped, and stop then does nothing.
 */
package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.emc.ecs.stubs.mdm.MdmStandIn;
import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmServiceImpl;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.RequestSpec;

/**
 * Each data adapter answers the Web Client's queries through the plug-in's bundle context as PluginHost
 * loads it, on the cluster of stubs/mdm/mdm.conf registered in the plug-in, with vCenter names from the
 * vCenter stand-in where the adapter fills them.
 */
class DataAdaptersTest {
    private static MdmStandIn mdm;
    private static Process vcsim;
    private static GenericXmlApplicationContext plugin;

    @BeforeAll
    static void start(@TempDir Path records) throws Exception {
        // The default path is relative to the working directory and can be overridden with
        // -Dvcsim.
        File binary = new File(System.getProperty("vcsim", "../stubs/vcsim/vcsim"));
        // A failed assumption aborts start, so every test is skipped rather than failed.
        assumeTrue(binary.canExecute(), "stubs/vcsim is not built (see README)");
        mdm = new MdmStandIn(0, Paths.get("../stubs/mdm/mdm.conf"), 0);
        // The port is read back after the server starts and handed to the plug-in's MDM service
        // through a system property.
        System.setProperty(MdmServiceImpl.PORT_PROPERTY, String.valueOf(mdm.getPort()));
        // Plug-in records go to a JUnit temporary directory scoped to this class.
        System.setProperty(PersistenceServiceImpl.DIR_PROPERTY, records.toString());
        vcsim = new ProcessBuilder(binary.getPath(), "0").start();
        // The first line vcsim writes is taken as the vCenter URL; readLine blocks until that line
        // appears.
        String url = new BufferedReader(new InputStreamReader(vcsim.getInputStream())).readLine();
        ServiceInstance vCenter = new ServiceInstance(new URL(url), "user", "pass", true);
        // The assertions below expect these guest IPs to map to the VM names, so each server or
        // client with a matching IP gets a VM name.
        storageVm(vCenter, "DC0_H0_VM0", "10.0.0.11", "ScaleIO"); // sds1's
        storageVm(vCenter, "DC0_H0_VM1", "10.0.0.21", null); // sdc1's
        storageVm(vCenter, "DC0_C0_RP0_VM0", "10.0.0.31", null); // the installation manager's
        plugin = PluginHost.load(url, "user", "pass");
        // Registration must succeed before any test, because every adapter reads the registered
        // cluster; imIp matches the VM prepared as the installation manager.
        assertEquals(ErrorCode.SUCCESS, ((CommandResult) PluginHost.call(plugin, "installWizardService", "registerMdmCluster",
                "{\"ip\":\"127.0.0.1\",\"username\":\"admin\",\"password\":\"Admin123\",\"imIp\":\"10.0.0.31\"}")).getErrorCode());
    }

    @AfterAll
    static void stop() throws Exception {
        // A skipped start left nothing running.
        if (mdm == null) {
            return;
        }
        // Closes the plug-in first, while the servers it talks to are still up.
        plugin.close();
        vcsim.destroy();
        mdm.close();
    }

    @Test
    void mdmClusters() throws Exception {
        // order=name gives a fixed item order, so the lists can be compared exactly.
        List<String> all = query("mdmDataAdapter", "ecs:Mdm", "properties=name,imSvmName", "order=name");
        assertEquals(List.of("demo-system"), values("name", all));
        assertEquals(List.of("DC0_C0_RP0_VM0"), values("imSvmName", all));
        // The same item comes back when it is selected by its URI with the same properties
        // requested.
        assertEquals(all, query("mdmDataAdapter", "ecs:Mdm", "uri=" + uri(all.get(0)), "properties=name,imSvmName"));
        // The where text DEMO is expected to find demo-system, so the name match ignores case and
        // matches part of the name.
        assertEquals(all, query("mdmDataAdapter", "ecs:Mdm", "where=name=DEMO", "properties=imSvmName"));
        // relation=protectionDomain with the cluster's URI lists the domains of that cluster.
        assertEquals(List.of("pd1", "pd2"), values("name", query("mdmDataAdapter", "ecs:ProtectionDomain",
                "uri=" + uri(all.get(0)), "relation=protectionDomain", "properties=name", "order=name")));
    }

    @Test
    void protectionDomains() throws Exception {
        List<String> all = query("protectionDomainDataAdapter", "ecs:ProtectionDomain", "properties=name", "order=name:DESCENDING");
        assertEquals(List.of("pd2", "pd1"), values("name", all));
        // Under descending order all.get(1) is pd1, so subList(1, 2) is its single-item list.
        assertEquals(all.subList(1, 2), query("protectionDomainDataAdapter", "ecs:ProtectionDomain", "uri=" + uri(all.get(1)), "properties=name"));
        // where=name=2 picks pd2, the first item under descending order.
        assertEquals(all.subList(0, 1), query("protectionDomainDataAdapter", "ecs:ProtectionDomain", "where=name=2"));
        assertEquals(List.of("pool1", "pool2"), values("name", query("protectionDomainDataAdapter", "ecs:StoragePool",
                "uri=" + uri(all.get(1)), "relation=storagePool", "properties=name", "order=name")));
        // Three servers relate to pd1, and only the first by name runs on a prepared VM, so values
        // gives null for the other two.
        assertEquals(Arrays.asList("DC0_H0_VM0", null, null), values("svmName", query("protectionDomainDataAdapter",
                "ecs:Server", "uri=" + uri(all.get(1)), "relation=server", "properties=name,svmName", "order=name")));
    }

    @Test
    void storagePools() throws Exception {
        List<String> all = query("storagePoolDataAdapter", "ecs:StoragePool", "properties=name", "order=name:DESCENDING");
        assertEquals(List.of("pool3", "pool2", "pool1"), values("name", all));
        assertEquals(all.subList(2, 3), query("storagePoolDataAdapter", "ecs:StoragePool", "uri=" + uri(all.get(2)), "properties=name"));
        assertEquals(all.subList(1, 2), query("storagePoolDataAdapter", "ecs:StoragePool", "where=name=2"));
        // pool1 is all.get(2) under descending order, and each of its three devices has the path
        // /dev/sdb.
        assertEquals(List.of("/dev/sdb", "/dev/sdb", "/dev/sdb"), values("currentPath", query("storagePoolDataAdapter",
                "ecs:SdsDevice", "uri=" + uri(all.get(2)), "relation=sdsDevice", "properties=currentPath")));
    }

    @Test
    void volumes() throws Exception {
        List<String> all = query("volumeDataAdapter", "ecs:Volume", "properties=name,sizeInKb", "order=name");
        assertEquals(List.of("vol1"), values("name", all));
        // The size prints as a kilobyte count: 67108864 KiB is 64 × 1024 × 1024, or 64 GiB.
        assertEquals(List.of("67108864"), values("sizeInKb", all));
        assertEquals(all, query("volumeDataAdapter", "ecs:Volume", "uri=" + uri(all.get(0)), "properties=name,sizeInKb"));
        // With no volume named vol2, the header line is dropped and nothing follows, giving an
        // empty list.
        assertEquals(List.of(), query("volumeDataAdapter", "ecs:Volume", "where=name=vol2"));
        // Fetches pool1's URI through the pool adapter so the volume relation can start from it.
        String pool1 = uri(query("storagePoolDataAdapter", "ecs:StoragePool", "where=name=pool1").get(0));
        assertEquals(all, query("volumeDataAdapter", "ecs:Volume", "uri=" + pool1, "relation=volume", "properties=name,sizeInKb"));
    }

    @Test
    void servers() throws Exception {
        List<String> all = query("serverDataAdapter", "ecs:Server", "properties=name,svmName,esxName,vCenterName", "order=name");
        assertEquals(List.of("sds1", "sds2", "sds3", "sds4"), values("name", all));
        // Only sds1 runs on a prepared VM, so only it gets VM, host and vCenter names; values
        // gives null where a property is absent.
        assertEquals(Arrays.asList("DC0_H0_VM0", null, null, null), values("svmName", all));
        assertEquals(Arrays.asList("DC0_H0", null, null, null), values("esxName", all));
        assertEquals(Arrays.asList("127.0.0.1", null, null, null), values("vCenterName", all));
        assertEquals(all.subList(0, 1), query("serverDataAdapter", "ecs:Server", "uri=" + uri(all.get(0)),
                "properties=name,svmName,esxName,vCenterName"));
        assertEquals(List.of("sds4"), values("name", query("serverDataAdapter", "ecs:Server", "where=name=4")));
        assertEquals(List.of("/dev/sdb", "/dev/sdc"), values("currentPath", query("serverDataAdapter", "ecs:SdsDevice",
                "uri=" + uri(all.get(0)), "relation=sdsDevice", "properties=currentPath", "order=currentPath")));
        // a page of the list: the Web Client's offset and maximum
        RequestSpec page = PluginHost.query("ecs:Server", "properties=name", "order=name");
        page.querySpec[0].resultSpec.offset = 1;
        page.querySpec[0].resultSpec.maxResultCount = 2;
        List<String> lines = Arrays.asList(PluginHost.print(((DataProviderAdapter) plugin.getBean("serverDataAdapter")).getData(page)).split("\n"));
        // Offset 1 with at most two results skips sds1 and returns sds2 and sds3; the first line
        // is the match count and is dropped.
        assertEquals(List.of("sds2", "sds3"), values("name", lines.subList(1, lines.size())));
    }

    @Test
    void sdsDevices() throws Exception {
        List<String> all = query("sdsDeviceDataAdapter", "ecs:SdsDevice", "properties=currentPath", "order=currentPath:DESCENDING");
        // Five devices across the servers; descending order by path puts the single /dev/sdc
        // first.
        assertEquals(List.of("/dev/sdc", "/dev/sdb", "/dev/sdb", "/dev/sdb", "/dev/sdb"), values("currentPath", all));
        assertEquals(all.subList(0, 1), query("sdsDeviceDataAdapter", "ecs:SdsDevice", "uri=" + uri(all.get(0)), "properties=currentPath"));
        // where matches part of the path, so sdc finds /dev/sdc.
        assertEquals(all.subList(0, 1), query("sdsDeviceDataAdapter", "ecs:SdsDevice", "where=currentPath=sdc"));
    }

    @Test
    void faultSets() throws Exception {
        List<String> all = query("faultSetDataAdapter", "ecs:FaultSet", "properties=name", "order=name");
        assertEquals(List.of("fs1"), values("name", all));
        assertEquals(all, query("faultSetDataAdapter", "ecs:FaultSet", "uri=" + uri(all.get(0)), "properties=name"));
        // FS finds fs1, so the name match ignores case here as well.
        assertEquals(all, query("faultSetDataAdapter", "ecs:FaultSet", "where=name=FS"));
        assertEquals(List.of("sds1"), values("name", query("faultSetDataAdapter", "ecs:Server",
                "uri=" + uri(all.get(0)), "relation=server", "properties=name")));
    }

    @Test
    void clients() throws Exception {
        List<String> all = query("clientDataAdapter", "ecs:Client", "properties=name,ip,svmName,vcName", "order=name");
        assertEquals(List.of("sdc1"), values("name", all));
        assertEquals(List.of("DC0_H0_VM1"), values("svmName", all));
        assertEquals(List.of("127.0.0.1"), values("vcName", all));
        assertEquals(all, query("clientDataAdapter", "ecs:Client", "uri=" + uri(all.get(0)), "properties=name,ip,svmName,vcName"));
        assertEquals(List.of(), query("clientDataAdapter", "ecs:Client", "where=ip=10.0.0.22"));
    }

    /** Gives the VM the guest IP and annotation a storage VM has, and powers it on. */
    private static void storageVm(ServiceInstance vCenter, String name, String ip, String annotation) throws Exception {
        // Searches the whole inventory by name; the name must exist, or the null result fails on
        // the next call.
        VirtualMachine vm = (VirtualMachine) new InventoryNavigator(vCenter.getRootFolder()).searchManagedEntity("VirtualMachine", name);
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
        OptionValue guestIp = new OptionValue();
        guestIp.setKey("SET.guest.ipAddress"); // the simulator's way to set a guest's IP
        guestIp.setValue(ip);
        spec.setExtraConfig(new OptionValue[] { guestIp });
        // A null annotation leaves the VM's annotation unchanged.
        spec.setAnnotation(annotation);
        // Each task is awaited so the VM is configured and running before the plug-in loads.
        vm.reconfigVM_Task(spec).waitForTask();
        vm.powerOnVM_Task(null).waitForTask();
    }

    /** The answer's objects, one line each: URI, then property=value separated by two blanks. */
    private static List<String> query(String adapter, String... query) throws Exception {
        // print puts a match-count line first, so it is dropped and each remaining line is one
        // object.
        List<String> lines = Arrays.asList(PluginHost.print(PluginHost.call(plugin, adapter, "getData", query)).split("\n"));
        return lines.subList(1, lines.size());
    }

    private static String uri(String item) {
        // The URI is everything before the first two-blank separator.
        return item.split("  ")[0];
    }

    private static List<String> values(String property, List<String> items) {
        List<String> values = new ArrayList<>();
        for (String item : items) {
            // The leading two blanks stop name from matching inside svmName. The value runs to the
            // next whitespace, and a property that is absent gives null.
            Matcher value = Pattern.compile("  " + property + "=(\\S*)").matcher(item);
            values.add(value.find() ? value.group(1) : null);
        }
        return values;
    }
}
