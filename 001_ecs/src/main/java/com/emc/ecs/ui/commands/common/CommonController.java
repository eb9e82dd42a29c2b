/*
 * Static helpers shared by the storage command dialogs. loadStoragePoolRows expands SDS or device
 * handles into devices. Through updateSpRow it builds one SpRowInfo per storage pool from polled
 * counters, then lowers that row's expected values by what each device holds.
 * getSortedListFromObjectAndRowNumMap places row objects by recorded row numbers.
 * gatherDuplicatesFromModelForSds collects the ip:port pairs and names that SDSs already use, so
 * new entries can be checked against them. Three single-method callback interfaces are declared
 * alongside.
 */
package com.emc.ecs.ui.commands.common;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIp;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CommonController {
    @SuppressWarnings("unused")
    public interface IpRoleChecker { void checkRoles(); }
    @SuppressWarnings("unused")
    public interface ControllerIpUpdater { void updateControllerWithIp(String newName, String newIp, int originalRow); }
    @SuppressWarnings("unused")
    public interface IpRefresher { void refreshIps(); }

    /**
     * Fills spRows in place. A pool shared by several devices gets one row, whose expected values
     * are lowered once per device. Handles that are neither SDS nor device are skipped.
     */
    public static void loadStoragePoolRows(Set<Handle> sdsOrDeviceToRemove, HashMap<Handle, SpRowInfo> spRows,
                                           FastChangingPropertyModel matrix, IDataModel model, I18Ner i18n) {
        for (Handle sdsOrDeviceHandle : sdsOrDeviceToRemove) {
            // isAssignableFrom is true when the handle type is Sds or a supertype of it. An SDS
            // handle expands to all of its devices in the model.
            if(sdsOrDeviceHandle.getType().isAssignableFrom(Sds.class)) {
                InterSet<Device> sdsDevices = model.getObjectSet(sdsOrDeviceHandle, Device.class);
                Collection<Device> devices = sdsDevices.values();
                for (Device device : devices) {
                    updateSpRow(device, matrix, model, spRows, i18n);
                }
            } else if(sdsOrDeviceHandle.getType().isAssignableFrom(Device.class)) {
                Device device = (Device) model.getObject(sdsOrDeviceHandle);
                updateSpRow(device, matrix, model, spRows, i18n);
            }
        }
    }

    private static void updateSpRow(Device device, FastChangingPropertyModel matrix, IDataModel model,
                                    HashMap<Handle, SpRowInfo> spRows, I18Ner i18n) {
        Handle devSpHandle = new Handle(StoragePool.class, device.getStoragePoolId());

        PollingResult capacityResult = matrix.getCounter(devSpHandle, Property.CAPACITY_LIMIT_IN_KB);
        StoragePool devSp = (StoragePool) model.getObject(devSpHandle);
        long spare = devSp.getSparePercentage();

        // Pool totals are read only for the first device of a pool; later devices just reduce the
        // existing row.
        if (!spRows.containsKey(devSpHandle)) {
            long spCapacity = capacityResult == null ? 0 : capacityResult.getCounter();
            long spareCapacity = matrix.getCounter(devSpHandle, Property.SPARE_CAPACITY_IN_KB).getCounter();
            // The spare delta is the spare target minus the spare already reserved: 1000 KB
            // capacity at 10 percent with 80 KB spare gives 100 - 80 = 20.
            long spareDelta = spCapacity * spare / 100 - spareCapacity;
            long spFree = matrix.getCounter(devSpHandle, Property.UNUSED_CAPACITY_IN_KB).getCounter();
            long snapSize = matrix.getCounter(devSpHandle, Property.SNAP_CAPACITY_IN_USE_IN_KB).getCounter();
            long snapSizeOccupied = matrix.getCounter(devSpHandle, Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB).getCounter();
            // Expected free space adds the spare share of snapshot space in use but not occupied,
            // then subtracts the spare delta. Free 300, snap 50 and occupied 30 give 300 +
            // 20*10/100 - 20 = 282, with long division truncating.
            long expSpFree = spFree + (snapSize - snapSizeOccupied) * spare / 100 - spareDelta;

            SpRowInfo spRowInfo = new SpRowInfo(devSp, spCapacity, spFree, spCapacity, expSpFree, i18n);
            spRows.put(devSpHandle, spRowInfo);
        }

        PollingResult devCapacityResult = matrix.getCounter(device.getHandle(), Property.CAPACITY_LIMIT_IN_KB);
        long devCapacity = devCapacityResult == null ? 0 : devCapacityResult.getCounter();
        PollingResult devFreeCapacityResult = matrix.getCounter(device.getHandle(), Property.UNUSED_CAPACITY_IN_KB);
        long devFreeCapacity = devFreeCapacityResult == null ? 0 : devFreeCapacityResult.getCounter();
        // The pool loses the device's free space less its spare share: 100 KB free at 10 percent
        // spare lowers expected free space by 90. Expected capacity drops by the full device
        // capacity, and a missing device counter counts as zero.
        spRows.get(devSpHandle).decreaseExpFreeCapacity(devFreeCapacity * (100 - spare) / 100);
        spRows.get(devSpHandle).decreaseExpCapacity(devCapacity);
    }

    /**
     * Starts from the map values in HashMap order. For each handle, it replaces the element at the
     * recorded index with that handle's object. When rowNumbers gives every key a distinct index
     * from 0 to size-1, every slot is overwritten and the list follows those indices. An index at
     * or past the size throws IndexOutOfBoundsException.
     */
    public static ArrayList getSortedListFromObjectAndRowNumMap(HashMap rows, HashMap<Handle, Integer> rowNumbers) {
        ArrayList sdsRowInfos = Lists.newArrayList();
        sdsRowInfos.addAll(rows.values());
        for (Map.Entry<Handle, Integer> entry : rowNumbers.entrySet()) {
            sdsRowInfos.remove(entry.getValue().intValue());
            sdsRowInfos.add(entry.getValue().intValue(), rows.get(entry.getKey()));
        }
        return sdsRowInfos;
    }

    public static void gatherDuplicatesFromModelForSds(IDataModel model, Set<String> externalTakenIps,
                                                       Set<String> externalTakenNames, Handle domain, Set<String> ownSdsIps) {
        InterSet<Sds> sdsInterSet = model.getObjectSet(model.getRoot(), Sds.class);
        Collection<Sds> sdsCollection = sdsInterSet.values();
        Iterator<Sds> iterator = sdsCollection.iterator();
        while (iterator.hasNext()) {
            Sds nextSds = iterator.next();
            // A null set skips that kind of collection.
            if (externalTakenIps != null) {
                for (SdsIp sdsIp : nextSds.getSdsIpsList()) {
                    // IPs found in ownSdsIps are left out, so an SDS's own addresses are not
                    // reported as taken. Other IPs are stored as ip:port with that SDS's port.
                    if (ownSdsIps == null || !ownSdsIps.contains(sdsIp.getIp()))
                        externalTakenIps.add(sdsIp.getIp() + ":" + nextSds.getSdsPort());
                }
            }
            // Names count only for SDSs in the given protection domain, and unnamed SDSs are
            // ignored.
            if (externalTakenNames != null && nextSds.getProtectionDomainId().equals(domain.getId())
                    && nextSds.getName() != null) {
                externalTakenNames.add(nextSds.getName());
            }
        }
    }
}
