package com.renvalor.entity;

/**
 * A user's GC limits: the longest acceptable pause (seconds) and the lowest acceptable throughput
 * (%).
 */
public class GCThreshold {

	private final int userId;
	private final float maxPauseTime;
	private final float throughputPercentage;

	public GCThreshold(int userId, float maxPauseTime, float throughputPercentage) {
		this.userId = userId;
		this.maxPauseTime = maxPauseTime;
		this.throughputPercentage = throughputPercentage;
	}

	public float getMaxPauseTime() {
		return maxPauseTime;
	}
}
