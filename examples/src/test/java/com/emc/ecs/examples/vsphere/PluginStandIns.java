package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.emc.ecs.stubs.mdm.MdmStandIn;
import com.emc.ecs.stubs.ssh.SshStandIn;
import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmServiceImpl;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostVirtualNicSpec;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * Starts, for each test class, the stand-ins the plug-in's UI services reach (MDM, vCenter, the SSH host
 * 127.0.0.1, each on a free loopback port) and loads the plug-in's bundle context as PluginHost does, with
 * the MDM's cluster registered. Storage VMs: sds1's (and the installation manager's) DC0_H0_VM0 at
 * 127.0.0.1, sdc1's DC0_H0_VM1 on DC0_H0 and sdc2's DC0_C0_RP0_VM0 on DC0_C0_H1; the SDC ESX-10.0.0.41
 * runs on DC0_C0_H1 itself. DC0_H0's software iSCSI adapter has sdc1's storage VM as its target.
 */
abstract class PluginStandIns {
    static final String VCENTER = "127.0.0.1";
    /**
     * Key of the gateway configuration in the SSH host's file map, which updateSdcInfoOnIm writes.
     */
    static final String GATEWAY_CONF = "/etc/sysconfig/EMC-ScaleIO-gateway";

    static MdmStandIn mdm;
    static SshStandIn ssh;
    static Process vcsim;
    static String url;
    static ServiceInstance vCenter;
    static GenericXmlApplicationContext plugin;
    /**
     * Cluster id from registerMdmCluster, kept as text; stop parses it with Long.valueOf.
     */
    static String cluster;
    /**
     * Temp directory holding the MDM configuration and the plug-in's persistence files.
     */
    static Path records;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        File binary = new File(System.getProperty("vcsim", "../stubs/vcsim/vcsim"));
        // Skips every test of the subclass when the simulator binary is missing.
        assumeTrue(binary.canExecute(), "stubs/vcsim is not built (see README)");
        records = dir;
        mdm = new MdmStandIn(0, Files.write(dir.resolve("mdm.conf"), List.of("user admin Admin123 ADMIN false",
                "system demo-system", "pd pd1", "pool pd1 pool1 10", "pool pd1 pool2 10", "fs pd1 fs1",
                "sds pd1 sds1 - 127.0.0.1", "sds pd1 sds2 - 10.0.0.12", "dev sds1 pool2 /dev/sdc 200",
                "dev sds1 pool1 /dev/sdd 100", "dev sds1 pool1 /dev/sde 100", "dev sds2 pool1 /dev/sdb 400",
                "vol pool1 vol1 8 THIN", "sdc sdc1 10.0.0.21", "sdc sdc2 10.0.0.22", "sdc ESX-10.0.0.41 10.0.0.41")), 100);
        // The SSH host accepts root with password admin, has the gateway package installed and
        // lists five disks, of which sda is marked os.
        ssh = new SshStandIn(0, List.of("user root admin", "package EMC-ScaleIO-gateway", "disk sda 0 0 os", "disk sdb 0 1",
                "disk sdc 1 0", "disk sdd 0 2", "disk sde 0 3"));
        // Set before PluginHost.load, since the ports are only known after the servers bind.
        System.setProperty(MdmServiceImpl.PORT_PROPERTY, String.valueOf(mdm.getPort()));
        System.setProperty("ssh.port", String.valueOf(ssh.getPort()));
        System.setProperty(PersistenceServiceImpl.DIR_PROPERTY, dir.toString());
        vcsim = new ProcessBuilder(binary.getPath(), "-iscsi", "DC0_H0=10.0.0.21", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        url = new BufferedReader(new InputStreamReader(vcsim.getInputStream())).readLine();
        // Separate vim25 session, used by the setup helpers to edit the simulator's inventory.
        vCenter = new ServiceInstance(new URL(url), "user", "pass", true);
        // Each VM gets its IP and annotation before the plug-in context is created.
        storageVm("DC0_H0_VM0", "127.0.0.1", "ScaleIO");
        storageVm("DC0_H0_VM1", "10.0.0.21", "ScaleIO VM: sdc1");
        storageVm("DC0_C0_RP0_VM0", "10.0.0.22", "ScaleIO VM: sdc2");
        HostVirtualNicSpec nic = new HostVirtualNicSpec();
        nic.setIp(new HostIpConfig());
        nic.getIp().setIpAddress("10.0.0.41");
        nic.getIp().setSubnetMask("255.255.255.0");
        ((HostSystem) entity("HostSystem", "DC0_C0_H1")).getHostNetworkSystem().addVirtualNic("VM Network", nic);
        plugin = PluginHost.load(url, "user", "pass");
        CommandResult registered = call("installWizardService", "registerMdmCluster",
                "{\"ip\":\"127.0.0.1\",\"username\":\"admin\",\"password\":\"Admin123\"}");
        assertEquals(ErrorCode.SUCCESS, registered.getErrorCode());
        // A successful registration's event data is the cluster id; its string form is kept.
        cluster = registered.getEventData().toString();
    }

    @AfterAll
    static void stop() throws Exception {
        // Disconnects the plug-in's MDM session before closing the context; skipped when setup
        // never loaded it.
        if (plugin != null) {
            plugin.getBean("mdmService", MdmService.class).disconnectFromCluster(Long.valueOf(cluster));
            plugin.close();
        }
        // The servers are closed only if the simulator was started, that is, if setup passed the
        // assumption.
        if (vcsim != null) {
            vcsim.getOutputStream().close();
            vcsim.waitFor(10, TimeUnit.SECONDS);
            mdm.close();
            ssh.close();
        }
    }

    /**
     * Searches the whole inventory under the root folder and returns null when nothing matches.
     */
    static Object entity(String type, String name) throws Exception {
        return new InventoryNavigator(vCenter.getRootFolder()).searchManagedEntity(type, name);
    }

    /** Gives the VM a storage VM's guest IP and annotation (the simulator's SET keys) and powers it on. */
    static void storageVm(String name, String ip, String annotation) throws Exception {
        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
        spec.setExtraConfig(new OptionValue[] { option("SET.guest.ipAddress", ip), option("SET.summary.config.annotation", annotation) });
        VirtualMachine vm = (VirtualMachine) entity("VirtualMachine", name);
        // Waits for the reconfiguration task before powering on, so the values are in place when
        // the VM starts.
        vm.reconfigVM_Task(spec).waitForTask();
        vm.powerOnVM_Task(null).waitForTask();
    }

    /**
     * Builds one extra-config key/value pair.
     */
    private static OptionValue option(String key, String value) {
        OptionValue option = new OptionValue();
        option.setKey(key);
        option.setValue(value);
        return option;
    }

    static <T> T bean(String name, Class<T> type) {
        return plugin.getBean(name, type);
    }

    /**
     * Invokes a bean method by name with string arguments through PluginHost and casts the result
     * to CommandResult.
     */
    static CommandResult call(String bean, String method, String... args) throws Exception {
        return (CommandResult) PluginHost.call(plugin, bean, method, args);
    }

    /** The answer's objects, one line each: URI, then property=value separated by two blanks. */
    static List<String> query(String adapter, String... query) throws Exception {
        // The first printed line is not an object and is dropped.
        List<String> lines = Arrays.asList(PluginHost.print(PluginHost.call(plugin, adapter, "getData", query)).split("\n"));
        return lines.subList(1, lines.size());
    }

    /** The values of a property of the answer's objects, in their order. */
    static List<String> values(String property, List<String> items) {
        List<String> values = new ArrayList<>();
        for (String item : items) {
            // The property is used in the regex as is; group 1 is the run of non-blank characters
            // after the equals sign.
            Matcher value = Pattern.compile("  " + property + "=(\\S*)").matcher(item);
            // Adds null when the property is missing, so the result stays aligned with items; a
            // line ending in two blanks and name=pd1 gives pd1.
            values.add(value.find() ? value.group(1) : null);
        }
        return values;
    }

    static List<String> names(String adapter, String... query) throws Exception {
        // Copies the terms into a growable list, since Arrays.asList is fixed-size, then adds name
        // selection and sorting.
        List<String> properties = new ArrayList<>(Arrays.asList(query));
        properties.add("properties=name");
        properties.add("order=name");
        return values("name", query(adapter, properties.toArray(new String[0])));
    }

    /** The id of the object of the type with the name, among those of the query. */
    static String id(String adapter, String type, String name, String... query) throws Exception {
        // Type first, then the name filter and the name property, then any extra terms from the
        // caller.
        List<String> terms = new ArrayList<>(List.of(type, "where=name=" + name, "properties=name"));
        terms.addAll(List.of(query));
        for (String item : query(adapter, terms.toArray(new String[0]))) {
            // The where filter can return other names, as rack returns rackA and rackB, so only a
            // line ending in exactly this name counts.
            if (item.endsWith("  name=" + name)) {
                // The id lies between the first slash and the first double blank:
                // urn:emc:ecs:FaultSet:7/3 followed by two blanks and name=fs1 gives 3.
                return item.substring(item.indexOf('/') + 1, item.indexOf("  "));
            }
        }
        // Fails the test when no object carries this name.
        throw new AssertionError("no " + type + " " + name);
    }

    static String uri(String type, String id) {
        // With cluster 7, uri("ecs:FaultSet", "3") gives uri=urn:emc:ecs:FaultSet:7/3, the form
        // the relation queries take.
        return "uri=urn:emc:" + type + ":" + cluster + "/" + id;
    }
}
