package com.renvalor.fastthread.entity;

/**
 * The garbage collector threads of HotSpot, told apart by the start of their names.
 */
public enum GCThreadType {
	WORKER("GC Thread#", "GC task thread#", "ParGC Thread#", "Gang worker#"),
	G1("G1 "),
	CMS("Concurrent Mark-Sweep GC Thread", "CMS "),
	SHENANDOAH("Shenandoah"),
	ZGC("ZWorker", "ZDriver", "ZDirector", "ZStat", "ZUnmapper");

	private final String[] namePrefixes;

	GCThreadType(String... namePrefixes) {
		this.namePrefixes = namePrefixes;
	}

	/**
	 * The type of a GC thread's name; null for any other thread.
	 */
	public static GCThreadType parseGCThreadType(String threadName) {
		for (GCThreadType type : values()) {
			for (String prefix : type.namePrefixes) {
				if (threadName != null && threadName.startsWith(prefix)) {
					return type;
				}
			}
		}
		return null;
	}
}
