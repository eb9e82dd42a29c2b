package com.emc.ecs.model;

import com.emc.ecs.model.matrix.PollingResult.ImmutableBandwidthCounter;

/**
 * The rates of one bandwidth counter: I/Os per second, KB per second and KB per I/O.
 */
public class Workload {

	/** The part of a bandwidth counter a rate is taken of: the I/Os or their weight in KB. */
	public enum BWCAtom {
		Number, Weight
	}

	private final double number;
	private final double weight;
	private final double totalWeight;
	private final Integer numOfSeconds;

	public Workload(ImmutableBandwidthCounter counter) {
		this(normalize(counter, BWCAtom.Number), normalize(counter, BWCAtom.Weight),
				counter.getTotalWeight() == null ? 0 : counter.getTotalWeight(),
				counter.getNumSeconds() == null ? null : counter.getNumSeconds().intValue());
	}

	private Workload(double number, double weight, double totalWeight, Integer numOfSeconds) {
		this.number = number;
		this.weight = weight;
		this.totalWeight = totalWeight;
		this.numOfSeconds = numOfSeconds;
	}

	/**
	 * @return the workload of both counters together, over this one's period
	 */
	public Workload plus(Workload other) {
		return new Workload(number + other.number, weight + other.weight, totalWeight + other.totalWeight,
				numOfSeconds);
	}

	/**
	 * @return the atom per second over the counter's period; 0 without a counter or a period
	 */
	public static double normalize(ImmutableBandwidthCounter counter, BWCAtom atom) {
		if (counter == null || counter.getNumSeconds() == null || counter.getNumSeconds() == 0) {
			return 0;
		}
		Long value = atom == BWCAtom.Number ? counter.getNumOccured() : counter.getTotalWeight();
		return value == null ? 0 : (double) value / counter.getNumSeconds();
	}

	/** @return I/Os per second */
	public double getNumber() {
		return number;
	}

	/** @return KB per second */
	public double getWeight() {
		return weight;
	}

	/** @return KB per I/O, 0 without I/Os */
	public double getSize() {
		return number == 0 ? 0 : weight / number;
	}

	/** @return KB over the whole period */
	public double getTotalWeight() {
		return totalWeight;
	}

	public Integer getNumOfSeconds() {
		return numOfSeconds;
	}

	@Override
	public String toString() {
		return String.format("%.1f IOPS, %.1f KB/s", number, weight);
	}
}
