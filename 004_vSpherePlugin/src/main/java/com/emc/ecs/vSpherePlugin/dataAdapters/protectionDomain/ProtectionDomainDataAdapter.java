/*
 * Serves protection domain data to the vSphere client: single lookups and full listings fetch
 * protection domains from the MDM service, and relation queries link protection domains with
 * storage pools, servers and fault sets in both directions. Each URI is split by the object URI
 * resolver into a server GUID and an object id, both parsed as longs and passed as the key pair
 * the MDM service expects. Failures in getObject and in each relation branch are logged and become
 * null or an empty list, while getAllObjects lets a service failure reach its caller. Servers
 * returned through the server relation are filled with VMware data from the current user session
 * first.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.protectionDomain;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.RelationDescriptor;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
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
 * The annotation value joins four type names with ", "; these are the same source types that
 * getRelatedObjects tests against.
 */
@type(ProtectionDomainDataAdapter.PROTECTION_DOMAIN_TYPE + ", " +
        ProtectionDomainDataAdapter.STORAGE_POOL_TYPE + ", " +
        ProtectionDomainDataAdapter.SERVER_TYPE + ", " +
        ProtectionDomainDataAdapter.FAULT_SET_TYPE)
public class ProtectionDomainDataAdapter extends BaseDataAdapter {
    /**
     * Type string returned by getDataType, and the source type for the storage pool, server and
     * fault set relation branches.
     */
    static final String PROTECTION_DOMAIN_TYPE = "ecs:ProtectionDomain";
    static final String MDM_CLUSTER_TYPE = "ecs:Mdm";
    static final String STORAGE_POOL_TYPE = "ecs:StoragePool";
    static final String SERVER_TYPE = "ecs:Server";
    /**
     * Relation names are compared with RelationDescriptor.name; each pair of source type and
     * relation name selects exactly one branch of getRelatedObjects.
     */
    static final String RELATION_PROTECTION_DOMAIN = "protectionDomain";
    static final String RELATION_STORAGE_POOL = "storagePool";
    static final String RELATION_SERVER = "server";
    static final String FAULT_SET_TYPE = "ecs:FaultSet";
    private static final String RELATION_FAULT_SET = "faultSet";

    /**
     * Collaborators are stored as given with no null check, so a missing one only shows up when a
     * method first uses it.
     */
    private final VimObjectReferenceService _objectRefService;
    private final ObjectUriResolver _objectUriResolver;
    private final MdmService _mdmService;
    private final UserSessionService _userSessionService;
    private final IVMwareService _vmwareService;

    public ProtectionDomainDataAdapter(
            VimObjectReferenceService objectReferenceService, ObjectUriResolver objectUriResolver,
            MdmService mdmService,
            UserSessionService userSessionService,
            IVMwareService vmwareService) {
        _objectRefService = objectReferenceService;
        _objectUriResolver = objectUriResolver;
        _mdmService = mdmService;
        _userSessionService = userSessionService;
        _vmwareService = vmwareService;
    }

    @Override
    protected String getDataType() {
        return PROTECTION_DOMAIN_TYPE;
    }

    @Override
    protected VimObjectReferenceService getObjectRefService() {
        return _objectRefService;
    }

    @Override
    protected ModelObject getObject(URI uri) {
        // Stays null when either id fails to parse or the service throws. The
        // NumberFormatException handler calls the resolver again so the log shows both raw
        // strings; for example, an object id "x1" fails parsing and is logged as "x1".
        ProtectionDomainObj obj = null;
        try {
            obj = _mdmService.getProtectionDomainById(
                    Long.parseLong(_objectUriResolver.getServerGuid(uri)),
                    Long.parseLong(_objectUriResolver.getObjectId(uri)));
        }catch (NumberFormatException e) {
            _logger.error(
                    String.format("Bad numbers for uri %s. PD GUID %s, object ID %s",
                        uri,
                        _objectUriResolver.getServerGuid(uri),
                        _objectUriResolver.getObjectId(uri)),
                    e);
        }
        catch (PluginServiceException e) {
            _logger.error(String.format("Failed getting PD for uri %s", uri), e);
        }
        return obj;
    }

