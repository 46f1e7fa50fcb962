package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.CPUTimeStats;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;

import javax.servlet.http.HttpServletRequest;

/**
 * Sums the GCs' user, sys and real times, and finds GCs whose real time exceeds user plus sys (GC
 * threads waiting for CPU or I/O) or whose sys time exceeds user time (kernel work).
 */
public class TimeAnalyzer extends BaseDiamondGCAnalyzer {

	// Logs print CPU times to 10 ms, so in shorter GCs these comparisons are rounding noise.
	private static final float MIN_REAL_TIME = 0.1f;

	private CPUTimeStats cpuTimeStats;
	private Boolean realTimeHigherThanUserAndSystem = Boolean.FALSE;
	private Boolean sysTimeHigherThanUser = Boolean.FALSE;

	@Override
	public CPUTimeStats doAnalyze(GCLog gcLog, HttpServletRequest request) {
		cpuTimeStats = new CPUTimeStats();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			float real = gcEvent.getRealTime();
			if (real < 0) {
				continue;
			}
			cpuTimeStats.add(gcEvent.getUserTime(), gcEvent.getSysTime(), real);
			if (real >= MIN_REAL_TIME) {
				realTimeHigherThanUserAndSystem |= real > gcEvent.getUserTime() + gcEvent.getSysTime();
				sysTimeHigherThanUser |= gcEvent.getSysTime() > gcEvent.getUserTime();
			}
		}
		return cpuTimeStats;
	}

	public CPUTimeStats getCpuTimeStats() {
		return cpuTimeStats;
	}

	public Boolean getRealTimeHigherThanUserAndSystem() {
		return realTimeHigherThanUserAndSystem;
	}

	public Boolean getSysTimeHigherThanUser() {
		return sysTimeHigherThanUser;
	}
}
