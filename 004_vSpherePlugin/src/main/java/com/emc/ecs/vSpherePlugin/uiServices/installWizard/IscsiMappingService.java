/*
 * Plans and applies iSCSI target mappings between ESX hosts and the storage client VMs running on
 * them, and prepares the adapter, initiator and VM kernel binding those mappings rely on.
 * calcIscsiMapping keeps only ESXs that have the SDC role and are not in ESX mode, then builds one
 * IscsiMapTask per kept host: none, a single task (with a remote target picked from an existing
 * system when a system id is given), or a ring in which each host also targets the next one. Each
 * task also carries the comma-joined list of stale targets to drop, and mapToEsx later consumes a
 * task by removing those and adding the new targets in a fixed order. The remaining public methods
 * stand alone: checkAndCreateIscsiAdapter and createIscsiInitiator set up each host's adapter and
 * its initiator entry in the MDM, and isAllVmKernelsBound checks the adapter's VM kernel NICs
 * against the deployment config. All methods are static, and the only shared state is the logger.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.exceptions.HostNotFoundException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VirtualNic;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.model.ESXObjPrxy;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * This class is responsible for calculating how the iSCSI mapping will be built during setup.
 */
public class IscsiMappingService
{
    private static final EcsLogger log = ECSLogFactory.getLogger(IscsiMappingService.class);

    /**
     * The main entry point of this service.
     * Calculates how the iSCSI mapping will be built
     * @param listOfESXs The list of ESXs
     * @param client The VMwareService client
     * @param mdmService The mdmService
     * @param vmwareService The VMware service
     * @param systemId The system id, may be null
     * @return List of IscsiMapTasks to be performed in order to build the iSCSI mapping
     * @see IscsiMapTask
     */
    public static List<IscsiMapTask> calcIscsiMapping(List<ESXObjPrxy> listOfESXs, VMwareClient client,
            MdmService mdmService, IVMwareService vmwareService, Long systemId)
    {
        log.info(
                "calcIscsiMapping(:listOfESXs = [" + listOfESXs + "], client = [" + client + "]," + " mdmService = ["
                        + mdmService + "], " + "vmwareService = [" + vmwareService + "], systemId = [" + systemId + "]"
                        + ")");

        boolean twoData = listOfESXs.get(0).getSvmDataIp2() != null && listOfESXs.get(0).getSvmDataIp2().length() > 0
                && !listOfESXs.get(0).getSvmDataIp2().equals("10.0.0.1") && !listOfESXs.get(0).getSvmDataIp2()
                .equals("20.0.0.1");

        // As written, && binds tighter than ||, so this is true when the first ESX's data IP is
        // null, or when it is empty and the second data IP is neither of the two fixed addresses.
        boolean useMgmt = listOfESXs.get(0).getSvmDataIp() == null ||
                listOfESXs.get(0).getSvmDataIp().length() == 0 &&
                        !"10.0.0.1".equals(listOfESXs.get(0).getSvmDataIp2()) &&
                        !"20.0.0.1".equals(listOfESXs.get(0).getSvmDataIp2());

        log.info("twoData=" + twoData + ", useMgmt=" + useMgmt);

        // Only these hosts get tasks; an ESX in ESX mode is skipped even if it has the SDC role.
        List<ESXObjPrxy> esxWithSdc = new ArrayList<>();
        for(ESXObjPrxy esx : listOfESXs)
        {
            if(esx.getRolesArray().contains("SDC") && !esx.getIsEsxMode())
            {
                esxWithSdc.add(esx);
            }
        }
        // No qualifying host means no mapping work, so an empty list is returned without touching
        // vCenter or the MDM.
        if(esxWithSdc.size() == 0)
        {
            return new LinkedList<>();
        }
        else if(esxWithSdc.size() == 1 && systemId != null)
        {
            // The first ESX in listOfESXs with the SDC role that is not in ESX mode is used here,
            // as in the check applied above.
            for(ESXObjPrxy esx : listOfESXs)
            {
                if(esx.getRolesArray().contains("SDC") && !esx.getIsEsxMode())
                {
                    // With a system id the lone host can also be pointed at an SDC already in that
                    // system, which handleSingleSdcCase looks up.
                    return handleSingleSdcCase(esx, client, mdmService, vmwareService, systemId, twoData, useMgmt);
                }
            }
        } else if (esxWithSdc.size() == 1 ){
            
        	// Without a system id there is nothing remote to pair with, so the task gets only
        	// local IPs and no removal list; mapToEsx then skips both remote steps because they
        	// are null.
        	List<IscsiMapTask> singleEsx = new LinkedList<>();
        	IscsiMapTask task = new IscsiMapTask();
        	
            if (useMgmt){
            	task.setLocalSdcIp1( esxWithSdc.get(0).getSvmMgmtIp() );
            } else {
            	task.setLocalSdcIp1( esxWithSdc.get(0).getSvmDataIp() );
            	if (twoData){
            		task.setLocalSdcIp2( esxWithSdc.get(0).getSvmDataIp2());
            	}
            }
            
            log.info("esxWithSdc="+esxWithSdc);
            task.setHostname( esxWithSdc.get(0).getName() );
            log.info("task.hostname="+task.getHostname());
            task.setStatus( TaskStatus.NOT_STARTED );
            singleEsx.add(task);
            
            log.info("singleEsx="+singleEsx);
            return singleEsx;
        	
        }
       
        // Two or more hosts are paired in a ring, each targeting the next host's SVM.
        return handleSdcsMapping(esxWithSdc, mdmService, client, vmwareService, systemId, twoData, useMgmt);
    }

