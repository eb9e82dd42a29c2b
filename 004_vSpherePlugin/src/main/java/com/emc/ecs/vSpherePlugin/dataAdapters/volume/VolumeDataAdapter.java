/*
 * Serves volumes from MdmService to the vSphere data-query framework through the protected hooks
 * of BaseDataAdapter. URIs are split by ObjectUriResolver into a server GUID and an object id,
 * both parsed as longs. getAllObjects returns every volume unless every system has iSCSI
 * initiators. getRelatedObjects resolves the volumes of a client or of a storage pool through an
 * if/else-if chain. Service failures are logged and become a null or empty result.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.volume;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.RelationDescriptor;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@type("ecs:Volume")
public class VolumeDataAdapter extends BaseDataAdapter {

    private static final String VOLUME_TYPE = "ecs:Volume";
    private static final String CLIENT_TYPE = "ecs:Client";
    private static final String STORAGE_POOL_TYPE = "ecs:StoragePool";
    /**
     * The same relation name is used for both the client source and the storage pool source, so
     * the source type decides which query runs.
     */
    private static final String RELATION_VOLUME = "volume";

    private final VimObjectReferenceService _objectRefService;
    private final ObjectUriResolver _objectUriResolver;
    private final MdmService _mdmService;

    public VolumeDataAdapter(VimObjectReferenceService objectRefService, ObjectUriResolver objectUriResolver,
                        MdmService mdmService) {
        // Fails fast at construction, because the methods below use these fields without checking
        // for null.
        if (objectRefService == null || objectUriResolver == null || mdmService == null) {
            throw new IllegalArgumentException("constructor args cannot be null.");
        }

        this._objectRefService = objectRefService;
        this._objectUriResolver = objectUriResolver;
        this._mdmService = mdmService;
    }

    @Override
    protected String getDataType() {
        return VOLUME_TYPE;
    }

    @Override
    protected VimObjectReferenceService getObjectRefService() {
        return _objectRefService;
    }

    @Override
    protected ModelObject getObject(URI uri) {
        Volume retVal = null;
        try {
            // For a URI with server GUID "3" and object id "42", this calls getVolumeById(3, 42).
            // Only PluginServiceException is caught, so a non-numeric segment propagates as
            // NumberFormatException.
            retVal = this._mdmService.getVolumeById(Long.parseLong(_objectUriResolver.getServerGuid(uri)),
                    Long.parseLong(_objectUriResolver.getObjectId(uri)));
        } catch (PluginServiceException serviceException) {
            // The method returns null when the lookup fails.
            _logger.error(String.format("Failed getting volume for uri %s", uri), serviceException);
        }

        return retVal;
    }

    @Override
    protected List<? extends ModelObject> getAllObjects(boolean retrieveFullData) {
        this._logger.debug("VolumeDataAdapter: Received query for all objects");

        List<ModelObject> retList = new ArrayList<>();

        // Returns an empty list without querying volumes when every system has iSCSI initiators.
        if (this._mdmService.hasIscsiInitiatorsInAllSystems()) {
            // iscsi initiators present in all systems - we dont show mdm data
            return retList;
        }

        List<Volume> volumes;
        try {
            volumes = this._mdmService.getAllVolumes();
        } catch (PluginServiceException serviceException) {
            _logger.error("Failed getting all volumes", serviceException);
            // A failed fetch gives an empty list, indistinguishable from having no volumes.
            return retList;
        }

        // Copies the volumes into a List of ModelObject to widen the element type.
        for (ModelObject modelObj : volumes) {
            retList.add(modelObj);
        }

        return retList;
    }

    @Override
    protected List<ModelObject> getRelatedObjects(URI source, RelationDescriptor relationDesc) {
        List<ModelObject> retList = new ArrayList<>();
        // parentId is a client id or a pool id, depending on sourceType. mdmId is the server GUID
        // used to select the MDM system.
        Long parentId = Long.parseLong(this._objectUriResolver.getObjectId(source));
        Long mdmId = Long.parseLong(this._objectUriResolver.getServerGuid(source));

        // ecs:Client.volume
        if (relationDesc.sourceType.equals(CLIENT_TYPE) && relationDesc.name.equals(RELATION_VOLUME)) {
            try {
                List<Volume> devs = this._mdmService.getVolumesByClientId(mdmId, parentId);
                // The list is filled only after the call succeeds, so a failure leaves it empty.
                retList.addAll(devs);
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting volumes for client %d", parentId), serviceException);
                // This early return gives the same empty list that the final return would give.
                return retList;
            }
        // ecs:StoragePool.volume
        } else if (relationDesc.sourceType.equals(STORAGE_POOL_TYPE) && relationDesc.name.equals(RELATION_VOLUME)) {
            try {
                List<Volume> devs = this._mdmService.getVolumesByStoragePoolId(mdmId, parentId);
                retList.addAll(devs);
            } catch (PluginServiceException serviceException) {
                _logger.error(String.format("Failed getting volumes for SP %d", parentId), serviceException);
                return retList;
            }
        }

        // Empty for any other source type or relation name, and whenever the matching query fails.
        return retList;
    }
}
