/*
 * Produces display names for storage model objects. Each per-type method returns the stored name
 * for Original. For Virtual it substitutes a fallback when the name is missing, and getName picks
 * the method by runtime type. The fallbacks differ: protection domains and storage pools treat
 * null and empty names alike and use the handle id in hex. SDS objects use their first IP. The
 * other types react only to a null name and use the handle text, the device path or the SDC IP.
 */
package com.emc.ecs.ui.util;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIp;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.google.common.base.Strings;

public class NameHelper {
    public enum NameProperty {
        Original,  // Return the object's name as is
        Virtual    // Return the name, or a fallback identifier when unnamed
    }

    public static String getPdName(ProtectionDomain protectionDomain, NameProperty nameProperty) {
        if (nameProperty == NameProperty.Original) {
            return protectionDomain.getName();
        } else {
            // Example: an unnamed domain whose handle id is 255 is shown as "ff".
            return Strings.isNullOrEmpty(protectionDomain.getName()) ? Long.toHexString(protectionDomain.getHandle().getId()) : protectionDomain.getName();
        }
    }

    public static String getSpName(StoragePool storagePool, NameProperty nameProperty) {
        if (nameProperty == NameProperty.Original) {
            return storagePool.getName();
        } else {
            return Strings.isNullOrEmpty(storagePool.getName()) ? Long.toHexString(storagePool.getHandle().getId()) : storagePool.getName();
        }
    }

    public static String getSdsName(Sds sds, NameProperty nameProperty) {
        if (nameProperty == NameProperty.Original) {
            return sds.getName();
        } else {
            if (Strings.isNullOrEmpty(sds.getName())) {
                // Only the first entry of the IP list is used, and it is cast to SdsIp.
                SdsIp sdsIp = (SdsIp) sds.getSdsIpsList().get(0);
                return sdsIp.getIp();
            } else {
                return sds.getName();
            }
        }
    }

    public static String getDeviceName(Device device, NameProperty nameProperty) {
        // An empty name is returned as is; only a null name triggers the device path fallback.
        if (nameProperty != NameProperty.Original && device.getName() == null)
            return device.getDeviceCurrentPathname();
        return device.getName();
    }

    public static String getVolumeName(Volume volume, NameProperty nameProperty) {
        if (nameProperty != NameProperty.Original && volume.getName() == null)
            return volume.getHandle().toString();
        return volume.getName();
    }

    public static String getSystemName(com.emc.ecs.api.model.gen.System system, NameProperty nameProperty) {
        // As with devices, only a null name falls back, here to the handle's string form.
        if (nameProperty != NameProperty.Original && system.getName() == null)
            return system.getHandle().toString();
        return system.getName();
    }

    public static String getFaultSetName(FaultSet faultSet, NameProperty nameProperty) {
        if (nameProperty != NameProperty.Original && faultSet.getName() == null)
            return faultSet.getHandle().toString();
        return faultSet.getName();
    }

    public static String getSdcName(Sdc sdc, NameProperty nameProperty) {
        // An unnamed SDC falls back to its IP text.
        if (nameProperty != NameProperty.Original && sdc.getName() == null)
            return sdc.getSdcIp();
        return sdc.getName();
    }

    /**
     * Returns null for a null entity and for any Handled type not listed. The checks run in the
     * order written, so an object that matches several types takes the first matching branch.
     */
    public static String getName(Handled sdcEntity, NameProperty nameProperty) {
        if (sdcEntity == null)
            return null;

        if (Device.class.isAssignableFrom(sdcEntity.getClass())) {
            return getDeviceName((Device)sdcEntity, nameProperty);
        } else if (Sds.class.isAssignableFrom(sdcEntity.getClass())) {
            return getSdsName((Sds)sdcEntity, nameProperty);
        } else if (StoragePool.class.isAssignableFrom(sdcEntity.getClass())) {
            return getSpName((StoragePool)sdcEntity, nameProperty);
        } else if (ProtectionDomain.class.isAssignableFrom(sdcEntity.getClass())) {
            return getPdName((ProtectionDomain)sdcEntity, nameProperty);
        } else if (com.emc.ecs.api.model.gen.System.class.isAssignableFrom(sdcEntity.getClass())) {
            return getSystemName((com.emc.ecs.api.model.gen.System)sdcEntity, nameProperty);
        } else if (FaultSet.class.isAssignableFrom(sdcEntity.getClass())) {
            return getFaultSetName((FaultSet)sdcEntity, nameProperty);
        } else if (Sdc.class.isAssignableFrom(sdcEntity.getClass())) {
            return getSdcName((Sdc)sdcEntity, nameProperty);
        } else if (Volume.class.isAssignableFrom(sdcEntity.getClass())) {
            return getVolumeName((Volume)sdcEntity, nameProperty);
        } else {
            return null;
        }
    }

    public static String getNameWithHandle(Handled entity) {
        // Formats the result as the handle's string form, a space, and the Virtual name in
        // parentheses; a null name appears as the text "null" through string concatenation.
        return entity.getHandle() + " (" + getName(entity, NameProperty.Virtual) + ")";
    }

}
