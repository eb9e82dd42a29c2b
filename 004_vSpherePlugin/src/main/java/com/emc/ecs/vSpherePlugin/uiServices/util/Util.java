/*
 * Looks up vCenter details from the current vSphere client user session and holds a slot-count
 * check for adding devices to controllers. The two session methods walk UserSession.serversInfo,
 * one to find a single service URL by name and the other to build a PluginVmwareService per
 * vCenter. shouldTryCreatingControllers is independent of the session and reports its result both
 * through its return value and through an output list.
 */
package com.emc.ecs.vSpherePlugin.uiServices.util;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {

    private final static EcsLogger logger = ECSLogFactory.getLogger( Util.class );

    /**
     * Matches the name case-insensitively and takes the first match. It throws
     * CANNOT_RETRIEVE_VCENTER_URL when no server matches or when the matched entry's URL is null.
     */
    public static String getVcenterUrl( UserSessionService userSessionService, String vcName )
            throws PluginServiceException {
        String vcenterUrl = null;
        UserSession userSession = userSessionService.getUserSession();
        for ( ServerInfo serverInfo : userSession.serversInfo ) {
            if ( vcName.equalsIgnoreCase( serverInfo.name ) ) {
                vcenterUrl = serverInfo.serviceUrl;
                break;
            }
        }
        if ( vcenterUrl == null )
            throw new PluginServiceException( ErrorCode.CANNOT_RETRIEVE_VCENTER_URL );
        return vcenterUrl;
    }

    /**
     * Builds one service per vCenter keyed by its exact name, reusing each server's session
     * cookie. Entries whose name or URL is null or empty are logged and skipped. A repeated name
     * keeps the last entry, since HashMap.put overwrites.
     */
    public static Map<String, PluginVmwareService> getVcenterToPluginVmwareServiceMap(
            UserSessionService userSessionService, IVMwareService vmwareService, int vmwareTimeoutInMinutes )
            throws PluginServiceException {

        Map<String, PluginVmwareService> retMap = new HashMap<>();

        UserSession userSession = userSessionService.getUserSession();
        for ( ServerInfo serverInfo : userSession.serversInfo ) {

            if ( serverInfo.name == null || serverInfo.name.isEmpty() ) {
                logger.warn( "vCenter name is null or empty" );
                continue;
            } else if ( serverInfo.serviceUrl == null || serverInfo.serviceUrl.isEmpty() ) {
                logger.warn( "vCenter's url is null or empty" );
                continue;
            } else {
                retMap.put( serverInfo.name, new PluginVmwareService( vmwareService, serverInfo.serviceUrl,
                        serverInfo.sessionCookie, 1, vmwareTimeoutInMinutes ) );
            }
        }

        return retMap;
    }

    /**
     * Each map value's list size counts as the free slots on that controller. The return value
     * says whether new controllers should be created, and the single Boolean appended to
     * resultToReturn says whether the devices can fit at all. Example: two controllers with 3 and
     * 5 free slots give 8. Adding 10 yields (4-2)*15+8 = 38, so it appends true and returns true.
     * Adding 40 appends false and returns false.
     */
    public static boolean shouldTryCreatingControllers( Map<Integer, List<Integer>> controllersMap,
                                                        int numOfDevicesToAdd, List<Boolean> resultToReturn ) {
        logger.info( String.format( "shouldTryCreatingControllers: [controllersMap: %s, numOfDevicesToAdd: %s]",
                controllersMap, numOfDevicesToAdd ) );
        int availableSlots = 0;
        for ( Map.Entry<Integer, List<Integer>> entry : controllersMap.entrySet() ) {
            availableSlots += entry.getValue().size();
            logger.info( String.format( "Available slots on existing controllers: %s", availableSlots ) );
        }

        // Enough room already exists, so the devices fit and no controller is needed.
        if ( availableSlots >= numOfDevicesToAdd ) {
            resultToReturn.add( true );
            return false;
        }

        // four is the max number of controllers allowed
        if ( controllersMap.size() == 4 ) {
            resultToReturn.add( false );
            return false;
        }

        // fifteen is the number of available slots for each controller
        int allAvailableSlots = ( 4 - controllersMap.size() ) * 15 + availableSlots;
        logger.info( String.format( "All available slots including controllers that will be created: %s",
                allAvailableSlots ) );

        if ( allAvailableSlots < numOfDevicesToAdd ) {
            resultToReturn.add( false );
            return false;
        }

        resultToReturn.add( true );
        return true;
    }
}
