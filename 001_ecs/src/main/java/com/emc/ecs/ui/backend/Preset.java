/*
 * Named column layouts for the backend table: each constant fixes which Column values it holds and
 * in what order, and getProperties gathers the properties those columns need into one set.
 * BackendTableModel obtains the current preset from the controller and passes it to rows when
 * matrix values arrive.
 */
package com.emc.ecs.ui.backend;

import com.emc.ecs.api.net.gen.Property;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * There are eighteen presets, and each one begins with Column.Name, so the name column is first in
 * every list.
 */
public enum Preset {
    Monitor(Column.Name, Column.HealthDonut, Column.TotalCapacity,
            Column.UsedCapacity, Column.WorkloadIndication,
            Column.WorkloadBandwidth, Column.WorkloadIOPS,
            Column.RebuildDirected, Column.RebalanceDirected, Column.Events),
    CapacityUsage(Column.Name, Column.TotalCapacity, Column.UsedCapacity,
            Column.CapacityUsageBar, Column.ThickCapacity, Column.ThinCapacity,
            Column.SnapCapacity, Column.SpareCapacity, Column.MaxCapacity),
    HealthAndActivity(Column.Name, Column.UsedCapacity, Column.InUseBar,
            Column.ProtectedCapacity, Column.DegradedCapacity,
            Column.FailedCapacity, Column.CapacityHealthBar,
            Column.RebuildJobsIndication, Column.RebalanceJobsIndication),
    /**
     * Activity and AdvancedActivity share CapacityHealthBar but differ in their rebuild and
     * rebalance columns: the plain Directed ones here and the ExtendedDirected ones further down.
     */
    Activity(Column.Name, Column.CapacityHealthBar,
            Column.BackwardRebuildDirected, Column.ForwardRebuildDirected,
            Column.RebalanceDirected),
    ApplicationIO(Column.Name, Column.AppTotalWorkloadBandwidthMinimal,
            Column.AppTotalWorkloadIOPSMinimal, Column.AppTotalWorkloadIOSizeMinimal,
            Column.PrimaryReadWorkloadBandwidthMinimal, Column.PrimaryReadWorkloadIOPSMinimal,
            Column.PrimaryReadWorkloadIOSizeMinimal, Column.WriteWorkloadBandwidthMinimal,
            Column.WriteWorkloadIOPSMinimal, Column.WriteWorkloadIOSizeMinimal,
            Column.SecWriteWorkloadBandwidthMinimal, Column.SecWriteWorkloadIOPSMinimal,
            Column.SecWriteWorkloadIOSizeMinimal),
    OverallIO(Column.Name, Column.TotalWorkloadBandwidthMinimal,
            Column.TotalWorkloadIOPSMinimal, Column.TotalWorkloadIOSizeMinimal,
            Column.TotalReadWorkloadBandwidthMinimal, Column.TotalReadWorkloadIOPSMinimal,
            Column.TotalReadWorkloadIOSizeMinimal, Column.TotalWriteWorkloadBandwidthMinimal,
            Column.TotalWriteWorkloadIOPSMinimal, Column.TotalWriteWorkloadIOSizeMinimal),
    IOBandwidth(Column.Name, Column.PrimaryReadWorkloadBandwidthMinimal,
            Column.AppWriteWorkloadBandwidthMinimal,
            Column.BckRebuildBandwidth, Column.FwdRebuildBandwidth,
            Column.RebalanceBandwidth,
            Column.TotalWorkloadBandwidthMinimal, Column.TotalReadWorkloadBandwidthMinimal,
            Column.TotalWriteWorkloadBandwidthMinimal),
    /**
     * The shortest preset, holding only the name and State columns.
     */
    States(Column.Name, Column.State),
    Configuration(Column.Name, Column.TotalCapacity,
            Column.Servers, Column.Devices, Column.Pools, Column.Volumes,
            Column.FreeCapacity, Column.Events),
    DeviceLatency(Column.Name, Column.DevAvgReadLatencyInMicroSec, Column.DevAvgWriteLatencyInMicroSec,
            Column.DevAvgReadSizeInBytes, Column.DevAvgWriteSizeInBytes,
            Column.DevDIScanned, Column.DevFixedReadErrorCount, Column.DevDIScanCompareErrorCount),
    RamCache(Column.Name, Column.RamCacheEnabled, Column.RamCacheSize, Column.RamCacheInUse,
            Column.RamCacheUsageBar, Column.RamCacheHitRate, Column.RamCacheHitRateBar, Column.RamCacheWriteMode),
    /**
     * Repeats RamCache's columns except its two bar columns, then adds eviction, skip and per-size
     * entry columns from 4K to 128K, with each size listed as current number followed by count.
     */
    RamCacheExtended(Column.Name, Column.RamCacheEnabled, Column.RamCacheSize,
            Column.RamCacheInUse, Column.RamCacheHitRate, Column.RamCacheWriteMode,
            Column.RamCacheEntryEvictionCapcity, Column.RamCacheEntryEvictionCount,
            Column.RamCacheBigBlockEvictionCapacity, Column.RamCacheBigBlockEvictionCount,
            Column.RamCacheNoEvictionCount, Column.RamCacheSkipTotal,
            Column.RamCacheSkipLargeIo, Column.RamCacheSkipUnaligned,
            Column.RamCacheSkipCacheAllBusy, Column.RamCache4KEntryCurrentNumber,
            Column.RamCache4KEntryCount, Column.RamCache8KEntryCurrentNumber,
            Column.RamCache8KEntryCount, Column.RamCache16KEntryCurrentNumber,
            Column.RamCache16KEntryCount, Column.RamCache32KEntryCurrentNumber,
            Column.RamCache32KEntryCount, Column.RamCache64KEntryCurrentNumber,
            Column.RamCache64KEntryCount, Column.RamCache128KEntryCurrentNumber,
            Column.RamCache128KEntryCount),
    AdvancedActivity(Column.Name, Column.CapacityHealthBar,
            Column.BackwardRebuildExtendedDirected, Column.ForwardRebuildExtendedDirected, Column.RebalanceExtendedDirected),
    /**
     * RebuildPlanning and RebalancePlanning each pair a planning bar with active and pending
     * columns, and the rebuild preset also lists unplanned rebuild.
     */
    RebuildPlanning(Column.Name, Column.DegradedCapacity, Column.RebuildPlanningBar,
            Column.ActiveBackwardRebuild, Column.PendingBackwardRebuild,
            Column.UnplannedRebuild, Column.PendingForwardRebuild,
            Column.ActiveForwardRebuild, Column.BackwardRebuildExtendedDirected, Column.ForwardRebuildExtendedDirected),
    RebalancePlanning(Column.Name, Column.ProtectedCapacity, Column.RebalancePlanningBar,
            Column.ActiveRebalance, Column.PendingRebalance,
            Column.RebalanceExtendedDirected),
    /**
     * The two IO priority presets mirror each other column for column, one for rebuild and one for
     * rebalance.
     */
    RebuildIOPriority(Column.Name, Column.RebuildIOPriorityPolicy,
            Column.RebuildIOPriorityConcurrentIoLimit, Column.RebuildIOPriorityBwLimit,
            Column.RebuildIOPriorityAppIopsThreshold, Column.RebuildIOPriorityAppBwThreshold,
            Column.RebuildIOPriorityAppThresholdPeriod),
    RebalanceIOPriority(Column.Name, Column.RebalanceIOPriorityPolicy,
            Column.RebalanceIOPriorityConcurrentIoLimit, Column.RebalanceIOPriorityBwLimit,
            Column.RebalanceIOPriorityAppIopsThreshold, Column.RebalanceIOPriorityAppBwThreshold,
            Column.RebalanceIOPriorityAppThresholdPeriod),
    /**
     * Lists the overall IO limit, then a rebuild and a rebalance column each for the IO limit,
     * incoming job limit, queue length and outgoing job count.
     */
    Throttling(Column.Name, Column.OverallThrottlingIOLimit,
            Column.RebuildThrottlingIOLimit, Column.RebalanceThrottlingIOLimit,
            Column.RebuildThrottlingIncomingJobLimit, Column.RebalanceThrottlingIncomingJobLimit,
            Column.RebuildThrottlingQueueLength, Column.RebalanceThrottlingQueueLength,
            Column.RebuildThrottlingOutgoingJobsCount, Column.RebalanceThrottlingOutgoingJobsCount);

    /**
     * Copied into a mutable ArrayList at construction; getColumns hands out this same list, so any
     * change made through it is seen by every later user of the constant.
     */
    private final List<Column> columns;

    Preset(Column... columns) {
        this.columns = Lists.newArrayList(columns);
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * Package-private; takes the union of Column.getProperties over all columns in a HashSet, so a
     * property needed by two columns yields one entry and column order is not kept.
     */
    Set<Property>  getProperties() {
        List<Column> columns = getColumns();
        HashSet<Property> set = Sets.newHashSet();
        for (Column column : columns) {
            set.addAll(column.getProperties());
        }
        return set;
    }
}
