package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One GC log as the parser read it: its events in log order, the collector that its "Using ..."
 * line names, and the time (ms) of its first line, which the time filter may move later.
 */
public class GCLog {

	private List<GCEvent> gcEvents = new ArrayList<GCEvent>();
	private String collector = "";
	private boolean multiLine;
	private long startTime;

	public List<GCEvent> getGcEvents() {
		return gcEvents;
	}

	public void setGcEvents(List<GCEvent> gcEvents) {
		this.gcEvents = gcEvents;
	}

	public void setCollector(String collector) {
		this.collector = collector;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * True for a log written with detail tags (-Xlog:gc*), where each GC spans several lines.
	 */
	public boolean isJava9MultiLineGCLog() {
		return multiLine;
	}

	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}

	public boolean isG1GCLog() {
		return "G1".equals(collector);
	}

	public boolean isCMSGCLog() {
		return collector.startsWith("Concurrent Mark Sweep");
	}

	public boolean isShenandoahGCLog() {
		return collector.startsWith("Shenandoah");
	}

	public boolean isZGCLog() {
		return collector.contains("Z Garbage");
	}

	/**
	 * Always null: jstat output is not read, the parser reads only unified GC logs.
	 */
	public Object getJstatMetrics() {
		return null;
	}
}
