package com.renvalor.diamondgc.entity;

/**
 * The kinds of G1 pauses, found by their label in the pause's name.
 */
public enum GCEventSubType {
	// Checked in this order: "Concurrent Start" before "Young", "Prepare Mixed" before "Mixed".
	CONCURRENT_START("Concurrent Start"),
	PREPARE_MIXED("Prepare Mixed"),
	MIXED("Mixed"),
	YOUNG("Young"),
	REMARK("Remark"),
	CLEANUP("Cleanup"),
	FULL("Full");

	private final String label;

	GCEventSubType(String label) {
		this.label = label;
	}

	/**
	 * Null for concurrent phases and pauses of no G1 kind.
	 */
	public static GCEventSubType of(GCEvent gcEvent) {
		if (gcEvent.isConcurrent()) {
			return null;
		}
		for (GCEventSubType subType : values()) {
			if (gcEvent.getPhase().contains(subType.label)) {
				return subType;
			}
		}
		return null;
	}
}
