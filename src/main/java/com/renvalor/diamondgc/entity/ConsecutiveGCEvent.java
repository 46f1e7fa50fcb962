package com.renvalor.diamondgc.entity;

import java.util.List;

/**
 * One run of full GCs with no other pause between them.
 */
public class ConsecutiveGCEvent {

	private final List<GCEvent> gcEvents;

	public ConsecutiveGCEvent(List<GCEvent> gcEvents) {
		this.gcEvents = gcEvents;
	}

	public List<GCEvent> getGcEvents() {
		return gcEvents;
	}
}
