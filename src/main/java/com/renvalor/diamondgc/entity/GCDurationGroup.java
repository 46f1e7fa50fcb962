package com.renvalor.diamondgc.entity;

/**
 * The number of pauses that lasted from start (inclusive) to end (exclusive) ms.
 */
public class GCDurationGroup {

	private final float start;
	private final float end;
	private final int count;

	public GCDurationGroup(float start, float end, int count) {
		this.start = start;
		this.end = end;
		this.count = count;
	}

	public float getStart() {
		return start;
	}

	public float getEnd() {
		return end;
	}

	public int getCount() {
		return count;
	}
}
