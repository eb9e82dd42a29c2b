/*
 * Row for a storage pool. It counts key children over volumes, SDSs and devices, and answers the
 * rebuild and rebalance IO priority columns from the pool's two policy parameter objects.
 * Bandwidth values in KB/s are scaled with ScaledValue.scaleBinary when present. Server and pool
 * counts are blanked, and the RAM cache columns are hidden on group rows. All other columns go to
 * TableRow.
 */
package com.emc.ecs.ui.backend.rows;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.model.InterSetFilter;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.ui.backend.BackendTableModel;
import com.emc.ecs.ui.backend.Column;

public class PoolTableRow extends TableRow {

    public PoolTableRow(StructuralDataModel dataModel, Handle handle, BackendTableRowFactory rowFactory, BackendTableModel.BackendCellCache cellCache, InterSetFilter interSetFilter, Boolean isGroupRow, Integer level) {
        super(dataModel, rowFactory, cellCache, handle, interSetFilter, isGroupRow, level);
        assertType(StoragePool.class);
    }

    @Override
    protected Class[] getKeyTypes() {
        // Unlike a domain row, no storage pool type is listed, since pools sit below the domain.
        return new Class[]{Volume.class, Sds.class, Device.class};
    }

    public StoragePool getPool() {
        return (StoragePool) handled;
    }

    protected String getName() {
        StoragePool pool = getPool();
        // Uses the pool's name once loaded, and the handle text before that.
        return (pool == null) ? handle.toString() : getName(pool.getName());
    }

    @Override
    public Object getValueAt(Column column) {
        switch (column) {
            case RebalanceIOPriorityPolicy:
                // Each policy case reads one field from either getRebalancePolicyParams or
                // getRebuildPolicyParams; the pool is dereferenced without a null check.
                return getPool().getRebalancePolicyParams().getPolicy();

            case RebuildIOPriorityPolicy:
                return getPool().getRebuildPolicyParams().getPolicy();

            case RebuildIOPriorityConcurrentIoLimit:
                return getPool().getRebuildPolicyParams().getNumOfConcurrentIosPerDevice();

            case RebalanceIOPriorityBwLimit:
                // The null check keeps a missing limit as null instead of unboxing it into
                // scaleBinary.
                Integer rebalanceKbps = getPool().getRebalancePolicyParams().getBwLimitPerDeviceInKbps();
                return rebalanceKbps == null ? null : ScaledValue.scaleBinary(rebalanceKbps);

            case RebalanceIOPriorityAppIopsThreshold:
                return getPool().getRebalancePolicyParams().getAppIopsPerDeviceThreshold();

            case RebalanceIOPriorityAppBwThreshold:
                Integer rebalanceIoppsKbps = getPool().getRebalancePolicyParams().getAppBwPerDeviceThresholdInKbps();
                return rebalanceIoppsKbps == null ? null : ScaledValue.scaleBinary(rebalanceIoppsKbps);

            case RebalanceIOPriorityAppThresholdPeriod:
                return getPool().getRebalancePolicyParams().getQuietPeriodInMsec();

            case RebalanceIOPriorityConcurrentIoLimit:
                return getPool().getRebalancePolicyParams().getNumOfConcurrentIosPerDevice();

            case RebuildIOPriorityBwLimit:
                Integer rebuildKbps = getPool().getRebuildPolicyParams().getBwLimitPerDeviceInKbps();
                return rebuildKbps == null ? null : ScaledValue.scaleBinary(rebuildKbps);

            case RebuildIOPriorityAppIopsThreshold:
                return getPool().getRebuildPolicyParams().getAppIopsPerDeviceThreshold();

            case RebuildIOPriorityAppBwThreshold:
                Integer rebuildIoppsKbps = getPool().getRebuildPolicyParams().getAppBwPerDeviceThresholdInKbps();
                return rebuildIoppsKbps == null ? null : ScaledValue.scaleBinary(rebuildIoppsKbps);

            case RebuildIOPriorityAppThresholdPeriod:
                return getPool().getRebuildPolicyParams().getQuietPeriodInMsec();

            // Server and pool count columns always read null for a pool row.
            case Servers:
            case Pools:
                return null;

            case RamCacheEnabled:
                // Group rows and pools with no known flag show no cache state. Otherwise the flag
                // becomes Yes or No.
                return isGroupRow() || getPool().getUseRmcache() == null ? null : getPool().getUseRmcache() ? Column.InUse.Yes : Column.InUse.No;

            case RamCacheWriteMode:
                // Write mode shows only when the cache flag is exactly TRUE and the row is not a
                // group row. Boolean.TRUE.equals treats a null flag as off.
                return (isGroupRow() || !Boolean.TRUE.equals(getPool().getUseRmcache())) ? null : getPool().getRmcacheWriteHandlingMode();

            // Group rows blank both bars. For other rows the case ends the switch and the base
            // TableRow value is used.
            case RamCacheUsageBar:
            case RamCacheHitRateBar:
                if (isGroupRow())
                    return null;
        }
        return super.getValueAt(column);
    }

}