    /**
     * Builds one task for a lone host: local IPs as in the other cases, plus the remote SDC
     * targeted by the fewest SVM hosts. Any failure while querying the MDM or vCenter is logged,
     * and the task is returned with whatever has been filled in so far.
     */
    private static List<IscsiMapTask> handleSingleSdcCase(ESXObjPrxy esx, VMwareClient client, MdmService mdmService,
            IVMwareService vmwareService, Long systemId, boolean twoData, boolean useMgmt)
    {
        List<IscsiMapTask> tasks = new ArrayList<>(1);
        IscsiMapTask task = new IscsiMapTask();
        task.setHostname(esx.getName());
        task.setStatus(TaskStatus.NOT_STARTED);
        tasks.add(task);

        if(useMgmt)
        {
            task.setLocalSdcIp1(esx.getSvmMgmtIp());
        }
        else{
            task.setLocalSdcIp1(esx.getSvmDataIp());
            if(twoData)
            {
                task.setLocalSdcIp2(esx.getSvmDataIp2());
            }

        }

        try
        {
            // SDCs are keyed by IP so that iSCSI target strings from the hosts can be matched
            // against them directly.
            Map<String, ClientObj> sdcs = convertSdcListToMap(mdmService.getAllClients(systemId));
            Map<String, VM> svms = getAllSdcSvms(sdcs, client, vmwareService);
            // When no SDC in the system runs on an SVM, only the local mapping is returned, with
            // no remote target and no removal list.
            if(svms.isEmpty())
            {
                log.info("no SDCs on svms other than the one we're adding. ");
                return tasks;
            }

            // Counts, for each SDC IP, how many SVM hosts already list it as an iSCSI target;
            // targets that are not SDCs of this system are ignored.
            Map<String, Integer> targetsCount = new HashMap<>();
            for(VM vm : svms.values())
            {
                Set<String> targets = vmwareService.getHostIScsiTargets(client, vm.getHostName());
                for(String target : targets)
                {
                    if(sdcs.containsKey(target))
                    {
                        if(!targetsCount.containsKey(target))
                        {
                            targetsCount.put(target, 1);
                        }
                        else
                        {
                            targetsCount.put(target, targetsCount.get(target)+1);
                        }
                    }
                }
            }

            // Picks the least used target, starting from a ceiling of 1000 and stopping early once
            // a count of 2 or less is found. For example, with counts {a:3, b:1}, if a is visited
            // first then minimum becomes 3, then b gives 1 and the loop breaks. Because the map is
            // a HashMap, which of several equal counts wins depends on its iteration order.
            int minimum = 1000;
            String remoteIp = "";
            for(String target : targetsCount.keySet())
            {
                if(targetsCount.get(target) < minimum)
                {
                    minimum = targetsCount.get(target);
                    remoteIp = target;
                }

                if(minimum <= 2)
                {
                    break;
                }
            }

            // If no target was counted, this stays the empty string, and mapSdc treats an empty IP
            // as nothing to map.
            task.setRemoteSdcIp1(remoteIp);
            // The second remote IP is another address of the same remote SVM, taken only if its
            // host already has that address as an iSCSI target.
            if(twoData)
            {
                VM vm = null;
                try
                {
                    vm = vmwareService.getVirtualMachineInfo(client, remoteIp);
                    Set<String> targets = vmwareService.getHostIScsiTargets(client, vm.getHostName());
                    for(String ip : vm.getIp())
                    {
                        if(!ip.equals(remoteIp) && targets.contains(ip))
                        {
                            task.setRemoteSdcIp2(ip);
                            break;
                        }
                    }
                }
                catch(RemoteException e)
                {
                    log.error(String.format("Failed getting info for VM with ip %s or ESX %s", remoteIp,
                            vm == null ? null : vm.getHostName()), e);
                }
                catch(HostNotFoundException e)
                {
                    log.error(String.format("Failed getting ISCSI targets for ESX %s", vm.getHostName()), e);
                }
            }

            // Stale targets are the current targets of this host that match its own SVM IPs or any
            // SDC of the system.
            List<ESXObjPrxy> esxList = new ArrayList<>(1);
            esxList.add(esx);
            task.setSdcsToRemove(calcSdcsToRemoveList(esx.getName(), vmwareService, client, getListOfSdcIps(esxList,
                    mdmService, systemId, useMgmt, twoData)));
        }
        catch(PluginServiceException e)
        {
            log.error(String.format("Relevant ESX %s", esx.getName()), e);
        }
        catch(RemoteException e)
        {
            log.error(String.format("Relevant ESX %s", esx.getName()), e);
        }
        catch(HostNotFoundException e)
        {
            log.error(String.format("Relevant ESX %s", esx.getName()), e);
        }

        return tasks;
    }

