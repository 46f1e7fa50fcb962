package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The durations (ms) of the pauses longer than the user's max pause time.
 */
public class LongPauseAnalyzer extends BaseDiamondGCAnalyzer {

	private final HttpServletRequest request;
	private GCStats gcStats;
	private GCThreshold threshold;

	public LongPauseAnalyzer(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public List<Float> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		float limit = getPauseTimeLimit(gcLog, threshold, YCUtil.appName(this.request), this.request);
		List<Float> longPauses = new ArrayList<Float>();
		if (gcStats.getPauseGCTimeStats().getMaxTime() <= limit) {
			return longPauses;
		}
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			if (!gcEvent.isConcurrent() && gcEvent.getDuration() > limit) {
				longPauses.add(gcEvent.getDuration());
			}
		}
		return longPauses;
	}

	/**
	 * The longest pause (ms) that is not a long one: the threshold's max pause time, in seconds;
	 * without a threshold, the app's max pause time from the threshold settings.
	 */
	public static float getPauseTimeLimit(GCLog gcLog, GCThreshold threshold, String appName, HttpServletRequest request) {
		return (threshold != null ? threshold.getMaxPauseTime() : Threshold.GC_MAX_PAUSE_TIME.value(appName, request)) * 1000;
	}

	public void setGCStats(GCStats gcStats) {
		this.gcStats = gcStats;
	}

	public void setThreshold(GCThreshold threshold) {
		this.threshold = threshold;
	}
}
