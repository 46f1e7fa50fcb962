package com.renvalor.diamondgc.entity;

/**
 * One pause or concurrent phase of a GC log. Times are in ms, the time stamp being when the log
 * line was written, i.e. when the event ended; CPU times are in seconds, -1 when not logged.
 */
public class GCEvent {

	private final long timeStamp;
	private final String phase;
	private final GCEventType gcEventType;
	private final String gcCause;
	private final EventHeapSize overallSize;
	private final float duration;
	private EventHeapSize metaSpaceSize;
	private float userTime = -1;
	private float sysTime = -1;
	private float realTime = -1;

	public GCEvent(long timeStamp, String phase, GCEventType gcEventType, String gcCause, EventHeapSize overallSize, float duration) {
		this.timeStamp = timeStamp;
		this.phase = phase;
		this.gcEventType = gcEventType;
		this.gcCause = gcCause;
		this.overallSize = overallSize;
		this.duration = duration;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * The event's name without its cause, e.g. "Pause Young (Normal)" or "Concurrent Cycle".
	 */
	public String getPhase() {
		return phase;
	}

	public GCEventType getGcEventType() {
		return gcEventType;
	}

	public boolean isConcurrent() {
		return gcEventType == GCEventType.CONCURRENT;
	}

	public String getFirstGCCauseType() {
		return gcCause;
	}

	public EventHeapSize getOverallSize() {
		return overallSize;
	}

	public float getDuration() {
		return duration;
	}

	public EventHeapSize getMetaSpaceSize() {
		return metaSpaceSize;
	}

	public void setMetaSpaceSize(EventHeapSize metaSpaceSize) {
		this.metaSpaceSize = metaSpaceSize;
	}

	public void setCpuTimes(float userTime, float sysTime, float realTime) {
		this.userTime = userTime;
		this.sysTime = sysTime;
		this.realTime = realTime;
	}

	public float getUserTime() {
		return userTime;
	}

	public float getSysTime() {
		return sysTime;
	}

	public float getRealTime() {
		return realTime;
	}
}
