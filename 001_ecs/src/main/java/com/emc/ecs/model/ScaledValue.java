package com.emc.ecs.model;

/**
 * An amount given in KB, expressed in a binary unit (1 MB = 1024 KB) for display.
 */
public class ScaledValue {

	public enum ScaleBinary {
		KB, MB, GB, TB, PB;

		double factor() {
			return Math.pow(1024, ordinal());
		}
	}

	public static final ScaledValue ZERO_BINARY = new ScaledValue(0, ScaleBinary.KB);

	private final double value;
	private final ScaleBinary scaleBinary;

	/**
	 * @param amountInKb the amount in KB, expressed here in the given unit
	 */
	public ScaledValue(double amountInKb, ScaleBinary scaleBinary) {
		this.value = amountInKb / scaleBinary.factor();
		this.scaleBinary = scaleBinary;
	}

	/**
	 * @return the amount in the largest unit in which it is at least 1; e.g. 1536 gives 1.5 MB
	 */
	public static ScaledValue scaleBinary(double amountInKb) {
		ScaleBinary scale = ScaleBinary.KB;
		for (ScaleBinary next : ScaleBinary.values()) {
			if (Math.abs(amountInKb) >= next.factor()) {
				scale = next;
			}
		}
		return new ScaledValue(amountInKb, scale);
	}

	public double getValue() {
		return value;
	}

	public ScaleBinary getScaleBinary() {
		return scaleBinary;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ScaledValue && ((ScaledValue) obj).value == value
				&& ((ScaledValue) obj).scaleBinary == scaleBinary;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value) * 31 + scaleBinary.hashCode();
	}

	@Override
	public String toString() {
		return value + " " + scaleBinary;
	}
}
