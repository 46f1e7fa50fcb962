package com.renvalor.ycrash.orchestrator.delete;

import java.util.Calendar;

/**
 * When a delete job first runs, and its period in ms.
 */
public class Time {

	private final Calendar calendar;
	private final long interval;

	public Time(Calendar calendar, long interval) {
		this.calendar = calendar;
		this.interval = interval;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public long getInterval() {
		return interval;
	}
}
