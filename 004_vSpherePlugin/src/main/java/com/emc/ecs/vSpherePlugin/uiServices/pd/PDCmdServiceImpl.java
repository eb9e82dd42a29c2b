/*
 * Handles UI requests to create or remove a protection domain. It parses the string cluster and
 * domain ids into longs and passes them to the remote-services MdmCmdService, which is a different
 * interface from the one in the uiServices.mdm package. Each method returns SUCCESS unless that
 * service throws a PluginServiceException, whose error code replaces it. A non-numeric id throws
 * NumberFormatException before any remote call.
 */
package com.emc.ecs.vSpherePlugin.uiServices.pd;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;

public class PDCmdServiceImpl implements PDCmdService{
    protected static final EcsLogger _logger = ECSLogFactory.getLogger(PDCmdServiceImpl.class);
    private final MdmCmdService _mdmCmdService;

    /**
     * Fails fast with IllegalArgumentException on a null service, so later calls can use it
     * without checking.
     */
    public PDCmdServiceImpl(
            MdmCmdService mdmCmdService){
        if ((mdmCmdService == null)){
            throw new IllegalArgumentException("One of PDCmdServiceImpl c'tor arguments is null");
        }
        _mdmCmdService = mdmCmdService;
    }

    @Override
    public CommandResult createPD(String clusterId, String pdName) {
        _logger.debug("PDCmdService received call: createPD");
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        Long mdmId = Long.parseLong(clusterId);
        if (mdmId == null){
            _logger.error("Cannot create new PD: was unable to obtain clsuter uid from the received reference");
            result.setErrorCode(ErrorCode.CANNOT_OBTAIN_URI);
        }
        else {
            try {
                _mdmCmdService.createPD(mdmId, pdName);
            }catch (PluginServiceException e){
                // The exception's error code is reported to the UI in place of SUCCESS; the
                // exception itself is not logged.
                result.setErrorCode(e.getErrorCode());
            }
        }
        return result;
    }

    @Override
    public CommandResult removePD(String clusterId, String pdId) {
        Long mdmId = Long.parseLong(clusterId);
        Long domainId = Long.parseLong(pdId);
        // Ids are logged in hexadecimal, for example cluster 255 appears as "ff".
        _logger.debug("PDCmdService received call: removePD for cluster " + Long.toHexString(mdmId) +
                " and PD " + Long.toHexString(domainId));
        CommandResult result = new CommandResult(ErrorCode.SUCCESS);
        if (mdmId == null || domainId == null){
            _logger.error("Cannot remove PD: was unable to obtain uid from the received reference");
            result.setErrorCode(ErrorCode.CANNOT_OBTAIN_URI);
        }
        else {
            try {
                _mdmCmdService.removePD(mdmId, domainId);
            }catch (PluginServiceException e) {
                result.setErrorCode(e.getErrorCode());
            }
        }
        return result;
    }
}
