/*
 * Serves MDM cluster objects and their links to protection domains to the vSphere UI through the
 * BaseDataAdapter hooks, with cluster data read from MdmService. The constructor also registers
 * the shared URI resolver for the "urn:emc" scheme, and getObject and getRelatedObjects take the
 * cluster id from the URIs that resolver parses. Single and full list reads pass clusters through
 * fillVMwareData, which logs in to each vCenter server in the user session and copies the VM and
 * ESX host names of each MDM role's addresses onto the cluster objects. Relation lookups first
 * require the cluster to be present in the persisted cluster file.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.mdm;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.RelationDescriptor;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.uri.ResourceTypeResolverRegistry;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Mdm Cluster data adapter is responsible for returning information about MDM and Protection DOmain of VCS cluster.
 */
@type("ecs:Mdm, ecs:ProtectionDomain")
public class MdmDataAdapter extends BaseDataAdapter
{  
    /** Data type that this object provides data for */
    static final String MDM_CLUSTER_TYPE = "ecs:Mdm";
    /**
     * Relation names are matched against RelationDescriptor.name, while the type constants are
     * matched against its sourceType.
     */
    static final String RELATION_MDM_CLUSTER = "mdmCluster";
    
    static final String PROTECTION_DOMAIN_TYPE = "ecs:ProtectionDomain";
    static final String RELATION_PROTECTION_DOMAIN = "protectionDomain";

    private final VimObjectReferenceService _objectRefService;
    private final PersistenceService _persistenceService;
    private final ObjectUriResolver _objectUriResolver;
    private final MdmService _mdmService;
    private final UserSessionService _userSessionService;
    /**
     * All six services are final and checked for null once in the constructor, so the other
     * methods use them without null checks.
     */
    private final IVMwareService _vmwareService;
    
    /**
     * Constructor.
     * @param objectRefService - data access to cluster entities.
     * @param persistenceService - to get data from Mdm cluster config file
     * @param objectUriResolver - URI resolver for ecs model objects
     * @param mdmService - service for MDM functionality
     * @param typeResolverRegistry - registry the URI resolver is registered at
     * @param userSessionService - to get the current user session
     * @param vmwareService - vmware client service
     */
    public MdmDataAdapter(VimObjectReferenceService objectRefService, PersistenceService persistenceService, ObjectUriResolver objectUriResolver, 
            MdmService mdmService, ResourceTypeResolverRegistry typeResolverRegistry, 
            UserSessionService userSessionService, IVMwareService vmwareService)
    {
        if((objectRefService == null) || (persistenceService == null) || (objectUriResolver == null) || (mdmService == null) || (userSessionService == null) || (vmwareService == null))
        {
            throw new IllegalArgumentException("constructor args cannot be null.");
        }
        this._objectRefService = objectRefService;
        this._persistenceService = persistenceService;
        this._objectUriResolver = objectUriResolver;
        this._mdmService = mdmService;
        this._userSessionService = userSessionService;
        this._vmwareService = vmwareService;
        
        try
        {
            // After this call, URIs with the "urn:emc" scheme resolve through the same resolver
            // this adapter uses; an UnsupportedOperationException is only logged and construction
            // still completes.
            typeResolverRegistry.registerSchemeResolver("urn:emc", this._objectUriResolver);
        }
        catch (UnsupportedOperationException e)
        {
            _logger.warn(String.format("ModelObjectUriResolver %s registration failed.", this._objectUriResolver), e);
        }
    }

    @Override
    protected String getDataType()
    {
        // Only the MDM type is returned here, although the class annotation also lists the
        // protection domain type.
        return MDM_CLUSTER_TYPE;
    }

    @Override
    protected VimObjectReferenceService getObjectRefService()
    {
        return _objectRefService;
    }

    @Override
    protected ModelObject getObject(URI uri)
    {
        // The object id part of the URI must parse as a long, or Long.parseLong throws
        // NumberFormatException.
        Long id = Long.parseLong(this._objectUriResolver.getObjectId(uri));
        return getMdmClusterInfo(id);                
    }

    private ModelObject getMdmClusterInfo(Long id) 
    {
        MdmCluster cluster = null;
        // Full data is always requested here, whatever the caller of getObject wanted, and the
        // cluster is found by scanning the whole list by id.
        List<MdmCluster> clusters = this._mdmService.getAllRegisteredClusters(true);
        for(MdmCluster c : clusters)
        {
            // If no id matches, null is returned; each matching cluster gets its VMware names
            // filled, and the last match is the one returned.
            if(c.getId().equals(id))
            {
                cluster = c;
                this.fillVMwareData(cluster);               
            }
        }
        return cluster;
    }

