package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTimeStats;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Pause, concurrent and per-phase time figures of a log's events, which the collectors' own
 * computers share. Returns the per-phase figures, keyed by phase name in log order.
 */
public class CollectorStatsComputer extends BaseDiamondGCAnalyzer {

	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;
	private Map<String, GCTimeStats> phasesStats;

	@Override
	public Object doAnalyze(GCLog gcLog, HttpServletRequest request) {
		pauseGCTimeStats = GCTimeStats.of(gcLog.getGcEvents(), false);
		concurrentGCTimeStats = GCTimeStats.of(gcLog.getGcEvents(), true);
		phasesStats = new LinkedHashMap<String, GCTimeStats>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			phasesStats.computeIfAbsent(gcEvent.getPhase(), phase -> new GCTimeStats()).add(gcEvent.getDuration());
		}
		return phasesStats;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}

	public Map<String, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}
}
