package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Heap figures (allocated heap, peak use), pause and concurrent time figures, and the pause
 * duration groups of a log.
 */
public class HeapStatsComputer extends BaseDiamondGCAnalyzer {

	// Pauses are grouped in intervals of a power of ten ms, giving at most this many groups.
	private static final int MAX_DURATION_GROUPS = 10;

	@Override
	public JVMHeapStats doAnalyze(GCLog gcLog, HttpServletRequest request) {
		JVMHeapStats heapStats = new JVMHeapStats();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			EventHeapSize size = gcEvent.getOverallSize();
			if (size != null) {
				heapStats.setAllocatedHeapSize(Math.max(heapStats.getAllocatedHeapSize(), size.getAllocatedSize()));
				heapStats.setPeakHeapSize(Math.max(heapStats.getPeakHeapSize(), size.getStartHeapSize()));
			}
		}
		GCStats gcStats = heapStats.getGCStats();
		gcStats.setPauseGCTimeStats(GCTimeStats.of(gcLog.getGcEvents(), false));
		gcStats.setConcurrentGCTimeStats(GCTimeStats.of(gcLog.getGcEvents(), true));
		determinGCDurationPauseGraphs(gcLog, heapStats);
		return heapStats;
	}

	/**
	 * Counts the pauses per duration interval, leaving out empty intervals.
	 */
	public static void determinGCDurationPauseGraphs(GCLog gcLog, JVMHeapStats heapStats) {
		float interval = 1;
		while (heapStats.getGCStats().getPauseGCTimeStats().getMaxTime() >= interval * MAX_DURATION_GROUPS) {
			interval *= 10;
		}
		Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			if (!gcEvent.isConcurrent()) {
				counts.merge((int) (gcEvent.getDuration() / interval), 1, Integer::sum);
			}
		}
		List<GCDurationGroup> groups = new ArrayList<GCDurationGroup>();
		for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
			groups.add(new GCDurationGroup(entry.getKey() * interval, (entry.getKey() + 1) * interval, entry.getValue()));
		}
		heapStats.getGCStats().setGcDurationGroups(groups);
	}
}
