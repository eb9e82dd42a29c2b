package com.emc.ecs.model;

import java.util.Date;

/**
 * A value shown in a table cell or a dashboard field, with the time of the poll it comes from.
 */
public class CellValue<T> {

	/** A cell with no value, for rows the column doesn't apply to. */
	@SuppressWarnings("rawtypes")
	public static final CellValue EMPTY = new CellValue<Object>(null, null);

	private final T value;
	private final Date timeStamp;

	public CellValue(T value, Date timeStamp) {
		this.value = value;
		this.timeStamp = timeStamp;
	}

	public T getValue() {
		return value;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
