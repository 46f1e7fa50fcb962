/*
 * Groups pause events by their first GC cause, totals their durations, and gives each cause its
 * share of all pause time. setGCStats must be called before doAnalyze, because the share is taken
 * against that object's pause total. The causes System.gc and Metadata GC Threshold add advice to
 * a list that is read through getRecommendations.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCCauseStats;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.framework.BusinessOppurtunity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Pause time figures per GC cause, in the order the causes first appear, and the advice that the
 * causes call for.
 */
public class GCCauseStatsAnalyzer extends BaseDiamondGCAnalyzer {

	private GCStats gcStats;
	/**
	 * The list is never cleared, so each doAnalyze call on the same instance appends to it again.
	 */
	private final List<BusinessOppurtunity> recommendations = new ArrayList<BusinessOppurtunity>();

	@Override
	public List<GCCauseStats> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		Map<String, GCCauseStats> causeStats = new LinkedHashMap<String, GCCauseStats>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			// Concurrent events and events without a cause are skipped.
			if (!gcEvent.isConcurrent() && gcEvent.getFirstGCCauseType() != null) {
				causeStats.computeIfAbsent(gcEvent.getFirstGCCauseType(), GCCauseStats::new).add(gcEvent.getDuration());
			}
		}
		float totalPauseTime = gcStats.getPauseGCTimeStats().getTotalTime();
		for (GCCauseStats stats : causeStats.values()) {
			// For example, 300 ms out of a 1200 ms pause total gives 25; a total of 0 gives 0
			// instead of a division by zero.
			stats.setPercentage(totalPauseTime > 0 ? stats.getTotalTime() * 100 / totalPauseTime : 0);
		}
		// The map is keyed by cause strings, so the enum is compared through toString.
		if (causeStats.containsKey(GCCauseType.SYSTEM_GC.toString())) {
			recommendations.add(BusinessOppurtunity.SYSTEM_GC);
		}
		if (causeStats.containsKey(GCCauseType.METADATA_GC_THRESHOLD.toString())) {
			recommendations.add(BusinessOppurtunity.FREQUENT_METADATA_GC_THRESHOLD);
		}
		// The copy keeps the order in which each cause first appeared.
		return new ArrayList<GCCauseStats>(causeStats.values());
	}

	public void setGCStats(GCStats gcStats) {
		this.gcStats = gcStats;
	}

	public List<BusinessOppurtunity> getRecommendations() {
		return recommendations;
	}
}
