package com.renvalor.diamondgc.entity;

/**
 * Time figures of one kind of G1 pause, with the heap (KB) that those pauses reclaimed.
 */
public class GCSubTypeStats extends GCTimeStats {

	private long reclaimedSize;

	public void add(GCEvent gcEvent) {
		add(gcEvent.getDuration());
		EventHeapSize size = gcEvent.getOverallSize();
		if (size != null) {
			reclaimedSize += size.getStartHeapSize() - size.getEndHeapSize();
		}
	}
}
