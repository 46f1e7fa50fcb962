package com.renvalor.diamondgc.entity;

/**
 * The problems a GC log analysis reports, by the text a report lists them with. Priority 0 is the
 * most serious; -1 marks problems that do not call for a follow-up mail.
 */
public enum GCProblemType {
	MEMORY_LEAK("Memory Leak", 0),
	METASPACE_MEMORY_LEAK("Metaspace Memory Leak", 1),
	CONS_FULL_GC("Back to Back Full GCs", 2),
	LONG_PAUSE("Long GC Pauses", 3),
	THROUGHPUT_SUFFERING("Poor GC Throughput", 4),
	ALLOCATION_STALL("Allocation Stall", 5),
	EVACUATION_FAILURE("Evacuation Failure", 6),
	SAFE_POINT_FAILURE("Safepoint Threshold Exceeded", 7),
	APP_WAITING_RESOURCES("App Waiting for Resources", -1),
	SYS_MORE_USER_TIME("Sys Time More Than User Time", -1),
	OVER_ALLOCATED_MEMORY("Over Allocated Memory", -1);

	private final String displayText;
	private final int priority;

	GCProblemType(String displayText, int priority) {
		this.displayText = displayText;
		this.priority = priority;
	}

	public String getDisplayText() {
		return displayText;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * The problem listed with this text (any case), or null.
	 */
	public static GCProblemType fromDisplayText(String text) {
		for (GCProblemType problemType : values()) {
			if (problemType.displayText.equalsIgnoreCase(text)) {
				return problemType;
			}
		}
		return null;
	}
}
