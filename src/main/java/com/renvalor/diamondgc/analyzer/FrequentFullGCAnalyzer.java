package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * True when the log has at least three full GCs and they came on average a minute or less apart.
 */
public class FrequentFullGCAnalyzer extends BaseDiamondGCAnalyzer {

	private static final int MIN_FULL_GCS = 3;
	private static final long MAX_AVERAGE_INTERVAL = 60 * 1000;

	@Override
	public Boolean doAnalyze(GCLog gcLog, HttpServletRequest request) {
		List<GCEvent> fullGCs = new ArrayList<GCEvent>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			if (gcEvent.getGcEventType() == GCEventType.FULL) {
				fullGCs.add(gcEvent);
			}
		}
		if (fullGCs.size() < MIN_FULL_GCS) {
			return Boolean.FALSE;
		}
		long span = fullGCs.get(fullGCs.size() - 1).getTimeStamp() - fullGCs.get(0).getTimeStamp();
		return span / (fullGCs.size() - 1) <= MAX_AVERAGE_INTERVAL;
	}
}
