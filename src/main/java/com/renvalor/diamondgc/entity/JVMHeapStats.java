package com.renvalor.diamondgc.entity;

import java.util.Map;

/**
 * Heap figures of a log (allocated and peak use in KB) and its GC time figures.
 */
public class JVMHeapStats {

	private long allocatedHeapSize;
	private long peakHeapSize;
	private final GCStats gcStats = new GCStats();
	private CPUTimeStats cpuTimeStats;
	private Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats;
	private GCSubTypeStats totalGCSubTypeStats;
	private Map<String, GCTimeStats> phasesStats;
	private Map<String, GCTimeStats> androidEventsStats;

	public long getAllocatedHeapSize() {
		return allocatedHeapSize;
	}

	public void setAllocatedHeapSize(long allocatedHeapSize) {
		this.allocatedHeapSize = allocatedHeapSize;
	}

	public long getPeakHeapSize() {
		return peakHeapSize;
	}

	public void setPeakHeapSize(long peakHeapSize) {
		this.peakHeapSize = peakHeapSize;
	}

	public GCStats getGCStats() {
		return gcStats;
	}

	public void setCpuTimeStats(CPUTimeStats cpuTimeStats) {
		this.cpuTimeStats = cpuTimeStats;
	}

	public void setGcSubTypesStats(Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats) {
		this.gcSubTypesStats = gcSubTypesStats;
	}

	public void setTotalGCSubTypeStats(GCSubTypeStats totalGCSubTypeStats) {
		this.totalGCSubTypeStats = totalGCSubTypeStats;
	}

	public void setPhasesStats(Map<String, GCTimeStats> phasesStats) {
		this.phasesStats = phasesStats;
	}

	public void setAndroidEventsStats(Map<String, GCTimeStats> androidEventsStats) {
		this.androidEventsStats = androidEventsStats;
	}
}
