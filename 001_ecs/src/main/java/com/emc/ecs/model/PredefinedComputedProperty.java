package com.emc.ecs.model;

import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.model.matrix.PollingResult;

/**
 * The values the dashboard, the backend table and the property sheets compute from counters.
 */
public enum PredefinedComputedProperty {
	/** Primary reads and writes together. */
	TotalPrimaryWorkload(new WorkloadProperty(Property.PRIMARY_READ_BWC, Property.PRIMARY_WRITE_BWC)),
	ReadPrimaryWorkload(new WorkloadProperty(Property.PRIMARY_READ_BWC)),
	WritePrimaryWorkload(new WorkloadProperty(Property.PRIMARY_WRITE_BWC)),
	/** Degraded-failed plus degraded-healthy capacity, in KB. */
	DegradedCapacityInKB(new CounterSum(false, Property.DEGRADED_FAILED_CAPACITY_IN_KB,
			Property.DEGRADED_HEALTHY_CAPACITY_IN_KB)),
	/** The capacity the devices' capacity limits leave unused: max capacity less the limit, in KB. */
	DecreasedCapacity(new CounterSum(true, Property.MAX_CAPACITY_IN_KB, Property.CAPACITY_LIMIT_IN_KB)),
	/** Forward plus backward rebuild capacity, in KB. */
	RebuildCapacity(new CounterSum(false, Property.FWD_REBUILD_CAPACITY_IN_KB, Property.BCK_REBUILD_CAPACITY_IN_KB)),
	/** KB per second written by forward and backward rebuilds. */
	RebuildWeight(new WeightProperty(Property.FWD_REBUILD_WRITE_BWC, Property.BCK_REBUILD_WRITE_BWC));

	@SuppressWarnings("rawtypes")
	private final ComputedFastChangingProperty instance;

	private PredefinedComputedProperty(ComputedFastChangingProperty<?> instance) {
		this.instance = instance;
	}

	@SuppressWarnings("rawtypes")
	public ComputedFastChangingProperty getInstance() {
		return instance;
	}

	/**
	 * The workload of one bandwidth counter, or of several summed.
	 */
	public static class WorkloadProperty extends ComputedFastChangingProperty<Workload> {

		public WorkloadProperty(Property... properties) {
			super(properties);
		}

		@Override
		public CellValue<Workload> compute(IMatrixRow row) {
			Workload workload = null;
			PollingResult first = null;
			for (Property property : getProperties()) {
				PollingResult result = row.get(property);
				if (result == null || result.getBwCounter() == null) {
					return null;
				}
				Workload next = new Workload(result.getBwCounter());
				workload = workload == null ? next : workload.plus(next);
				first = first == null ? result : first;
			}
			return new CellValue<Workload>(workload, first.getPollingDate());
		}
	}

	/**
	 * The sum of counters, or the first less the others.
	 */
	private static class CounterSum extends ComputedFastChangingProperty<Long> {

		private final boolean difference;

		CounterSum(boolean difference, Property... properties) {
			super(properties);
			this.difference = difference;
		}

		@Override
		public CellValue<Long> compute(IMatrixRow row) {
			long value = 0;
			PollingResult first = null;
			for (Property property : getProperties()) {
				PollingResult result = row.get(property);
				if (result == null || result.getCounter() == null) {
					return null;
				}
				value += first != null && difference ? -result.getCounter() : result.getCounter();
				first = first == null ? result : first;
			}
			return new CellValue<Long>(difference ? Math.max(0, value) : value, first.getPollingDate());
		}
	}

	/**
	 * KB per second of bandwidth counters summed.
	 */
	private static class WeightProperty extends ComputedFastChangingProperty<Double> {

		private final WorkloadProperty workload;

		WeightProperty(Property... properties) {
			super(properties);
			workload = new WorkloadProperty(properties);
		}

		@Override
		public CellValue<Double> compute(IMatrixRow row) {
			CellValue<Workload> value = workload.compute(row);
			return value == null ? null : new CellValue<Double>(value.getValue().getWeight(), value.getTimeStamp());
		}
	}
}
