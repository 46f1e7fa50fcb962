package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.util.GCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether the heap is leaking: in the log's last minutes, most GCs other than young ones
 * leave the heap nearly full, and either full GCs run back to back or the heap left after GC
 * keeps growing. Needs more than 30 minutes of log.
 */
public class MemoryLeakAnalyzer extends BaseDiamondGCAnalyzer {

	private static final long LAST_FEW_MINUTES = 30;
	private static final long MIN_JVM_DURATION = 30 * 60 * 1000;
	// More points are needed than this for a trend.
	private static final int MIN_DATA_POINTS = 6;

	private JVMHeapStats heapStats;
	private ConsecutiveFullGCStats consecutiveFullGCStats;

	@Override
	public Boolean doAnalyze(GCLog gcLog, HttpServletRequest request) {
		if (GCUtil.rawJVMDuration(gcLog) <= MIN_JVM_DURATION || heapStats.getAllocatedHeapSize() == 0) {
			return Boolean.FALSE;
		}
		List<GCEvent> oldGCs = new ArrayList<GCEvent>();
		int fullAfterGC = 0;
		for (GCEvent gcEvent : lastFewMinutesEvents(gcLog.getGcEvents())) {
			if (gcEvent.getGcEventType() == GCEventType.YOUNG || gcEvent.isConcurrent() || gcEvent.getOverallSize() == null) {
				continue;
			}
			oldGCs.add(gcEvent);
			// TWENTY_PERCENTAGE (80): reclaiming 20% or less of the heap leaves it nearly full.
			if (gcEvent.getOverallSize().getEndHeapSize() * 100 >= MemoryLeakMetaSpaceAnalyzer.TWENTY_PERCENTAGE * heapStats.getAllocatedHeapSize()) {
				fullAfterGC++;
			}
		}
		if (oldGCs.size() <= MIN_DATA_POINTS
				|| fullAfterGC * 100 < MemoryLeakMetaSpaceAnalyzer.BEST_RECLAIMED_PERCENTAGE * oldGCs.size()) {
			return Boolean.FALSE;
		}
		return !consecutiveFullGCStats.getConsecutiveGCEvents().isEmpty()
				|| MemoryLeakMetaSpaceAnalyzer.isHeapSizeIncreasing(oldGCs) == MemoryLeakMetaSpaceAnalyzer.Trend.INCREASING;
	}

	/**
	 * The events of the last 30 minutes before the last event.
	 */
	public static List<GCEvent> lastFewMinutesEvents(List<GCEvent> gcEvents) {
		List<GCEvent> lastEvents = new ArrayList<GCEvent>();
		if (gcEvents.isEmpty()) {
			return lastEvents;
		}
		long from = gcEvents.get(gcEvents.size() - 1).getTimeStamp() - LAST_FEW_MINUTES * 60 * 1000;
		for (GCEvent gcEvent : gcEvents) {
			if (gcEvent.getTimeStamp() >= from) {
				lastEvents.add(gcEvent);
			}
		}
		return lastEvents;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}
}
