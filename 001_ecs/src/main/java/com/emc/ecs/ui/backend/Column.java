/*
 * Defines the set of display columns, each optionally holding a Guava Function that turns an
 * IMatrixRow into the value shown for that row, together with the polled properties the value
 * depends on. Callers read getProperties to learn what must be polled and call compute(row) to get
 * the value; constants built without a function return null from compute and report isComputing
 * false. Most functions pull PollingResult counters or computed CellValues from the row, scale
 * them with ScaledValue, and stamp the result with a polling date. Many of them first check the
 * row's entity type and answer with CellValue.EMPTY or Constants.EMPTY for types the column does
 * not apply to, and with null when data is missing. Shared static helpers do the scaling, derive a
 * Direction from job counts and bandwidth, and require matching polling dates where several
 * counters are combined.
 */
package com.emc.ecs.ui.backend;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.CellValue;
import com.emc.ecs.model.ComputedFastChangingProperty;
import com.emc.ecs.model.PredefinedComputedProperty;
import com.emc.ecs.model.PredefinedComputedProperty.WorkloadProperty;
import com.emc.ecs.model.ScaledValue;
import com.emc.ecs.model.Workload;
import com.emc.ecs.model.Workload.BWCAtom;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.model.matrix.PollingResult.ImmutableBandwidthCounter;
import com.emc.ecs.ui.dashboard.IBound.DonutBinding;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants differ only in their function and property list; the declaration order also fixes each
 * constant's ordinal, so inserting a constant shifts the ordinals of all that follow it.
 */
