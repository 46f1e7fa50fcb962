package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.util.GCUtil;

/**
 * Sums up the GC pauses against the time the log covers.
 */
public class GCDurationAnalyzer {

	/**
	 * Throughput: the share (%) of the log's time that the application was not paused by GC. Left
	 * unset for a log that covers no time.
	 */
	public static void computeGCDurationSummary(JVMHeapStats heapStats, GCLog gcLog) {
		long duration = GCUtil.rawJVMDuration(gcLog);
		if (duration > 0) {
			GCStats gcStats = heapStats.getGCStats();
			gcStats.setThroughput(100 - gcStats.getPauseGCTimeStats().getTotalTime() * 100 / duration);
		}
	}
}
