package com.emc.ecs.vSpherePlugin.dataAdapters.faultSet;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.RelationDescriptor;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides data for FaultSets and it's related objects to UI. 
 *
 */
@type("ecs:Server, ecs:FaultSet")
public class FaultSetDataAdapter extends BaseDataAdapter
{
    /** Data type that this object provides data for */
    private static final String FAULT_SET_TYPE = "ecs:FaultSet";
    /** Data type related to Fault Set */
    private static final String SERVER_TYPE = "ecs:Server";
    /**
     * Relation names matched against RelationDescriptor.name: a fault set reaches its servers
     * through "server", and a server reaches its fault set through "faultSet".
     */
    private static final String RELATION_SERVER = "server";
    private static final String RELATION_FAULT_SET = "faultSet";
    
    private final VimObjectReferenceService objectRefService;
    private final ObjectUriResolver objectUriResolver;
    private final MdmService mdmService;

    /**
     * Constructor
     * @param objectRefService - Managed object reference service to get access to VC objects
     * @param objectUriResolver - Uri resolver for plugin model objects
     * @param mdmService - to get info about VCS entities
     */
    public FaultSetDataAdapter(VimObjectReferenceService objectRefService, 
            ObjectUriResolver objectUriResolver, MdmService mdmService)
    {
        // All three collaborators are used later without further null checks, so a missing one
        // fails here instead of on the first query.
        if((objectRefService == null) || (objectUriResolver == null) || (mdmService == null))
        {
            throw new IllegalArgumentException("constructor args cannot be null.");
        }
        this.objectRefService = objectRefService;
        this.objectUriResolver = objectUriResolver;
        this.mdmService = mdmService;
    }
    
    /*
     * (non-Javadoc)
     * @see com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter#getDataType()
     */
    @Override
    protected String getDataType()
    {
        return FAULT_SET_TYPE;
    }

    /*
     * (non-Javadoc)
     * @see com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter#getObjectRefService()
     */
    @Override    
    protected VimObjectReferenceService getObjectRefService()
    {
        return objectRefService;
    }

    /*
     * (non-Javadoc)
     * @see com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter#getObject(java.net.URI)
     */
    @Override
    protected ModelObject getObject(URI uri)
    {
        FaultSetObj retVal = null;
        
        // The URI's server GUID serves as the cluster id. Both URI parts must be decimal longs;
        // otherwise parseLong throws NumberFormatException, which is not caught here.
        Long clusterId = Long.parseLong(this.objectUriResolver.getServerGuid(uri));
        Long faultSetId = Long.parseLong(this.objectUriResolver.getObjectId(uri));
        
        // Get FaultSet by ID; on failure null is returned
        try
        {
            retVal = this.mdmService.getFaultSetById(clusterId, faultSetId);
        }
        catch(PluginServiceException serviceException)
        {
            _logger.error(String.format("Failed getting FS for uri %s", uri), serviceException);
        }
        
        return retVal;
    }

    /*
     * (non-Javadoc)
     * @see com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter#getAllObjects(boolean)
     */
    @Override
    protected List<? extends ModelObject> getAllObjects(boolean retrieveFullData)
            throws PluginServiceException
    {
        List<ModelObject> retList = new ArrayList<ModelObject>();

        // When every system has iSCSI initiators, no fault sets are listed. This check is outside
        // the try, so its PluginServiceException reaches the caller.
        if(this.mdmService.hasIscsiInitiatorsInAllSystems())
        {
            return retList;
        }
        
        List<FaultSetObj> faultSets;
        
        try
        {
            // A service failure yields an empty list instead of an exception.
            faultSets = this.mdmService.getAllFaultSets();
        }
        catch(PluginServiceException serviceException)
        {
            _logger.error("Failed getting all FSs", serviceException);
            return retList;
        }
        
        // Copies the fault sets into a List<ModelObject> to match the declared element type.
        for(ModelObject modelObj : faultSets)
        {            
            retList.add(modelObj);
        }
        
        return retList;
    }

    /*
     * (non-Javadoc)
     * @see com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter#getRelatedObjects(java.net.URI, com.emc.ecs.vSpherePlugin.dataAdapters.base.RelationDescriptor)
     */
    @Override
    protected List<ModelObject> getRelatedObjects(URI uri,
            RelationDescriptor relationDesc)
            throws PluginServiceException
    {
        // initialize return list
        List<ModelObject> retList = new ArrayList<ModelObject>();

        // Id of object, for that related objects were requested
        Long objectId = Long.parseLong(this.objectUriResolver.getObjectId(uri));
        // As in getObject, the server GUID is the cluster id passed to the MDM service. Both
        // relation branches below are tested separately; a descriptor that matches neither returns
        // an empty list.
        Long serverGuid = Long.parseLong(this.objectUriResolver.getServerGuid(uri));
        
        // if source type of the relation is a Fault Set
        if(relationDesc.sourceType.equals(FAULT_SET_TYPE))
        {
            // current object is a Fault Set, related object type is a Server
            if(relationDesc.name.equals(RELATION_SERVER))
            {
                // get related servers
                try
                {
                    List<Server> devs = this.mdmService.getServersByFsId(serverGuid, objectId);
                    for(ModelObject pd : devs)
                    {
                        retList.add(pd);
                    }
                }
                // if an exception was thrown by getServersByFsId, return empty list
                catch (PluginServiceException serviceException)
                {
                    _logger.error(String.format("Failed getting servers for FS %d", objectId), serviceException);
                }

            }
        }  
        // if source type of the relation is a Server
        if(relationDesc.sourceType.equals(SERVER_TYPE))
        {
            // current object is a Server, related object type is a Fault Set
            if(relationDesc.name.equals(RELATION_FAULT_SET))
            {
                // get related Fault Set
                try
                {
                    // The server's single fault set becomes the only element of the list.
                    FaultSetObj fs = this.mdmService.getFsByServerId(serverGuid, objectId);
                    retList.add(fs);
                }
                // if an exception was thrown by getFsByServerId, return empty list
                catch (PluginServiceException serviceException)
                {
                    _logger.error(String.format("Failed getting FS for server %d", objectId), serviceException);
                }

            }
        }
        // return retList
        return retList;
    }
}
