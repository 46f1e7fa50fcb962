package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds runs of full GCs with no other pause between them: the heap is full and each full GC
 * frees too little for the application to go on. Concurrent phases do not break a run.
 */
public class ConsecutiveFullGCAnalyzer extends BaseDiamondGCAnalyzer {

	private static final int MIN_CONSECUTIVE_FULL_GCS = 3;

	@Override
	public ConsecutiveFullGCStats doAnalyze(GCLog gcLog, HttpServletRequest request) {
		List<ConsecutiveGCEvent> runs = new ArrayList<ConsecutiveGCEvent>();
		List<GCEvent> run = new ArrayList<GCEvent>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			if (gcEvent.getGcEventType() == GCEventType.FULL) {
				run.add(gcEvent);
			} else if (!gcEvent.isConcurrent()) {
				addRun(runs, run);
				run = new ArrayList<GCEvent>();
			}
		}
		addRun(runs, run);
		return new ConsecutiveFullGCStats(runs);
	}

	private static void addRun(List<ConsecutiveGCEvent> runs, List<GCEvent> run) {
		if (run.size() >= MIN_CONSECUTIVE_FULL_GCS) {
			runs.add(new ConsecutiveGCEvent(run));
		}
	}
}
