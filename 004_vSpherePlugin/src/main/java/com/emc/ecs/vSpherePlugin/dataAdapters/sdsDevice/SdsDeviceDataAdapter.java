/*
 * Serves SDS device objects from the MDM service by URI or as a full listing, and offers no
 * relations. A URI is split into a server GUID and an object id, both parsed to longs. Parse and
 * service failures are logged: a single lookup then returns null, and the listing returns an empty
 * list.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.sdsDevice;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.BaseDataAdapter;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.RelationDescriptor;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@type(SdsDeviceDataAdapter.SDS_DEVICE_TYPE)
public class SdsDeviceDataAdapter extends BaseDataAdapter {
    static final String SDS_DEVICE_TYPE = "ecs:SdsDevice";

    private final VimObjectReferenceService _objectRefService;
    private final ObjectUriResolver _objectUriResolver;
    private final MdmService _mdmService;

    public SdsDeviceDataAdapter(
            VimObjectReferenceService objectRefService,
            ObjectUriResolver objectUriResolver,
            MdmService mdmService) {
        // All three collaborators are required, so a null one fails construction at once rather
        // than on the first query.
        if (objectRefService == null ||
            objectUriResolver == null || mdmService == null) {
                throw new IllegalArgumentException("constructor args cannot be null.");
        }
        _objectRefService = objectRefService;
        _objectUriResolver = objectUriResolver;
        _mdmService = mdmService;
    }

    @Override
    protected String getDataType() {
        return SdsDeviceDataAdapter.SDS_DEVICE_TYPE;
    }

    @Override
    protected VimObjectReferenceService getObjectRefService() {
        return _objectRefService;
    }

    @Override
    protected ModelObject getObject(URI uri) {
        // Stays null when either id fails to parse (for example an object id "7a") or when the
        // service throws; both cases are logged.
        SdsDevice retVal = null;
        try {
            retVal = _mdmService.getSdsDeviceById(
                    Long.parseLong(_objectUriResolver.getServerGuid(uri)),
                    Long.parseLong(_objectUriResolver.getObjectId(uri)));
        } catch (NumberFormatException e) {
            _logger.error(
                    String.format("Bad numbers for uri %s. Server GUID %s, object ID %s",
                            uri,
                            _objectUriResolver.getServerGuid(uri),
                            _objectUriResolver.getObjectId(uri)),
                    e);
        } catch (PluginServiceException e) {
            _logger.error(String.format("Failed getting SDS device for uri %s", uri), e);
        }
        return retVal;
    }

    @Override
    protected List<? extends ModelObject> getAllObjects(boolean retrieveFullData) {
        _logger.debug("SdsDeviceDataAdapter: Received query for all objects");
        List<? extends ModelObject> retList = new ArrayList<>();
        // When every system has iSCSI initiators, the empty list is returned without querying SDS
        // devices at all.
        if(_mdmService.hasIscsiInitiatorsInAllSystems()) {
            return retList;
        }

        try {
            retList = _mdmService.getAllSdsDevices();
        } catch (PluginServiceException serviceException) {
            _logger.error("Failed getting all SDS devices", serviceException);
            // A fresh empty list is returned on failure, so callers get an empty result rather
            // than an exception.
            return new ArrayList<>();
        }
        return retList;
    }

    @Override
    protected List<ModelObject> getRelatedObjects(URI source, RelationDescriptor relationDesc) {
        // No relations are served; every relation query gets null.
        return null;
    }
}
