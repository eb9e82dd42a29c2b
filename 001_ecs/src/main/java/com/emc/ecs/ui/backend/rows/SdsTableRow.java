/*
 * Builds the backend table row for an Sds handle, and its constructor throws for any other handle
 * type. Its only inter-set key type is Device, so the base constructor registers a single key that
 * routes device-set sizes to the Devices column. getValueAt blanks a fixed group of columns and
 * derives the RAM cache column from the Sds flag. Every other column is handed to the base cache
 * lookup. getPropertiesFor trims capacity, latency and data-movement properties, and adds RAM
 * cache counters only for the two RAM cache presets.
 */
package com.emc.ecs.ui.backend.rows;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.ui.backend.BackendTableModel;
import com.emc.ecs.ui.backend.Column;
import com.emc.ecs.ui.backend.Preset;
import com.emc.ecs.ui.util.NameHelper;

import java.util.Set;

@SuppressWarnings("unchecked")
public class SdsTableRow extends TableRow {

    public SdsTableRow(StructuralDataModel dataModel, Handle handle, BackendTableRowFactory factory, BackendTableModel.BackendCellCache cache, InterSetFilter filter, Boolean isGroupRow, Integer level) {
        super(dataModel, factory, cache, handle, filter, isGroupRow, level);
        assertType(Sds.class);
    }

    /**
     * Runs from the base constructor before this class's constructor body, so it must not read
     * instance fields.
     */
    @Override
    protected Class[] getKeyTypes() {
        return new Class[] {Device.class};
    }

    public Sds getSds() {
        return (Sds) handled;
    }

    @Override
    protected String getName() {
        Sds sds = getSds();
        // handled stays null until resetData loads the object from the model, so before that, or
        // when the model lacks it, the handle's string form is the name.
        return sds == null ? handle.toString() : NameHelper.getSdsName(sds, NameHelper.NameProperty.Virtual);
    }

    @Override
    public Object getValueAt(Column column) {
        // These columns return null for every Sds row before the cache is consulted, so any cached
        // value for them is never shown here.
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
            case Servers:
            case Volumes:
            case Pools:
                return null;
            default:
                break;
        }

        if (column == Column.RamCacheEnabled) {
            // Group rows and rows with no known flag show nothing here; other rows turn the flag into a Yes/No enum value.
            Sds sds = getSds();
            if (isGroupRow() || sds == null || sds.getRmcacheEnabled() == null) {
                return null;
            }
            return sds.getRmcacheEnabled().booleanValue() ? Column.Enabled.Yes : Column.Enabled.No;
        }
        return super.getValueAt(column);
    }

    /**
     * Replaces the base version without calling it, so throttling properties are not removed and
     * RAM cache properties are not stripped first; the caller's set is changed in place and
     * returned.
     */
    @Override
    public Set<Property> getPropertiesFor(Preset preset, Set<Property> set) {
        // Drops the free-capacity properties before the health swap below, which also removes the
        // spare capacity property.
        set.removeAll(Column.FreeCapacity.getProperties());

        // Each health capacity property is swapped for its VAC counterpart only when it is already
        // in the set.
        replaceHealthProps(set);

        removeAllLatencyProps(set);

        removeAllDataMovementProps(set);

        // Additions run after all removals, so none of them can undo these RAM cache properties;
        // other presets get no cache counters at all.
        if (preset == Preset.RamCache || preset == Preset.RamCacheExtended) {
            set.addAll(Column.RamCacheEntryEvictionCapcity.getProperties());
            set.addAll(Column.RamCacheEntryEvictionCount.getProperties());
            set.addAll(Column.RamCacheBigBlockEvictionCapacity.getProperties());
            set.addAll(Column.RamCacheBigBlockEvictionCount.getProperties());
            set.addAll(Column.RamCacheNoEvictionCount.getProperties());
            set.addAll(Column.RamCacheSkipTotal.getProperties());
            set.addAll(Column.RamCacheSkipLargeIo.getProperties());
            set.addAll(Column.RamCacheSkipUnaligned.getProperties());
            set.addAll(Column.RamCacheSkipCacheAllBusy.getProperties());
            set.addAll(Column.RamCache4KEntryCurrentNumber.getProperties());
            set.addAll(Column.RamCache4KEntryCount.getProperties());
            set.addAll(Column.RamCache8KEntryCurrentNumber.getProperties());
            set.addAll(Column.RamCache8KEntryCount.getProperties());
            set.addAll(Column.RamCache16KEntryCurrentNumber.getProperties());
            set.addAll(Column.RamCache16KEntryCount.getProperties());
            set.addAll(Column.RamCache32KEntryCurrentNumber.getProperties());
            set.addAll(Column.RamCache32KEntryCount.getProperties());
            set.addAll(Column.RamCache64KEntryCurrentNumber.getProperties());
            set.addAll(Column.RamCache64KEntryCount.getProperties());
            set.addAll(Column.RamCache128KEntryCurrentNumber.getProperties());
            set.addAll(Column.RamCache128KEntryCount.getProperties());
        }

        return set;
    }

}
