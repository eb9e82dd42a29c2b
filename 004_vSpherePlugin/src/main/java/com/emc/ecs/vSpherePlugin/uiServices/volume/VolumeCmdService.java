/*
 * Declares the volume operations, each scoped by a system id and returning a CommandResult. No
 * method declares a checked exception, so callers read success or failure from the result object.
 */
package com.emc.ecs.vSpherePlugin.uiServices.volume;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.uiServices.volume.model.EsxForVolumeMapping;

import java.util.List;

public interface VolumeCmdService {
    public CommandResult getESXsForVolumeMapping( String systemId, String volumeId );

    public CommandResult getServersMappedToVolume(
            String systemId, String volumeId );

    /**
     * Creation and mapping to the given ESX hosts are requested in one call. The Boolean options
     * are boxed, so a null can be passed; how null is treated depends on the implementation.
     */
    public CommandResult createAndMapVolume( String systemId, String name, String sdsId, int sizeGB, int quantity, Boolean thinProvision, Boolean compressed, Boolean isRmcache,
            List<EsxForVolumeMapping> esxs, Integer scsci2Scsi );

    public CommandResult mapVolume( String systemId, String volumeId, List<EsxForVolumeMapping> esxs,
            Integer scsci2Scsi );

    public CommandResult unMapVolume( String systemId, String volumeId, List<EsxForVolumeMapping> esxs );

    public CommandResult removeVolume( String systemId, String volumeId );

    /**
     * Looks up status by a command id rather than a volume id, along with the volume name.
     */
    public CommandResult getVolumeCmdStatus( String systemId, String commandId,
                                                                 String volumeName );

    public CommandResult isVolumeInUse( String systemId, String volumeId );
    
    public CommandResult getCreateDialogInfo( String systemId, String storagePoolId );
    
    public CommandResult getVolumeForRmCache( String systemId, String storagePoolId );
    
    /**
     * The flag is a boxed Boolean, so callers may pass null, and what null means is left to the
     * implementation.
     */
    public CommandResult configRmCache( String systemId, String volumeId, Boolean isVolumeRmCache );
}