    /**
     * If two clients share an IP, the later one in the list replaces the earlier.
     */
    private static Map<String, ClientObj> convertSdcListToMap(List<ClientObj> sdcs)
    {
        Map<String, ClientObj> map = new HashMap<>(sdcs.size());
        for(ClientObj sdc : sdcs)
        {
            map.put(sdc.getIp(), sdc);
        }

        return map;
    }

    /**
     * Keeps only SDCs whose IP resolves to a VM with the marker text in its annotation. A
     * RemoteException for one SDC just leaves that SDC out.
     */
    private static Map<String, VM> getAllSdcSvms(Map<String, ClientObj> sdcs, VMwareClient client,
            IVMwareService vmwareService)
    {
        Map<String, VM> map = new HashMap<>();
        for(ClientObj sdc : sdcs.values())
        {
            try
            {
                VM vm = vmwareService.getVirtualMachineInfo(client, sdc.getIp());
                if(vm != null && vm.getAnnotation().contains("ScaleIO VM:"))
                {
                    map.put(sdc.getIp(), vm);
                }
            }
            catch(RemoteException e)
            {
            }
        }

        return map;
    }

    /**
     * Pairs host i with host i+1 and the last host with the first. For example, hosts A, B, C give
     * tasks A→B, B→C and C→A, so every host gets exactly one remote mapping.
     */
    private static List<IscsiMapTask> handleSdcsMapping(List<ESXObjPrxy> esxWithSdc, MdmService mdmService,
            VMwareClient client, IVMwareService vmwareService, Long systemId, boolean twoData, boolean useMgmt)
    {
        log.info("handleSdcsMapping(:esxWithSdc = [" + esxWithSdc + "], mdmService = " + "[" + mdmService+ "], " +
                "client = ["+ client+ "], vmwareService = [" + vmwareService + "], " + "systemId = [" + systemId +
                "], twoData = [" + twoData + "], useMgmt = [" + useMgmt + "]" + ")");
        List<IscsiMapTask> tasks = new ArrayList<>(esxWithSdc.size());
        // Computed once and shared by all tasks; each task then keeps only the entries that are
        // currently targets on its own host.
        Set<String> sdcsToRemove = getListOfSdcIps(esxWithSdc, mdmService, systemId, useMgmt, twoData);
        // Stops one short of the end because each task reads the following element; the
        // wrap-around task is built after the loop.
        for(int i=0 ; i < esxWithSdc.size()-1 ; i++)
        {
            IscsiMapTask task = new IscsiMapTask();

            if(useMgmt)
            {
                task.setLocalSdcIp1(esxWithSdc.get(i).getSvmMgmtIp());
                task.setRemoteSdcIp1(esxWithSdc.get(i + 1).getSvmMgmtIp());
            }
            else{
                task.setLocalSdcIp1(esxWithSdc.get(i).getSvmDataIp());
                task.setRemoteSdcIp1(esxWithSdc.get(i + 1).getSvmDataIp());
                if(twoData)
                {
                    task.setLocalSdcIp2(esxWithSdc.get(i).getSvmDataIp2());
                    task.setRemoteSdcIp2(esxWithSdc.get(i + 1).getSvmDataIp2());
                }
            }
            task.setHostname(esxWithSdc.get(i).getName());
            task.setStatus(TaskStatus.NOT_STARTED);
            task.setSdcsToRemove( calcSdcsToRemoveList( esxWithSdc.get(i).getName(), vmwareService, client,
                    sdcsToRemove ) );

            tasks.add(task);
        }

        // Closes the ring: the last host targets the first host's SVM.
        IscsiMapTask task = new IscsiMapTask();
        if(useMgmt)
        {
            task.setLocalSdcIp1(esxWithSdc.get(esxWithSdc.size()-1).getSvmMgmtIp());
            task.setRemoteSdcIp1(esxWithSdc.get(0).getSvmMgmtIp());
        }
        else{
            task.setLocalSdcIp1(esxWithSdc.get(esxWithSdc.size()-1).getSvmDataIp());
            task.setRemoteSdcIp1(esxWithSdc.get(0).getSvmDataIp());
            if(twoData)
            {
                task.setLocalSdcIp2(esxWithSdc.get(esxWithSdc.size()-1).getSvmDataIp2());
                task.setRemoteSdcIp2(esxWithSdc.get(0).getSvmDataIp2());
            }
        }
        task.setHostname(esxWithSdc.get(esxWithSdc.size()-1).getName());
        task.setStatus(TaskStatus.NOT_STARTED);
        task.setSdcsToRemove( calcSdcsToRemoveList( esxWithSdc.get(esxWithSdc.size() - 1).getName(), vmwareService,
                client, sdcsToRemove ) );

        tasks.add(task);
        return tasks;
    }

