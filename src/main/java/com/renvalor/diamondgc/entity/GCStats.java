package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pause and concurrent time figures of a log, its pause durations grouped, its long pauses (ms)
 * and its throughput (%, null when the log covers no time).
 */
public class GCStats {

	private GCTimeStats pauseGCTimeStats = new GCTimeStats();
	private GCTimeStats concurrentGCTimeStats = new GCTimeStats();
	private List<GCDurationGroup> gcDurationGroups = new ArrayList<GCDurationGroup>();
	private List<Float> longPauses = new ArrayList<Float>();
	private Float throughput;

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public void setPauseGCTimeStats(GCTimeStats pauseGCTimeStats) {
		this.pauseGCTimeStats = pauseGCTimeStats;
	}

	public void setConcurrentGCTimeStats(GCTimeStats concurrentGCTimeStats) {
		this.concurrentGCTimeStats = concurrentGCTimeStats;
	}

	public List<GCDurationGroup> getGcDurationGroups() {
		return gcDurationGroups;
	}

	public void setGcDurationGroups(List<GCDurationGroup> gcDurationGroups) {
		this.gcDurationGroups = gcDurationGroups;
	}

	public List<Float> getLongPauses() {
		return longPauses;
	}

	public void setLongPauses(List<Float> longPauses) {
		this.longPauses = longPauses;
	}

	public Float getThroughput() {
		return throughput;
	}

	public void setThroughput(Float throughput) {
		this.throughput = throughput;
	}
}
