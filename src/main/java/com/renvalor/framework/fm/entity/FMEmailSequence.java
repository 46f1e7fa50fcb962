package com.renvalor.framework.fm.entity;

import java.time.Duration;

/**
 * The follow-up mails a report gets, each a set time after its upload.
 */
public enum FMEmailSequence {
	FIRST(Duration.ofHours(1)),
	/** A reminder of the first mail. */
	SECOND(Duration.ofDays(3));

	private final Duration delay;

	FMEmailSequence(Duration delay) {
		this.delay = delay;
	}

	public Duration getDelay() {
		return delay;
	}
}
