package com.renvalor.diamondgc.entity;

/**
 * The allocated heap and the peak heap use (KB) of a log whose heap is larger than it needs.
 */
public class OverAllocatedMemoryStats {

	private final long allocatedHeapSize;
	private final long peakHeapSize;

	public OverAllocatedMemoryStats(long allocatedHeapSize, long peakHeapSize) {
		this.allocatedHeapSize = allocatedHeapSize;
		this.peakHeapSize = peakHeapSize;
	}
}
