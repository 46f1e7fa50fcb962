package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.List;

/**
 * Figures of a whole GC log.
 */
public class GCUtil {

	/**
	 * The time (ms) from the log's start to its last event's end; 0 without events.
	 */
	public static long rawJVMDuration(GCLog gcLog) {
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		return gcEvents.isEmpty() ? 0 : gcEvents.get(gcEvents.size() - 1).getTimeStamp() - gcLog.getStartTime();
	}
}
