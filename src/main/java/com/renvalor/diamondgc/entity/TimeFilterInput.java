package com.renvalor.diamondgc.entity;

/**
 * A period of time, e.g. 30 minutes: the window before the end time that an analysis keeps.
 */
public class TimeFilterInput {

	private final int timePeriod;
	private final TimeUnitType timeUnit;

	public TimeFilterInput(int timePeriod, TimeUnitType timeUnit) {
		this.timePeriod = timePeriod;
		this.timeUnit = timeUnit;
	}

	public int getTimePeriod() {
		return timePeriod;
	}

	public TimeUnitType getTimeUnit() {
		return timeUnit;
	}
}