    @Override
    protected List<? extends ModelObject> getAllObjects(boolean retrieveFullData)
    {
        List<MdmCluster> mdmClulsters = new LinkedList<MdmCluster>();     
        // The empty LinkedList is replaced by the service's list, which is the one modified and
        // returned.
        mdmClulsters = this._mdmService.getAllRegisteredClusters(retrieveFullData);

        // When every system has iSCSI initiators, each cluster's state is overwritten with
        // "CLUSTER_DISCONNECTED_ISCSI", yet the clusters are still returned and filled.
        if (this._mdmService.hasIscsiInitiatorsInAllSystems())
        {
            for (MdmCluster mc : mdmClulsters)
            {
                mc.setClusterState("CLUSTER_DISCONNECTED_ISCSI");
            }
        }
        
        // VMware lookups open a connection per session server, so they are done only when full
        // data is asked for.
        if (retrieveFullData)
        {
            this.fillVMwareData(mdmClulsters);
        }
        return mdmClulsters;
    }

    @Override
    protected List<ModelObject> getRelatedObjects(URI source, RelationDescriptor relationDesc)
            throws PluginServiceException
    {
        List<ModelObject> retList = new ArrayList<ModelObject>();
        
        Long serverGuid = Long.parseLong(this._objectUriResolver.getServerGuid(source));
        // The cluster must have an entry in the persisted cluster file; without one, both relation
        // kinds return an empty list.
        MdmCluster localClusterInfo = _persistenceService.getMdmClusterEntryFromFile(serverGuid);
        
        if (localClusterInfo == null)
        {
            this._logger.error("PDs for not registered cluster were requested (cluster id: " + serverGuid);
            return retList;
        }

        // If mdm -> protectionDomain relation is requested
        if(relationDesc.sourceType.equals(MDM_CLUSTER_TYPE) && relationDesc.name.equals(RELATION_PROTECTION_DOMAIN))
        {
        	// With iSCSI initiators in all systems, no protection domains are listed for the
        	// cluster.
        	if (this._mdmService.hasIscsiInitiatorsInAllSystems())
        	{
        		return new LinkedList<ModelObject>();
        	}
        	try
        	{
        	// A service failure is logged and leaves retList empty; a null result is treated the
        	// same as no domains.
        	List<ProtectionDomainObj> pds = this._mdmService.getProtectionDomainsByClusterId(serverGuid);            

            if (pds != null)
            {
                // The raw List cast lets the ProtectionDomainObj elements be iterated as
                // ModelObject and added unchanged.
                for(ModelObject pd : (List<ModelObject>) (List) pds)
                {
                    retList.add(pd);
                }
            }
        	}
        	catch (PluginServiceException pluginServiceException)
        	{
        		this._logger.error("Failed getting PDs for cluster " + serverGuid, pluginServiceException);
        	}
            return retList;
        }
        
        // If protectionDomain -> mdm relation is requested
        if(relationDesc.sourceType.equals(PROTECTION_DOMAIN_TYPE) && relationDesc.name.equals(RELATION_MDM_CLUSTER))
        {
            // The cluster id from the source URI doubles as the MDM cluster id; if no registered
            // cluster matches, the list holds one null element.
            ModelObject mdmCluster = getMdmClusterInfo(serverGuid);
            retList.add(mdmCluster);
            return retList;
        }
        // Any other source type and relation name combination returns null rather than an empty
        // list.
        return null;
    }
    
    // fill VM name and ESX and update cluster objects
    private void fillVMwareData(MdmCluster cluster) 
    {
        // Wrapping the single cluster lets it share the list version's server loop and stop count.
        List<MdmCluster> wrapperList = new ArrayList<MdmCluster>();
        wrapperList.add(cluster);
        fillVMwareData(wrapperList);
    }

