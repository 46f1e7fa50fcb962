package com.renvalor.diamondgc.entity;

/**
 * PAUSE is any other stop-the-world phase (remark, cleanup, init mark ...); CONCURRENT runs beside
 * the application.
 */
public enum GCEventType {
	YOUNG,
	MIXED,
	FULL,
	PAUSE,
	CONCURRENT
}
