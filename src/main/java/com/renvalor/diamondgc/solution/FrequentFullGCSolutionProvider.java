/*
 * Walks the log's events, keeps the full GCs and makes one Solution per distinct cause text, with
 * advice chosen by comparing that text to known cause types.
 */
package com.renvalor.diamondgc.solution;

import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One solution for each cause of the log's full GCs, in the order the causes first appear.
 */
public class FrequentFullGCSolutionProvider implements DiamondSolutionProvider {

	@Override
	public List<Solution> solution(GCLog gcLog) {
		// Keyed by the cause's text: computeIfAbsent builds a Solution only for the first full GC
		// of each cause, and the LinkedHashMap keeps first-seen order.
		Map<String, Solution> solutions = new LinkedHashMap<String, Solution>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			if (gcEvent.getGcEventType() == GCEventType.FULL) {
				// String.valueOf turns a null cause type into "null", which gets the default
				// advice.
				solutions.computeIfAbsent(String.valueOf(gcEvent.getFirstGCCauseType()), cause -> new Solution(cause, advice(cause)));
			}
		}
		return new ArrayList<Solution>(solutions.values());
	}

	/**
	 * Any cause other than System.gc() or the metadata threshold gets the heap-size advice.
	 */
	private static String advice(String cause) {
		if (GCCauseType.SYSTEM_GC.toString().equals(cause)) {
			return "Remove the System.gc() calls from the application, or pass -XX:+DisableExplicitGC.";
		}
		if (GCCauseType.METADATA_GC_THRESHOLD.toString().equals(cause)) {
			return "Raise -XX:MetaspaceSize so that loading classes does not trigger full GCs.";
		}
		return "Raise the heap size (-Xmx), or lower the rate at which the application creates objects.";
	}
}
