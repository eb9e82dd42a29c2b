/*
 * These tests check the volume commands of VolumeCmdService against a prepared cluster. Most tests
 * first create their own volumes in pool1 through volume(), mapped or not to the ESX host's own
 * SDC. They then call one service method and check both its CommandResult and what the data
 * adapters report afterwards. hosts() builds the mapping list the service takes from
 * getESXsForVolumeMapping, marking entries by SDC IP. The iSCSI test registers an initiator with
 * the MDM and always removes it again in finally.
 */
package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.uiServices.volume.VolumeCmdService;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.CreateDialogInfo;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.CreateVolResultToClient;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.EsxForVolumeMapping;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.VolumeCmdStatus;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.VolumeForRmCache;

/**
 * Volumes mapped to the SDC on DC0_C0_H1 itself, and to DC0_H0, which has no SDC of its own, over its iSCSI
 * adapter, whose target is sdc1's storage VM.
 */
class VolumeCmdServiceTest extends PluginStandIns {
    private static final String ESX_SDC = "10.0.0.41";
    private static final String SDC1 = "10.0.0.21";
    private static final String DC0_H0_IQN = "iqn.1998-01.com.vmware:dc0-h0";
    /**
     * Fetched by bean name for each test instance, so every test drives the same service and
     * cluster state that the earlier tests left behind.
     */
    private final VolumeCmdService volumes = bean("volumeCmdService", VolumeCmdService.class);

    /** The hosts the dialog offers, those of the SDCs with these IPs marked for mapping. */
    private List<EsxForVolumeMapping> hosts(String volumeId, String... sdcIps) {
        // The service's list is copied into a new ArrayList. The entries are still the service's
        // objects, and the loop below changes their flags in place. A null volumeId is used before
        // any volume exists.
        List<EsxForVolumeMapping> hosts = new ArrayList<>((List<EsxForVolumeMapping>) volumes.getESXsForVolumeMapping(cluster, volumeId).getEventData());
        // Each entry is marked exactly when its SDC IP is one of those given. Callers that pass no
        // IPs get every entry unmarked and only read the flags the service set.
        hosts.forEach(host -> host.setMapToVolume(List.of(sdcIps).contains(host.getSdcIp())));
        return hosts;
    }

    private String volume(String name, boolean mapped) throws Exception {
        // When mapped is true the new volume is mapped to the host's own SDC at ESX_SDC. The id is
        // then looked up by name, so each test needs a name no other test creates; a repeated name
        // is refused with VOL_NAME_IN_USE.
        volumes.createAndMapVolume(cluster, pool1(), name, 1, 1, false, false, false, hosts(null, mapped ? ESX_SDC : ""), -1);
        return id("volumeDataAdapter", "ecs:Volume", name);
    }

    private String pool1() throws Exception {
        return id("storagePoolDataAdapter", "ecs:StoragePool", "pool1");
    }

    private List<String> onEsxSdc() throws Exception {
        // Lists the names of the volumes related to the client named after ESX_SDC, which is how
        // the tests see what is mapped to the host's own SDC.
        return names("volumeDataAdapter", "ecs:Volume", uri("ecs:Client", id("clientDataAdapter", "ecs:Client", "ESX-" + ESX_SDC)), "relation=volume");
    }

    @Test
    void getESXsForVolumeMapping() throws Exception {
        List<EsxForVolumeMapping> hosts = hosts(volume("seen", true));
        assertEquals(Map.of("10.0.0.21", "DC0_H0 false", "10.0.0.22", "DC0_C0_H1 false", ESX_SDC, "DC0_C0_H1 true"), hosts.stream()
                .collect(Collectors.toMap(EsxForVolumeMapping::getSdcIp, host -> host.getHostName() + " " + host.getMappedToSdcOnEsx())));
    }

    @Test
    void getServersMappedToVolume() throws Exception {
        List<EsxForVolumeMapping> hosts = (List<EsxForVolumeMapping>) volumes.getServersMappedToVolume(cluster, volume("served", true)).getEventData();
        // Only the host whose SDC got the volume is returned, not the other entries offered for
        // the same host.
        assertEquals(List.of("DC0_C0_H1 " + ESX_SDC), hosts.stream().map(host -> host.getHostName() + " " + host.getSdcIp()).toList());
    }

