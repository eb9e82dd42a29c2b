/*
 * Static helpers for moving ESX hosts between iSCSI access through SVM targets and access through
 * the local SDC driver. Two in-memory maps drive the work: a target-to-initiators graph and its
 * inverse, initiator-to-targets. getScsiTargetGraph and getScsiInitiatorGraph build them,
 * getLeastUsedSvms ranks targets by load, and the add and remove helpers change hosts through
 * IVMwareService while keeping both maps in step. Volume mapping and unmapping go through
 * MdmCmdService. Remote and service failures become MethodInterruptedException carrying a
 * CommandResult with an ErrorCode, so callers can stop the whole switch at the first failing step.
 */
package com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.util;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.MethodInterruptedException;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScsiInitiatorObj;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoHbaAdapterFound;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoIScsiAdapterFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.NoIscsiTargetsException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESXAdapter;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;
import com.emc.ecs.vSpherePlugin.uiServices.util.EsxSshUtil;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

public class SwitchSdcModeHelper {

    /**
     * Standard iSCSI TCP port, used for every target that
     * addNewTargetsToInitiatorsWithNotEnoughTargets adds.
     */
    public static final int SCSI_TARGET_PORT = 3260;
    private static final EcsLogger log = ECSLogFactory.getLogger(com.emc.ecs.vSpherePlugin.uiServices.switchsdcmode.util.SwitchSdcModeHelper.class);

