package com.renvalor.diamondgc.entity;

/**
 * A memory region's use before and after one GC, and its allocated size, in KB.
 */
public class EventHeapSize {

	private final Long startHeapSize;
	private final Long endHeapSize;
	private final long allocatedSize;

	public EventHeapSize(long startHeapSize, long endHeapSize, long allocatedSize) {
		this.startHeapSize = startHeapSize;
		this.endHeapSize = endHeapSize;
		this.allocatedSize = allocatedSize;
	}

	public Long getStartHeapSize() {
		return startHeapSize;
	}

	public Long getEndHeapSize() {
		return endHeapSize;
	}

	public long getAllocatedSize() {
		return allocatedSize;
	}
}
