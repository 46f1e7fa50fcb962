/*
 * Adds G1 figures per kind of pause to the shared collector figures. doAnalyze first runs the
 * parent computation, so the pause, concurrent and phase figures are filled too. It then files
 * each event under the kind GCEventSubType.of gives it, skips events with no kind, and adds every
 * filed event to a running total as well. getTotalStats returns the total of the last run and is
 * null before doAnalyze.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCSubTypeStats;

import java.util.EnumMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * G1 figures per kind of pause, and over all its kinds.
 */
public class G1GCStatsComputer extends CollectorStatsComputer {

	private GCSubTypeStats totalStats;

	@Override
	public Map<GCEventSubType, GCSubTypeStats> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		// The parent's result is dropped here; its phase figures stay available through
		// getPhasesStats.
		super.doAnalyze(gcLog, request);
		// An EnumMap keeps its keys in the enum's declaration order, whatever order the events
		// come in.
		Map<GCEventSubType, GCSubTypeStats> subTypesStats = new EnumMap<GCEventSubType, GCSubTypeStats>(GCEventSubType.class);
		// The total is recreated on each run, so a reused instance does not add one log to
		// another.
		totalStats = new GCSubTypeStats();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			GCEventSubType subType = GCEventSubType.of(gcEvent);
			if (subType != null) {
				subTypesStats.computeIfAbsent(subType, type -> new GCSubTypeStats()).add(gcEvent);
				totalStats.add(gcEvent);
			}
		}
		return subTypesStats;
	}

	public GCSubTypeStats getTotalStats() {
		return totalStats;
	}
}
