package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.uiServices.sp.SPCmdService;
import com.emc.ecs.vSpherePlugin.uiServices.sp.model.SpForUi;

class SPCmdServiceTest extends PluginStandIns {
    /**
     * JUnit makes a new instance per test method, so this lookup runs once for each test.
     */
    private final SPCmdService pools = bean("spCmdService", SPCmdService.class);

    private String pd1() throws Exception {
        return id("protectionDomainDataAdapter", "ecs:ProtectionDomain", "pd1");
    }

    private String pool(String name) throws Exception {
        return id("storagePoolDataAdapter", "ecs:StoragePool", name);
    }

    @Test
    void createSP() throws Exception {
        // The flag differs between the two creations, but both are expected to succeed.
        assertEquals(ErrorCode.SUCCESS, pools.createSP(cluster, pd1(), "fast", true).getErrorCode());
        assertEquals(ErrorCode.SUCCESS, pools.createSP(cluster, pd1(), "slow", false).getErrorCode());
        // A third creation reusing the name "fast" with a different flag is still refused, so the
        // name alone makes it a duplicate.
        assertEquals(ErrorCode.STORAGE_POOL_NAME_ALREADY_EXISTS, pools.createSP(cluster, pd1(), "fast", false).getErrorCode());
        // The pools are read through pd1's storagePool relation, and the expected list holds just
        // the two new pools in this order.
        assertEquals(List.of("fast", "slow"), names("protectionDomainDataAdapter", "ecs:StoragePool",
                uri("ecs:ProtectionDomain", pd1()), "relation=storagePool", "where=name=s"));
    }

    @Test
    void removeSP() throws Exception {
        pools.createSP(cluster, pd1(), "spare", false);
        // The spare pool was created empty just above, so its removal succeeds.
        assertEquals(ErrorCode.SUCCESS, pools.removeSP(cluster, pool("spare")).getErrorCode());
        assertEquals(List.of(), names("storagePoolDataAdapter", "ecs:StoragePool", "where=name=spare"));
        // pool1 holds devices
        assertEquals(ErrorCode.BUSY, pools.removeSP(cluster, pool("pool1")).getErrorCode());
    }

    @Test
    void getSpObj() throws Exception {
        SpForUi pool = (SpForUi) pools.getSpObj(cluster, pool("pool1")).getEventData();
        // The getters' values are compared in one list, so getUseRmCache must come back as Boolean
        // true, not as a string.
        assertEquals(List.of("pool1", true, "CACHED"), List.of(pool.getName(), pool.getUseRmCache(), pool.getRmCacheWriteHandlingMode()));
        // "1" does not name a pool in this cluster; the service answers with UNKNOWN_SIO_ERROR
        // rather than a not-found code.
        assertEquals(ErrorCode.UNKNOWN_SIO_ERROR, pools.getSpObj(cluster, "1").getErrorCode());
    }

    @Test
    void configRmCache() throws Exception {
        // The mode is passed in lower case, "passthrough"; the pool later reads back PASSTHROUGH.
        assertEquals(ErrorCode.SUCCESS, pools.configRmCache(cluster, pool("pool2"), false, "passthrough").getErrorCode());
        List<String> pool2 = query("storagePoolDataAdapter", "ecs:StoragePool", "where=name=pool2",
                "properties=useRmCache,rmCacheWriteHandlingMode");
        // Adapter values come back as strings, so false is compared as "false".
        assertEquals(List.of("false"), values("useRmCache", pool2));
        assertEquals(List.of("PASSTHROUGH"), values("rmCacheWriteHandlingMode", pool2));
    }
}
