/*
 * Tests creating and removing protection domains through pdCmdService on the shared cluster, where
 * the MDM configuration preloads pd1 with pools, a fault set and servers.
 */
package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.uiServices.pd.PDCmdService;

class PDCmdServiceTest extends PluginStandIns {
    private final PDCmdService domains = bean("pdCmdService", PDCmdService.class);

    @Test
    void createPD() throws Exception {
        assertEquals(ErrorCode.SUCCESS, domains.createPD(cluster, "pd2").getErrorCode());
        // pd1 already exists, so creating it again is refused with FD_ALREADY_EXISTS.
        assertEquals(ErrorCode.FD_ALREADY_EXISTS, domains.createPD(cluster, "pd1").getErrorCode());
        // names() sorts by name, so the preloaded pd1 comes before the new pd2.
        assertEquals(List.of("pd1", "pd2"), names("protectionDomainDataAdapter", "ecs:ProtectionDomain"));
    }

    @Test
    void removePD() throws Exception {
        // pd3 is created empty so that its removal can succeed.
        domains.createPD(cluster, "pd3");
        assertEquals(ErrorCode.SUCCESS, domains.removePD(cluster, id("protectionDomainDataAdapter", "ecs:ProtectionDomain", "pd3")).getErrorCode());
        // pd1 still has pools and servers
        assertEquals(ErrorCode.BUSY, domains.removePD(cluster, id("protectionDomainDataAdapter", "ecs:ProtectionDomain", "pd1")).getErrorCode());
        // The refused removal leaves pd1 in place, while pd3 is gone.
        assertEquals(List.of("pd1"), names("protectionDomainDataAdapter", "ecs:ProtectionDomain", "where=name=pd1"));
        assertEquals(List.of(), names("protectionDomainDataAdapter", "ecs:ProtectionDomain", "where=name=pd3"));
    }
}
