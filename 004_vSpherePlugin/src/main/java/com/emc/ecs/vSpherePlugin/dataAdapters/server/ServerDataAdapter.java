/*
 * Serves servers, the hosts that contain SDS devices, from the MDM service, and links servers with
 * their SDS devices in both directions. Single lookups always fill the server with VMware data
 * taken from the current user session; the full listing does so only when full data is requested.
 * A URI is split by the resolver into a server GUID and an object id, which are parsed to longs
 * and used as the MDM key pair. After a successful listing, an optional callback set through
 * addOnGotAllObjectsCallback is run, and any exception it throws is discarded.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.server;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.RelationDescriptor;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.vmware.vise.data.query.type;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * VISE Data provider to retrieve details and information about
 * and relation between objects of the Server type.
 * A Server object is an SDS host in which SDS devices are contained.
 */
@type(ServerDataAdapter.SERVER_TYPE + ", " + ServerDataAdapter.SDS_DEVICE_TYPE)
public class ServerDataAdapter extends BaseDataAdapter {
    /**
     * Same type string as the server type in the protection domain adapter. Here it is the data
     * type and the source of the sdsDevice relation.
     */
    static final String SERVER_TYPE = "ecs:Server";
    static final String SDS_DEVICE_TYPE = "ecs:SdsDevice";
    private static final String RELATION_SERVER = "server";
    private static final String RELATION_SDS_DEVICE = "sdsDevice";

    private final VimObjectReferenceService _objectRefService;
    private final ObjectUriResolver _objectUriResolver;
    private final MdmService _mdmService;
    private final UserSessionService _userSessionService;
    private final IVMwareService _vmwareService;
    /**
     * A single optional callback, null until addOnGotAllObjectsCallback sets it. It is read in
     * getAllObjects after the server list is built.
     */
    private Callable onGotAllObjectsCallback;

    /**
     * ServerDataAdapter constructor.
     * @param objectRefService VISE Object Reference Service
     * @param objectUriResolver Object URI resolver for the VI
     * @param mdmService A reference to the MDM Service in the plugin service
     * @param userSessionService A reference to the vCenter User Session Service (to get its current session)
     * @param vmwareService A reference to the rest of the VMware Service APIs
     */
    public ServerDataAdapter(
            VimObjectReferenceService objectRefService,
            ObjectUriResolver objectUriResolver,
            MdmService mdmService,
            UserSessionService userSessionService,
            IVMwareService vmwareService) {
        _objectRefService = objectRefService;
        _objectUriResolver = objectUriResolver;
        _mdmService = mdmService;
        _userSessionService = userSessionService;
        _vmwareService = vmwareService;
    }

    @Override
    protected String getDataType() {
        return SERVER_TYPE;
    }

    @Override
    protected VimObjectReferenceService getObjectRefService() {
        return _objectRefService;
    }

    @Override
    protected ModelObject getObject(URI uri) {
        // Parsing happens outside any try, so a non-numeric GUID or id throws
        // NumberFormatException to the caller, unlike the getObject of the other two adapters.
        return getObject(
                Long.parseLong(_objectUriResolver.getServerGuid(uri)),
                Long.parseLong(_objectUriResolver.getObjectId(uri)));
    }

    /**
     * Public overload that takes the MDM id and server id directly. If the service throws, VMware
     * data is not filled and null is returned.
     */
    public Server getObject(Long mdmId, Long serverId) {
        Server retVal = null;
        try {
            retVal = _mdmService.getServerById(mdmId, serverId);
            fillVMwareData(retVal, _userSessionService.getUserSession(), _vmwareService);
        } catch (PluginServiceException serviceException) {
            _logger.error("ServerDataAdapter: Failed to get server " + serverId, serviceException);
        }
        return retVal;
    }

    @Override
    protected List<? extends ModelObject> getAllObjects(boolean retrieveFullData) {
        _logger.debug("ServerDataAdapter: Received query for all objects");
        List<ModelObject> retList = new ArrayList<>();
        // When every system has iSCSI initiators, an empty list is returned and the callback is
        // not run.
        if(_mdmService.hasIscsiInitiatorsInAllSystems()) {
            return retList;
        }

        List<Server> servers;
        try {
            servers = _mdmService.getAllServers();
        } catch (PluginServiceException serviceException) {
            _logger.error("ServerDataAdapter: Failed to get all servers", serviceException);
            // On a service failure the empty list is returned and the callback is skipped.
            return retList;
        }

        // VMware data is fetched only for full-data queries, so a plain listing returns servers
        // without it.
        if (retrieveFullData) {
            fillVMwareData(servers, _userSessionService.getUserSession(), _vmwareService);
        }

        for (ModelObject modelObj : servers) {
            retList.add(modelObj);
        }

        // The callback runs only after a successful listing. Its exceptions are swallowed so the
        // query still returns the servers.
        try {
            if (onGotAllObjectsCallback != null) {
                onGotAllObjectsCallback.call();
            }
        } catch (Exception e) { }

        return retList;
    }

    @Override
    protected List<ModelObject> getRelatedObjects(URI source, RelationDescriptor relationDesc) {
        List<ModelObject> retList = new ArrayList<>();
        // Both ids are parsed before the relation checks and outside any try, so a non-numeric URI
        // throws instead of returning an empty list.
        Long objectId = Long.parseLong(_objectUriResolver.getObjectId(source));
        Long serverGuid = Long.parseLong(_objectUriResolver.getServerGuid(source));

        if (relationDesc.sourceType.equals(SERVER_TYPE) && relationDesc.name.equals(RELATION_SDS_DEVICE)) {
            try {
                List<SdsDevice> devs = _mdmService.getSdsDevicesByServerId(
                        serverGuid,
                        objectId);

                for (ModelObject pd : devs) {
                    retList.add(pd);
                }
            } catch (PluginServiceException serviceException) {
                _logger.error("ServerDataAdapter: Failed to get SDS devices of server " + objectId, serviceException);
            }
        }

        // The two checks are not chained with else, but a descriptor has one source type, so at
        // most one branch adds items.
        if (relationDesc.sourceType.equals(SDS_DEVICE_TYPE) && relationDesc.name.equals(RELATION_SERVER)) {
            try {
                Server server = _mdmService.getServerForSdsDevice(
                        serverGuid,
                        objectId);
                retList.add(server);
            } catch (PluginServiceException serviceException) {
                _logger.error("ServerDataAdapter: Failed to get server of SDS device " + objectId, serviceException);
            }
        }

        // An unmatched relation falls through to an empty list, not null.
        return retList;
    }

    /**
     * Sets a callback to be called after all objects were retrieved by the Server Data Adapter.
     * @param callable The callback to call
     */
    public void addOnGotAllObjectsCallback(Callable callable) {
        // Overwrites any earlier callback, so only the last one set is called.
        onGotAllObjectsCallback = callable;
    }
}
