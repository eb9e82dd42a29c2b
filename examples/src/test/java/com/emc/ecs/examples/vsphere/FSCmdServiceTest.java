/*
 * Exercises the fault-set commands of fsCmdService against the MDM that PluginStandIns starts,
 * checking each command's ErrorCode and then reading the resulting objects back through the data
 * adapters' getData queries. Fault sets are created under protection domain pd1 and found again by
 * name to get their ids. The preloaded fs1 and the servers sds1 and sds2 come from the MDM
 * configuration in PluginStandIns. All tests of the class share one MDM, so each test creates
 * fault sets under its own names instead of relying on a clean state.
 */
package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.uiServices.fs.FSCmdService;

class FSCmdServiceTest extends PluginStandIns {
    private final FSCmdService faultSets = bean("fsCmdService", FSCmdService.class);

    /**
     * Resolves a fault set's id by its name; id throws AssertionError when no object carries
     * exactly that name.
     */
    private String faultSet(String name) throws Exception {
        return id("faultSetDataAdapter", "ecs:FaultSet", name);
    }

    /**
     * Creates the set in pd1 and fails the test unless the command returns SUCCESS, then returns
     * the new set's id, looked up by name.
     */
    private String newFaultSet(String name) throws Exception {
        assertEquals(ErrorCode.SUCCESS, faultSets.addFaultSet(cluster, id("protectionDomainDataAdapter", "ecs:ProtectionDomain", "pd1"), name).getErrorCode());
        return faultSet(name);
    }

    /**
     * Server ids come from serverDataAdapter under type ecs:Server.
     */
    private String sds(String name) throws Exception {
        return id("serverDataAdapter", "ecs:Server", name);
    }

    @Test
    void addFaultSet() throws Exception {
        newFaultSet("rackA");
        newFaultSet("rackB");
        String pd1 = id("protectionDomainDataAdapter", "ecs:ProtectionDomain", "pd1");
        // A second rackA in the same domain is refused with FAULT_SET_NAME_ALREADY_EXISTS.
        assertEquals(ErrorCode.FAULT_SET_NAME_ALREADY_EXISTS, faultSets.addFaultSet(cluster, pd1, "rackA").getErrorCode());
        // Reads pd1's fault sets through the faultSet relation of pd1's URI; names() adds the name
        // property and order=name, so the list compares in sorted order.
        assertEquals(List.of("rackA", "rackB"), names("protectionDomainDataAdapter", "ecs:FaultSet", uri("ecs:ProtectionDomain", pd1),
                "relation=faultSet", "where=name=rack"));
    }

    @Test
    void removeFaultSet() throws Exception {
        // Removes a freshly created set, then confirms by name that it is gone.
        assertEquals(ErrorCode.SUCCESS, faultSets.removeFaultSet(cluster, newFaultSet("gone")).getErrorCode());
        assertEquals(List.of(), names("faultSetDataAdapter", "ecs:FaultSet", "where=name=gone"));
        // The test expects id 1 to match no fault set, so removal reports NOT_FOUND.
        assertEquals(ErrorCode.NOT_FOUND, faultSets.removeFaultSet(cluster, "1").getErrorCode());
    }

    @Test
    void disableFaultSet() throws Exception {
        String off = newFaultSet("off");
        // A new fault set starts enabled: the first disable succeeds and a repeated one is an
        // invalid state transition.
        assertEquals(ErrorCode.SUCCESS, faultSets.disableFaultSet(cluster, off).getErrorCode());
        assertEquals(ErrorCode.WRONG_STATE_TRANS, faultSets.disableFaultSet(cluster, off).getErrorCode());
    }

    @Test
    void enableFaultSet() throws Exception {
        String on = newFaultSet("on");
        // Enabling the new, still enabled set is rejected; only after a disable does the same
        // enable succeed.
        assertEquals(ErrorCode.WRONG_STATE_TRANS, faultSets.enableFaultSet(cluster, on).getErrorCode());
        faultSets.disableFaultSet(cluster, on);
        assertEquals(ErrorCode.SUCCESS, faultSets.enableFaultSet(cluster, on).getErrorCode());
    }

    @Test
    void clearFaultSet() throws Exception {
        // Clearing the preloaded fs1 succeeds, while the unknown id 1 gives NOT_FOUND.
        assertEquals(ErrorCode.SUCCESS, faultSets.clearFaultSet(cluster, faultSet("fs1")).getErrorCode());
        assertEquals(ErrorCode.NOT_FOUND, faultSets.clearFaultSet(cluster, "1").getErrorCode());
    }

    @Test
    void addSdsToFaultSet() throws Exception {
        // addSdsToFaultSet takes the fault set id as a Long, unlike the other commands, which take
        // strings.
        Long fs1 = Long.valueOf(faultSet("fs1"));
        assertEquals(ErrorCode.SUCCESS, faultSets.addSdsToFaultSet(cluster, fs1, sds("sds2")).getErrorCode());
        // Only sds2 is expected among the servers related to fs1.
        assertEquals(List.of("sds2"), names("faultSetDataAdapter", "ecs:Server", uri("ecs:FaultSet", fs1.toString()), "relation=server"));
        // it is in one already
        assertEquals(ErrorCode.WRONG_STATE_TRANS, faultSets.addSdsToFaultSet(cluster, fs1, sds("sds2")).getErrorCode());
    }

    @Test
    void removeSdsFromFaultSet() throws Exception {
        String rack = newFaultSet("rackC");
        // The add's result is not checked here; the test only needs sds1 placed in rackC.
        faultSets.addSdsToFaultSet(cluster, Long.valueOf(rack), sds("sds1"));
        // Removal takes only the server id, not its fault set.
        assertEquals(ErrorCode.SUCCESS, faultSets.removeSdsFromFaultSet(cluster, sds("sds1")).getErrorCode());
        assertEquals(List.of(), names("faultSetDataAdapter", "ecs:Server", uri("ecs:FaultSet", rack), "relation=server"));
        // A second removal finds sds1 in no fault set and reports WRONG_STATE_TRANS.
        assertEquals(ErrorCode.WRONG_STATE_TRANS, faultSets.removeSdsFromFaultSet(cluster, sds("sds1")).getErrorCode());
    }

    @Test
    void getFaultSetsForSdsAddition() throws Exception {
        List<?> offered = (List<?>) faultSets.getFaultSetsForSdsAddition(cluster, sds("sds1")).getEventData();
        // fs1 must be among the sets offered for sds1; the list's text serves as the failure
        // message.
        assertTrue(offered.stream().anyMatch(fs -> ((FaultSetObj) fs).getName().equals("fs1")), offered.toString());
        // An unknown server id makes the lookup fail with CANNOT_RETRIEVE_FAULT_SETS_LIST, not
        // NOT_FOUND.
        assertEquals(ErrorCode.CANNOT_RETRIEVE_FAULT_SETS_LIST, faultSets.getFaultSetsForSdsAddition(cluster, "1").getErrorCode());
    }
}
