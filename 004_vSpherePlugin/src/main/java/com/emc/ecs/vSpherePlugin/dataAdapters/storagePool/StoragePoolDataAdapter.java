/*
 * Serves storage pools from MdmService to the vSphere data-query framework, along with the links
 * between pools, volumes and SDS devices. The overridden protected hooks of BaseDataAdapter work
 * from object URIs. ObjectUriResolver splits each URI into a server GUID and an object id, and
 * both are parsed as longs before the MDM lookup. getAllObjects lists every pool, except when
 * every system has iSCSI initiators, in which case it returns nothing. getRelatedObjects chooses a
 * query from the source type and the relation name. Service failures are logged and become a null
 * or empty result; they are not rethrown.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.storagePool;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.RelationDescriptor;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The annotation names all three types whose relations getRelatedObjects answers, while
 * getDataType reports only the pool type.
 */
@type("ecs:StoragePool, ecs:Volume, ecs:SdsDevice")
public class StoragePoolDataAdapter extends BaseDataAdapter {

    private static final String STORAGE_POOL_TYPE = "ecs:StoragePool";
    private static final String VOLUME_TYPE = "ecs:Volume";
    private static final String SDS_DEVICE_TYPE = "ecs:SdsDevice";

    /**
     * Relation names are matched against RelationDescriptor.name. "storagePool" serves both the
     * volume side and the SDS device side, so sourceType is what tells those two cases apart.
     */
    private static final String RELATION_VOLUME = "volume";
    private static final String RELATION_STORAGE_POOL = "storagePool";
    private static final String RELATION_SDS_DEVICE = "sdsDevice";

    private final VimObjectReferenceService _objectRefService;
    private final ObjectUriResolver _objectUriResolver;
    private final MdmService _mdmService;

    public StoragePoolDataAdapter(VimObjectReferenceService objectRefService, ObjectUriResolver objectUriResolver,
                        MdmService mdmService) {
        // Fails fast at construction, since every later method dereferences these three fields
        // without checking them.
        if (objectRefService == null || objectUriResolver == null || mdmService == null) {
            throw new IllegalArgumentException("constructor args cannot be null.");
        }

        this._objectRefService = objectRefService;
        this._objectUriResolver = objectUriResolver;
        this._mdmService = mdmService;
    }

    @Override
    protected String getDataType() {
        return STORAGE_POOL_TYPE;
    }

    @Override
    protected VimObjectReferenceService getObjectRefService() {
        return _objectRefService;
    }

    @Override
    protected ModelObject getObject(URI uri) {
        StoragePoolObj sp = null;
        try {
            // For a URI that resolves to server GUID "17" and object id "5", this calls
            // getStoragePoolById(17, 5). A non-numeric segment throws NumberFormatException, which
            // this method does not catch.
            sp = _mdmService.getStoragePoolById(Long.parseLong(_objectUriResolver.getServerGuid(uri)),
                        Long.parseLong(_objectUriResolver.getObjectId(uri)));
        } catch (PluginServiceException serviceException) {
            // On a service failure the method falls through and returns null.
            _logger.error(String.format("Failed getting SP for uri %s", uri), serviceException);
        }

        return sp;
    }

    @Override
    protected List<? extends ModelObject> getAllObjects(boolean retrieveFullData) {
        this._logger.debug("StoragePoolAdapter: Received query for all objects");

        List<ModelObject> retList = new ArrayList<>();

        // When every system has iSCSI initiators, the method returns an empty list before any pool
        // query runs.
        if (this._mdmService.hasIscsiInitiatorsInAllSystems()) {
            // iscsi initiators present in all systems - we dont show mdm data
            return retList;
        }

        List<StoragePoolObj> sps;
        try {
            sps = this._mdmService.getAllStoragePools();
        } catch (PluginServiceException serviceException) {
            _logger.error("Failed getting all SPs", serviceException);
            // A failed fetch yields an empty list, which callers cannot tell apart from a system
            // that has no pools.
            return retList;
        }

        // Copying widens the element type from StoragePoolObj to ModelObject, which the declared
        // return type needs.
        for (ModelObject sp : sps) {
            retList.add(sp);
        }

        return retList;
    }

    @Override
    protected List<ModelObject> getRelatedObjects(URI source, RelationDescriptor relationDesc) {

        List<ModelObject> retList = new ArrayList<>();

        // The object id means a pool id, a volume id or an SDS device id, depending on
        // relationDesc.sourceType.
        Long objectId = Long.parseLong(this._objectUriResolver.getObjectId(source));
        Long serverGuid = Long.parseLong(this._objectUriResolver.getServerGuid(source));

        // ecs:StoragePool.volume
        if (relationDesc.sourceType.equals(STORAGE_POOL_TYPE) && relationDesc.name.equals(RELATION_VOLUME)) {
            // The four branches are separate ifs, but each tests a different pair of source type
            // and relation name, so at most one of them runs.
            try {
                List<Volume> volumes = this._mdmService.getVolumesByStoragePoolId(serverGuid, objectId);
                for (ModelObject pd : volumes) {
                    retList.add(pd);
                }
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting volumes for SP %d", objectId), serviceException);
            }

        }

        // ecs:StoragePool.sdsDevice
        if (relationDesc.sourceType.equals(STORAGE_POOL_TYPE) && relationDesc.name.equals(RELATION_SDS_DEVICE)) {
            try {
                List<SdsDevice> devicesList = this._mdmService.getSdsDevicesByStoragePoolId(serverGuid, objectId);
                for (ModelObject pd : devicesList) {
                    retList.add(pd);
                }
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting SDS devices for SP %d", objectId), serviceException);
            }
        }

        // ecs:Volume.storagePool
        if (relationDesc.sourceType.equals(VOLUME_TYPE) && relationDesc.name.equals(RELATION_STORAGE_POOL)) {
            try {
                StoragePoolObj sp = this._mdmService.getStoragePoolForVolume(serverGuid, objectId);
                // The pool returned for the volume is added without any check.
                retList.add(sp);
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting SP for volume %d", objectId), serviceException);
            }
        }

        // ecs:SdsDevice.storagePool
        if (relationDesc.sourceType.equals(SDS_DEVICE_TYPE) && relationDesc.name.equals(RELATION_STORAGE_POOL)) {
            try {
                StoragePoolObj sp = this._mdmService.getStoragePoolForSdsDevice(serverGuid, objectId);
                retList.add(sp);
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting SP for SDS device %d", objectId), serviceException);
            }
        }

        // Empty when no branch matched the descriptor or when the matching service call failed.
        return retList;
    }

}