    /**
     * Maps an ISCSI target to an ESX
     * @param task The IscsiMapTask encapsulating the ISCSI target info
     * @param pluginVmwareService The PluginVmwareService
     * @return SUCCESS, or one of the following:<br>
     *     {@link ErrorCode#ISCSI_SELF1_MAPPING_FAILED}<br>
     *     {@link ErrorCode#ISCSI_SELF2_MAPPING_FAILED}<br>
     *     {@link ErrorCode#ISCSI_FIRST_REMOTE_MAPPING_FAILED}<br>
     *     {@link ErrorCode#ISCSI_SECOND_REMOTE_MAPPING_FAILED}<br>
     */
    public static ErrorCode mapToEsx(IscsiMapTask task, PluginVmwareService pluginVmwareService)
    {
        // Stale targets are removed first, and a removal failure is only logged. The adds then run
        // in the order local 1, local 2, remote 1, remote 2, and the first failure returns its
        // code without trying the rest.
        removeOldMappings(task.getHostname(), task.getSdcsToRemove(), pluginVmwareService);
        // A null or empty local IP counts as success in mapSdc, so a task without a second data IP
        // passes this step.
        if(mapSdc(task.getHostname(), task.getLocalSdcIp1(), pluginVmwareService) == false)
        {
            return ErrorCode.ISCSI_SELF1_MAPPING_FAILED;
        }

        if(mapSdc(task.getHostname(), task.getLocalSdcIp2(), pluginVmwareService) == false)
        {
            return ErrorCode.ISCSI_SELF2_MAPPING_FAILED;
        }

        // A null remote, as in the single-host case without a system id, skips the step rather
        // than failing it.
        if(task.getRemoteSdcIp1() != null && mapSdc(task.getHostname(), task.getRemoteSdcIp1(), pluginVmwareService)
                == false)
        {
            return ErrorCode.ISCSI_FIRST_REMOTE_MAPPING_FAILED;
        }

        if(task.getRemoteSdcIp2() != null && mapSdc(task.getHostname(), task.getRemoteSdcIp2(), pluginVmwareService)
                == false)
        {
            return ErrorCode.ISCSI_SECOND_REMOTE_MAPPING_FAILED;
        }

        return ErrorCode.SUCCESS;
    }