public enum Column {
    /**
     * Declared without arguments, so the no-argument constructor applies: the property list is
     * empty, isComputing is false and compute returns null.
     */
    Name,
    /**
     * A missing limit counter still yields a non-null CellValue whose value and timestamp are both
     * null, because scaleCounter never returns null.
     */
    TotalCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleCounter(row, Property.CAPACITY_LIMIT_IN_KB);
                }
            }, Property.CAPACITY_LIMIT_IN_KB),
    /**
     * Builds the capacity-health donut from max capacity plus the protected, degraded, failed,
     * spare, unreachable-unused and decreased amounts; any required counter that is absent makes
     * the whole cell null.
     */
    HealthDonut(
            new Function<IMatrixRow, CellValue<DonutBinding>>() {
                @Nullable
                @Override
                public CellValue<DonutBinding> apply(@Nullable IMatrixRow row) {
                    // A FaultSet row, or a row of a FaultSet subclass, gets no donut, and nothing
                    // is read from the row before returning.
                    if (FaultSet.class.isAssignableFrom(row.getHandle().getType())) {
                        return null;
                    }
                    // isReal is true for every type except exactly Sds or Device; those two types
                    // read the VAC counters instead of the capacity counters for the four health
                    // parts.
                    boolean isReal = !isPhysical(row.getHandle().getType());
                    Property protectedCapacityInKb = isReal ?
                            Property.PROTECTED_CAPACITY_IN_KB : Property.PROTECTED_VAC_IN_KB;
                    Property degradedHealthyCapacityInKb = isReal ?
                            Property.DEGRADED_HEALTHY_CAPACITY_IN_KB : Property.DEGRADED_HEALTHY_VAC_IN_KB;
                    Property degradedFailedCapacityInKb = isReal ?
                            Property.DEGRADED_FAILED_CAPACITY_IN_KB : Property.DEGRADED_FAILED_VAC_IN_KB;
                    Property failedCapacityInKb = isReal ?
                            Property.FAILED_CAPACITY_IN_KB : Property.FAILED_VAC_IN_KB;
                    // Only rows where isReal is false use totalVac, as the denominator that splits
                    // the in-use capacity in proportion to the protected VAC share.
                    long totalVac = 0;
                    if (!isReal) {
                        totalVac = row.get(Property.PROTECTED_VAC_IN_KB).getCounter() +
                                row.get(Property.DEGRADED_FAILED_VAC_IN_KB).getCounter() +
                                row.get(Property.DEGRADED_HEALTHY_VAC_IN_KB).getCounter() +
                                row.get(Property.FAILED_VAC_IN_KB).getCounter();
                    }
                    // The max-capacity counter becomes the donut total, and its polling date
                    // becomes the cell timestamp; every later required counter is nested inside
                    // this check, so a gap anywhere falls through to the final null.
                    PollingResult pollingResult = row.get(Property.MAX_CAPACITY_IN_KB);
                    if (pollingResult != null && pollingResult.getCounter() != null) {
                        long totalValue = pollingResult.getCounter();
                        Date timestamp = pollingResult.getPollingDate();
                        // The protected counter must be present for every type, even though the
                        // physical branch below computes goodValue from other counters.
                        pollingResult = row.get(protectedCapacityInKb);
                        if (pollingResult != null && pollingResult.getCounter() != null) {
                            long goodValue;
                            // Example for a physical row: protected VAC 600, degraded failed 100,
                            // degraded healthy 200, failed 100 give totalVac 1000; with 500 in
                            // use, goodValue is 600 / 1000 * 500 = 300. Either total being zero
                            // sets goodValue to 0 and avoids dividing by zero.
                            if (isReal) {
                                goodValue = pollingResult.getCounter();
                            } else {
                                if (totalVac != 0 && totalValue != 0) {
                                    goodValue = (long) ((double) row.get(Property.PROTECTED_VAC_IN_KB).getCounter() /
                                            totalVac * row.get(Property.CAPACITY_IN_USE_IN_KB).getCounter());
                                } else {
                                    goodValue = 0;
                                }
                            }
                            // Degraded is the sum of the degraded-healthy and degraded-failed
                            // counters; both must be present or the method returns null.
                            pollingResult = row.get(degradedHealthyCapacityInKb);
                            if (pollingResult != null && pollingResult.getCounter() != null) {
                                long degradedValue = pollingResult.getCounter();
                                pollingResult = row.get(degradedFailedCapacityInKb);
                                if (pollingResult != null && pollingResult.getCounter() != null) {
                                    degradedValue += pollingResult.getCounter();
                                    pollingResult = row.get(failedCapacityInKb);
                                    if (pollingResult != null && pollingResult.getCounter() != null) {
                                        // The failed counter is the last required one; spare,
                                        // unreachable-unused and decreased that follow are
                                        // optional and default to 0.
                                        long unavailableValue = pollingResult.getCounter();
                                        long spareValue = 0;
                                        // Spare capacity is read only when isReal is true; Sds and
                                        // Device rows keep 0.
                                        if (isReal) {
                                            pollingResult = row.get(Property.SPARE_CAPACITY_IN_KB);
                                            if (pollingResult != null && pollingResult.getCounter() != null) {
                                                spareValue = pollingResult.getCounter();
                                            }
                                        }
                                        pollingResult = row.get(Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB);
                                        long unavailableUnusedValue = 0;
                                        if (pollingResult != null && pollingResult.getCounter() != null) {
                                            unavailableUnusedValue = pollingResult.getCounter();
                                        }
                                        // The decreased amount comes from the computed
                                        // DecreasedCapacity value stored on the row rather than
                                        // from a polled counter.
                                        CellValue<Long> cell = row.get(PredefinedComputedProperty.DecreasedCapacity.getInstance());
                                        long decreasedValue = 0;
                                        if (cell != null && cell.getValue() != null) {
                                            decreasedValue = cell.getValue();
                                        }
                                        // Argument order is total, good, degraded, unavailable,
                                        // spare, unreachable-unused, decreased, then a constant
                                        // 0L; the donut refers back to HealthDonut as its column.
                                        return new CellValue<>(
                                                new DonutBinding<>(HealthDonut, totalValue, goodValue, degradedValue,
                                                        unavailableValue, spareValue, unavailableUnusedValue,
                                                        decreasedValue, 0L),
                                                timestamp);
                                    }
                                }
                            }
                        }
                    }
                    // Reached when max capacity or any of the protected, degraded or failed
                    // counters is missing or has a null counter.
                    return null;
                }
            }, Property.MAX_CAPACITY_IN_KB, Property.PROTECTED_CAPACITY_IN_KB,
            Property.DEGRADED_FAILED_CAPACITY_IN_KB, Property.DEGRADED_HEALTHY_CAPACITY_IN_KB,
            Property.FAILED_CAPACITY_IN_KB, Property.SPARE_CAPACITY_IN_KB,
            Property.UNREACHABLE_UNUSED_CAPACITY_IN_KB, Property.CAPACITY_LIMIT_IN_KB
    ),
    /**
     * Sds and Device rows get CellValue.EMPTY, which is a different answer from the null-valued
     * cell scaleCounter gives when the counter is missing.
     */
    ProtectedCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.PROTECTED_CAPACITY_IN_KB);
                }
            }, Property.PROTECTED_CAPACITY_IN_KB
    ),
    /**
     * The value is the computed DegradedCapacityInKB stored on the row; the predefined-property
     * constructor takes the property list from that computed property's instance.
     */
    DegradedCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleLong(row, PredefinedComputedProperty.DegradedCapacityInKB);
                }
            }, PredefinedComputedProperty.DegradedCapacityInKB
    ),
    /**
     * Same shape as ProtectedCapacity: Sds and Device rows get CellValue.EMPTY, the rest scale the
     * failed-capacity counter.
     */
    FailedCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.FAILED_CAPACITY_IN_KB);
                }
            }, Property.FAILED_CAPACITY_IN_KB
    ),
    /**
     * Scales the thick-allocation-available counter for non-physical rows; Sds and Device rows get
     * CellValue.EMPTY.
     */
    FreeCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    Class<? extends Handled> type = row.getHandle().getType();
                    if (isPhysical(type)) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.AVAILABLE_FOR_THICK_ALLOCATION_IN_KB);
                }
            }, Property.AVAILABLE_FOR_THICK_ALLOCATION_IN_KB
    ),
    /**
     * WorkloadIndication and WorkloadIOPS each get their own IOPSFunction and both yield the
     * operation count of the total primary workload.
     */
    WorkloadIndication(new IOPSFunction(), PredefinedComputedProperty.TotalPrimaryWorkload),
    WorkloadIOPS(new IOPSFunction(), PredefinedComputedProperty.TotalPrimaryWorkload),
    /**
     * Unlike the IOPS columns, this gives the scaled weight of the total primary workload; a
     * missing computed value or a null workload inside it gives null.
     */
    WorkloadBandwidth(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    CellValue<Workload> w = row.get(PredefinedComputedProperty.TotalPrimaryWorkload.getInstance());
                    if (w == null || w.getValue() == null) {
                        return null;
                    }
                    return new CellValue<>(ScaledValue.scaleBinary(w.getValue().getWeight()), w.getTimeStamp());
                }
            }, PredefinedComputedProperty.TotalPrimaryWorkload
    ),
    /**
     * Sums the normalized weights of primary read, primary write and secondary write; any missing
     * result or bandwidth counter makes the cell null, and the timestamp is taken from primary
     * read only.
     */
    AppTotalWorkloadBandwidthMinimal(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    PollingResult priReadResult = row.get(Property.PRIMARY_READ_BWC);
                    PollingResult priWriteResult = row.get(Property.PRIMARY_WRITE_BWC);
                    PollingResult secWriteResult = row.get(Property.SECONDARY_WRITE_BWC);
                    if (priReadResult == null || priWriteResult == null || secWriteResult == null) {
                        return null;
                    }
                    ImmutableBandwidthCounter priRead = priReadResult.getBwCounter();
                    ImmutableBandwidthCounter priWrite = priWriteResult.getBwCounter();
                    ImmutableBandwidthCounter secWrite = secWriteResult.getBwCounter();
                    if (priRead == null || priWrite == null || secWrite == null) {
                        return null;
                    }
                    // The Weight atom selects the weight part of each counter, while the IOPS
                    // column below uses the Number atom over the same three counters.
                    BWCAtom atom = BWCAtom.Weight;
                    double weight =
                            Workload.normalize(priRead, atom) +
                            Workload.normalize(priWrite, atom) +
                            Workload.normalize(secWrite, atom);
                    return new CellValue<>(ScaledValue.scaleBinary(weight), priReadResult.getPollingDate());
                }
            }, Property.PRIMARY_READ_BWC, Property.PRIMARY_WRITE_BWC, Property.SECONDARY_WRITE_BWC
    ),
    /**
     * Same three counters as the bandwidth column, but summed with the Number atom and returned as
     * a plain Double instead of a ScaledValue.
     */
    AppTotalWorkloadIOPSMinimal(
            new Function<IMatrixRow, CellValue<Double>>() {
                @Nullable
                @Override
                public CellValue<Double> apply(@Nullable IMatrixRow row) {
                    PollingResult priReadResult = row.get(Property.PRIMARY_READ_BWC);
                    PollingResult priWriteResult = row.get(Property.PRIMARY_WRITE_BWC);
                    PollingResult secWriteResult = row.get(Property.SECONDARY_WRITE_BWC);
                    if (priReadResult == null || priWriteResult == null || secWriteResult == null) {
                        return null;
                    }
                    ImmutableBandwidthCounter priRead = priReadResult.getBwCounter();
                    ImmutableBandwidthCounter priWrite = priWriteResult.getBwCounter();
                    ImmutableBandwidthCounter secWrite = secWriteResult.getBwCounter();
                    if (priRead == null || priWrite == null || secWrite == null) {
                        return null;
                    }
                    BWCAtom atom = BWCAtom.Number;
                    double v = Workload.normalize(priRead, atom) +
                            Workload.normalize(priWrite, atom) +
                            Workload.normalize(secWrite, atom);
                    return new CellValue<>(v, priReadResult.getPollingDate());
                }
            }, Property.PRIMARY_READ_BWC, Property.PRIMARY_WRITE_BWC, Property.SECONDARY_WRITE_BWC
    ),
    /**
     * IO size is total weight divided by total number over the three counters; for example weight
     * 8192 and number 4 give 2048 before binary scaling.
     */
    AppTotalWorkloadIOSizeMinimal(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    PollingResult priReadResult = row.get(Property.PRIMARY_READ_BWC);
                    PollingResult priWriteResult = row.get(Property.PRIMARY_WRITE_BWC);
                    PollingResult secWriteResult = row.get(Property.SECONDARY_WRITE_BWC);
                    if (priReadResult == null || priWriteResult == null || secWriteResult == null) {
                        return null;
                    }
                    ImmutableBandwidthCounter priRead = priReadResult.getBwCounter();
                    ImmutableBandwidthCounter priWrite = priWriteResult.getBwCounter();
                    ImmutableBandwidthCounter secWrite = secWriteResult.getBwCounter();
                    if (priRead == null || priWrite == null || secWrite == null) {
                        return null;
                    }
                    BWCAtom atom = BWCAtom.Weight;
                    double weight =
                            Workload.normalize(priRead, atom) +
                            Workload.normalize(priWrite, atom) +
                            Workload.normalize(secWrite, atom);
                    // A non-positive weight returns ZERO_BINARY at once, so the number sum is not
                    // computed in that case.
                    if (weight <= 0) {
                        return new CellValue<>(ScaledValue.ZERO_BINARY, priReadResult.getPollingDate());
                    }
                    atom = BWCAtom.Number;
                    double number =
                            Workload.normalize(priRead, atom) +
                            Workload.normalize(priWrite, atom) +
                            Workload.normalize(secWrite, atom);
                    // Guards the division below: a zero or negative operation count yields
                    // ZERO_BINARY instead of an infinite or negative size.
                    if (number <= 0) {
                        return new CellValue<>(ScaledValue.ZERO_BINARY, priReadResult.getPollingDate());
                    }
                    return new CellValue<>(ScaledValue.scaleBinary(weight/number),
                            priReadResult.getPollingDate());
                }
            }, Property.PRIMARY_READ_BWC, Property.PRIMARY_WRITE_BWC, Property.SECONDARY_WRITE_BWC
    ),
    /**
     * For the write and primary-read triples, bandwidth and IO size read the computed workload
     * already stored on the row, while the IOPS function calls compute on the property instance
     * during each call.
     */
    WriteWorkloadBandwidthMinimal(
            new WorkloadBandwithMinimalFunction(PredefinedComputedProperty.WritePrimaryWorkload),
            PredefinedComputedProperty.WritePrimaryWorkload
    ),
    WriteWorkloadIOPSMinimal(
            new WorkloadIOPSMinimalFunction(PredefinedComputedProperty.WritePrimaryWorkload),
            PredefinedComputedProperty.WritePrimaryWorkload
    ),
    WriteWorkloadIOSizeMinimal(
            new WorkloadIOSizeMinimalFunction(PredefinedComputedProperty.WritePrimaryWorkload),
            PredefinedComputedProperty.WritePrimaryWorkload
    ),
    PrimaryReadWorkloadBandwidthMinimal(
            new WorkloadBandwithMinimalFunction(PredefinedComputedProperty.ReadPrimaryWorkload),
            PredefinedComputedProperty.ReadPrimaryWorkload
    ),
    PrimaryReadWorkloadIOPSMinimal(
            new WorkloadIOPSMinimalFunction(PredefinedComputedProperty.ReadPrimaryWorkload),
            PredefinedComputedProperty.ReadPrimaryWorkload
    ),
    PrimaryReadWorkloadIOSizeMinimal(
            new WorkloadIOSizeMinimalFunction(PredefinedComputedProperty.ReadPrimaryWorkload),
            PredefinedComputedProperty.ReadPrimaryWorkload
    ),
    /**
     * The secondary-write and total read or write triples wrap the raw counter in a new
     * WorkloadProperty and compute it on every call; their property lists name only that raw
     * counter.
     */
    SecWriteWorkloadBandwidthMinimal(
            new ComputeWorkloadBandwithMinimalFunction(
                    new PredefinedComputedProperty.WorkloadProperty(Property.SECONDARY_WRITE_BWC)),
            Property.SECONDARY_WRITE_BWC
    ),
    SecWriteWorkloadIOPSMinimal(
            new ComputeWorkloadIOPSMinimalFunction(
                    new PredefinedComputedProperty.WorkloadProperty(Property.SECONDARY_WRITE_BWC)),
            Property.SECONDARY_WRITE_BWC
    ),
    SecWriteWorkloadIOSizeMinimal(
            new ComputeWorkloadIOSizeMinimalFunction(
                    new PredefinedComputedProperty.WorkloadProperty(Property.SECONDARY_WRITE_BWC)),
            Property.SECONDARY_WRITE_BWC
    ),
    /**
     * Sums normalized read and write weights of the total counters; either result or its bandwidth
     * counter missing gives null, and the read result supplies the timestamp.
     */
    TotalWorkloadBandwidthMinimal(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    PollingResult readResult = row.get(Property.TOTAL_READ_BWC);
                    PollingResult writeResult = row.get(Property.TOTAL_WRITE_BWC);
                    if (readResult == null || writeResult == null) {
                        return null;
                    }
                    ImmutableBandwidthCounter read = readResult.getBwCounter();
                    ImmutableBandwidthCounter write = writeResult.getBwCounter();
                    if (read == null || write == null) {
                        return null;
                    }
                    BWCAtom atom = BWCAtom.Weight;
                    return new CellValue<>(
                            ScaledValue.scaleBinary(
                                    Workload.normalize(read, atom) +
                                    Workload.normalize(write, atom)
                            ), readResult.getPollingDate());
                }
            }, Property.TOTAL_READ_BWC, Property.TOTAL_WRITE_BWC
    ),
    /**
     * Operation-count counterpart of TotalWorkloadBandwidthMinimal, returning an unscaled Double
     * sum of the read and write Number parts.
     */
    TotalWorkloadIOPSMinimal(
            new Function<IMatrixRow, CellValue<Double>>() {
                @Override
                public CellValue<Double> apply(@Nonnull IMatrixRow row) {
                    PollingResult readResult = row.get(Property.TOTAL_READ_BWC);
                    PollingResult writeResult = row.get(Property.TOTAL_WRITE_BWC);
                    if (readResult == null || writeResult == null) {
                        return null;
                    }
                    ImmutableBandwidthCounter read = readResult.getBwCounter();
                    ImmutableBandwidthCounter write = writeResult.getBwCounter();
                    if (read == null || write == null) {
                        return null;
                    }
                    BWCAtom atom = BWCAtom.Number;
                    double v = Workload.normalize(read, atom) +
                            Workload.normalize(write, atom);
                    return new CellValue<>(v, readResult.getPollingDate());
                }
            }, Property.TOTAL_READ_BWC, Property.TOTAL_WRITE_BWC
    ),
    /**
     * Average IO size over total read and write: summed weight divided by summed number, with the
     * same zero guards as the application IO-size column.
     */
    TotalWorkloadIOSizeMinimal(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    PollingResult readResult = row.get(Property.TOTAL_READ_BWC);
                    PollingResult writeResult = row.get(Property.TOTAL_WRITE_BWC);
                    if (readResult == null || writeResult == null) {
                        return null;
                    }
                    ImmutableBandwidthCounter read = readResult.getBwCounter();
                    ImmutableBandwidthCounter write = writeResult.getBwCounter();
                    if (read == null || write == null) {
                        return null;
                    }
                    BWCAtom atom = BWCAtom.Weight;
                    double weight =
                            Workload.normalize(read, atom) +
                            Workload.normalize(write, atom);
                    // A zero or negative summed weight short-circuits to ZERO_BINARY, stamped with
                    // the read polling date.
                    if (weight <= 0) {
                        return new CellValue<>(ScaledValue.ZERO_BINARY, readResult.getPollingDate());
                    }
                    atom = BWCAtom.Number;
                    double number =
                            Workload.normalize(read, atom) +
                            Workload.normalize(write, atom);
                    // Prevents dividing by zero operations; the weight is positive here but the
                    // count may still be zero.
                    if (number <= 0) {
                        return new CellValue<>(ScaledValue.ZERO_BINARY, readResult.getPollingDate());
                    }
                    return new CellValue<>(ScaledValue.scaleBinary(weight/number),
                            readResult.getPollingDate());
                }
            }, Property.TOTAL_READ_BWC, Property.TOTAL_WRITE_BWC
    ),
    /**
     * Read-only total counter wrapped in a WorkloadProperty; the three total-read columns differ
     * only in which part of the computed workload they return.
     */
    TotalReadWorkloadBandwidthMinimal(
            new ComputeWorkloadBandwithMinimalFunction(
                    new PredefinedComputedProperty.WorkloadProperty(Property.TOTAL_READ_BWC)),
            Property.TOTAL_READ_BWC
    ),
    TotalReadWorkloadIOPSMinimal(
            new ComputeWorkloadIOPSMinimalFunction(
                    new PredefinedComputedProperty.WorkloadProperty(Property.TOTAL_READ_BWC)),
            Property.TOTAL_READ_BWC
    ),
    TotalReadWorkloadIOSizeMinimal(
            new ComputeWorkloadIOSizeMinimalFunction(
                    new PredefinedComputedProperty.WorkloadProperty(Property.TOTAL_READ_BWC)),
            Property.TOTAL_READ_BWC
    ),
    /**
     * Write-side twins of the total-read columns, computing from the total write counter on each
     * call.
     */
    TotalWriteWorkloadBandwidthMinimal(
            new ComputeWorkloadBandwithMinimalFunction(
                    new PredefinedComputedProperty.WorkloadProperty(Property.TOTAL_WRITE_BWC)),
            Property.TOTAL_WRITE_BWC
    ),
    TotalWriteWorkloadIOPSMinimal(
            new ComputeWorkloadIOPSMinimalFunction(
                    new PredefinedComputedProperty.WorkloadProperty(Property.TOTAL_WRITE_BWC)),
            Property.TOTAL_WRITE_BWC
    ),
    TotalWriteWorkloadIOSizeMinimal(
            new ComputeWorkloadIOSizeMinimalFunction(
                    new PredefinedComputedProperty.WorkloadProperty(Property.TOTAL_WRITE_BWC)),
            Property.TOTAL_WRITE_BWC
    ),
    /**
     * Application write bandwidth is primary write plus secondary write weights; primary read is
     * not included, and the timestamp comes from primary write.
     */
    AppWriteWorkloadBandwidthMinimal(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    PollingResult priWriteResult = row.get(Property.PRIMARY_WRITE_BWC);
                    PollingResult secWriteResult = row.get(Property.SECONDARY_WRITE_BWC);
                    if (priWriteResult == null || secWriteResult == null) {
                        return null;
                    }
                    ImmutableBandwidthCounter priWrite = priWriteResult.getBwCounter();
                    ImmutableBandwidthCounter secWrite = secWriteResult.getBwCounter();
                    if (priWrite == null || secWrite == null) {
                        return null;
                    }
                    BWCAtom atom = BWCAtom.Weight;
                    return new CellValue<>(
                            ScaledValue.scaleBinary(
                                    Workload.normalize(priWrite, atom) +
                                    Workload.normalize(secWrite, atom)
                            ), priWriteResult.getPollingDate());
                }
            }, Property.PRIMARY_WRITE_BWC, Property.SECONDARY_WRITE_BWC
    ),
    /**
     * Yields a one-element array holding the scaled read weight for non-physical rows, and a
     * two-element array of read and write for Sds and Device rows; either element can be null.
     */
    BckRebuildBandwidth(
            new Function<IMatrixRow, CellValue<ScaledValue[]>>() {
                // Both WorkloadProperty instances are created once with the function and reused on
                // every call for every row.
                WorkloadProperty
                        readColumn = new WorkloadProperty(Property.BCK_REBUILD_READ_BWC),
                        writeColumn = new WorkloadProperty(Property.BCK_REBUILD_WRITE_BWC);

                @Nullable
                @Override
                public CellValue<ScaledValue[]> apply(@Nullable IMatrixRow row) {
                    CellValue<Workload> read = readColumn.compute(row);
                    // A null read result leaves r null but does not stop the method; the array is
                    // still returned.
                    ScaledValue r = read == null ? null :
                            ScaledValue.scaleBinary(read.getValue().getWeight());
                    // Only exact Sds and Device rows go on to read the write counter; all other
                    // types show read only.
                    if (!isPhysical(row.getHandle().getType())) {
                        return new CellValue<>(new ScaledValue[]{r}, read == null ? null : read.getTimeStamp());
                    }
                    CellValue<Workload> write = writeColumn.compute(row);
                    ScaledValue w = write == null ? null :
                            ScaledValue.scaleBinary(write.getValue().getWeight());
                    // The timestamp is taken from the read side only, so a row with write data but
                    // no read data gets a null timestamp.
                    return new CellValue<>(new ScaledValue[]{r, w}, read == null ? null : read.getTimeStamp());
                }
            }, Property.BCK_REBUILD_READ_BWC, Property.BCK_REBUILD_WRITE_BWC
    ),
    /**
     * Same structure as BckRebuildBandwidth using the forward-rebuild read and write counters.
     */
    FwdRebuildBandwidth(
            new Function<IMatrixRow, CellValue<ScaledValue[]>>() {
                WorkloadProperty
                        readColumn = new WorkloadProperty(Property.FWD_REBUILD_READ_BWC),
                        writeColumn = new WorkloadProperty(Property.FWD_REBUILD_WRITE_BWC);

                @Nullable
                @Override
                public CellValue<ScaledValue[]> apply(@Nullable IMatrixRow row) {
                    CellValue<Workload> read = readColumn.compute(row);
                    ScaledValue r = read == null ? null :
                            ScaledValue.scaleBinary(read.getValue().getWeight());
                    if (!isPhysical(row.getHandle().getType())) {
                        return new CellValue<>(new ScaledValue[]{r}, read == null ? null : read.getTimeStamp());
                    }
                    CellValue<Workload> write = writeColumn.compute(row);
                    ScaledValue w = write == null ? null :
                            ScaledValue.scaleBinary(write.getValue().getWeight());
                    return new CellValue<>(new ScaledValue[]{r, w}, read == null ? null : read.getTimeStamp());
                }
            }, Property.FWD_REBUILD_READ_BWC, Property.FWD_REBUILD_WRITE_BWC
    ),
    /**
     * Same structure as BckRebuildBandwidth using the rebalance read and write counters.
     */
    RebalanceBandwidth(
            new Function<IMatrixRow, CellValue<ScaledValue[]>>() {
                WorkloadProperty
                        readColumn = new WorkloadProperty(Property.REBALANCE_READ_BWC),
                        writeColumn = new WorkloadProperty(Property.REBALANCE_WRITE_BWC);

                @Nullable
                @Override
                public CellValue<ScaledValue[]> apply(@Nullable IMatrixRow row) {
                    CellValue<Workload> read = readColumn.compute(row);
                    ScaledValue r = read == null ? null :
                            ScaledValue.scaleBinary(read.getValue().getWeight());
                    if (!isPhysical(row.getHandle().getType())) {
                        return new CellValue<>(new ScaledValue[]{r}, read == null ? null : read.getTimeStamp());
                    }
                    CellValue<Workload> write = writeColumn.compute(row);
                    ScaledValue w = write == null ? null :
                            ScaledValue.scaleBinary(write.getValue().getWeight());
                    return new CellValue<>(new ScaledValue[]{r, w}, read == null ? null : read.getTimeStamp());
                }
            }, Property.REBALANCE_READ_BWC, Property.REBALANCE_WRITE_BWC
    ),
    /**
     * Binary-scales the computed rebuild weight; a missing value gives a cell with null value and
     * timestamp rather than null.
     */
    Rebuild(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleDouble(row, PredefinedComputedProperty.RebuildWeight);
                }
            }, PredefinedComputedProperty.RebuildWeight
    ),
    /**
     * Combines backward and forward rebuild job counters into directions: Sds and Device rows get
     * both directions separately, other rows a single merged one.
     */
    RebuildJobsIndication(
            new Function<IMatrixRow, CellValue<Direction[]>>() {
                @Nullable
                @Override
                public CellValue<Direction[]> apply(@Nullable IMatrixRow row) {
                    Direction
                            bck = computeJobs(row,
                            Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS,
                            Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS),
                            fwd;
                    // The timestamp considers only the two backward-rebuild counters and is null
                    // unless both are present with the same polling date.
                    Date timestamp = computeTimeStamp(row,
                            Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS,
                            Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS);
                    fwd = computeJobs(row,
                            Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS,
                            Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS);
                    // For Sds and Device rows the array is [backward, forward], and either entry
                    // is null when both of its counters are missing.
                    if (isPhysical(row.getHandle().getType())) {
                        return new CellValue<>(new Direction[]{bck, fwd}, timestamp);
                    }
                    Direction dir;
                    dir = Direction.None;
                    // Merge rules: Both on either side wins; backward Incoming with forward
                    // Outgoing, or backward Outgoing with forward Incoming, gives Both. For
                    // example bck Outgoing with fwd None gives Outgoing, while bck None or null
                    // leaves the result None unless fwd is Both.
                    if (bck == Direction.Both || fwd == Direction.Both) {
                        dir = Direction.Both;
                    } else if (bck == Direction.Incoming) {
                        dir = fwd == Direction.Outgoing ? Direction.Both : Direction.Incoming;
                    } else if (bck == Direction.Outgoing) {
                        dir = fwd == Direction.Incoming ? Direction.Both : Direction.Outgoing;
                    }
                    return new CellValue<>(new Direction[]{dir}, timestamp);
                }

                // Returns null only when both counters are absent; otherwise a missing side counts
                // as zero jobs. Passing ZERO_BINARY as both bandwidths means computeDirection
                // decides on job counts alone.
                private Direction computeJobs(IMatrixRow row, Property inJobsProp, Property outJobsProp) {
                    Long inJobs = row.get(inJobsProp) == null ? null :
                            row.get(inJobsProp).getCounter();
                    Long outJobs = row.get(outJobsProp) == null ? null :
                            row.get(outJobsProp).getCounter();
                    if (inJobs == null && outJobs == null) {
                        return null;
                    }
                    return computeDirection(inJobs, ScaledValue.ZERO_BINARY, outJobs, ScaledValue.ZERO_BINARY);
                }
            }, Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS, Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS,
            Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS, Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS
    ),
    /**
     * Shows only the rebalance write bandwidth, normalized by weight; the read counter is not
     * read.
     */
    Rebalance(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleBWCounter(row, Property.REBALANCE_WRITE_BWC);
                }
            }, Property.REBALANCE_WRITE_BWC
    ),
    /**
     * Reports one Direction from the rebalance in and out job counters; for example in 2 with out
     * missing gives Incoming.
     */
    RebalanceJobsIndication(
            new Function<IMatrixRow, CellValue<Direction>>() {
                @Nullable
                @Override
                public CellValue<Direction> apply(@Nullable IMatrixRow row) {
                    PollingResult
                            inPollingResult = row.get(Property.ACTIVE_MOVING_IN_REBALANCE_JOBS),
                            outPollingResult = row.get(Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS);
                    Long
                            inJobs = inPollingResult == null ? null : inPollingResult.getCounter(),
                            outJobs = outPollingResult == null ? null : outPollingResult.getCounter();
                    // Null is returned only when neither counter has a value; one missing side is
                    // treated as no jobs in that direction.
                    if (inJobs == null && outJobs == null) {
                        return null;
                    }
                    // The direction is computed even when computeTimeStamp returns null because
                    // the two polling dates differ or one counter is absent.
                    return new CellValue<>(
                            computeDirection(inJobs, ScaledValue.ZERO_BINARY, outJobs, ScaledValue.ZERO_BINARY),
                            computeTimeStamp(row,
                                    Property.ACTIVE_MOVING_IN_REBALANCE_JOBS,
                                    Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS)
                    );
                }
            }, Property.ACTIVE_MOVING_IN_REBALANCE_JOBS, Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS
    ),
    /**
     * No function, so compute returns null, but its property list is the de-duplicated union of
     * the two job-indication columns' properties.
     */
    Activity(null, RebuildJobsIndication, RebalanceJobsIndication),
    /**
     * These constants, like Name, have no function and no properties.
     */
    Volumes,
    Devices,
    Servers,
    Pools,
    Events,
    /**
     * Returns the protected, degraded and failed capacities as fractions of their sum, using VAC
     * counters for Sds and Device rows; the returned array is never null.
     */
    CapacityHealthBar(
            new Function<IMatrixRow, Double[]>() {
                @Nullable
                @Override
                public Double[] apply(@Nullable IMatrixRow row) {
                    // Same physical switch as HealthDonut: isReal is false only for exactly Sds or
                    // Device.
                    boolean isReal = !isPhysical(row.getHandle().getType());
                    Property protectedCapacityInKb = isReal ?
                            Property.PROTECTED_CAPACITY_IN_KB : Property.PROTECTED_VAC_IN_KB;
                    Property degradedHealthyCapacityInKb = isReal ?
                            Property.DEGRADED_HEALTHY_CAPACITY_IN_KB : Property.DEGRADED_HEALTHY_VAC_IN_KB;
                    Property degradedFailedCapacityInKb = isReal ?
                            Property.DEGRADED_FAILED_CAPACITY_IN_KB : Property.DEGRADED_FAILED_VAC_IN_KB;
                    Property failedCapacityInKb = isReal ?
                            Property.FAILED_CAPACITY_IN_KB : Property.FAILED_VAC_IN_KB;
                    double
                            protect = 0,
                            degraded = 0,
                            failed = 0;
                    Long counter = getCounter(row, protectedCapacityInKb);
                    protect = counter == null ? 0 : counter;
                    Long
                            counterHealthy = getCounter(row, degradedHealthyCapacityInKb),
                            counterFailed = getCounter(row, degradedFailedCapacityInKb);
                    // Degraded counts only when both degraded counters are present; if either is
                    // missing degraded is 0 even when the other has a value.
                    degraded = counterHealthy == null || counterFailed == null ?
                            0 : counterHealthy + counterFailed;
                    counter = getCounter(row, failedCapacityInKb);
                    failed = counter == null ? 0 : counter;
                    Double[] result = new Double[]{protect, degraded, failed};
                    // The total is the sum of the three parts, so the fractions add to 1 whenever
                    // the total is positive.
                    double total = 0;
                    for (double part : result) {
                        total += part;
                    }
                    // Example: protected 600, degraded 200 + 100 = 300, failed 100 give total 1000
                    // and [0.6, 0.3, 0.1]. Only positive parts are divided, so an all-zero row
                    // stays [0, 0, 0] without dividing by zero.
                    for (int i = 0; i < result.length; i++) {
                        if (result[i] > 0) {
                            result[i] = result[i] / total;
                        }
                    }
                    return result;
                }

                // Divides a positive part by the total and returns a zero or negative part
                // unchanged.
                private double outOf(double part, double total) {
                    if (part > 0) {
                        part = part / total;
                    }
                    return part;
                }
            },
            Property.PROTECTED_CAPACITY_IN_KB,
            Property.DEGRADED_HEALTHY_CAPACITY_IN_KB,
            Property.DEGRADED_FAILED_CAPACITY_IN_KB,
            Property.FAILED_CAPACITY_IN_KB
    ),
    /**
     * Thick, thin and snapshot usage, plus spare for non-physical rows, each as a fraction of the
     * capacity limit; with limit 1000, thick 200, thin 300, snap 50 and spare 100 the result is
     * [0.2, 0.3, 0.05, 0.1].
     */
    CapacityUsageBar(
            new Function<IMatrixRow, Double[]>() {
                @Nullable
                @Override
                public Double[] apply(@Nullable IMatrixRow row) {
                    Long total = getCounter(row, Property.CAPACITY_LIMIT_IN_KB);
                    Double
                            thick = 0.,
                            thin = 0.,
                            snap = 0.,
                            spare = 0.;
                    // A missing or non-positive limit leaves all four fractions at 0 instead of
                    // returning null or dividing by zero.
                    if (total != null && 0L < total) {
                        double totalCased = total;
                        Long counter = getCounter(row, Property.THICK_CAPACITY_IN_USE_IN_KB);
                        thick = counter == null ? 0 : counter / totalCased;
                        counter = getCounter(row, Property.THIN_CAPACITY_IN_USE_IN_KB);
                        thin = counter == null ? 0 : counter / totalCased;
                        counter = getCounter(row, Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB);
                        snap = counter == null ? 0 : counter / totalCased;
                        Class<? extends Handled> type = row.getHandle().getType();
                        // Sds and Device rows keep spare at 0, so their bar shows only the three
                        // usage parts.
                        if (!isPhysical(type)) {
                            counter = getCounter(row, Property.SPARE_CAPACITY_IN_KB);
                            spare = counter == null ? 0 : counter / totalCased;
                        }
                    }
                    return new Double[]{thick, thin, snap, spare};
                }
            },
            Property.CAPACITY_LIMIT_IN_KB,
            Property.THICK_CAPACITY_IN_USE_IN_KB,
            Property.THIN_CAPACITY_IN_USE_IN_KB,
            Property.SPARE_CAPACITY_IN_KB,
            Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB
    ),
    /**
     * Single-element bar of in-use capacity over the capacity limit; a missing or zero limit gives
     * [0.0].
     */
    InUseBar(
            new Function<IMatrixRow, Double[]>() {
                @Nullable
                @Override
                public Double[] apply(@Nullable IMatrixRow row) {
                    Long total = getCounter(row, Property.CAPACITY_LIMIT_IN_KB);
                    Double inUse = 0.;
                    if (total != null && 0L < total) {
                        double totalCased = total;
                        Long counter = getCounter(row, Property.CAPACITY_IN_USE_IN_KB);
                        inUse = counter == null ? 0 : counter / totalCased;
                        // Any non-zero share below 10 percent is raised to 0.1 so it stays
                        // visible; for example 5 of 1000 is 0.005 and becomes 0.1, while 0 stays
                        // 0.
                        if (0 < inUse && inUse < 0.1) {
                            inUse = 0.1;
                        }
                    }
                    return new Double[]{inUse};
                }
            },
            Property.CAPACITY_LIMIT_IN_KB,
            Property.CAPACITY_IN_USE_IN_KB
    ),
    /**
     * Splits degraded-healthy capacity into rebuild parts for non-physical rows; the array order
     * is active backward, pending backward, rest, pending forward, active forward.
     */
    RebuildPlanningBar(
            new Function<IMatrixRow, Double[]>() {
                @Nullable
                @Override
                public Double[] apply(@Nullable IMatrixRow row) {
                    // Sds and Device rows get the shared empty array, which is distinct from the
                    // null returned when the degraded-healthy result is missing.
                    if (isPhysical(row.getHandle().getType())){
                        return Constants.EMPTY;
                    }
                    PollingResult pollingResult = row.get(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB);
                    if (pollingResult == null) {
                        return null;
                    }
                    double total = pollingResult.getCounter();
                    // A zero or negative degraded-healthy total sets every part to 0 so no
                    // division happens and the four rebuild counters are not read.
                    boolean isZero = total <= 0;
                    Double
                            activeBack = isZero ?
                                    0 : row.get(Property.ACTIVE_BCK_REBUILD_CAPACITY_IN_KB).getCounter() / total,
                            pendingBack = isZero ?
                                    0 : row.get(Property.PENDING_BCK_REBUILD_CAPACITY_IN_KB).getCounter() / total,
                            pendingFwd = isZero ?
                                    0 : row.get(Property.PENDING_FWD_REBUILD_CAPACITY_IN_KB).getCounter() / total,
                            activeFwd = isZero ?
                                    0 : row.get(Property.ACTIVE_FWD_REBUILD_CAPACITY_IN_KB).getCounter() / total,
                            rest = isZero ? 0 :
                                    1 - activeBack - pendingBack - pendingFwd - activeFwd;
                    return new Double[]{activeBack, pendingBack, rest, pendingFwd, activeFwd};
                }
            },
            Property.DEGRADED_HEALTHY_CAPACITY_IN_KB,
            Property.ACTIVE_BCK_REBUILD_CAPACITY_IN_KB,
            Property.PENDING_BCK_REBUILD_CAPACITY_IN_KB,
            Property.ACTIVE_FWD_REBUILD_CAPACITY_IN_KB,
            Property.PENDING_FWD_REBUILD_CAPACITY_IN_KB
    ),
    /**
     * Splits rebalance capacity into active and pending fractions for aggregating rows.
     */
    RebalancePlanningBar (
            new Function<IMatrixRow, Double[]>() {
                @Nullable
                @Override
                public Double[] apply(@Nullable IMatrixRow row) {
                    // Only System, ProtectionDomain, StoragePool and Sds rows or their subclasses
                    // get a bar; any other type, such as Device, gets the empty array.
                    if (!isAggregator(row.getHandle().getType())){
                        return Constants.EMPTY;
                    }
                    PollingResult
                            activePollingResult = row.get(Property.ACTIVE_REBALANCE_CAPACITY_IN_KB),
                            pendingPollingResult = row.get(Property.PENDING_REBALANCE_CAPACITY_IN_KB);
                    Double
                            activePart = 0.,
                            pendingPart = 0.;
                    Long
                        active = activePollingResult == null ? null : activePollingResult.getCounter(),
                        pending = pendingPollingResult == null ? null : pendingPollingResult.getCounter();
                    // Both present: fractions of their sum, e.g. active 30 and pending 10 give
                    // [0.75, 0.25], and both zero give [0.0, 0.0]. Only one present: that side is
                    // 1. Neither present: empty array.
                    if (active != null && pending != null) {
                        long total = active + pending;
                        if (total != 0) {
                            activePart = Double.valueOf(active)/total;
                            pendingPart = Double.valueOf(pending)/total;
                        }
                    } else if (active != null && pending == null) {
                        activePart = 1.;
                    } else if (active == null && pending != null) {
                        pendingPart = 1.;
                    } else {
                        return Constants.EMPTY;
                    }
                    return new Double[]{activePart, pendingPart};
                }
            },
            Property.ACTIVE_REBALANCE_CAPACITY_IN_KB,
            Property.PENDING_REBALANCE_CAPACITY_IN_KB
    ),
    /**
     * Active backward rebuild capacity for non-physical rows; Sds and Device rows get
     * CellValue.EMPTY.
     */
    ActiveBackwardRebuild(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.ACTIVE_BCK_REBUILD_CAPACITY_IN_KB);
                }
            }, Property.ACTIVE_BCK_REBUILD_CAPACITY_IN_KB
    ),
    /**
     * Pending backward rebuild capacity, with the same physical-row exclusion as the other rebuild
     * columns.
     */
    PendingBackwardRebuild(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.PENDING_BCK_REBUILD_CAPACITY_IN_KB);
                }
            }, Property.PENDING_BCK_REBUILD_CAPACITY_IN_KB
    ),
    /**
     * Active forward rebuild capacity, excluded for Sds and Device rows.
     */
    ActiveForwardRebuild(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.ACTIVE_FWD_REBUILD_CAPACITY_IN_KB);
                }
            }, Property.ACTIVE_FWD_REBUILD_CAPACITY_IN_KB
    ),
    /**
     * Pending forward rebuild capacity, excluded for Sds and Device rows.
     */
    PendingForwardRebuild(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.PENDING_FWD_REBUILD_CAPACITY_IN_KB);
                }
            }, Property.PENDING_FWD_REBUILD_CAPACITY_IN_KB
    ),
    /**
     * Unplanned rebuild is degraded-healthy capacity minus the four active and pending rebuild
     * amounts; for example 1000 - 100 - 200 - 150 - 50 = 500.
     */
    UnplannedRebuild(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    PollingResult pollingResult = row.get(Property.DEGRADED_HEALTHY_CAPACITY_IN_KB);
                    // A missing degraded-healthy result gives null; Sds and Device rows were
                    // already answered with CellValue.EMPTY above.
                    if (pollingResult == null) {
                        return null;
                    }
                    double total = pollingResult.getCounter();
                    boolean isZero = total <= 0;
                    ScaledValue scaled;
                    // A zero or negative total shows ZERO_BINARY and skips reading the four
                    // rebuild counters.
                    if (isZero) {
                        scaled = ScaledValue.ZERO_BINARY;
                    } else {
                        Long
                                activeBack = row.get(Property.ACTIVE_BCK_REBUILD_CAPACITY_IN_KB).getCounter(),
                                pendingBack = row.get(Property.PENDING_BCK_REBUILD_CAPACITY_IN_KB).getCounter(),
                                pendingFwd = row.get(Property.PENDING_FWD_REBUILD_CAPACITY_IN_KB).getCounter(),
                                activeFwd = row.get(Property.ACTIVE_FWD_REBUILD_CAPACITY_IN_KB).getCounter();
                        scaled = ScaledValue.scaleBinary(total - activeBack - pendingBack - activeFwd - pendingFwd);
                    }
                    return new CellValue<>(scaled, pollingResult.getPollingDate());
                }
            }, Property.DEGRADED_HEALTHY_CAPACITY_IN_KB,
            Property.ACTIVE_BCK_REBUILD_CAPACITY_IN_KB,
            Property.PENDING_BCK_REBUILD_CAPACITY_IN_KB,
            Property.ACTIVE_FWD_REBUILD_CAPACITY_IN_KB,
            Property.PENDING_FWD_REBUILD_CAPACITY_IN_KB
    ),
    /**
     * Active rebalance capacity for non-physical rows; Sds and Device rows get CellValue.EMPTY.
     */
    ActiveRebalance(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.ACTIVE_REBALANCE_CAPACITY_IN_KB);
                }
            }, Property.ACTIVE_REBALANCE_CAPACITY_IN_KB
    ),
    /**
     * Pending rebalance capacity, with the same exclusion of Sds and Device rows.
     */
    PendingRebalance(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.PENDING_REBALANCE_CAPACITY_IN_KB);
                }
            }, Property.PENDING_REBALANCE_CAPACITY_IN_KB
    ),
    /**
     * Limit minus in-use, never below zero: limit 1000 with 400 used gives 600, while limit 100
     * with 120 used gives 0.
     */
    UnusedCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    PollingResult
                            limitPollingResult = row.get(Property.CAPACITY_LIMIT_IN_KB),
                            usedPollingResult = row.get(Property.CAPACITY_IN_USE_IN_KB);
                    // Either polling result or either counter missing gives null; the timestamp
                    // comes from the limit result.
                    if (limitPollingResult == null || usedPollingResult == null) {
                        return null;
                    }
                    Long
                            limit = limitPollingResult.getCounter(),
                            used = usedPollingResult.getCounter();
                    if (limit == null || used == null) {
                        return null;
                    }
                    Long unused = Math.max(0, limit - used);
                    return new CellValue<>(ScaledValue.scaleBinary(unused), limitPollingResult.getPollingDate());
                }
            }, Property.CAPACITY_LIMIT_IN_KB,
            Property.CAPACITY_IN_USE_IN_KB
    ),
    /**
     * Each usage column pairs a scaled used amount with its percentage of the capacity limit, as
     * computed by UsageFunction.
     */
    UsedCapacity(new UsageFunction(Property.CAPACITY_LIMIT_IN_KB, Property.CAPACITY_IN_USE_IN_KB),
            Property.CAPACITY_LIMIT_IN_KB, Property.CAPACITY_IN_USE_IN_KB),
    ThickCapacity(new UsageFunction(Property.CAPACITY_LIMIT_IN_KB, Property.THICK_CAPACITY_IN_USE_IN_KB),
            Property.CAPACITY_LIMIT_IN_KB, Property.THICK_CAPACITY_IN_USE_IN_KB),
    ThinCapacity(new UsageFunction(Property.CAPACITY_LIMIT_IN_KB, Property.THIN_CAPACITY_IN_USE_IN_KB),
            Property.CAPACITY_LIMIT_IN_KB, Property.THIN_CAPACITY_IN_USE_IN_KB),
    SnapCapacity(new UsageFunction(Property.CAPACITY_LIMIT_IN_KB, Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB),
            Property.CAPACITY_LIMIT_IN_KB, Property.SNAP_CAPACITY_IN_USE_OCCUPIED_IN_KB),
    /**
     * Adds a type check before the inherited usage calculation: Sds and Device rows get
     * CellValue.EMPTY and other rows go through UsageFunction.apply.
     */
    SpareCapacity(
            new UsageFunction(Property.CAPACITY_LIMIT_IN_KB, Property.SPARE_CAPACITY_IN_KB) {
                @Nullable
                @Override
                public CellValue<Usage> apply(@Nullable IMatrixRow row) {
                    if (isPhysical(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return super.apply(row);
                }
            }, Property.CAPACITY_LIMIT_IN_KB, Property.SPARE_CAPACITY_IN_KB
    ),
    /**
     * Plain binary scaling of the max-capacity counter with no type restriction.
     */
    MaxCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleCounter(row, Property.MAX_CAPACITY_IN_KB);
                }
            }, Property.MAX_CAPACITY_IN_KB
    ),
    /**
     * The function reads only the forward-rebuild capacity counter, but the property list also
     * names the forward-rebuild job counters, so they are polled for this column too.
     */
    FwdRebuildCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleCounter(row, Property.FWD_REBUILD_CAPACITY_IN_KB);
                }
            }, Property.FWD_REBUILD_CAPACITY_IN_KB,
            Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS,
            Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS
    ),
    /**
     * Backward counterpart of FwdRebuildCapacity; the job counters are listed but not read by the
     * function.
     */
    BckRebuildCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleCounter(row, Property.BCK_REBUILD_CAPACITY_IN_KB);
                }
            }, Property.BCK_REBUILD_CAPACITY_IN_KB,
            Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS,
            Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS
    ),
    /**
     * Rebalance capacity, listing the rebalance job counters as well.
     */
    RebalanceCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleCounter(row, Property.REBALANCE_CAPACITY_IN_KB);
                }
            }, Property.REBALANCE_CAPACITY_IN_KB,
            Property.ACTIVE_MOVING_IN_REBALANCE_JOBS,
            Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS
    ),
    /**
     * Sums backward and forward rebuild activity into one DirectedActivity; the write bandwidth
     * counters are passed as the incoming side and the read counters as the outgoing side.
     */
    RebuildDirected(
            new SumDirectedFunction(
                    Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS,
                    Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS,
                    Property.BCK_REBUILD_WRITE_BWC,
                    Property.BCK_REBUILD_READ_BWC,
                    Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS,
                    Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS,
                    Property.FWD_REBUILD_WRITE_BWC,
                    Property.FWD_REBUILD_READ_BWC
            ),
            Property.BCK_REBUILD_READ_BWC,
            Property.BCK_REBUILD_WRITE_BWC,
            Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS,
            Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS,
            Property.FWD_REBUILD_READ_BWC,
            Property.FWD_REBUILD_WRITE_BWC,
            Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS,
            Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS
    ),
    /**
     * Backward rebuild activity only, with write bandwidth as incoming and read bandwidth as
     * outgoing.
     */
    BackwardRebuildDirected(
            new DirectedActivityFunction(
                    Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS,
                    Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS,
                    Property.BCK_REBUILD_WRITE_BWC,
                    Property.BCK_REBUILD_READ_BWC
            ),
            Property.BCK_REBUILD_READ_BWC,
            Property.BCK_REBUILD_WRITE_BWC,
            Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS,
            Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS
    ),
    /**
     * Forward rebuild activity, using the same write-in and read-out mapping.
     */
    ForwardRebuildDirected(
            new DirectedActivityFunction(
                    Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS,
                    Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS,
                    Property.FWD_REBUILD_WRITE_BWC,
                    Property.FWD_REBUILD_READ_BWC
            ),
            Property.FWD_REBUILD_READ_BWC,
            Property.FWD_REBUILD_WRITE_BWC,
            Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS,
            Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS
    ),
    /**
     * Rebalance activity, using the same write-in and read-out mapping.
     */
    RebalanceDirected(
            new DirectedActivityFunction(
                    Property.ACTIVE_MOVING_IN_REBALANCE_JOBS,
                    Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS,
                    Property.REBALANCE_WRITE_BWC,
                    Property.REBALANCE_READ_BWC
            ),
            Property.REBALANCE_READ_BWC,
            Property.REBALANCE_WRITE_BWC,
            Property.ACTIVE_MOVING_IN_REBALANCE_JOBS,
            Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS
    ),
    /**
     * Adds active and pending job counts to the backward rebuild activity; the constructor takes
     * pending-in, active-in, in bandwidth, out bandwidth, active-out and pending-out in that
     * order.
     */
    BackwardRebuildExtendedDirected(
            new ExtendedDirectedActivityFunction(
                    Property.PENDING_MOVING_IN_BCK_REBUILD_JOBS,
                    Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS,
                    Property.BCK_REBUILD_WRITE_BWC,
                    Property.BCK_REBUILD_READ_BWC,
                    Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS,
                    Property.PENDING_MOVING_OUT_BCK_REBUILD_JOBS
            ),
            Property.BCK_REBUILD_READ_BWC,
            Property.BCK_REBUILD_WRITE_BWC,
            Property.ACTIVE_MOVING_IN_BCK_REBUILD_JOBS,
            Property.PENDING_MOVING_IN_BCK_REBUILD_JOBS,
            Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS,
            Property.PENDING_MOVING_OUT_BCK_REBUILD_JOBS
    ),
    /**
     * Forward rebuild version of the extended directed activity, with the same argument order.
     */
    ForwardRebuildExtendedDirected(
            new ExtendedDirectedActivityFunction(
                    Property.PENDING_MOVING_IN_FWD_REBUILD_JOBS,
                    Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS,
                    Property.FWD_REBUILD_WRITE_BWC,
                    Property.FWD_REBUILD_READ_BWC,
                    Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS,
                    Property.PENDING_MOVING_OUT_FWD_REBUILD_JOBS
            ),
            Property.FWD_REBUILD_READ_BWC,
            Property.FWD_REBUILD_WRITE_BWC,
            Property.ACTIVE_MOVING_IN_FWD_REBUILD_JOBS,
            Property.PENDING_MOVING_IN_FWD_REBUILD_JOBS,
            Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS,
            Property.PENDING_MOVING_OUT_FWD_REBUILD_JOBS
    ),
    /**
     * Rebalance version of the extended directed activity, with the same argument order.
     */
    RebalanceExtendedDirected(
            new ExtendedDirectedActivityFunction(
                    Property.PENDING_MOVING_IN_REBALANCE_JOBS,
                    Property.ACTIVE_MOVING_IN_REBALANCE_JOBS,
                    Property.REBALANCE_WRITE_BWC,
                    Property.REBALANCE_READ_BWC,
                    Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS,
                    Property.PENDING_MOVING_OUT_REBALANCE_JOBS
            ),
            Property.REBALANCE_READ_BWC,
            Property.REBALANCE_WRITE_BWC,
            Property.ACTIVE_MOVING_IN_REBALANCE_JOBS,
            Property.PENDING_MOVING_IN_REBALANCE_JOBS,
            Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS,
            Property.PENDING_MOVING_OUT_REBALANCE_JOBS
    ),
    /**
     * The IO-priority and throttling setting columns have no function and no properties, so
     * compute returns null for them.
     */
    RebalanceIOPriorityPolicy,
    RebalanceIOPriorityConcurrentIoLimit,
    RebalanceIOPriorityBwLimit,
    RebalanceIOPriorityAppIopsThreshold,
    RebalanceIOPriorityAppBwThreshold,
    RebalanceIOPriorityAppThresholdPeriod,
    RebuildIOPriorityPolicy,
    RebuildIOPriorityConcurrentIoLimit,
    RebuildIOPriorityBwLimit,
    RebuildIOPriorityAppIopsThreshold,
    RebuildIOPriorityAppBwThreshold,
    RebuildIOPriorityAppThresholdPeriod,
    OverallThrottlingIOEnabled,
    OverallThrottlingIOLimit,
    RebuildThrottlingIOEnabled,
    RebuildThrottlingIOLimit,
    /**
     * Raw queue length for ProtectionDomain rows; any other type gets null from
     * LongValueCellFunction rather than CellValue.EMPTY.
     */
    RebuildThrottlingQueueLength(
            new LongValueCellFunction(Property.REBUILD_WAIT_SEND_Q_LENGTH, ProtectionDomain.class),
            Property.REBUILD_WAIT_SEND_Q_LENGTH
    ),
    /**
     * ProtectionDomain rows and subclasses get the scaled throttling counter; every other type
     * gets CellValue.EMPTY.
     */
    RebuildThrottlingIncomingJobLimit(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (!ProtectionDomain.class.isAssignableFrom(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.REBUILD_PER_RECEIVE_JOB_NET_THROTTLING_IN_KBPS);
                }
            }, Property.REBUILD_PER_RECEIVE_JOB_NET_THROTTLING_IN_KBPS
    ),
    /**
     * Outgoing backward plus forward rebuild jobs for Sds rows, e.g. 3 + 2 = 5; either counter
     * missing, a null counter, or differing polling dates give null.
     */
    RebuildThrottlingOutgoingJobsCount(
            new SumLongFunction(Sds.class, Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS, Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS),
            Property.ACTIVE_MOVING_OUT_BCK_REBUILD_JOBS, Property.ACTIVE_MOVING_OUT_FWD_REBUILD_JOBS
    ),
    RebalanceThrottlingIOLimit,
    RebalanceThrottlingIOEnabled,
    /**
     * Same queue-length lookup as the rebuild one, but limited to Sds rows.
     */
    RebalanceThrottlingQueueLength(
            new LongValueCellFunction(Property.REBALANCE_WAIT_SEND_Q_LENGTH, Sds.class),
            Property.REBALANCE_WAIT_SEND_Q_LENGTH
    ),
    /**
     * Rebalance throttling counter for ProtectionDomain rows, with CellValue.EMPTY for any other
     * type.
     */
    RebalanceThrottlingIncomingJobLimit(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (!ProtectionDomain.class.isAssignableFrom(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounter(row, Property.REBALANCE_PER_RECEIVE_JOB_NET_THROTTLING_IN_KBPS);
                }
            }, Property.REBALANCE_PER_RECEIVE_JOB_NET_THROTTLING_IN_KBPS
    ),
    /**
     * A single counter, so a plain LongValueCellFunction restricted to Sds is used instead of
     * SumLongFunction.
     */
    RebalanceThrottlingOutgoingJobsCount(
            new LongValueCellFunction(Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS, Sds.class),
            Property.ACTIVE_MOVING_OUT_REBALANCE_JOBS
    ),
    /**
     * Device rows only; the value is a bare Long, not a CellValue, so there is no timestamp.
     */
    DevAvgWriteLatencyInMicroSec(
            new LatencyFunction(Property.AVG_WRITE_LATENCY_IN_MICROSEC),
            Property.AVG_WRITE_LATENCY_IN_MICROSEC
    ),
    DevAvgReadLatencyInMicroSec(
            new LatencyFunction(Property.AVG_READ_LATENCY_IN_MICROSEC),
            Property.AVG_READ_LATENCY_IN_MICROSEC
    ),
    /**
     * Device rows only; the counter goes through INTO_BYTES, so 4096 becomes 4 before scaling and
     * a zero counter maps to ZERO_BINARY.
     */
    DevAvgReadSizeInBytes(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (!Device.class.isAssignableFrom(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounterInBytes(row, Property.AVG_READ_SIZE_IN_BYTES);
                }
            }, Property.AVG_READ_SIZE_IN_BYTES
    ),
    /**
     * Write-size counterpart of DevAvgReadSizeInBytes with the same Device restriction and
     * conversion.
     */
    DevAvgWriteSizeInBytes(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    if (!Device.class.isAssignableFrom(row.getHandle().getType())) {
                        return CellValue.EMPTY;
                    }
                    return scaleCounterInBytes(row, Property.AVG_WRITE_SIZE_IN_BYTES);
                }
            }, Property.AVG_WRITE_SIZE_IN_BYTES
    ),
    /**
     * No type restriction; the counter goes through INTO_MBS, so 3 becomes 3072 before scaling.
     */
    DevDIScanned(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleCounterInMBs(row, Property.DI_SCANNED_IN_MB);
                }
            }, Property.DI_SCANNED_IN_MB
    ),
    /**
     * No supported types are given, so LongValueCellFunction returns the counter for rows of any
     * type.
     */
    DevFixedReadErrorCount(
            new LongValueCellFunction(Property.FIXED_READ_ERROR_COUNT),
            Property.FIXED_READ_ERROR_COUNT
    ),
    /**
     * Same unrestricted counter lookup as DevFixedReadErrorCount.
     */
    DevDIScanCompareErrorCount(
            new LongValueCellFunction(Property.DI_SCAN_COMPARE_ERROR_COUNT),
            Property.DI_SCAN_COMPARE_ERROR_COUNT
    ),
    RamCacheEnabled,
    /**
     * Both cache-size columns apply only to Sds, ProtectionDomain and System rows; other types get
     * CellValue.EMPTY.
     */
    RamCacheSize(new RamCacheSizeFunction(Property.RMCACHE_SIZE_IN_KB), Property.RMCACHE_SIZE_IN_KB),
    RamCacheInUse(new RamCacheSizeFunction(Property.RMCACHE_SIZE_IN_USE_IN_KB), Property.RMCACHE_SIZE_IN_USE_IN_KB),
    /**
     * Single-element bar of cache in use over cache size, clamped the same way as InUseBar.
     */
    RamCacheUsageBar(
            new Function<IMatrixRow, Double[]>() {
                @Nullable
                @Override
                public Double[] apply(@Nullable IMatrixRow row) {
                    Long total = getCounter(row, Property.RMCACHE_SIZE_IN_KB);
                    if (total != null && 0L < total) {
                        double totalCased = total;
                        Long counter = getCounter(row, Property.RMCACHE_SIZE_IN_USE_IN_KB);
                        double inUse = counter == null ? 0 : counter / totalCased;
                        // A non-zero share below 10 percent is shown as 0.1; for example 2 used of
                        // 100 becomes 0.1.
                        if (0 < inUse && inUse < 0.1) {
                            inUse = 0.1;
                        }
                        return new Double[]{inUse};
                    }
                    // A missing or zero cache size gives the shared empty array.
                    return Constants.EMPTY;
                }
            }, Property.RMCACHE_SIZE_IN_KB, Property.RMCACHE_SIZE_IN_USE_IN_KB
    ),
    /**
     * Hit rate as a percentage: with 1000 primary reads of which 250 came from the device, (1000 -
     * 250) / 1000 * 100 = 75.0.
     */
    RamCacheHitRate(
            new PercentageFunction(Property.PRIMARY_READ_BWC, Property.PRIMARY_READ_FROM_DEV_BWC),
            Property.PRIMARY_READ_BWC, Property.PRIMARY_READ_FROM_DEV_BWC
    ),
    RamCacheHitRateBar(
            new Function<IMatrixRow, Double[]>() {
                // The bar uses the fraction form, so the same 1000 and 250 give 0.75 rather than
                // 75.0.
                private final Function<IMatrixRow, CellValue<Double>> delegate =
                        new RateFunction(Property.PRIMARY_READ_BWC, Property.PRIMARY_READ_FROM_DEV_BWC);

                @Nullable
                @Override
                public Double[] apply(@Nullable IMatrixRow row) {
                    CellValue<Double> cell = delegate.apply(row);
                    // A null delegate result becomes the empty array; any non-null cell, including
                    // the one returned for Device rows, is wrapped as a single-element array of
                    // its value.
                    if (cell == null) {
                        return Constants.EMPTY;
                    } else {
                        return new Double[]{cell.getValue()};
                    }
                }
            }, Property.PRIMARY_READ_BWC, Property.PRIMARY_READ_FROM_DEV_BWC
    ),
    /**
     * The cache skip, eviction and entry columns read one counter each and apply only to Sds rows;
     * other types get null.
     */
    RamCacheSkipLargeIo(
            new LongValueCellFunction(Property.RMCACHE_SKIP_COUNT_LARGE_IO, Sds.class),
            Property.RMCACHE_SKIP_COUNT_LARGE_IO
    ),
    RamCacheSkipUnaligned(
            new LongValueCellFunction(Property.RMCACHE_SKIP_COUNT_UNALIGNED_4KB_IO, Sds.class),
            Property.RMCACHE_SKIP_COUNT_UNALIGNED_4KB_IO
    ),
    RamCacheSkipCacheAllBusy(
            new LongValueCellFunction(Property.RMCACHE_SKIP_COUNT_CACHE_ALL_BUSY, Sds.class),
            Property.RMCACHE_SKIP_COUNT_CACHE_ALL_BUSY
    ),
    /**
     * Sums the three skip counters for Sds rows; the Column-list constructor gives it the union of
     * the three skip columns' properties.
     */
    RamCacheSkipTotal(
            new Function<IMatrixRow, CellValue<Long>>() {
                Property[] properties = new Property[] {
                        Property.RMCACHE_SKIP_COUNT_LARGE_IO,
                        Property.RMCACHE_SKIP_COUNT_UNALIGNED_4KB_IO,
                        Property.RMCACHE_SKIP_COUNT_CACHE_ALL_BUSY};

                @Nullable
                @Override
                public CellValue<Long> apply(@Nullable IMatrixRow row) {
                    // Non-Sds rows get null, not CellValue.EMPTY.
                    if (!Sds.class.isAssignableFrom(row.getHandle().getType())) {
                        return null;
                    }
                    long sum = 0;
                    Date timestamp = null;
                    for (int i = 0; i < properties.length; i++) {
                        PollingResult pollingResult = row.get(properties[i]);
                        // Missing counters are skipped rather than failing, so counters 4, missing
                        // and 6 sum to 10; with none present the result is 0 with a null
                        // timestamp.
                        if (pollingResult == null || (pollingResult.getCounter()) == null) {
                            continue;
                        }
                        sum = pollingResult.getCounter() + sum;
                        // The timestamp is that of the last counter that had a value; polling
                        // dates are not compared.
                        timestamp = pollingResult.getPollingDate();
                    }
                    return new CellValue<>(sum, timestamp);
                }
            }, RamCacheSkipLargeIo, RamCacheSkipUnaligned, RamCacheSkipCacheAllBusy
    ),
    /**
     * Both eviction-capacity columns scale their counter without any type restriction.
     */
    RamCacheEntryEvictionCapcity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleCounter(row, Property.RMCACHE_ENTRY_EVICTION_SIZE_COUNT_IN_KB);
                }
            }, Property.RMCACHE_ENTRY_EVICTION_SIZE_COUNT_IN_KB
    ),
    RamCacheBigBlockEvictionCapacity(
            new Function<IMatrixRow, CellValue<ScaledValue>>() {
                @Nullable
                @Override
                public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
                    return scaleCounter(row, Property.RMCACHE_BIG_BLOCK_EVICTION_SIZE_COUNT_IN_KB);
                }
            }, Property.RMCACHE_BIG_BLOCK_EVICTION_SIZE_COUNT_IN_KB
    ),
    RamCacheEntryEvictionCount(
            new LongValueCellFunction(Property.RMCACHE_ENTRY_EVICTION_COUNT, Sds.class),
            Property.RMCACHE_ENTRY_EVICTION_COUNT
    ),
    RamCacheBigBlockEvictionCount(
            new LongValueCellFunction(Property.RMCACHE_BIG_BLOCK_EVICTION_COUNT, Sds.class),
            Property.RMCACHE_BIG_BLOCK_EVICTION_COUNT
    ),
    RamCacheNoEvictionCount(
            new LongValueCellFunction(Property.RMCACHE_NO_EVICTION_COUNT, Sds.class),
            Property.RMCACHE_NO_EVICTION_COUNT
    ),
    /**
     * Cumulative entry counts per entry size, read for Sds rows.
     */
    RamCache4KEntryCount(
            new LongValueCellFunction(Property.RMCACHE_4KB_ENTRY_COUNT, Sds.class),
            Property.RMCACHE_4KB_ENTRY_COUNT
    ),
    RamCache8KEntryCount(
            new LongValueCellFunction(Property.RMCACHE_8KB_ENTRY_COUNT, Sds.class),
            Property.RMCACHE_8KB_ENTRY_COUNT
    ),
    RamCache16KEntryCount(
            new LongValueCellFunction(Property.RMCACHE_16KB_ENTRY_COUNT, Sds.class),
            Property.RMCACHE_16KB_ENTRY_COUNT
    ),
    RamCache32KEntryCount(
            new LongValueCellFunction(Property.RMCACHE_32KB_ENTRY_COUNT, Sds.class),
            Property.RMCACHE_32KB_ENTRY_COUNT
    ),
    RamCache64KEntryCount(
            new LongValueCellFunction(Property.RMCACHE_64KB_ENTRY_COUNT, Sds.class),
            Property.RMCACHE_64KB_ENTRY_COUNT
    ),
    RamCache128KEntryCount(
            new LongValueCellFunction(Property.RMCACHE_128KB_ENTRY_COUNT, Sds.class),
            Property.RMCACHE_128KB_ENTRY_COUNT
    ),
    /**
     * Current entry numbers per entry size, read for Sds rows.
     */
    RamCache4KEntryCurrentNumber(
            new LongValueCellFunction(Property.RMCACHE_NUM_OF_4KB_ENTRIES, Sds.class),
            Property.RMCACHE_NUM_OF_4KB_ENTRIES
    ),
    RamCache8KEntryCurrentNumber(
            new LongValueCellFunction(Property.RMCACHE_NUM_OF_8KB_ENTRIES, Sds.class),
            Property.RMCACHE_NUM_OF_8KB_ENTRIES
    ),
    RamCache16KEntryCurrentNumber(
            new LongValueCellFunction(Property.RMCACHE_NUM_OF_16KB_ENTRIES, Sds.class),
            Property.RMCACHE_NUM_OF_16KB_ENTRIES
    ),
    RamCache32KEntryCurrentNumber(
            new LongValueCellFunction(Property.RMCACHE_NUM_OF_32KB_ENTRIES, Sds.class),
            Property.RMCACHE_NUM_OF_32KB_ENTRIES
    ),
    RamCache64KEntryCurrentNumber(
            new LongValueCellFunction(Property.RMCACHE_NUM_OF_64KB_ENTRIES, Sds.class),
            Property.RMCACHE_NUM_OF_64KB_ENTRIES
    ),
    RamCache128KEntryCurrentNumber(
            new LongValueCellFunction(Property.RMCACHE_NUM_OF_128KB_ENTRIES, Sds.class),
            Property.RMCACHE_NUM_OF_128KB_ENTRIES
    ),
    /**
     * The last two constants have no function and no properties.
     */
    RamCacheWriteMode,
    State;

    /**
     * Used by the static helpers and nested functions when a property is missing, a computed value
     * is null or a rate is negative.
     */
    private static final Logger log = LoggerFactory.getLogger(Column.class);

    /**
     * EMPTY is the shared zero-length array bar functions return when a bar does not apply, which
     * callers can tell apart from a null result.
     */
    public static interface Constants {
        public static final Double[] EMPTY = new Double[]{};
        public static final Long LONG_ZERO = Long.valueOf(0);
        public static final Integer INT_ZERO = Integer.valueOf(0);
    }

    public enum Enabled {
        No,
        Yes
    }

    public enum InUse {
        No,
        Yes
    }

    /**
     * None, Incoming, Outgoing or Both, as chosen by computeDirection from job counts and non-zero
     * bandwidth.
     */
    public enum Direction {
        None,
        Incoming,
        Outgoing,
        Both
    }

    /**
     * Holds scaled incoming and outgoing bandwidth together with the Direction derived from jobs
     * and bandwidth; either bandwidth may be null.
     */
    public static class DirectedActivity {
        private final ScaledValue incoming, outgoing;
        private final Direction direction;

        public DirectedActivity(ScaledValue incoming, Direction direction, ScaledValue outgoing) {
            this.incoming = incoming;
            this.outgoing = outgoing;
            this.direction = direction;
        }

        public ScaledValue getIncoming() {
            return incoming;
        }

        public ScaledValue getOutgoing() {
            return outgoing;
        }

        public Direction getDirection() {
            return direction;
        }
    }


    /**
     * Immutable in every constructor except the no-argument one, which uses Collections.emptyList.
     */
    private final List<Property> properties;
    /**
     * Raw Function type, so compute returns Object and callers must know each column's result
     * type.
     */
    private final Function function;

    Column() {
        properties = Collections.emptyList();
        function = null;
    }

    /**
     * Collects the properties of the given columns into a HashSet to drop duplicates, so the
     * resulting list order follows the set's iteration, not the order the columns were given.
     */
    Column(Function function, Column... columns) {
        this.function = function;
        Set<Property> set = Sets.newHashSet();
        for (Column column : columns) {
            set.addAll(column.getProperties());
        }
        properties = ImmutableList.copyOf(set);
    }

    /**
     * Takes the property list straight from the computed property's instance, so it matches
     * whatever that computed value depends on.
     */
    Column(Function function, PredefinedComputedProperty predefined) {
        this.function = function;
        properties = predefined.getInstance().getProperties();
    }

    /**
     * Keeps the properties in the order given; ImmutableList.copyOf throws on a null element, so
     * every listed property must be non-null.
     */
    Column(Function function, Property... properties) {
        this.function = function;
        this.properties = ImmutableList.copyOf(properties);
    }

    public List<Property> getProperties() {
        return properties;
    }

    /**
     * False only for constants built with a null or absent function, such as Name or Activity.
     */
    public boolean isComputing() {
        return function != null;
    }

    /**
     * Delegates to the function with no type checks; functions may return null, a CellValue, a
     * Double array or a bare Long depending on the column.
     */
    public Object compute(IMatrixRow row) throws Exception {
        return function == null ? null : function.apply(row);
    }

    /**
     * Looks up the computed Double on the row and binary-scales it; a missing value gives a cell
     * with null value and timestamp instead of null.
     */
    private static CellValue<ScaledValue> scaleDouble(IMatrixRow row, PredefinedComputedProperty column) {
        ScaledValue result = null;
        Date timeStamp = null;
        CellValue<Double> value = row.get(column.getInstance());
        if (value != null) {
            result = ScaledValue.scaleBinary(value.getValue());
            timeStamp = value.getTimeStamp();
        }
        return new CellValue<>(result, timeStamp);
    }

    /**
     * Long counterpart of scaleDouble with the same empty-cell behavior, and like it, no logging
     * when the value is missing.
     */
    private static CellValue<ScaledValue> scaleLong(IMatrixRow row, PredefinedComputedProperty column) {
        ScaledValue result = null;
        Date timeStamp = null;
        CellValue<Long> value = row.get(column.getInstance());
        if (value != null) {
            result = ScaledValue.scaleBinary(value.getValue());
            timeStamp = value.getTimeStamp();
        }
        return new CellValue<>(result, timeStamp);
    }

    /**
     * Returns a non-null cell in every case; a missing result or null counter gives null value and
     * timestamp and is logged.
     */
    private static CellValue<ScaledValue> scaleCounter(IMatrixRow row, Property property) {
        ScaledValue result = null;
        Date timestamp = null;
        PollingResult propertyValue = row.get(property);
        if (propertyValue != null && propertyValue.getCounter() != null) {
            result = ScaledValue.scaleBinary(propertyValue.getCounter());
            timestamp = propertyValue.getPollingDate();
        } else {
            logNullProperty(row, property);
        }
        return new CellValue<>(result, timestamp);
    }

    /**
     * Routes through scaleCounterInScale with INTO_BYTES, which divides the counter by 1024 before
     * scaling.
     */
    private static CellValue<ScaledValue> scaleCounterInBytes(IMatrixRow row, Property property) {
        return scaleCounterInScale(row, property, INTO_BYTES);
    }

    /**
     * Routes through scaleCounterInScale with INTO_MBS, which multiplies the counter by 1024
     * before scaling.
     */
    private static CellValue<ScaledValue> scaleCounterInMBs(IMatrixRow row, Property property) {
        return scaleCounterInScale(row, property, INTO_MBS);
    }

    private static CellValue<ScaledValue> scaleCounterInScale(
            IMatrixRow row, Property property, Function<Long, ScaledValue> function) {
        ScaledValue result = null;
        Date timestamp = null;
        PollingResult propertyValue = row.get(property);
        if (propertyValue != null && propertyValue.getCounter() != null) {
            Long counter = propertyValue.getCounter();
            // A zero counter maps to ZERO_BINARY without calling the conversion; any other value,
            // including negatives, is passed to it.
            result = counter == 0 ? ScaledValue.ZERO_BINARY :
                    function.apply(counter);
            timestamp = propertyValue.getPollingDate();
        } else {
            logNullProperty(row, property);
        }
        return new CellValue<>(result, timestamp);
    }

    /**
     * Logs only when debug logging is enabled, but writes the message at warn level.
     */
    private static void logNullProperty(IMatrixRow row, Property property) {
        if (log.isDebugEnabled()) {
            log.warn("Property {} returned a null value for {}", property.toString(), row.getHandle());
        }
    }

    /**
     * Shifting right by 10 divides by 1024 and drops the remainder: 1500 becomes 1 and 4096
     * becomes 4.
     */
    private static final Function<Long, ScaledValue> INTO_BYTES = new Function<Long, ScaledValue>() {
        @Nullable
        @Override
        public ScaledValue apply(@Nullable Long counter) {
            return ScaledValue.scaleBinary(counter >> 10);
        }
    };

    /**
     * Shifting left by 10 multiplies by 1024, so 3 becomes 3072; a large enough counter overflows
     * the long.
     */
    private static final Function<Long, ScaledValue> INTO_MBS = new Function<Long, ScaledValue>() {
        @Nullable
        @Override
        public ScaledValue apply(@Nullable Long counter) {
            return ScaledValue.scaleBinary(counter << 10);
        }
    };

    /**
     * Normalizes a bandwidth counter by weight and binary-scales it; a missing result or bandwidth
     * counter gives a cell with null value and timestamp, without logging.
     */
    protected static CellValue<ScaledValue> scaleBWCounter(IMatrixRow row, Property property) {
        ScaledValue result = null;
        Date timestamp = null;
        PollingResult propertyValue = row.get(property);
        if (propertyValue != null && propertyValue.getBwCounter() != null) {
            result = ScaledValue.scaleBinary(Workload.normalize(propertyValue.getBwCounter(), Workload.BWCAtom.Weight));
            timestamp = propertyValue.getPollingDate();
        }
        return new CellValue<>(result, timestamp);
    }

    /**
     * True for System, ProtectionDomain, StoragePool and Sds, including subclasses; Sds is
     * therefore both an aggregator and physical.
     */
    private static boolean isAggregator(Class<? extends Handled> type) {
        return com.emc.ecs.api.model.gen.System.class.isAssignableFrom(type) ||
                ProtectionDomain.class.isAssignableFrom(type) ||
                StoragePool.class.isAssignableFrom(type) ||
                Sds.class.isAssignableFrom(type);
    }

    /**
     * Uses exact class equality, so a subclass of Sds or Device does not count as physical, unlike
     * the isAssignableFrom checks used elsewhere.
     */
    private static boolean isPhysical(Class<? extends Handled> type) {
        return type == Sds.class || type == Device.class;
    }

    /**
     * Reads the computed workload already stored on the row rather than computing it; a missing
     * workload gives null.
     */
    protected static class WorkloadBandwithMinimalFunction implements Function<IMatrixRow, CellValue<ScaledValue>> {
        private final PredefinedComputedProperty workloadColumn;

        public WorkloadBandwithMinimalFunction(PredefinedComputedProperty workloadColumn) {
            this.workloadColumn = workloadColumn;
        }

        @Nullable
        @Override
        public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
            CellValue<Workload> w = row.get(workloadColumn.getInstance());
            if (w == null) {
                return null;
            }
            // The workload inside a non-null cell is used without a null check.
            return new CellValue<>(ScaledValue.scaleBinary(w.getValue().getWeight()), w.getTimeStamp());
        }
    }

    /**
     * Carries a scaled amount together with its percentage of the total.
     */
    public static class Usage {
        private final ScaledValue value;
        private final Double percent;

        public Usage(ScaledValue value, Double percent) {
            this.value = value;
            this.percent = percent;
        }

        public ScaledValue getValue() {
            return value;
        }

        public Double getPercent() {
            return percent;
        }
    }

    /**
     * Pairs the scaled used counter with a percentage of the total counter; the constructor takes
     * the total property first, then the used property.
     */
    protected static class UsageFunction implements Function<IMatrixRow, CellValue<Usage>> {
        private final Property
                usedProperty,
                totalProperty;

        public UsageFunction(Property totalProperty, Property usedProperty) {
            this.usedProperty = usedProperty;
            this.totalProperty = totalProperty;
        }

        @Nullable
        @Override
        public CellValue<Usage> apply(@Nullable IMatrixRow row) {
            // Scaling runs before the null checks below, so a missing used counter is logged even
            // when the method then returns null.
            CellValue<ScaledValue> used = scaleCounter(row, usedProperty);
            PollingResult
                    totalPollingResult = row.get(totalProperty),
                    usedPollingResult = row.get(usedProperty);
            // Either polling result missing gives null; a present result with a null counter still
            // produces a Usage.
            if (totalPollingResult == null || usedPollingResult == null) {
                return null;
            }
            Long limit = totalPollingResult.getCounter();
            double percent = 0;
            // The percentage stays 0 when the limit or used counter is null or the limit is zero.
            // Example: limit 200 with 50 used gives 25.0.
            if (limit != null && usedPollingResult.getCounter() != null) {
                percent = limit == 0 ? 0.0 :
                        100.0 * usedPollingResult.getCounter() / limit;
            }
            // The timestamp comes from the total result, not from the used one.
            return new CellValue<>(new Usage(used.getValue(), percent), totalPollingResult.getPollingDate());
        }
    }


    /**
     * Base for functions that compute a fast-changing workload from raw counters on each call
     * instead of reading a stored value.
     */
    protected abstract static class ComputeWorkloadMinimalFunction<V> implements Function<IMatrixRow, V> {
        protected final ComputedFastChangingProperty column;

        public ComputeWorkloadMinimalFunction(ComputedFastChangingProperty column) {
            this.column = column;
        }
    }

    /**
     * Computes the workload on every call and returns its scaled weight; a null computation is
     * logged at debug and gives null.
     */
    protected static class ComputeWorkloadBandwithMinimalFunction
            extends ComputeWorkloadMinimalFunction<CellValue<ScaledValue>> {
        public ComputeWorkloadBandwithMinimalFunction(ComputedFastChangingProperty column) {
            super(column);
        }

        @Nullable
        @Override
        public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
            CellValue<Workload> w = column.compute(row);
            if (w == null) {
                log.debug("calculated value returned null");
                return null;
            }
            return new CellValue<>(ScaledValue.scaleBinary(w.getValue().getWeight()), w.getTimeStamp());
        }
    }

    /**
     * Unlike the bandwidth and IO-size variants, this calls compute on the predefined property's
     * instance instead of reading the value stored on the row.
     */
    protected static class WorkloadIOPSMinimalFunction implements Function<IMatrixRow, CellValue<Double>> {
        private final PredefinedComputedProperty workloadColumn;

        public WorkloadIOPSMinimalFunction(PredefinedComputedProperty workloadColumn) {
            this.workloadColumn = workloadColumn;
        }

        @Nullable
        @Override
        public CellValue<Double> apply(@Nullable IMatrixRow row) {
            CellValue<Workload> w = workloadColumn.getInstance().compute(row);
            if (w == null) {
                return null;
            }
            return new CellValue<>(w.getValue().getNumber(), w.getTimeStamp());
        }
    }

    /**
     * Computes the workload on every call and returns its operation count as an unscaled Double.
     */
    protected static class ComputeWorkloadIOPSMinimalFunction
            extends ComputeWorkloadMinimalFunction<CellValue<Double>> {
        public ComputeWorkloadIOPSMinimalFunction(ComputedFastChangingProperty column) {
            super(column);
        }

        @Nullable
        @Override
        public CellValue<Double> apply(@Nullable IMatrixRow row) {
            CellValue<Workload> w = column.compute(row);
            if (w == null) {
                log.debug("calculated value returned null");
                return null;
            }
            return new CellValue<>(w.getValue().getNumber(), w.getTimeStamp());
        }
    }

    /**
     * Reads the stored workload from the row and scales its average size.
     */
    protected static class WorkloadIOSizeMinimalFunction implements Function<IMatrixRow, CellValue<ScaledValue>> {
        private final PredefinedComputedProperty workloadColumn;

        public WorkloadIOSizeMinimalFunction(PredefinedComputedProperty workloadColumn) {
            this.workloadColumn = workloadColumn;
        }

        @Nullable
        @Override
        public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
            CellValue<Workload> w = row.get(workloadColumn.getInstance());
            if (w == null) {
                return null;
            }
            return new CellValue<>(ScaledValue.scaleBinary(w.getValue().getSize()), w.getTimeStamp());
        }
    }

    /**
     * Computes the workload on every call and returns its binary-scaled size.
     */
    protected static class ComputeWorkloadIOSizeMinimalFunction
            extends ComputeWorkloadMinimalFunction<CellValue<ScaledValue>> {
        public ComputeWorkloadIOSizeMinimalFunction(ComputedFastChangingProperty column) {
            super(column);
        }

        @Nullable
        @Override
        public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
            CellValue<Workload> w = column.compute(row);
            if (w == null) {
                log.debug("calculated value returned null");
                return null;
            }
            return new CellValue<>(ScaledValue.scaleBinary(w.getValue().getSize()), w.getTimeStamp());
        }
    }

    /**
     * Wraps DirectedActivityFunction and adds the active and pending job counts for both
     * directions.
     */
    private static class ExtendedDirectedActivityFunction
            implements Function<IMatrixRow, CellValue<ExtendedDirectedActivity>> {
        private final DirectedActivityFunction function;
        private final Property pendingInProperty, pendingOutProperty;

        private ExtendedDirectedActivityFunction(Property pendingInProperty, Property activeInJobsProperty,
                                                 Property inBWCProperty, Property outBWCProperty,
                                                 Property activeOutJobsProperty, Property pendingOutProperty) {
            // The wrapped function is built with only the active job properties and the two
            // bandwidth properties; the pending properties are kept here.
            function = new DirectedActivityFunction(activeInJobsProperty, activeOutJobsProperty, inBWCProperty, outBWCProperty);
            this.pendingInProperty = pendingInProperty;
            this.pendingOutProperty = pendingOutProperty;
        }

        @Nullable
        @Override
        public CellValue<ExtendedDirectedActivity> apply(@Nullable IMatrixRow row) {
            // DirectedActivityFunction returns a new CellValue on every path, never null, so its
            // value and timestamp can be read directly.
            CellValue<DirectedActivity> cellValue = function.apply(row);
            DirectedActivity directed = cellValue.getValue();
            // getCounter returns null for an absent counter, so unlike the wrapped function, which
            // treats a missing result as 0, these counts can be null.
            Long
                inJobs = getCounter(row, function.inJobsProperty),
                outJobs = getCounter(row, function.outJobsProperty),
                pendingInJobs = getCounter(row, pendingInProperty),
                pendingOutJobs = getCounter(row, pendingOutProperty);
            return new CellValue<>(
                    new ExtendedDirectedActivity(inJobs, pendingInJobs, directed, outJobs, pendingOutJobs),
                    cellValue.getTimeStamp()
            );
        }
    }

    /**
     * Derives a DirectedActivity from one pair of job counters and one pair of bandwidth counters.
     */
    private static class DirectedActivityFunction implements Function<IMatrixRow, CellValue<DirectedActivity>> {
        private final Property inJobsProperty, outJobsProperty, inBWCProperty, outBWCProperty;

        private DirectedActivityFunction(Property inJobsProperty, Property outJobsProperty,
                                         Property inBWCProperty, Property outBWCProperty) {
            this.inJobsProperty = inJobsProperty;
            this.outJobsProperty = outJobsProperty;
            this.inBWCProperty = inBWCProperty;
            this.outBWCProperty = outBWCProperty;
        }

        @Nullable
        @Override
        public CellValue<DirectedActivity> apply(@Nullable IMatrixRow row) {
            PollingResult
                    inPollingResult = row.get(inJobsProperty),
                    outPollingResult = row.get(outJobsProperty);
            // A missing polling result counts as 0 jobs; a present result with a null counter
            // passes null on, which computeDirection also treats as no jobs.
            Long
                    inJobs = inPollingResult == null ? 0L : inPollingResult.getCounter(),
                    outJobs = outPollingResult == null ? 0L : outPollingResult.getCounter();
            // Prefers the incoming result's polling date and falls back to the outgoing one; with
            // neither, the timestamp is null.
            Date timestamp = inPollingResult != null ? inPollingResult.getPollingDate() :
                    outPollingResult != null ? outPollingResult.getPollingDate() : null;
            // scaleBWCounter gives a null value when a bandwidth counter is absent, so either side
            // can be null.
            ScaledValue
                    incoming = (ScaledValue) scaleBWCounter(row, inBWCProperty).getValue(),
                    outgoing = (ScaledValue) scaleBWCounter(row, outBWCProperty).getValue();
            // Example: 0 incoming jobs with non-zero incoming bandwidth and nothing outgoing gives
            // Incoming.
            Direction direction = computeDirection(inJobs, incoming, outJobs, outgoing);
            return new CellValue<>(new DirectedActivity(incoming, direction, outgoing), timestamp);
        }
    }

    /**
     * Adds backward and forward figures per direction and requires all eight polled results to
     * share one polling date.
     */
    private static class SumDirectedFunction implements Function<IMatrixRow, CellValue<DirectedActivity>> {
        /**
         * The index constants overlap in value, so each index must be used in the array position
         * the field comment gives for it.
         */
        private static final int
            BCK = 0,
            FWD = 1,
            IN = 0,
            OUT = 1,
            JOBS = 0,
            BWC = 1;

        // indexed as [JOBS|BWC][IN|OUT][BCK|FWD]
        private final Property[][][] properties = new Property[2][2][2];

        private SumDirectedFunction(
                Property inBckJobsProperty, Property outBckJobsProperty,
                Property inBckBWCProperty, Property outBckBWCProperty,
                Property inFwdJobsProperty, Property outFwdJobsProperty,
                Property inFwdBWCProperty, Property outFwdBWCProperty)
        {
            properties[JOBS][IN][BCK] = inBckJobsProperty;
            properties[JOBS][IN][FWD] = inFwdJobsProperty;
            properties[JOBS][OUT][BCK] = outBckJobsProperty;
            properties[JOBS][OUT][FWD] = outFwdJobsProperty;
            properties[BWC][IN][BCK] = inBckBWCProperty;
            properties[BWC][IN][FWD] = inFwdBWCProperty;
            properties[BWC][OUT][BCK] = outBckBWCProperty;
            properties[BWC][OUT][FWD] = outFwdBWCProperty;
        }

        @Nullable
        @Override
        public CellValue<DirectedActivity> apply(@Nullable IMatrixRow row) {
            Date timestamp = null;
            PollingResult[][][] results = new PollingResult[2][2][2];
            for (int i = JOBS; i <= BWC; i++) {
                for (int j = IN; j <= OUT; j++) {
                    for (int k = BCK; k <= FWD; k++) {
                        // Any of the eight results missing makes the whole cell null.
                        PollingResult result = row.get(properties[i][j][k]);
                        if (result == null ) {
                            return null;
                        }
                        Date pollingDate = result.getPollingDate();
                        // The first polling date seen becomes the reference; a later result with a
                        // different date, or a null date after a non-null one, returns null.
                        if (timestamp == null) {
                            timestamp = pollingDate;
                        } else if (!timestamp.equals(pollingDate)) {
                            return null;
                        }
                        results[i][j][k] = result;
                    }
                }
            }
            // Per direction, the backward and forward job counts are added; for example 2 incoming
            // backward and 1 incoming forward give jobs[IN] = 3.
            long[] jobs = new long[2];
            for (int j = IN; j <= OUT; j++) {
                for (int k = BCK; k <= FWD; k++) {
                    PollingResult result = results[JOBS][j][k];
                    Long value = result.getCounter();
                    if (value == null) {
                        return null;
                    }
                    jobs[j] += value;
                }
            }
            // Per direction, the two normalized bandwidth weights are summed into a long and then
            // binary-scaled; a null bandwidth counter makes the cell null.
            ScaledValue[] scaled = new ScaledValue[2];
            for (int j = IN; j <= OUT; j++) {
                long counter = 0;
                for (int k = BCK; k <= FWD; k++) {
                    PollingResult result = results[BWC][j][k];
                    ImmutableBandwidthCounter value = result.getBwCounter();
                    if (value == null) {
                        return null;
                    }
                    counter += Workload.normalize(value, Workload.BWCAtom.Weight);
                }
                scaled[j] = ScaledValue.scaleBinary(counter);
            }
            // Direction follows the summed jobs and scaled bandwidth, and the cell carries the
            // common polling date.
            Direction direction = computeDirection(jobs[IN], scaled[IN], jobs[OUT], scaled[OUT]);
            return new CellValue<>(new DirectedActivity(scaled[IN], direction, scaled[OUT]), timestamp);
        }
    }

    /**
     * Returns a bare Long for Device rows and null for every other type.
     */
    private static class LatencyFunction implements Function<IMatrixRow, Long> {
        private Property latencyPropety;

        private LatencyFunction(Property latencyPropety) {
            this.latencyPropety = latencyPropety;
        }

        @Nullable
        @Override
        public Long apply(@Nullable IMatrixRow row) {
            if (!Device.class.isAssignableFrom(row.getHandle().getType())) {
                return null;
            }
            // A missing result gives null; a present one returns its counter, which may itself be
            // null.
            return row.get(latencyPropety) == null ? null : row.get(latencyPropety).getCounter();
        }
    }

    /**
     * Null-tolerant counter read used by the bars and the extended activity.
     */
    private static Long getCounter(IMatrixRow row, Property property) {
        PollingResult result = row.get(property);
        return result == null ? null : result.getCounter();
    }

    /**
     * Each side's score is its job count plus 1 when its bandwidth is non-null and not
     * ZERO_BINARY; a positive score marks activity on that side.
     */
    private static Direction computeDirection(Long inJobs, ScaledValue inVal, Long outJobs, ScaledValue outVal) {
        Direction direction = Direction.None;
        long
                in = 0,
                out = 0;
        // A null job count adds nothing, so it behaves like 0.
        if (inJobs != null) {
            in += inJobs;
        }
        if (inVal != null && !ScaledValue.ZERO_BINARY.equals(inVal)) {
            in += 1;
        }
        if (outJobs != null) {
            out += outJobs;
        }
        if (outVal != null && !ScaledValue.ZERO_BINARY.equals(outVal)) {
            out += 1;
        }
        // Example: 2 incoming jobs and 3 outgoing jobs give Both; 0 jobs on both sides with zero
        // or null bandwidth give None.
        if (0 < in && 0 < out) {
            direction = Direction.Both;
        } else if (0 < in) {
            direction = Direction.Incoming;
        } else if (0 < out) {
            direction = Direction.Outgoing;
        }
        return direction;
    }

    /**
     * Returns the common polling date of all given properties, or null when any is missing, has no
     * date, or differs from the others.
     */
    private static Date computeTimeStamp(IMatrixRow row, Property ... properties) {
        Date timestamp = null;
        for (Property property : properties) {
            PollingResult result = row.get(property);
            if (result == null ||
                    (result.getPollingDate() == null) ||
                    (timestamp != null && !result.getPollingDate().equals(timestamp))) {
                return null;
            }
            timestamp = result.getPollingDate();
        }
        return timestamp;
    }

    /**
     * Reads the stored total primary workload and returns its operation count; a missing cell or a
     * null workload gives null.
     */
    private static class IOPSFunction implements Function<IMatrixRow, CellValue<Double>> {
        @Nullable
        @Override
        public CellValue<Double> apply(@Nullable IMatrixRow row) {
            CellValue<Workload> w = row.get(PredefinedComputedProperty.TotalPrimaryWorkload.getInstance());
            if (w == null || w.getValue() == null) {
                return null;
            }
            return new CellValue<>(w.getValue().getNumber(), w.getTimeStamp());
        }
    }

    private static class RamCacheSizeFunction implements Function<IMatrixRow, CellValue<ScaledValue>> {
        /**
         * Rows of these three types or their subclasses get the scaled counter; every other type
         * gets CellValue.EMPTY.
         */
        private final Class[] types = new Class[]{Sds.class, ProtectionDomain.class,
                com.emc.ecs.api.model.gen.System.class};
        private final Property property;

        public RamCacheSizeFunction(Property property) {
            this.property = property;
        }

        @Nullable
        @Override
        public CellValue<ScaledValue> apply(@Nullable IMatrixRow row) {
            Class<? extends Handled> rowType = row.getHandle().getType();
            for (Class type : types) {
                if (type.isAssignableFrom(rowType)) {
                    // The first matching type decides; scaleCounter returns a non-null cell even
                    // when the counter is missing.
                    CellValue<ScaledValue> cellValue = scaleCounter(row, property);
                    return cellValue;
                }
            }
            return CellValue.EMPTY;
        }
    }

    /**
     * Adds active and pending job counts on both sides to a DirectedActivity; any of the counts
     * may be null.
     */
    public static class ExtendedDirectedActivity {
        private final Long activeIncomingJobs;
        private final Long pendingIncomingJobs;
        private final DirectedActivity directed;
        private final Long activeOutgoingJobs;
        private final Long pendingOutgoingJobs;

        public ExtendedDirectedActivity(Long activeIncomingJobs, Long pendingIncomingJobs, DirectedActivity directed,
                                        Long activeOutgoingJobs, Long pendingOutgoingJobs) {
            this.activeIncomingJobs = activeIncomingJobs;
            this.pendingIncomingJobs = pendingIncomingJobs;
            this.directed = directed;
            this.activeOutgoingJobs = activeOutgoingJobs;
            this.pendingOutgoingJobs = pendingOutgoingJobs;
        }

        public Long getActiveIncomingJobs() {
            return activeIncomingJobs;
        }

        public Long getPendingIncomingJobs() {
            return pendingIncomingJobs;
        }

        public DirectedActivity getDirected() {
            return directed;
        }

        public Long getActiveOutgoingJobs() {
            return activeOutgoingJobs;
        }

        public Long getPendingOutgoingJobs() {
            return pendingOutgoingJobs;
        }
    }

    /**
     * Scales the rate by 100, so a rate of 0.75 becomes 75.0.
     */
    private static class PercentageFunction extends RateFunction{
        private static final int factor = 100;

        private PercentageFunction(Property totalProperty, Property usedProperty) {
            super(totalProperty, usedProperty);
        }

        @Override
        protected double computeUnsafe(Long limit, Long part) {
            return factor * super.computeUnsafe(limit, part);
        }
    }

    /**
     * Computes the share of the total not covered by the part, using occurrence counts from the
     * two bandwidth counters rather than their weights.
     */
    private static class RateFunction implements Function<IMatrixRow, CellValue<Double>> {
        private final Property usedProperty, totalProperty;

        private RateFunction(Property totalProperty, Property usedProperty) {
            this.totalProperty = totalProperty;
            this.usedProperty = usedProperty;
        }

        @Nullable
        @Override
        public CellValue<Double> apply(@Nullable IMatrixRow row) {
            // Device rows get CellValue.EMPTY before anything is read.
            if (Device.class.isAssignableFrom(row.getHandle().getType())) {
                return CellValue.EMPTY;
            }
            PollingResult
                    totalPollingResult = row.get(totalProperty),
                    usedPollingResult = row.get(usedProperty);
            // A missing polling result, bandwidth counter or occurrence count at any step gives
            // null.
            if (totalPollingResult == null || usedPollingResult == null) {
                return null;
            }
            ImmutableBandwidthCounter
                    limitBWC = totalPollingResult.getBwCounter(),
                    partBWC = usedPollingResult.getBwCounter();
            if (limitBWC == null || partBWC == null) {
                return null;
            }
            Long
                    limit = limitBWC.getNumOccured(),
                    part = partBWC.getNumOccured();
            if (limit == null || part == null) {
                return null;
            }
            // A zero limit yields 0.0, so computeUnsafe is only called with a non-zero limit.
            double percent = limit == 0 ? 0.0 : computeUnsafe(limit, part);
            // A part larger than the limit gives a negative result, e.g. limit 1000 and part 1200
            // give -0.2, which is logged and clamped to 0.
            if (percent < 0) {
                log.warn("Negative value {} found for {}", percent, row.getHandle());
                percent = 0;
            }
            return new CellValue<>(percent, totalPollingResult.getPollingDate());
        }

        /**
         * Returns (limit - part) / limit as a double, e.g. 1000 and 250 give 0.75; the caller has
         * already ruled out a zero limit.
         */
        protected double computeUnsafe(Long limit, Long part) {
            return (limit - part) / (double) limit;
        }
    }

    /**
     * Returns a property's raw counter with its polling date, optionally limited to rows whose
     * type is one of the supported types or a subclass of one.
     */
    private static class LongValueCellFunction implements Function<IMatrixRow, CellValue<Long>> {
        private final Property property;
        private final Class<? extends Handled>[] supportedTypes;

        public LongValueCellFunction(Property property, Class<? extends Handled> ... supportedTypes) {
            this.property = property;
            this.supportedTypes = supportedTypes;
        }

        @Nullable
        @Override
        public CellValue<Long> apply(@Nullable IMatrixRow row) {
            // A missing result gives null before the type is checked.
            PollingResult pollingResult = row.get(property);
            if (pollingResult == null) {
                return null;
            }
            Class<? extends Handled> type = row.getHandle().getType();
            // With no supported types given, every row type is accepted; otherwise a type matching
            // none of them gives null.
            if (supportedTypes != null && supportedTypes.length > 0) {
                for (Class<? extends Handled> supported : supportedTypes) {
                    if (supported.isAssignableFrom(type)) {
                        return compute(pollingResult);
                    }
                }
                return null;
            } else {
                return compute(pollingResult);
            }
        }

        /**
         * The counter may be null inside the returned cell.
         */
        private CellValue<Long> compute(PollingResult pollingResult) {
            return new CellValue<>(pollingResult.getCounter(), pollingResult.getPollingDate());
        }
    }

    /**
     * Sums several counters for rows of one type, requiring every counter and a shared polling
     * date.
     */
    private static class SumLongFunction implements Function<IMatrixRow, CellValue<Long>> {
        private final Property[] properties;
        private final Class<? extends Handled> supportedType;

        public SumLongFunction(Class<? extends Handled> supportedType, Property ... properties) {
            this.properties = properties;
            this.supportedType = supportedType;
        }

        @Nullable
        @Override
        public CellValue<Long> apply(@Nullable IMatrixRow row) {
            // Rows not of the supported type or a subclass get null.
            if (!supportedType.isAssignableFrom(row.getHandle().getType())) {
                return null;
            }
            long sum = 0;
            Date timestamp = null;
            for (Property property : properties) {
                PollingResult pollingResult = row.get(property);
                // Any missing result, null polling date, differing polling date or null counter
                // makes the whole sum null.
                if (pollingResult == null) {
                    return null;
                }
                Date pollingDate = pollingResult.getPollingDate();
                if (pollingDate == null) {
                    return null;
                }
                if (timestamp == null) {
                    timestamp = pollingDate;
                } else if (timestamp != null && !timestamp.equals(pollingDate)) {
                    return null;
                }
                Long value = pollingResult.getCounter();
                if (value == null) {
                    return null;
                }
                // Example: counters 3 and 2 with the same polling date sum to 5, stamped with that
                // date.
                sum += value;
            }
            return new CellValue<>(sum, timestamp);
        }
    }
}
