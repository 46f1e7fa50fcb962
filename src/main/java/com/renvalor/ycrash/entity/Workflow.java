package com.renvalor.ycrash.entity;

/**
 * The kinds of work whose files StoreMan keeps per device and time, each in a folder of its own.
 */
public enum Workflow {
	/** The root cause analysis of an incident. */
	RCA("yc");

	private final String folderName;

	Workflow(String folderName) {
		this.folderName = folderName;
	}

	public String folderName() {
		return folderName;
	}
}
