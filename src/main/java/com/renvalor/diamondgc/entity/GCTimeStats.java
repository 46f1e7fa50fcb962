package com.renvalor.diamondgc.entity;

import java.util.List;

/**
 * Count, total and longest time (ms) of a set of GC events.
 */
public class GCTimeStats {

	private int count;
	private float totalTime;
	private float maxTime;

	public void add(float time) {
		count++;
		totalTime += time;
		maxTime = Math.max(maxTime, time);
	}

	/**
	 * The figures of the concurrent events, or of the pauses when concurrent is false.
	 */
	public static GCTimeStats of(List<GCEvent> gcEvents, boolean concurrent) {
		GCTimeStats stats = new GCTimeStats();
		for (GCEvent gcEvent : gcEvents) {
			if (gcEvent.isConcurrent() == concurrent) {
				stats.add(gcEvent.getDuration());
			}
		}
		return stats;
	}

	public int getCount() {
		return count;
	}

	public float getTotalTime() {
		return totalTime;
	}

	public float getMaxTime() {
		return maxTime;
	}
}
