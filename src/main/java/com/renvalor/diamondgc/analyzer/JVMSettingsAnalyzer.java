package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCCauseStats;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Advice on the JVM's settings: the collector, metaspace and heap sizes, and the collector's
 * arguments when its pauses are too long.
 */
public class JVMSettingsAnalyzer extends BaseDiamondGCAnalyzer {

	// This many Metadata GC Threshold pauses mean -XX:MetaspaceSize is too small.
	private static final int MANY_METADATA_GCS = 3;

	private JVMHeapStats heapStats;
	private List<GCCauseStats> gcCauseStats;
	private HttpServletRequest request;

	@Override
	public List<BusinessOppurtunity> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		List<BusinessOppurtunity> recommendations = new ArrayList<BusinessOppurtunity>();
		if (gcLog.isCMSGCLog()) {
			recommendations.add(BusinessOppurtunity.CMS_DEPRECATED);
		}
		for (GCCauseStats stats : gcCauseStats) {
			if (GCCauseType.METADATA_GC_THRESHOLD.toString().equals(stats.getCause()) && stats.getCount() >= MANY_METADATA_GCS) {
				recommendations.add(BusinessOppurtunity.MANY_METADATA_THRESHOLD);
			}
		}
		// A heap that grew or shrank during the run had different initial and max sizes.
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			if (gcEvent.getOverallSize() != null && gcEvent.getOverallSize().getAllocatedSize() != heapStats.getAllocatedHeapSize()) {
				recommendations.add(BusinessOppurtunity.INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS);
				break;
			}
		}
		float pauseTimeLimit = LongPauseAnalyzer.getPauseTimeLimit(gcLog, null, YCUtil.appName(this.request), this.request);
		if (heapStats.getGCStats().getPauseGCTimeStats().getMaxTime() > pauseTimeLimit) {
			if (gcLog.isG1GCLog()) {
				recommendations.add(BusinessOppurtunity.IMPORTANT_G1_ARGUMENTS);
			} else if (gcLog.isZGCLog()) {
				recommendations.add(BusinessOppurtunity.IMPORTANT_ZGC_ARGUMENTS);
			}
		}
		return recommendations;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public void setGCCauseStats(List<GCCauseStats> gcCauseStats) {
		this.gcCauseStats = gcCauseStats;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
}