    // fill VM name, VM ESX and update cluster objects
    private void fillVMwareData(List<MdmCluster> clusters) 
    {
        // get user session
        UserSession session = this._userSessionService.getUserSession();

        // Get server infos from the session
        ServerInfo[] serversInfo = session.serversInfo;
        // Each server in the user session is tried in turn. Names already set are skipped, so a
        // later server only fills what earlier ones did not find. namesFound counts every name
        // filled, for any role, and the server loop ends once all four roles of every cluster are named.
        int namesFound = 0;
        // for each server in serversInfo, look up the VMs of the clusters
        for (ServerInfo serverInfo : serversInfo)
        {
            // With two clusters, the loop stops once 8 names have been filled; a role whose lookup
            // fails keeps the count short, so every server is then tried.
            if (namesFound >= clusters.size() * 4)
            {
                break;
            }            
            String cookie = serverInfo.sessionCookie;
            String url = serverInfo.serviceUrl;
                                    
            // Create vm client
            VMwareClient client= null;
            try
            {
                // Any exception from connect is only logged and leaves client null.
                client = _vmwareService.connect(url, cookie);
            }
            catch (Exception e)
            {
                _logger.error("Was unable to create VMware client for url " + url);
            } 
            // A failed connection ends the whole fill, so servers later in the session are never
            // tried; names already set on the clusters stay.
            if (client == null)
            {
                // do not try connect to ESX again
                return ;
            }
                        
            for (MdmCluster cluster : clusters)
            {
                // A role is looked up only when its VM name is null or empty, so names found
                // through earlier servers are kept.
                if (cluster.getPrimaryMdmSvmName() == null || cluster.getPrimaryMdmSvmName().isEmpty())
                {
                    // Fill MDM info
                    VM vm = null;
                    if (cluster.getPrimaryMdmActorIps() != null)
                    {
                        // Addresses are tried in order until one maps to a VM; a null result or a
                        // RemoteException moves on to the next address.
                        for(String mgmtIp : cluster.getPrimaryMdmActorIps())
                        {
                            try
                            {
                                vm = _vmwareService.getVirtualMachineInfo(client, mgmtIp);
                                if (vm != null)
                                {
                                    break;
                                }
                            } 
                            catch (RemoteException e)
                            {
                                _logger.error(String.format("Failed getting info for VM with ip %s", mgmtIp), e);
                            }                
                        }
                    }
                    if (vm != null)
                    {
                        // The VM name and its host name come from the same VM and together count
                        // as one found name.
                        cluster.setPrimaryMdmSvmName(vm.getName());
                        cluster.setPrimaryMdmEsxName(vm.getHostName());
                        namesFound++;
                    }
                }
                
                // The secondary role follows the same order and skip rules as the primary one.
                if (cluster.getSecondaryMdmSvmName() == null || cluster.getSecondaryMdmSvmName().isEmpty())
                {
                    // Fill MDM info
                    VM vm = null;
                    if (cluster.getSecondaryMdmActorIps() != null)
                    {
                        for(String mgmtIp : cluster.getSecondaryMdmActorIps())
                            {
                            try
                            {
                                vm = _vmwareService.getVirtualMachineInfo(client, mgmtIp);
                                if (vm != null)
                                {
                                    break;
                                }
                            } 
                            catch (RemoteException e)
                            {
                                _logger.error(String.format("Failed getting info for VM with ip %s", mgmtIp), e);
                            }                
                        }
                    }
                    if (vm != null)
                    {
                        cluster.setSecondaryMdmSvmName(vm.getName());
                        cluster.setSecondaryMdmEsxName(vm.getHostName());
                        namesFound++;
                    }
                }
                
                // The tiebreaker role uses its own address list but the same first-match rule.
                if (cluster.getTiebreakerMdmSvmName() == null || cluster.getTiebreakerMdmSvmName().isEmpty())
                {
                    // Fill Tiebreaker info
                    VM vm = null;
                    if (cluster.getTiebreakerMdmIps() != null)
                    {
                        for(String mgmtIp : cluster.getTiebreakerMdmIps())
                        {
                            try
                            {
                                vm = _vmwareService.getVirtualMachineInfo(client, mgmtIp);
                                if (vm != null)
                                {
                                    break;
                                }
                            } 
                            catch (RemoteException e)
                            {
                                _logger.error(String.format("Failed getting info for VM with ip %s", mgmtIp), e);
                            }                
                        }
                    }
                    if (vm != null)
                    {
                        cluster.setTiebreakerMdmSvmName(vm.getName());
                        cluster.setTiebreakerMdmEsxName(vm.getHostName());
                        namesFound++;
                    }
                }
                
                // The IM step is last in the loop body, so this continue only skips the IM lookup
                // for this cluster.
                if (cluster.getImSvmName() != null && !cluster.getImSvmName().isEmpty())
                {
                    continue;
                }
                
                // Fill IM info
                VM vm = null;
                try
                {
                    // The IM role has a single address, so there is no fallback to a second one.
                    if (cluster.getImIp() != null)
                    {
                        vm = _vmwareService.getVirtualMachineInfo(client, cluster.getImIp());
                    }
                } 
                catch (Exception e)
                {
                    // Any exception from the IM lookup is printed to standard error instead of the
                    // logger, and the cluster keeps an empty IM name.
                    e.printStackTrace();
                }
                if (vm != null)
                {
                    cluster.setImSvmName(vm.getName());
                    cluster.setImEsxName(vm.getHostName());
                    // This increment counts toward the four names per cluster checked at the top
                    // of the server loop.
                    namesFound++;
                }
            }
        }        
    }
}