    /**
     * Null or empty means nothing to remove; calcSdcsToRemoveList returns null on a query failure
     * and "" when nothing matches.
     */
    private static void removeOldMappings(String hostname, String sdcsToRemove,
            PluginVmwareService pluginVmwareService)
    {
        if(sdcsToRemove == null || sdcsToRemove.length() == 0)
        {
            return;
        }

        try
        {
            // The list from calcSdcsToRemoveList ends with a comma; String.split drops trailing
            // empty strings, so "a,b," becomes [a, b].
            pluginVmwareService.removeIscsiTargets(hostname, new ArrayList<String>(Arrays.asList(
                    sdcsToRemove.split(","))));
        }
        catch(PluginServiceException e)
        {
            log.error(String.format("Error removing old iscsi target mappings from ESX %s", hostname), e);
        }
    }

    /**
     * Returns true for a null or empty IP so that optional IPs need no checks at the call site.
     * Any exception becomes false after being logged.
     */
    private static boolean mapSdc(String esxName, String sdc, PluginVmwareService pluginVmwareService)
    {
        log.info("mapSdc(:esxName = [" + esxName + "], sdc = [" + sdc + "])");
        try
        {
            if(sdc == null || sdc.length() == 0)
            {
                return true;
            }

            // 3260 is the standard iSCSI port.
            pluginVmwareService.addIscsiTarget(esxName, sdc, 3260);
            log.info("successfully added iSCSI target (sdc=" + sdc + ", esxName=" + esxName + ")");
            return true;
        }
        catch(Exception e)
        {
            log.error(String.format("Failed to map SDC %s to ESX %s as ISCSI target", sdc, esxName), e);
            return false;
        }
    }

    /**
     * Gathers the SVM IPs of the given hosts (management IP or data IP(s), following the same
     * flags) plus, when a system id is given, every client IP the MDM reports.
     */
    private static Set<String> getListOfSdcIps(List<ESXObjPrxy> esxWithSdc, MdmService mdmService, Long systemId,
            boolean useMgmt, boolean twoData)
    {
        log.info("getListOfSdcIps(:esxWithSdc = [" + esxWithSdc + "], mdmService = [" + mdmService + "]," + " systemId = ["
                + systemId + "], useMgmt = [" + useMgmt + "], twoData = ["
                + twoData + "]" + ")");
        Set<String> sdcs = new HashSet<String>();
        for(ESXObjPrxy esx : esxWithSdc )
        {
            if( useMgmt )
            {
                sdcs.add( esx.getSvmMgmtIp() );
            }
            else
            {
                sdcs.add( esx.getSvmDataIp() );
                if( twoData )
                {
                    sdcs.add( esx.getSvmDataIp2() );
                }
            }
        }

        if( systemId != null )
        {
            try
            {
                List<ClientObj> usmSdcs = mdmService.getAllClients( systemId );
                for(ClientObj sdc : usmSdcs)
                {
                    sdcs.add( sdc.getIp() );
                }
            }
            catch(PluginServiceException e)
            {
                // An MDM failure is only logged, so the set then holds just the local SVM IPs.
                log.error(String.format("Failed getting SDCs list for system with id %d", systemId), e);
            }
        }

        return sdcs;
    }

