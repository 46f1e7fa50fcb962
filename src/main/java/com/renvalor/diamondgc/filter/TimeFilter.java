package com.renvalor.diamondgc.filter;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the part of a GC log that the time filter asks for.
 */
public class TimeFilter {

	/**
	 * Keeps the events of the given period before the last event, and moves the log's start to
	 * the period's start. Without a filter, or for a log without events, the log is unchanged.
	 */
	public static GCLog filter(GCLog gcLog, TimeFilterInput tfInput) {
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (tfInput == null || gcEvents.isEmpty()) {
			return gcLog;
		}
		long period = (long) (TimeUnitType.normalizeToSeconds(tfInput.getTimePeriod(), tfInput.getTimeUnit()) * 1000);
		long from = gcEvents.get(gcEvents.size() - 1).getTimeStamp() - period;
		List<GCEvent> kept = new ArrayList<GCEvent>();
		for (GCEvent gcEvent : gcEvents) {
			if (gcEvent.getTimeStamp() >= from) {
				kept.add(gcEvent);
			}
		}
		gcLog.setGcEvents(kept);
		gcLog.setStartTime(Math.max(gcLog.getStartTime(), from));
		return gcLog;
	}
}
