/*
 * Exercises mdmCmdService on the cluster that PluginStandIns registers: registering the
 * installation manager over SSH, reading cluster data, pushing SDC information into the gateway
 * configuration, unregistering and changing stored credentials. Tests that change shared state put
 * it back before they end, by re-registering the cluster or restoring the Admin123 password,
 * because the context lives for the whole class.
 */
package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.uiServices.mdm.MdmCmdService;

class MdmCmdServiceTest extends PluginStandIns {
    private final MdmCmdService clusters = bean("mdmCmdService", MdmCmdService.class);

    @Test
    void registerIm() throws Exception {
        // A wrong SSH password gives SSH_AUTHENTICATION_FAILURE; admin is root's password on the
        // SSH host.
        assertEquals(ErrorCode.SSH_AUTHENTICATION_FAILURE, clusters.registerIm(cluster, "root", "wrong", "127.0.0.1").getErrorCode());
        assertEquals(ErrorCode.SUCCESS, clusters.registerIm(cluster, "root", "admin", "127.0.0.1").getErrorCode());
        // The installation manager is then recorded as DC0_H0_VM0, the storage VM at 127.0.0.1.
        assertEquals(List.of("DC0_H0_VM0"), values("imSvmName", query("mdmDataAdapter", "ecs:Mdm", "properties=imSvmName")));
    }

    @Test
    void getImIp() {
        clusters.registerIm(cluster, "root", "admin", "127.0.0.1");
        // The address returned is the one given to registerIm.
        assertEquals("127.0.0.1", clusters.getImIp(cluster).getEventData());
    }

    @Test
    void getAllMdmClsuters() {
        MdmCluster demo = ((List<MdmCluster>) clusters.getAllMdmClsuters().getEventData()).get(0);
        // Two servers and three clients match sds1 and sds2 and the three sdc lines of the MDM
        // configuration.
        assertEquals(List.of("demo-system", 2L, 3L), List.of(demo.getName(), demo.getServersCount(), demo.getClientCount()));
    }

    @Test
    void updateSdcInfoOnIm() throws Exception {
        // Its result is not checked; only the call itself is needed before the update.
        call("sdsDeviceCmdService", "checkCredentials", "127.0.0.1", "root", "admin");
        assertEquals(ErrorCode.SUCCESS, clusters.updateSdcInfoOnIm(cluster, "127.0.0.1").getErrorCode());
        // the installation manager leaves the SDCs on ESX hosts alone
        assertEquals("IGNORED_SDC_IPS=10.0.0.41\n", ssh.state.files.get(GATEWAY_CONF));
    }

    @Test
    void unregisterMdmCluster() throws Exception {
        assertEquals(ErrorCode.SUCCESS, clusters.unregisterMdmCluster(cluster).getErrorCode());
        // With no cluster registered, the query lists no objects.
        assertEquals(List.of(), query("mdmDataAdapter", "ecs:Mdm"));
        // Registers the cluster again with the setup's credentials so that other tests still find
        // one.
        call("installWizardService", "registerMdmCluster", "{\"ip\":\"127.0.0.1\",\"username\":\"admin\",\"password\":\"Admin123\"}");
    }

    @Test
    void changeRegisteredMdmPassword() throws Exception {
        // Stores a wrong password for admin, so the next command on the cluster fails with
        // INVALID_MDM_CREDENTIALS.
        assertEquals(ErrorCode.SUCCESS, clusters.changeRegisteredMdmPassword(cluster, "admin", "old").getErrorCode());
        assertEquals(ErrorCode.INVALID_MDM_CREDENTIALS, call("pdCmdService", "createPD", cluster, "pd2").getErrorCode());
        // Restores the real password, after which the same command succeeds.
        clusters.changeRegisteredMdmPassword(cluster, "admin", "Admin123");
        assertEquals(ErrorCode.SUCCESS, call("pdCmdService", "createPD", cluster, "pd2").getErrorCode());
    }
}
