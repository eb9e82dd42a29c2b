/*
 * Builds an ImmutableMatrixRow from hand-made PollingResults and checks the computed properties
 * the row derives from them, and how ScaledValue picks a binary unit for the amounts. The one test
 * fills the values map through bwc() and direct puts, then reads the computed cells off the row.
 */
package com.emc.ecs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.api.net.gen.PropertyValType;
import com.emc.ecs.model.ScaledValue.ScaleBinary;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.model.matrix.ImmutableMatrixRow;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.model.matrix.PollingResult.ImmutableBandwidthCounter;

/**
 * The dashboard's computed values from a matrix row, and how their amounts are scaled.
 */
public class ComputedValuesTest {

	/**
	 * A single timestamp for every PollingResult, so the computed cell's time stamp can be
	 * compared by equality.
	 */
	private final Date polled = new Date();
	private final Map<Property, PollingResult> values = new EnumMap<>(Property.class);

	/**
	 * Stores a bandwidth counter of seconds, IOs and KB under the property, with null in the
	 * capacity slot.
	 */
	private void bwc(Property property, long seconds, long ios, long kb) {
		values.put(property, new PollingResult(PropertyValType.BWC, null, new ImmutableBandwidthCounter(seconds, ios, kb), polled));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void workloadAndCapacityAreComputedAndScaledAsTheDashboardShowsThem() {
		bwc(Property.PRIMARY_READ_BWC, 2, 300, 1200);
		bwc(Property.PRIMARY_WRITE_BWC, 2, 100, 2400);
		values.put(Property.MAX_CAPACITY_IN_KB, new PollingResult(PropertyValType.CAPACITY, 3L << 20, null, polled));
		values.put(Property.CAPACITY_LIMIT_IN_KB, new PollingResult(PropertyValType.CAPACITY, 2L << 20, null, polled));
		IMatrixRow row = new ImmutableMatrixRow(StoragePool.class, 7L, values);

		// Both counters span 2 s: (300 + 100) / 2 = 200 IOs per second, (1200 + 2400) / 2 = 1800
		// KB per second, and 3600 KB / 400 IOs = 9 KB per IO.
		CellValue<Workload> total = row.get(PredefinedComputedProperty.TotalPrimaryWorkload.getInstance());
		assertEquals(200, total.getValue().getNumber(), 1e-9);
		assertEquals(1800, total.getValue().getWeight(), 1e-9);
		assertEquals(9, total.getValue().getSize(), 1e-9);
		assertEquals(polled, total.getTimeStamp());
		// 1800 KB is past 1024, so the value moves up one unit to MB and reads 1800 / 1024, about
		// 1.76.
		ScaledValue bandwidth = ScaledValue.scaleBinary(total.getValue().getWeight());
		assertEquals(ScaleBinary.MB, bandwidth.getScaleBinary());
		assertEquals(1800 / 1024.0, bandwidth.getValue(), 1e-9);

		// Matches the 3 GB maximum less the 2 GB limit: (3 << 20) - (2 << 20) = 1 << 20 KB, which
		// scales to GB.
		CellValue<Long> decreased = row.get(PredefinedComputedProperty.DecreasedCapacity.getInstance());
		assertEquals(1L << 20, (long) decreased.getValue());
		assertEquals(new ScaledValue(1L << 20, ScaleBinary.GB), ScaledValue.scaleBinary(decreased.getValue()));
		// a counter that wasn't polled leaves the value out
		assertNull(row.get(PredefinedComputedProperty.DegradedCapacityInKB.getInstance()));

		// Zero gives the shared ZERO_BINARY constant; 1023 stays in KB because it is below 1024;
		// the constructor takes KB, so 512 << 10 = 524288 KB read in GB is 524288 / 1048576 = 0.5.
		assertEquals(ScaledValue.ZERO_BINARY, ScaledValue.scaleBinary(0));
		assertEquals(ScaleBinary.KB, ScaledValue.scaleBinary(1023).getScaleBinary());
		assertEquals(0.5, new ScaledValue(512L << 10, ScaleBinary.GB).getValue(), 1e-9);
	}
}