    /**
     * Intersects the host's current iSCSI targets with the candidate set. Returns null if the host
     * cannot be queried, or an empty string if nothing matches.
     */
    private static String calcSdcsToRemoveList(String name, IVMwareService vmwareService, VMwareClient client,
            Set<String> sdcsToRemove)
    {
        StringBuilder sdcs = new StringBuilder("");
        try {
            Set<String> targets = vmwareService.getHostIScsiTargets(client, name);
            for(String target : targets)
            {
                if(sdcsToRemove.contains(target))
                {
                    // Each match is followed by a comma, so the result has a trailing comma, e.g.
                    // "a,b,".
                    sdcs.append(target);
                    sdcs.append(",");
                }
            }
        } catch (RemoteException e) {
            return null;
        } catch (HostNotFoundException e) {
            return null;
        }

        return sdcs.toString();
    }

    /**
     * Creates an iSCSI initiator in the MDM for the iSCSI adapter of the given ESX.<br>
     * @param esx The name of the ESX
     * @param clusterId The cluster id
     * @param mdmService The MdmCmdService
     * @param pluginVmwareService The PluginVmwareService
     * @return SUCCESS, {@link ErrorCode#ISCSI_ADAPTER_DOESNT_EXIST} if the ESX has no IQN,
     *     or the error code of the failure
     */
    public static ErrorCode createIscsiInitiator(String esx, Long clusterId, MdmCmdService mdmService,
            PluginVmwareService pluginVmwareService)
    {
        String iqn = "";
        try
        {
            log.debug(String.format("Start creating SCSI initiator for ESX %s", esx));
            iqn = pluginVmwareService.getHostData( esx ).getIqn();
            // A null IQN means the host has no iSCSI adapter; an empty IQN is not caught here and
            // goes on to the MDM call.
            if( iqn == null )
            {
                return ErrorCode.ISCSI_ADAPTER_DOESNT_EXIST;
            }

            /*
             * Names longer than 31 characters are cut to 26 characters
             * followed by '-' and a number between 0 and 9999,
             * seeded by the hash of the ESX name
             */
            String esxNameForMdm = esx.length() <= 31 ? esx : cutEsxName(esx);

            mdmService.addScsiInitiator(clusterId, iqn, esxNameForMdm);
            log.debug( String.format("Successfully created SCSI initiator for ESX %s", esxNameForMdm) );
        }
        catch( PluginServiceException e )
        {
            // An initiator that already exists with this IQN is treated as success, so repeating
            // this call for a host is harmless.
            if (e.getErrorCode() == ErrorCode.ISCSI_WITH_IQN_ALRADY_EXISTS)
            {
                return ErrorCode.SUCCESS;
            }
            log.error(String.format("Failed to create iSCSI initiator for ESX %s, iqn: %s, with error %s",
                    esx, iqn, e.getErrorCode().toString()));
            return e.getErrorCode();
        }

        return ErrorCode.SUCCESS;
    }

    /**
     * Keeps the first 26 characters, then adds '-' and a number from 0 to 9999, giving at most 31
     * characters; a 40-character name becomes its 26-character prefix plus something like "-4821".
     */
    private static String cutEsxName(String esx)
    {
        String namePart = esx.substring(0, 26);
        // Seeding with the name's hash makes the suffix the same on every call for the same ESX
        // name, so repeated runs register the same shortened name.
        Random random = new Random(esx.hashCode());
        int num = Math.abs(random.nextInt());

        return namePart + "-" + (num % 10000);
    }