    @Test
    void createAndMapVolume() throws Exception {
        // A request for two volumes named data gives data-1 and data-2. Both are mapped to the ESX
        // SDC, because its entry is the only one marked.
        CommandResult result = volumes.createAndMapVolume(cluster, pool1(), "data", 2, 1, false, false, true, hosts(null, ESX_SDC), -1);
        assertEquals(ErrorCode.SUCCESS, result.getErrorCode());
        assertEquals(List.of("data-1", "data-2"), names("volumeDataAdapter", "ecs:Volume", "where=name=data-"));
        assertEquals(List.of("data-1", "data-2"), onEsxSdc().stream().filter(name -> name.startsWith("data-")).toList());
        // vol1 already exists in the cluster, so creation fails even with no hosts. The per-volume
        // result reads name;reason.
        result = volumes.createAndMapVolume(cluster, pool1(), "vol1", 1, 1, false, false, true, List.of(), -1);
        assertEquals(ErrorCode.ERROR, result.getErrorCode());
        assertEquals(List.of("vol1;VOL_NAME_IN_USE"), ((CreateVolResultToClient) result.getEventData()).getCreateVolResult());
    }

    @Test
    void mapVolume() throws Exception {
        String vol = volume("later", false);
        // Maps a volume that was created unmapped, which takes a separate step from creation.
        assertEquals(ErrorCode.SUCCESS, volumes.mapVolume(cluster, vol, hosts(vol, ESX_SDC), -1).getErrorCode());
        assertEquals(true, onEsxSdc().contains("later"));
    }

    @Test
    void mapVolumeOverTheIscsiAdapterOfAHostWithoutSdc() throws Exception {
        // Two volumes, so that mapping and unmapping through the same initiator is shown to work
        // more than once.
        List<String> vols = List.of(volume("iscsi1", false), volume("iscsi2", false));
        MdmCmdService mdm = bean("remoteMdmCmdService", MdmCmdService.class);
        // the MDM knows the host's initiator (while it does, the data adapters show nothing)
        mdm.addScsiInitiator(Long.valueOf(cluster), DC0_H0_IQN, "DC0_H0");
        try {
            for (String vol : vols) {
                // Marking sdc1's entry maps the volume to DC0_H0 over the iSCSI initiator, because
                // that host reaches sdc1's storage VM over iSCSI. overIscsi then shows the
                // initiator as mapped.
                assertEquals(ErrorCode.SUCCESS, volumes.mapVolume(cluster, vol, hosts(vol, SDC1), -1).getErrorCode());
                assertEquals(List.of("DC0_H0 " + DC0_H0_IQN + " true"), overIscsi(vol));
            }
            for (String vol : vols) {
                // Only the entries still marked after hosts() are passed, so the unmap targets
                // just the iSCSI mapping.
                assertEquals(ErrorCode.SUCCESS, volumes.unMapVolume(cluster, vol, hosts(vol, SDC1).stream()
                        .filter(EsxForVolumeMapping::getMapToVolume).toList()).getErrorCode());
                assertEquals(List.of("DC0_H0 " + DC0_H0_IQN + " false"), overIscsi(vol));
                // With the iSCSI mapping gone, nothing else holds the volume.
                assertEquals(false, volumes.isVolumeInUse(cluster, vol).getEventData());
            }
        } finally {
            mdm.removeScsiInitiator(Long.valueOf(cluster), DC0_H0_IQN);
        }
    }

    /** sdc1's host, its initiator and whether the volume is mapped to it. */
    private List<String> overIscsi(String volumeId) {
        // Keeps only sdc1's entry and reports its host, IQN and iSCSI mapping flag.
        return hosts(volumeId).stream().filter(host -> host.getSdcIp().equals(SDC1))
                .map(host -> host.getHostName() + " " + host.getIqn() + " " + host.isMappedToIscsiInitiator()).toList();
    }

    @Test
    void getVolumeCmdStatus() throws Exception {
        String vol = volume("watched", false);
        // The mapping runs on another thread so that its progress can be read while it is still
        // going.
        CompletableFuture<CommandResult> map = CompletableFuture.supplyAsync(() -> volumes.mapVolume(cluster, vol, hosts(vol, ESX_SDC), -1));
        CommandResult status;
        // Polls until a status reads SUCCESS or the mapping finishes, whichever comes first.
        do {
            status = volumes.getVolumeCmdStatus(cluster, null, vol);
        } while (status.getErrorCode() != ErrorCode.SUCCESS && !map.isDone());
        // mapping and rescan per host; a host with its own SDC needs no rescan
        assertEquals(2, ((VolumeCmdStatus) status.getEventData()).getTotalTasks());
        // A second mapping of the same volume while the first is still running is refused.
        assertEquals(ErrorCode.ADD_MAP_VOLUME_CMD_ALREADY_RUNNING_FOR_THIS_SP, volumes.mapVolume(cluster, vol, hosts(vol, ESX_SDC), -1).getErrorCode());
        // Waits for the background mapping, so it cannot overlap the later tests that change the
        // same cluster.
        map.get();
        // No progress can be read when asking by pool with no volume id.
        assertEquals(ErrorCode.CANNOT_RETRIEVE_CMD_PROGRESS, volumes.getVolumeCmdStatus(cluster, pool1(), null).getErrorCode());
    }

