package com.renvalor.diamondgc.entity;

/**
 * Time figures of the pauses of one GC cause, and their share (%) of all pause time.
 */
public class GCCauseStats extends GCTimeStats {

	private final String cause;
	private float percentage;

	public GCCauseStats(String cause) {
		this.cause = cause;
	}

	public String getCause() {
		return cause;
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}
}