    /**
     * Checks if the VM kernels for the IPs of the given ESX's deployment task are bound to its ISCSI adapter
     * @param hostname The FQDN of the ESX in question
     * @param persistenceService The persistence service holding the deployment config
     * @param pluginVmwareService The PluginVmwareService
     * @return True if all required VM kernels are bound
     */
    public static boolean isAllVmKernelsBound(String hostname, PersistenceService persistenceService,
            PluginVmwareService pluginVmwareService)
    {
        DeploymentConfig cfg = null;
        try
        {
            cfg = persistenceService.getDeploymentConfig();
        }
        catch(PluginServiceException e)
        {
            log.error("Failed retrieveing deployment config", e);
            return false;
        }

        // Finds the deployment task whose hostname equals the given one, or null if none matches.
        VmDeploymentTask vmTask = getTask( cfg, hostname );
        List<VirtualNic> vmkernels = new ArrayList<>();
        try
        {
            // A failure to list the adapter's VM kernel NICs is reported as not bound.
            vmkernels = pluginVmwareService.getIScsiAdapterVMKernelNics( hostname );
        }
        catch(PluginServiceException e)
        {
            return false;
        }

        // Which IPs must be bound follows the task: no data IP means the management IP, one data
        // IP means that IP, and two data IPs means both must be bound.
        boolean allBound;
        if( vmTask.getDataIp() == null )
        {
            allBound = isVmKernelBound( vmkernels, vmTask.getMgmtIp(), vmTask.getMgmtSubnetMask() );
        }
        else if( vmTask.getDataIp2() == null )
        {
            allBound = isVmKernelBound( vmkernels, vmTask.getDataIp(), vmTask.getDataSubnetMask() );
        }
        else
        {
            allBound = isVmKernelBound( vmkernels, vmTask.getDataIp(), vmTask.getDataSubnetMask() ) &&
                    isVmKernelBound( vmkernels, vmTask.getDataIp2(), vmTask.getDataSubnetMask2() );
        }

        return allBound;
    }

    /**
     * A NIC counts when its mask string equals the expected mask and its IP is in the same network
     * as the given IP under that mask.
     */
    private static boolean isVmKernelBound(List<VirtualNic> vmKernels, String ip, String subnetMask)
    {
        if( vmKernels == null )
        {
            return false;
        }

        for(VirtualNic vmKernel : vmKernels)
        {
            if( vmKernel.getSubnetMask().equals( subnetMask ) &&
                    isSameNetwork( ip, vmKernel.getIp(), vmKernel.getSubnetMask() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves all three strings and compares the first four bytes after masking. Any string that
     * cannot be resolved makes the result false.
     */
    private static boolean isSameNetwork(String ip1, String ip2, String subnetMask)
    {
        try
        {
            byte[] ip1Bytes = Inet4Address.getByName( ip1 ).getAddress();
            byte[] ip2Bytes = Inet4Address.getByName( ip2 ).getAddress();
            byte[] maskBytes = Inet4Address.getByName( subnetMask ).getAddress();

            for(int i=0 ; i<4 ; i++ )
            {
                if( (ip1Bytes[i] & maskBytes[i]) != (ip2Bytes[i] & maskBytes[i]) )
                {
                    return false;
                }
            }
            return true;
        }
        catch(UnknownHostException e)
        {
            return false;
        }
    }

    /**
     * Returns the first task whose hostname matches exactly, or null when none does.
     */
    private static VmDeploymentTask getTask(DeploymentConfig cfg, String hostname)
    {
        VmDeploymentTask retVal = null;
        for(VmDeploymentTask task : cfg.getVmDeploymentTasks())
        {
            if (task.getHostname().equals(hostname))
            {
                return task;
            }
        }

        return retVal;
    }

    /**
     * Checks if an iSCSI adapter has already been created for the given ESX.<br>
     * Creates a new iSCSI adapter if the ESX has no IQN.<br>
     * @param pluginVmwareService The plugin VMware service
     * @param hostname The FQDN of the ESX
     * @throws PluginServiceException if the host data cannot be retrieved or the adapter cannot be created
     */
    public static void checkAndCreateIscsiAdapter(PluginVmwareService pluginVmwareService, String hostname)
            throws PluginServiceException
    {
        log.info("checkAndCreateIscsiAdapter(hostname = [" + hostname + "])");
        ESX host = pluginVmwareService.getHostData(hostname);
        // The adapter is created only when the IQN is null or empty. Failures in the lookup or the
        // creation propagate to the caller.
        if(host.getIqn() != null && host.getIqn().isEmpty() == false)
        {
            log.info(String.format("ESX %s already has an iSCSI adapter", host.getName()));
        }
        else
        {
            log.info( String.format("ESX %s does not have iSCSI adapter - creating it", host.getName()) );
            pluginVmwareService.createIscsiAdapter( hostname );
            log.info(String.format("iSCSI adapter for ESX %s was successfully created", hostname));
        }
    }
}