    @Test
    void unMapVolume() throws Exception {
        String vol = volume("unmapped", true);
        assertEquals(ErrorCode.SUCCESS, volumes.unMapVolume(cluster, vol, hosts(vol, ESX_SDC).stream().filter(EsxForVolumeMapping::getMapToVolume).toList()).getErrorCode());
        assertEquals(false, onEsxSdc().contains("unmapped"));
    }

    @Test
    void removeVolume() throws Exception {
        assertEquals(ErrorCode.SUCCESS, volumes.removeVolume(cluster, volume("removed", false)).getErrorCode());
        assertEquals(List.of(), names("volumeDataAdapter", "ecs:Volume", "where=name=removed"));
        // A volume that is still mapped is refused with BUSY and stays in the cluster.
        assertEquals(ErrorCode.BUSY, volumes.removeVolume(cluster, volume("kept", true)).getErrorCode());
    }

    @Test
    void isVolumeInUse() throws Exception {
        assertEquals(true, volumes.isVolumeInUse(cluster, volume("used", true)).getEventData());
        assertEquals(false, volumes.isVolumeInUse(cluster, volume("unused", false)).getEventData());
    }

    @Test
    void getCreateDialogInfo() throws Exception {
        CreateDialogInfo info = (CreateDialogInfo) volumes.getCreateDialogInfo(pool1(), cluster).getEventData();
        // pool1 has RM cache enabled, and the cluster reports version 2.0.
        assertEquals(List.of(true, 2.0), List.of(info.getSpRmCacheEnabled(), info.getClusterVersion()));
        // the ids the other way round
        assertEquals(ErrorCode.UNKNOWN_SIO_ERROR, volumes.getCreateDialogInfo(cluster, pool1()).getErrorCode());
    }

    @Test
    void getVolumeForRmCache() throws Exception {
        VolumeForRmCache volume = (VolumeForRmCache) volumes.getVolumeForRmCache(cluster, volume("cached", false)).getEventData();
        // The new volume does not use RM cache itself, although its pool does.
        assertEquals(List.of("cached", false, true), List.of(volume.getName(), volume.getUseRmCache(), volume.getSpUsesRmCache()));
    }

    @Test
    void configRmCache() throws Exception {
        assertEquals(ErrorCode.SUCCESS, volumes.configRmCache(cluster, volume("cacheOn", false), true).getErrorCode());
        // Reads the property back through the volume data adapter to confirm the MDM stored it.
        assertEquals(List.of("true"), values("useRmCache", query("volumeDataAdapter", "ecs:Volume", "where=name=cacheOn", "properties=useRmCache")));
        // No volume has id 1, so the command reports NOT_FOUND rather than an error.
        assertEquals(ErrorCode.NOT_FOUND, volumes.configRmCache(cluster, "1", true).getErrorCode());
    }

    /** a host whose mapping failed is skipped by its other entries, so it is not mapped after all. */
    @Test
    void aHostWhoseMappingFailedIsNotMappedThroughItsOtherSdc() throws Exception {
        String vol = volume("halfway", false);
        List<EsxForVolumeMapping> h1 = hosts(vol, "10.0.0.22", ESX_SDC).stream().filter(EsxForVolumeMapping::getMapToVolume)
                .sorted(Comparator.comparing(EsxForVolumeMapping::getInstalledOnEsx)).toList();
        // the storage VM's SDC serves the host over iSCSI, with an initiator the MDM does not know
        h1.get(0).setIqn("iqn.1998-01.com.vmware:dc0-c0-h1");
        CommandResult result = volumes.mapVolume(cluster, vol, h1, -1);
        // The failure is reported once, for the host. The host's other entry is skipped, so the
        // volume ends up mapped nowhere.
        assertEquals(List.of("halfway;DC0_C0_H1;SCSI_INITIATOR_NOT_FOUND"), ((CreateVolResultToClient) result.getEventData()).getMappingResult());
        assertEquals(false, volumes.isVolumeInUse(cluster, vol).getEventData());
    }
}
