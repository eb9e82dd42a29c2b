/*
 * Row for a single device, the lowest level of the backend table. It has no child key types and
 * takes its name from NameHelper's device naming. Capacity, rebuild/rebalance, cache and count
 * columns are blanked, and everything else is left to TableRow. getPropertiesFor trims the
 * property set requested for a preset, adding latency metrics only for the DeviceLatency preset.
 */
package com.emc.ecs.ui.backend.rows;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.ui.backend.BackendTableModel;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.Preset;
import com.emc.ecs.ui.util.NameHelper;

import java.util.Set;

public class DeviceTableRow extends TableRow {

    public DeviceTableRow(StructuralDataModel dataModel, Handle handle, BackendTableRowFactory rowFactory, BackendTableModel.BackendCellCache cellCache, InterSetFilter interSetFilter, Boolean isGroupRow, Integer level) {
        super(dataModel, rowFactory, cellCache, handle, interSetFilter, isGroupRow, level);
        assertType(Device.class);
    }

    /**
     * Devices have no children, so there are no key types to count beneath them.
     */
    @Override
    protected Class[] getKeyTypes() {
        return new Class[0];
    }

    public Device getDevice() {
        return (Device) handled;
    }


    /**
     * When the device is not loaded yet, null is handed to the base getName to produce the
     * fallback.
     */
    protected String getName() {
        Device handled = getDevice();
        if (handled == null) return getName(null);
        return NameHelper.getDeviceName(handled, NameHelper.NameProperty.Virtual);
    }

    @Override
    public Object getValueAt(Column column) {
        // These capacity, rebuild, rebalance, cache and count columns always read null for a
        // device; every other column falls through to TableRow.
        switch (column) {
            case FreeCapacity:
            case SpareCapacity:
            case RebuildPlanningBar:
            case ActiveBackwardRebuild:
            case PendingBackwardRebuild:
            case ActiveForwardRebuild:
            case PendingForwardRebuild:
            case UnplannedRebuild:
            case ActiveRebalance:
            case PendingRebalance:
            case RamCacheSize:
            case Servers:
            case Pools:
            case Volumes:
            case Devices:
                return null;
        }
        return super.getValueAt(column);
    }

    @Override
    public Set<Property> getPropertiesFor(Preset preset, Set<Property> properties) {
        properties.remove(Property.AVAILABLE_FOR_THICK_ALLOCATION_IN_KB);

        replaceHealthProps(properties);
        // Only the DeviceLatency preset adds the four average read/write latency and size columns'
        // properties.
        if (preset == Preset.DeviceLatency) {
            properties.addAll(Column.DevAvgReadLatencyInMicroSec.getProperties());
            properties.addAll(Column.DevAvgWriteLatencyInMicroSec.getProperties());
            properties.addAll(Column.DevAvgReadSizeInBytes.getProperties());
            properties.addAll(Column.DevAvgWriteSizeInBytes.getProperties());
        }
        // The three removals run last, so they win over anything added above.
        removeAllDataMovementProps(properties);
        removeAllCacheProps(properties);
        removeAllThrottlingProps(properties);
        return properties;
    }
}