    @Override
    protected List<? extends ModelObject> getAllObjects(boolean retrieveFullData) throws PluginServiceException {
        // When every system has iSCSI initiators, no protection domain is listed. Otherwise a
        // PluginServiceException from the service is not caught here and reaches the caller.
        if (_mdmService.hasIscsiInitiatorsInAllSystems()) {
            // no object for iscsi
            return new LinkedList<>();
        }
        return  _mdmService.getAllProtectionDomains();
    }

    @Override
    protected List<ModelObject> getRelatedObjects(URI source, RelationDescriptor relationDesc) {
        List<ModelObject> retList = new ArrayList<>();
        // Both ids are parsed before any branch and outside any try, so a non-numeric URI throws
        // NumberFormatException out of this method instead of yielding an empty list.
        Long objectId = Long.parseLong(_objectUriResolver.getObjectId(source));
        Long serverGuid = Long.parseLong(_objectUriResolver.getServerGuid(source));

        if (relationDesc.sourceType.equals(PROTECTION_DOMAIN_TYPE) && relationDesc.name.equals(RELATION_STORAGE_POOL)) {
            // On a service failure this branch logs the error and returns the empty list.
            try {
                List<StoragePoolObj> pools = _mdmService.getStoragePoolsByProtectionDomain(serverGuid, objectId);
                for (ModelObject pd : pools) {
                    retList.add(pd);
                }
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting SPs for PD %d", objectId), serviceException);
            }
            return retList;
        }

        // Unlike the other branches, this one fills each server with VMware data for the current
        // user session before adding it.
        if (relationDesc.sourceType.equals(PROTECTION_DOMAIN_TYPE) && relationDesc.name.equals(RELATION_SERVER)) {
            try {
                List<Server> servers = _mdmService.getServersByProtectionDomainId(serverGuid, objectId);
                fillVMwareData(servers, _userSessionService.getUserSession(), _vmwareService);
                for (ModelObject server : servers) {
                    retList.add(server);
                }
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting servers for PD %d", objectId), serviceException);
            }
            return retList;
        }

        // Reverse relations add the one protection domain found, so the list holds one element, or
        // none if the service call throws.
        if (relationDesc.sourceType.equals(STORAGE_POOL_TYPE) && relationDesc.name.equals(RELATION_PROTECTION_DOMAIN)) {
            ProtectionDomainObj pd = null;
            try {
                pd = _mdmService.getProtectionDomainForStoragePool(serverGuid, objectId);
                retList.add(pd);
            } catch (PluginServiceException e) {
                // The failure is logged and an empty list is returned, as in the other relation
                // branches.
                _logger.error(String.format("Failed getting PD for SP %d", objectId), e);
            }
            return retList;
        }

        if (relationDesc.sourceType.equals(SERVER_TYPE) && relationDesc.name.equals(RELATION_PROTECTION_DOMAIN)) {
            try {
                ProtectionDomainObj pd = _mdmService.getProtectionDomainForServer(serverGuid, objectId);
                retList.add(pd);
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting PD for server %d", objectId), serviceException);
            }
            return retList;
        }

        if (relationDesc.sourceType.equals(PROTECTION_DOMAIN_TYPE) && relationDesc.name.equals(RELATION_FAULT_SET)) {
            try {
                List<FaultSetObj> faultSets = _mdmService.getFaultSetsByPdIs(serverGuid, objectId);
                for (ModelObject fs : faultSets) {
                    retList.add(fs);
                }
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting FSs for PD %d", objectId), serviceException);
            }
            return retList;
        }

        if (relationDesc.sourceType.equals(FAULT_SET_TYPE) && relationDesc.name.equals(RELATION_PROTECTION_DOMAIN)) {
            try {
                ProtectionDomainObj pd = _mdmService.getPdByFsId(serverGuid, objectId);
                retList.add(pd);
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting PD for FS %d", objectId), serviceException);
            }
            return retList;
        }

        // No branch matched this source type and relation name, so null is returned rather than an
        // empty list.
        return null;
    }
}
