package com.renvalor.diamondgc.entity;

/**
 * GC causes as the JVM writes them in the log.
 */
public enum GCCauseType {
	ERGONOMICS("Ergonomics"),
	SYSTEM_GC("System.gc()"),
	METADATA_GC_THRESHOLD("Metadata GC Threshold");

	private final String text;

	GCCauseType(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
