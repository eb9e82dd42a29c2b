/*
 * Checks that a createPD call through pdCmdService leaves a DEBUG entry from PDCmdServiceImpl in
 * the text that logService's getLog returns, using the whole log as the failure message.
 */
package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.uiServices.mdm.LogService;

class LogServiceTest extends PluginStandIns {

    @Test
    void getLog() throws Exception {
        call("pdCmdService", "createPD", cluster, "pd1");
        String log = (String) bean("logService", LogService.class).getLog().getEventData();
        assertTrue(log.contains("[DEBUG] main\tcom.emc.ecs.vSpherePlugin.uiServices.pd.PDCmdServiceImpl PDCmdService received call: createPD"), log);
    }
}
