/*
 * Checks what the authorization command service reports as event data for the cluster and vCenter
 * name that PluginStandIns supplies.
 */
package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.uiServices.authorization.AuthorizationCmdService;

class AuthorizationCmdServiceTest extends PluginStandIns {
    /**
     * JUnit creates a new instance for each test, so this initializer fetches the bean once per
     * test.
     */
    private final AuthorizationCmdService authorization = bean("authorizationCmdService", AuthorizationCmdService.class);

    @Test
    void getRegisteredUserForCluster() {
        assertEquals("admin", authorization.getRegisteredUserForCluster(cluster).getEventData());
    }

    @Test
    void verifyRegisteredCluster() {
        assertEquals(true, authorization.verifyRegisteredCluster(cluster, "Admin123").getEventData());
        // The second password differs only in letter case, so the check is expected to refuse it.
        assertEquals(false, authorization.verifyRegisteredCluster(cluster, "admin123").getEventData());
    }

    @Test
    void verifyVcenterCredentials() {
        assertEquals(true, authorization.verifyVcenterCredentials(VCENTER, "user", "pass").getEventData());
        // the stand-in refuses only an empty password
        assertEquals(false, authorization.verifyVcenterCredentials(VCENTER, "user", "").getEventData());
        // An unknown vCenter name is refused even with credentials that are accepted otherwise.
        assertEquals(false, authorization.verifyVcenterCredentials("vc2", "user", "pass").getEventData());
    }
}