    /**
     * Greedily gives each host in esxesToAddTargetTo at most one new target from leastUsedSvms. A
     * target is never matched to the host that runs it, and it is used at most once across all
     * hosts. Both graphs must already hold keys for every matched target and initiator, or the
     * update after the remote call throws NullPointerException. Example: hosts {e1, e2} with svms
     * s1 on e1 and s2 on e2 give e1→s2 and e2→s1. A host left with no usable target is skipped
     * silently. The returned set holds the targets that were matched.
     */
    public static Set<String> addNewTargetsToInitiatorsWithNotEnoughTargets(IVMwareService vMwareService, VMwareClient client, Set<String> esxesToAddTargetTo,
                                                                            Set<String> leastUsedSvms, Map<String, Set<String>> scsiTargetToInitiatorsGraph,
                                                                            Map<String, Set<String>> scsiInitiatorToTargetsGraph,
                                                                            Map<String, String> svmToEsxMap) throws MethodInterruptedException {
        Map<String, String> initiatorToNewTarget = new HashMap<>(esxesToAddTargetTo.size());
        // Shrinks as targets are claimed, so a target already given to one host is passed over for
        // the rest.
        Set<String> untakenTargets = new HashSet<>(leastUsedSvms);

        log.info("starting to match new svm iscsi targets to initiators ");
        Set<String> takenTargets = new HashSet<>(esxesToAddTargetTo.size());
        for (String esxInitiator : esxesToAddTargetTo) {
            log.info("looking for a target for " + esxInitiator);
            for (String svmTarget : leastUsedSvms) {
                // Without a known host, the code cannot check that a target is not on the
                // initiator's own host, so the target is skipped.
                if (!svmToEsxMap.containsKey(svmTarget)) {
                    log.warn("Cannot find esx host for " + svmTarget);
                    continue;
                }

                if (!svmToEsxMap.get(svmTarget).equals(esxInitiator)) {
                    if (untakenTargets.contains(svmTarget)) {
                        log.info("matched target: " + svmTarget + " to initiator " + esxInitiator);
                        initiatorToNewTarget.put(esxInitiator, svmTarget);
                        untakenTargets.remove(svmTarget);
                        takenTargets.add(svmTarget);
                        // Stop after the first free target so each host gets only one.
                        break;
                    }
                }
            }
        }

        log.info("starting to add iScsi targets");
        // The remote adds run only after matching is complete. A failure here aborts the remaining
        // adds, and the targets already added stay on their hosts and in the graphs.
        for (Map.Entry<String, String> initToTarget : initiatorToNewTarget.entrySet()) {
            String initiator = initToTarget.getKey();
            String target = initToTarget.getValue();
            log.info("adding iScsi target " + target + " to initiator " + initiator);

            try {
                vMwareService.addIscsiTarget(client, initiator, target, SCSI_TARGET_PORT);
                // Both graphs are updated only after the remote add succeeds, so a thrown
                // exception leaves them showing what was actually applied.
                scsiTargetToInitiatorsGraph.get(target).add(initiator);
                scsiInitiatorToTargetsGraph.get(initiator).add(target);
                log.info("successfully added iScsi target " + target + " to initiator " + initiator);
            } catch (HostNotFoundException e) {
                log.error("failed to add scsi target", e);
                throw new MethodInterruptedException(new CommandResult(ErrorCode.HOST_NOT_FOUND));
            } catch (RemoteException e) {
                log.error("failed to add scsi target", e);
                throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER));
            } catch (NoIScsiAdapterFoundException e) {
                log.error("failed to add scsi target", e);
                throw new MethodInterruptedException(new CommandResult(ErrorCode.ISCSI_ADAPTER_DOESNT_EXIST));
            }
        }

        return takenTargets;
    }


    /**
     * Turns SVM IPs into IPs that appear in allSdcIps. An SVM IP that is itself an SDC IP is kept.
     * Otherwise the first of that VM's other IPs that is an SDC IP is used. An svm that is not an
     * SDC and has no entry in sdcIpToAllOfItsVmIps makes the inner loop throw, so every such svm
     * needs a map entry.
     */
    public static Set<String> getSdcIpsOfSvmsToUse(Set<String> svmsToUse, Set<String> allSdcIps, Map<String, Set<String>> sdcIpToAllOfItsVmIps) {
        log.info("getSdcIpsOfSvmsToUse(:svmsToUse = [" + svmsToUse + "]" +
                ")");

        Set<String> sdcIpsToUse = new HashSet<>();
        for (String svmIp : svmsToUse) {
            if (allSdcIps.contains(svmIp)) {
                sdcIpsToUse.add(svmIp);
            } else {
                Set<String> allVmIps = sdcIpToAllOfItsVmIps.get(svmIp);

                boolean foundVmThatIsSdc = false;
                for (String vmIp : allVmIps) {
                    if (allSdcIps.contains(vmIp)) {
                        sdcIpsToUse.add(vmIp);
                        foundVmThatIsSdc = true;
                        break;
                    }
                }

                // An svm whose IPs include no SDC IP is only logged and left out of the result; it
                // is not an error.
                if (!foundVmThatIsSdc) {
                    log.error("vm " + svmIp + " is not from an sdc!");
                }
            }
        }

        log.info("sdc ips to use: " + sdcIpsToUse);
        return sdcIpsToUse;
    }


    /**
     * Rescans every host in esxes and then esxIp, in that order. A null esxes rescans only esxIp.
     * Exceptions are passed up unchanged, unlike the wrapped variants below.
     */
    public static void rescanStorageAdapters(IVMwareService vMwareService, VMwareClient client, String esxIp, Set<String> esxes) throws RemoteException,
            HostNotFoundException {
        if (esxes != null) {
            for (String esx : esxes) {
                vMwareService.rescanStorageAdapters(client, esx);
            }
        }
        vMwareService.rescanStorageAdapters(client, esxIp);
    }

    /**
     * Rescans the iSCSI adapter of each host in turn. The first failure stops the loop, so earlier
     * hosts stay rescanned and later ones are not touched.
     */
    public static void rescanInitiatorAdapters(IVMwareService vMwareService, VMwareClient client, Set<String> esxesThatWillLoseSvmTarget) throws MethodInterruptedException {
        try {
            for (String esxInitiator : esxesThatWillLoseSvmTarget) {
                log.info("rescanning iScsi adapter on host " + esxInitiator);
                vMwareService.rescanIScsiAdapter(client, esxInitiator);
                log.info("successfully rescanned iScsi adapter on host " + esxInitiator);
            }

        } catch (HostNotFoundException e) {
            log.error("failed to rescan scsi adapters", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.HOST_NOT_FOUND));
        } catch (RemoteException e) {
            log.error("failed to rescan scsi adapters", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_GET_HOST_DATA_FROM_THE_VCENTER));
        } catch (NoIScsiAdapterFoundException e) {
            log.error("failed to rescan scsi adapters", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.ISCSI_ADAPTER_DOESNT_EXIST));
        }
    }


    /**
     * Maps each volume to the whole sdcIps set, one MDM call per volume. A null or empty volume
     * set only logs.
     */
    public static void mapVolumesToSdc(MdmCmdService mdmCmdService, Long clusterId,
                                       Set<Long> volumesByClientId, HashSet<String> sdcIps) throws MethodInterruptedException {
        log.info("mapping volumes to sdc " + sdcIps);
        if (!isNullOrEmpty(volumesByClientId)) {
            for (Long volume : volumesByClientId) {
                try {
                    mdmCmdService.mapVolumeToSdc(clusterId, volume, sdcIps);
                    log.info("successfully mapped volume " + volume + " to sdc " + sdcIps);
                } catch (PluginServiceException e) {
                    // An already-existing mapping counts as success, so the step can be rerun
                    // after a partial failure. Any other error aborts the remaining volumes and
                    // keeps the service's error code.
                    if (e.getErrorCode() == ErrorCode.VOL_ALREADY_MAPPED_TO_INI) {
                        log.info("volume " + volume + " is already mapped to sdc " + sdcIps);
                    } else {
                        log.error("failed to map volume " + volume + " to sdc " + sdcIps, e);
                        throw new MethodInterruptedException(new CommandResult(e.getErrorCode()));
                    }
                }
            }
        } else {
            log.info("no volumes to map to sdc " + sdcIps);
        }
    }

    /**
     * Each svm gets its own single-element set, so a failure on one svm stops mapping to the svms
     * after it.
     */
    public static void mapVolumesToSvms(MdmCmdService mdmCmdService, long clusterId,
                                        Set<String> svms, Set<Long> volumes) throws MethodInterruptedException {
        log.info("mapVolumesToSvms called: " +
                "svms=" + svms +
                ", volumes=" + volumes);

        for (String svm : svms) {
            log.info("mapping volumes to " + svm);
            mapVolumesToSdc(mdmCmdService, clusterId, volumes, new HashSet<>(Arrays.asList(svm)));
        }
    }

    /**
     * Removes the SVM as a target under its main IP and under every other IP listed for it in
     * sdcIpToAllOfItsVmIps. It drops their keys from the target graph and strips them from each
     * initiator's target set. Initiators left with an empty set keep their key.
     */
    public static void removeMappingFromGraphsAfterRemovingSvm(String svmIp, Map<String, Set<String>> sdcIpToAllOfItsVmIps, Map<String, Set<String>> scsiTargetToInitiatorsGraph, Map<String, Set<String>> scsiInitiatorToTargetsGraph) {
        log.info("removeMappingFromGraphsAfterRemovingSvm(:svmIp = [" + svmIp + "], " +
                "sdcIpToAllOfItsVmIps = [" + sdcIpToAllOfItsVmIps + "], " +
                "scsiTargetToInitiatorsGraph = [" + scsiTargetToInitiatorsGraph + "], " +
                "scsiInitiatorToTargetsGraph = [" + scsiInitiatorToTargetsGraph + "]" +
                ")");

        // Can be null when the SVM has no alternate IPs recorded; only svmIp itself is removed
        // then.
        Set<String> svmIps = sdcIpToAllOfItsVmIps.get(svmIp);
        log.info("svmIps=" + svmIps);

        scsiTargetToInitiatorsGraph.remove(svmIp);
        log.info("removed svmIp " + svmIp + " from scsiTargetToInitiatorsGraph");
        if (svmIps != null) {
            for (String ip : svmIps) {
                scsiTargetToInitiatorsGraph.remove(ip);
                log.info("removed " + ip + " key from scsiTargetToInitiatorsGraph");
            }
        }

        for (Set<String> targets : scsiInitiatorToTargetsGraph.values()) {
            targets.remove(svmIp);
            log.info("removed svmIp " + svmIp + " from targets");
            if (svmIps != null) {
                targets.removeAll(svmIps);
                log.info("removed svmIps " + svmIps + " from targets");
            }
        }

        log.info("scsiInitiatorToTargetsGraph=" + scsiInitiatorToTargetsGraph);
        log.info("scsiTargetToInitiatorsGraph=" + scsiTargetToInitiatorsGraph);
    }

    /**
     * Mirrors the SVM removal for one host. The host's initiator key is dropped and the host is
     * removed from every target's initiator set, so both graphs stay consistent. Targets left with
     * no initiators keep their key.
     */
    public static void removeMappingFromGraphsAfterRemovingEsxTargets(String esxIp, Map<String, Set<String>> scsiTargetToInitiatorsGraph, Map<String, Set<String>> scsiInitiatorToTargetsGraph) {

        scsiInitiatorToTargetsGraph.remove(esxIp);

        for (Map.Entry<String, Set<String>> targetToInitiators : scsiTargetToInitiatorsGraph.entrySet()) {
            targetToInitiators.getValue().remove(esxIp);
        }
    }

    /**
     * Picks up to amount targets in ascending order of how many initiators use them, leaving out
     * the SVM being disregarded. Example: {A:{h1,h2}, B:{}, C:{h1}} with amount 2 gives {B, C}.
     * Only targets that are SDC IPs or have an IP list are considered.
     */
    public static Set<String> getLeastUsedSvms(int amount, Map<String, Set<String>> scsiTargetToInitiatorsGraph, String disregardSvmIp, Map<String, Set<String>> vmIpToAllOfItsIpsMap, Set<String> allSdcIps) {
        log.info("getLeastUsedSvms()");
        // never returns 0, so targets with the same usage count are all kept in the set
        TreeSet<Map.Entry<String, Set<String>>> leastUsedSvms = new TreeSet<>(new Comparator<Map.Entry<String, Set<String>>>() {
            @Override
            public int compare(Map.Entry<String, Set<String>> o1, Map.Entry<String, Set<String>> o2) {
                // Ascending by initiator count. A tie returns +1 for the element being inserted,
                // so equal-count targets keep their iteration order.
                return o1.getValue().size() == o2.getValue().size() || o1.getValue().size() > o2.getValue().size() ? +1 : -1;
            }
        });

        log.info("starting target->initiators iteration");
        for (Map.Entry<String, Set<String>> targetToInitiators : scsiTargetToInitiatorsGraph.entrySet()) {
            String svmIp = targetToInitiators.getKey();
            log.info("svmIp=" + svmIp);
            Set<String> initiators = targetToInitiators.getValue();
            log.info("initiators=" + initiators);
            Set<String> currentSvmIps = vmIpToAllOfItsIpsMap.get(svmIp);
            log.info("currentSvmIps=" + currentSvmIps);

            // Without an IP list, a target is kept only if it is not the disregarded IP and is a
            // known SDC IP.
            if (currentSvmIps == null) {
                if (!disregardSvmIp.equals(svmIp) && allSdcIps.contains(svmIp)) {
                    log.info("Added " + svmIp + " to least used svms with " + initiators.size() + " usage count");
                    leastUsedSvms.add(targetToInitiators);
                }
            } else {
                // With an IP list, any alias matching disregardSvmIp excludes the target, so the
                // SVM is caught under any of its IPs.
                if (!currentSvmIps.contains(disregardSvmIp)) {
                    log.info("Added " + svmIp + " to least used svms with " + initiators.size() + " usage count");
                    leastUsedSvms.add(targetToInitiators);
                } else {
                    log.info("didn't add " + svmIp + " to least used svms");
                }
            }
        }

        int i = 0;
        Set<String> result = new HashSet<>(amount);
        // The TreeSet iterates from least to most used, so the first amount distinct keys are the
        // least loaded.
        for (Map.Entry<String, Set<String>> leastUsedSvm : leastUsedSvms) {
            if (result.add(leastUsedSvm.getKey())) {
                log.info("least used: " + leastUsedSvm.getKey() + ":" + leastUsedSvm.getValue().size());
                i++;
            }

            if (i == amount) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns true as soon as any adapter on the host uses the scini driver, and false when none
     * does, including when the host has no adapters. Lookup failures become
     * MethodInterruptedException instead of a false result.
     */
    public static boolean isAdapterExists(IVMwareService vMwareService, VMwareClient client, String hostName) throws MethodInterruptedException {
        log.info("checking if sdc adapter exists on " + hostName);
        try {
            List<ESXAdapter> adapters = vMwareService.getAdapters(client, hostName);

            for (ESXAdapter adapter : adapters) {
                log.debug("found adapter " + adapter.getDriver() + " on " + hostName);
                if (adapter.getDriver().equals("scini")) {
                    log.info("sdc adapter exists on " + hostName);
                    return true;
                }
            }
        } catch (HostNotFoundException e) {
            log.error("couldn't find host " + hostName, e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.HOST_NOT_FOUND));
        } catch (RemoteException e) {
            log.error("couldn't connect to vCenter", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER));
        }

        log.info("sdc adapter does not exist on " + hostName);
        return false;
    }

    /**
     * Builds a lookup cluster with the given IP as its only management IP, plus the credentials
     * set below. The MdmService resolves that into the full cluster description.
     */
    public static MdmCluster getMdmCluster(MdmService mdmService, String ip) throws PluginServiceException {
        MdmCluster cluster = new MdmCluster();
        List<String> ips = new LinkedList<>();
        ips.add(ip);
        cluster.setMdmManagementIps(ips);
        cluster.setUsername("admin");
        cluster.setDecryptedPassword("<MDM_PASSWORD>");

        return mdmService.getMdmClusterByIp(cluster);
    }

    /**
     * Every call performs a full cluster lookup through getMdmCluster.
     */
    public static Long getClusterId(MdmService mdmService, String clusterIp) throws PluginServiceException {
        return getMdmCluster(mdmService, clusterIp).getId();
    }

    /**
     * Delegates the VM-IP-to-host lookup, running on the given executor, and turns RemoteException
     * into VMWARE_CANNOT_RETRIEVE_VM_INFO.
     */
    public static Map<String, String> getSvmToHostMap(VMwareClient client, IVMwareService vMwareService,
                                               Set<String> sdcIps, Map<String, Boolean> hostToIsLunComparisonDisabledMap,
                                               Map<String, Set<String>> o_SdcIpToAllOfItsVmIps, ExecutorService executor)
            throws MethodInterruptedException {
        log.info("getting svm to host map");
        try {
            Map<String, String> vmIpToHost = vMwareService.getVmIpToHostInfo(sdcIps, client, hostToIsLunComparisonDisabledMap, o_SdcIpToAllOfItsVmIps, executor);
            return vmIpToHost;
        } catch (RemoteException e) {
            log.error("Couldn't get vm to ip host map", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_RETRIEVE_VM_INFO));
        }
    }

    /**
     * Returns the volumes MDM reports as mapped to the host's iSCSI initiator. A service failure
     * is rethrown with the service's own error code.
     */
    public static Set<Volume> getMappedVolumesToEsxIscsiAdapter(MdmService mdmService, String hostName, ScsiInitiatorObj scsiInitiator, Long clusterId) throws MethodInterruptedException {
        log.info("getMappedVolumesToEsxIscsiAdapter(" +
                ":mdmService = [" + mdmService + "]" +
                ", hostName = [" + hostName + "]" +
                ", scsiInitiator = [" + scsiInitiator + "]" +
                ", clusterId = [" + clusterId + "]" +
                ")");
        try {
            Set<Volume> volumesForScsiInitiator = mdmService.getVolumesForScsiInitiator(hostName, scsiInitiator, clusterId);
            log.info("successfully found mapped volumes of esx iscsi adapter on " + hostName);
            return volumesForScsiInitiator;
        } catch (PluginServiceException e) {
            log.error("failed to get mapped volumes of esx iscsi adapter on " + hostName, e);
            throw new MethodInterruptedException(new CommandResult(e.getErrorCode()));
        }
    }

    /**
     * Flattens all value sets into one set, so an IP listed under several hosts appears once.
     */
    public static Set<String> getAllIpsInSet(HashMap<String, Set<String>> scsiTargetIpsForEsx) {
        Set<String> ipsToRemove = new HashSet<>();
        for (Set<String> ips : scsiTargetIpsForEsx.values()) {
            ipsToRemove.addAll(ips);
        }
        return ipsToRemove;
    }

    /**
     * Removes the same full allSvmIps list from every host. If either argument is null, nothing is
     * done. A failure on one host stops the loop for the rest.
     */
    public static void removeScsiTargetsFromEsxes(IVMwareService vmwareService, VMwareClient client, Set<String> allSvmIps, Set<String> esxesThatWillLoseSvmTarget) throws MethodInterruptedException {
        log.info("removeScsiTargetsFromEsxes(" +
                ":vmwareService = [" + vmwareService + "]" +
                ", client = [" + client + "]" +
                ", " + "allSvmIps = [" + allSvmIps + "]" +
                ", esxesThatWillLoseSvmTarget = [" + esxesThatWillLoseSvmTarget + "]" +
                ")");
        if (esxesThatWillLoseSvmTarget != null && allSvmIps != null) {
            for (String esxToRemoveTarget : esxesThatWillLoseSvmTarget) {
                removeScsiTargetsFromEsx(vmwareService, client, allSvmIps, esxToRemoveTarget);
            }
        }
    }

    /**
     * A host without an iSCSI adapter or without targets is only logged, because there is nothing
     * to remove. Host and remote failures abort the step.
     */
    public static void removeScsiTargetsFromEsx(IVMwareService vMwareService, VMwareClient client, Set<String> scsiTargetIpsForEsx, String hostname) throws MethodInterruptedException {
        try {
            log.info("removing iScsi targets " + scsiTargetIpsForEsx + " from " + hostname);
            vMwareService.removeIscsiTargets(client, hostname, new LinkedList<>(scsiTargetIpsForEsx));
            log.info("sucessfully removed iScsi targets from " + hostname);
        } catch (HostNotFoundException e) {
            log.error("failed to remove scsi targets - host " + hostname + " not found", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.HOST_NOT_FOUND));
        } catch (RemoteException e) {
            log.error("failed to remove scsi targets", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_FAILED_TO_DELETE_ISCSI_TARGET));
        } catch (NoIScsiAdapterFoundException e) {
            log.warn("no iSCSI adapter found", e);
        } catch (NoIscsiTargetsException e) {
            log.info("no iSCSI targets found", e);
        }
    }

    /**
     * With a non-null svmIp, the SDC driver is configured against the MDM primary and secondary
     * IPs and the system id. With a null svmIp, the driver is upgraded from selectedVibPath
     * instead. Either path sends the single host as a one-element list.
     */
    public static void installVibsOnEsx(EsxSshService esxSshService, String esx, String svmIp, Long systemId, List<String> mdmPrimaryIps, List<String> mdmSecondaryIps, String esxUserName, String esxPassword, MdmCmdService mdmCmdService, String selectedVibPath, boolean supportUnsignedVib, PluginVmwareService pluginVmwareService) throws MethodInterruptedException {
        log.info("configuring sdc driver on " + esx);
        try {
            if (svmIp != null) {
                EsxSshUtil.configureSdcDriver(esxSshService, pluginVmwareService, esx, getList(esx), esxUserName, esxPassword, systemId, mdmPrimaryIps, mdmSecondaryIps, mdmCmdService);
            } else {
                EsxSshUtil.upgradeSdcDriver(esxSshService, pluginVmwareService, esx, getList(esx), esxUserName, esxPassword, selectedVibPath, supportUnsignedVib);
            }
        } catch (PluginServiceException e) {
            log.error("Couldn't install sdc driver on " + esx, e);
            throw new MethodInterruptedException(new CommandResult(e.getErrorCode()));
        }

        log.info("successfully installed sdc driver on " + esx);
    }

    /**
     * Rescans the host's SDC adapter. A host with no HBA adapter maps to SDC_ADAPTER_DOESNT_EXIST,
     * so callers can tell a missing driver apart from connection errors.
     */
    public static void rescanSdcAdapter(IVMwareService vmwareService, VMwareClient client, String esxIp) throws MethodInterruptedException {
        log.info("rescanning sdc adapter on " + esxIp);
        try {
            vmwareService.rescanSdcAdapter(client, esxIp);
        } catch (HostNotFoundException e) {
            log.error("Host not found: " + esxIp, e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.HOST_NOT_FOUND));
        } catch (RemoteException e) {
            log.error("Remote exception", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER));
        } catch (NoHbaAdapterFound e) {
            log.error("no hba adapter found ", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.SDC_ADAPTER_DOESNT_EXIST));
        }

        log.info("successfully rescanned storage adapters on " + esxIp);
    }

    /**
     * Same as the overload above, but rescans one adapter named by sdcAdapterName. There is no
     * missing-HBA case here.
     */
    public static void rescanSdcAdapter(IVMwareService vmwareService, VMwareClient client, String esxIp, String sdcAdapterName) throws MethodInterruptedException {
        log.info("rescanning sdc adapter on " + esxIp + " with name " + sdcAdapterName);
        try {
            vmwareService.rescanAdapter(client, esxIp, sdcAdapterName);
        } catch (HostNotFoundException e) {
            log.error("Host not found: " + esxIp, e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.HOST_NOT_FOUND));
        } catch (RemoteException e) {
            log.error("Remote exception", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER));
        }

        log.info("successfully rescanned storage adapters on " + esxIp);
    }

    /**
     * Rescans all storage adapters of one host, with errors wrapped the same way as the SDC
     * rescan.
     */
    public static void rescanAdapters(IVMwareService vmwareService, VMwareClient client, String esxIp) throws MethodInterruptedException {
        log.info("rescanning storage adapters on " + esxIp);
        try {
            vmwareService.rescanStorageAdapters(client, esxIp);
        } catch (HostNotFoundException e) {
            log.error("Host not found: " + esxIp, e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.HOST_NOT_FOUND));
        } catch (RemoteException e) {
            log.error("Remote exception", e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.VMWARE_CANNOT_CONNECT_TO_VCENTER));
        }

        log.info("successfully rescanned storage adapters on " + esxIp);
    }

    /**
     * A null volume set returns early without calling MDM, while an empty set is still sent. Every
     * service failure becomes FAILED_TO_UNMAP_VOLUME, and the original error code is dropped.
     */
    public static void unMapVolumesFromScsiInitiator(MdmCmdService mdmCmdService, String iqn, Set<Long> volumes, Long clusterId) throws MethodInterruptedException {
        log.info("unmapping volumes from scsi initiator " + iqn);
        try {
            if (volumes == null) {
                log.info("scsi initiator does not have any volumes to unmap");
                return;
            } else {
                mdmCmdService.unMapVolumesFromScsiInitiator(clusterId, volumes, iqn);
                log.info("successfully unmapped volumes " + volumes + " from scsi initiator " + iqn);
            }
        } catch (PluginServiceException e) {
            log.error("failed to unmap volumes from iscsi initiator " + iqn, e);
            throw new MethodInterruptedException(new CommandResult(ErrorCode.FAILED_TO_UNMAP_VOLUME));
        }

        log.info("successfully unmapped volumes from scsi initiator " + iqn);
    }

    /**
     * Keeps only the host's targets that belong to an SDC. For an SDC with an IP list, each listed
     * IP that is a target is kept. For an SDC without one, its own IP is kept if it is a target.
     * Example: SDC a with IPs {a, a2} and targets {a2, x} gives {a2}. A null scsiTargets gives an
     * empty set.
     */
    public static Set<String> getScsiTargetIpsFromSdcsForEsx(Map<String, Set<String>> vmIpToAllItsIpsMap, Set<String> allSdcIps, Set<String> scsiTargets) throws MethodInterruptedException {
        log.info("filtering esx scsi targets (getting ip's from sdcs only)");

        Set<String> result = new HashSet<>();
        Set<String> currentVmIps;

        if (scsiTargets != null) {
            for (String sdcIp : allSdcIps) {
                currentVmIps = vmIpToAllItsIpsMap.get(sdcIp);

                if (currentVmIps == null) {
                    if (scsiTargets.contains(sdcIp)) {
                        result.add(sdcIp);
                    }
                    continue;
                }

                for (String vmIp : currentVmIps) {
                    if (scsiTargets.contains(vmIp)) {
                        result.add(vmIp);
                    }
                }
            }
        }

        log.info("successfully filtered esx scsi targets");
        return result;
    }

    /**
     * Inverts a key-to-set map into value-to-keys, creating each set on first use. Example:
     * {h1:{s1,s2}, h2:{s1}} becomes {s1:{h1,h2}, s2:{h1}}. Keys whose sets are empty do not appear
     * in the result.
     */
    public static Map<String, Set<String>> getScsiInitiatorGraph(Map<String, Set<String>> scsiTargetGraph) {
        Map<String, Set<String>> result = new HashMap<>();
        for (Map.Entry<String, Set<String>> scsiTargetsEntry : scsiTargetGraph.entrySet()) {
            String initiator = scsiTargetsEntry.getKey();
            Set<String> targets = scsiTargetsEntry.getValue();
            for (String target : targets) {
                Set<String> initiators = result.get(target);
                if (initiators == null) {
                    initiators = new HashSet<>();
                    result.put(target, initiators);
                }

                initiators.add(initiator);
            }
        }

        return result;
    }


    /**
     * Collects the hosts that use the SVM as a target under its main IP or any of its other IPs.
     * The result is the set already stored in scsiTargetToInitiators for svmIp, and the extra
     * hosts are added to it in place.
     */
    public static Set<String> getEsxesThatWillLoseTarget(String svmIp, Map<String, Set<String>> sdcIpToAllOfItsVmIps, Map<String, Set<String>> scsiTargetToInitiators) {
        Set<String> esxesThatWillLoseSvmTarget = scsiTargetToInitiators.get(svmIp);
        Set<String> allSvmTargetIps = sdcIpToAllOfItsVmIps.get(svmIp);
        // An SVM with no recorded alternate IPs contributes only the hosts of its main IP.
        if (allSvmTargetIps == null) {
            allSvmTargetIps = new HashSet<>();
        }
        for (String otherSvmIp : allSvmTargetIps) {
            if (scsiTargetToInitiators.get(otherSvmIp) != null) {
                esxesThatWillLoseSvmTarget.addAll(scsiTargetToInitiators.get(otherSvmIp));
            }

        }
        return esxesThatWillLoseSvmTarget;
    }

    /**
     * Reads each host's iSCSI targets and keeps only targets that o_PossibleSvms contains after
     * the VMware call. Sets in the returned map are trimmed in place.
     */
    public static Map<String, Set<String>> getScsiTargetGraph(IVMwareService vMwareService, VMwareClient client, Set<String> sdcIps, ExecutorService executor) throws MethodInterruptedException {
        log.info("getting scsi target graph for sdcs: " + sdcIps);
        Set<String> o_PossibleSvms = new HashSet<>();
        Map<String, Set<String>> hostsIScsiTargets = vMwareService.getHostsIScsiTargets(client, sdcIps, o_PossibleSvms, executor);

        for (Map.Entry<String, Set<String>> initiatorToTargets : hostsIScsiTargets.entrySet()) {
            // Removals are collected first and applied after the loop, because removing from the
            // set while iterating it would throw ConcurrentModificationException.
            Set<String> targetsToRemove = new HashSet<>();
            for(String target : initiatorToTargets.getValue()) {
                if (!o_PossibleSvms.contains(target)) {
                    targetsToRemove.add(target);
                }
            }

            initiatorToTargets.getValue().removeAll(targetsToRemove);
        }
        log.info("SCSI target graph: " + hostsIScsiTargets);
        return hostsIScsiTargets;
    }

    /**
     * Wraps the varargs in a new mutable LinkedList, so callers may add to it.
     */
    public static <T> List<T> getList(T... obj) {
        List<T> ret = new LinkedList<>();
        for (T object : obj) {
            ret.add(object);
        }

        return ret;
    }

    public static boolean isNullOrEmpty(Collection c) {
        return c == null || c.isEmpty();
    }

}
