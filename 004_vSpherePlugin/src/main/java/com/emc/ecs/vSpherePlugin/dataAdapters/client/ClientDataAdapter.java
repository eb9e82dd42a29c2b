/*
 * Serves client objects for the "ecs:Client" data type by reading clients from the MDM service and
 * then adding VMware details through the base-class helper fillVMwareDataForSdcs. Single lookups
 * take the MDM id and client id from a URI via ObjectUriResolver. Batch lookups fetch each id
 * separately and enrich the results together. Most failures are logged rather than thrown, so
 * callers get null or a shorter list, and relation queries return an empty list.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.client;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.RelationDescriptor;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.vmware.vise.data.query.type;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The Client data adapter provides SiO client data.
 */

@type("ecs:Client")
public class ClientDataAdapter extends BaseDataAdapter {

    static final String CLIENT_TYPE = "ecs:Client";

    private final VimObjectReferenceService _objectRefService;
    private final ObjectUriResolver _objectUriResolver;
    private final MdmService _mdmService;
    private final IVMwareService _vmwareService;
    private final UserSessionService _userSessionService;
    private final PersistenceService _persistenceService;

    public ClientDataAdapter(VimObjectReferenceService objectReferenceService,
                             ObjectUriResolver objectUriResolver, MdmService mdmService, IVMwareService vmwareService, UserSessionService userSessionService, PersistenceService persistenceService) {
        _objectRefService = objectReferenceService;
        _objectUriResolver = objectUriResolver;
        _mdmService = mdmService;
        _vmwareService = vmwareService;
        _userSessionService = userSessionService;
        _persistenceService = persistenceService;
    }

    @Override
    protected String getDataType() {
        return CLIENT_TYPE;
    }

    @Override
    protected VimObjectReferenceService getObjectRefService() {
        return _objectRefService;
    }

    @Override
    protected ModelObject getObject(URI uri) {

        // For "urn:emc:ecs:Client:12/34" the resource id is "12/34", so getServerGuid gives "12"
        // and getObjectId gives "34". getServerGuid throws IllegalArgumentException when the id
        // has no "/" or starts with one.
        return getObject(_objectUriResolver.getServerGuid(uri), _objectUriResolver.getObjectId(uri));
    }

    /**
     * Both ids must parse as decimal longs. A parse or lookup failure is logged and null is
     * returned. If only the enrichment fails, the unenriched client is still returned.
     */
    public ClientObj getObject(String mdmId, String sdcId){
        ClientObj retVal = null;
        try {
            retVal = _mdmService.getClientById(Long.parseLong(mdmId), Long.parseLong(sdcId));
            // The single client is wrapped in a list because the enrichment helper takes a list.
            List<ClientObj> wrapper = new ArrayList<>();
            wrapper.add(retVal);
            fillVMwareDataForSdcs(wrapper, _userSessionService, _vmwareService, false, _persistenceService);
        }
        catch (Exception e) {
            _logger.error("Couldn't get client " + sdcId, e);
        }
        return retVal;
    }

    public List<ClientObj> getObjects(String mdmId, List<String> sdcIds){
        List<ClientObj> wrapper = new ArrayList<>();
        // Each id is fetched on its own, so a bad id only drops that entry while the rest keep
        // their order.
        for(String sdcId: sdcIds){
            try {
                wrapper.add(_mdmService.getClientById(Long.parseLong(mdmId), Long.parseLong(sdcId)));
            }
            catch (Exception e){
                _logger.error("Couldn't get client " + sdcId, e);
            }
        }
        // Enrichment runs once over all fetched clients and sits outside any try, so an exception
        // from it reaches the caller.
        fillVMwareDataForSdcs(wrapper, _userSessionService, _vmwareService, true, _persistenceService);
        return wrapper;
    }

    @Override
    protected List<? extends ModelObject> getAllObjects(boolean retrieveFullData) {
        List<ClientObj> retList = new LinkedList<>();
        // When hasIscsiInitiatorsInAllSystems is true, clients are not queried at all and the
        // empty list is returned.
        if (_mdmService.hasIscsiInitiatorsInAllSystems())
            return retList;
        try {
            retList = _mdmService.getAllClients();
            // VMware details are added only when full data is requested. Only
            // PluginServiceException is caught. If getAllClients throws, the empty list is
            // returned; if the enrichment throws it, the already fetched clients are returned.
            if (retrieveFullData) fillVMwareDataForSdcs(retList, _userSessionService, _vmwareService, false, _persistenceService);
        } catch (com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException e) {
            _logger.error("Couldn't get clients", e);
        }
        return  retList;
    }

    @Override
    protected List<ModelObject> getRelatedObjects(URI source,
                                                  RelationDescriptor relationDesc) throws com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException {
        // No relations are supported, so every query yields an empty list.
        List<ModelObject> retList = new ArrayList<ModelObject>();
        return retList;
    }

}
