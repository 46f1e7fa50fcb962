/*
 * Holds the heap sizes and timing figures of one analysed log or thread dump, each set and read
 * through its own accessor pair. The GC-time figures live in a GCStats created with the object and
 * filled in place through getGCStats, since it has no setter.
 */
package com.renvalor.diamondgc.entity;

import java.util.Map;

/**
 * Heap figures (in KB) of a GC log (allocated and peak use) or of a thread dump's heap summary
 * (allocated and used heap, metaspace), and a GC log's time figures.
 */
public class JVMHeapStats {

	/**
	 * Zero makes MemoryLeakAnalyzer and OverAllocatedMemoryDetector return no finding, as their
	 * percentage tests compare against it.
	 */
	private long allocatedHeapSize;
	/**
	 * OverAllocatedMemoryDetector flags the heap when peak times 100 is under 50 times allocated:
	 * a peak of 400000 KB in 1000000 KB gives 40000000 < 50000000.
	 */
	private long peakHeapSize;
	private long heapUsed;
	private long metaspaceSize;
	private long metaspaceUsed;
	private final GCStats gcStats = new GCStats();
	private CPUTimeStats cpuTimeStats;
	/**
	 * These maps stay null until set.
	 */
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

	public long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapUsed(long heapUsed) {
		this.heapUsed = heapUsed;
	}

	public long getMetaspaceSize() {
		return metaspaceSize;
	}

	public void setMetaspaceSize(long metaspaceSize) {
		this.metaspaceSize = metaspaceSize;
	}

	public long getMetaspaceUsed() {
		return metaspaceUsed;
	}

	public void setMetaspaceUsed(long metaspaceUsed) {
		this.metaspaceUsed = metaspaceUsed;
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
