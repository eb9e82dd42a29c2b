package com.emc.ecs.model.matrix;

import java.util.Date;

import com.emc.ecs.api.model.gen.BandwidthCounter;
import com.emc.ecs.api.net.gen.PropertyValType;
import com.emc.ecs.api.net.gen.PropertyValue;

/**
 * The value of one counter of one object at one poll: a number, or a bandwidth counter for BWC.
 */
public class PollingResult {

	/**
	 * A bandwidth counter as polled: I/Os and their weight in KB over a number of seconds.
	 */
	public static class ImmutableBandwidthCounter {

		private final Long numSeconds;
		private final Long numOccured;
		private final Long totalWeight;

		public ImmutableBandwidthCounter(Long numSeconds, Long numOccured, Long totalWeight) {
			this.numSeconds = numSeconds;
			this.numOccured = numOccured;
			this.totalWeight = totalWeight;
		}

		public Long getNumSeconds() {
			return numSeconds;
		}

		public Long getNumOccured() {
			return numOccured;
		}

		public Long getTotalWeight() {
			return totalWeight;
		}

		@Override
		public String toString() {
			return numOccured + " I/Os, " + totalWeight + " KB in " + numSeconds + " s";
		}
	}

	private final PropertyValType type;
	private final Long counter;
	private final ImmutableBandwidthCounter bwCounter;
	private final Date pollingDate;

	public PollingResult(PropertyValType type, Long counter, ImmutableBandwidthCounter bwCounter, Date pollingDate) {
		this.type = type;
		this.counter = counter;
		this.bwCounter = bwCounter;
		this.pollingDate = pollingDate;
	}

	/**
	 * @return the result of a value as the MDM sends it
	 */
	public static PollingResult of(PropertyValue value, Date pollingDate) {
		BandwidthCounter bwc = value.getBwCounter();
		return new PollingResult(value.getValType(), value.getCounter(), bwc == null ? null
				: new ImmutableBandwidthCounter(bwc.getNumSeconds() == null ? null : bwc.getNumSeconds().longValue(),
						bwc.getNumOccured(), bwc.getTotalWeight()), pollingDate);
	}

	public PropertyValType getType() {
		return type;
	}

	public Long getCounter() {
		return counter;
	}

	public ImmutableBandwidthCounter getBwCounter() {
		return bwCounter;
	}

	public Date getPollingDate() {
		return pollingDate;
	}

	@Override
	public String toString() {
		return type + ":" + (bwCounter != null ? bwCounter : counter);
	}
}
