package com.renvalor.diamondgc.entity;

import java.util.List;

/**
 * The runs of back-to-back full GCs of a log.
 */
public class ConsecutiveFullGCStats {

	private final List<ConsecutiveGCEvent> consecutiveGCEvents;

	public ConsecutiveFullGCStats(List<ConsecutiveGCEvent> consecutiveGCEvents) {
		this.consecutiveGCEvents = consecutiveGCEvents;
	}

	public List<ConsecutiveGCEvent> getConsecutiveGCEvents() {
		return consecutiveGCEvents;
	}
}
