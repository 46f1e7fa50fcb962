/*
 * Holds one set of alert limits: CPU, memory, disk, response time, GC pause and throughput, and
 * thread counts. Each limit is a float that starts at a marker, so a caller can tell a limit left
 * unset from one that was given. ThresholdSettings keeps one set as its global setting and one per
 * app, and getAppSettings returns an app's own set or null.
 */
package com.renvalor.entity.threshold;

import java.util.Map;

/**
 * One set of thresholds. A value left at Float.MIN_VALUE is not set: Threshold then gives its
 * default.
 */
public class ThresholdValues {

	/**
	 * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not the most negative one, so
	 * 0 and negative limits count as set. Only an exact equality test against the marker detects
	 * an unset value.
	 */
	private float cpuPercentage = Float.MIN_VALUE;
	private float memoryPercentage = Float.MIN_VALUE;
	private float systemCpuPercentage = Float.MIN_VALUE;
	private float systemMemoryPercentage = Float.MIN_VALUE;
	private float overallResponseTime = Float.MIN_VALUE;
	private float diskPercentage = Float.MIN_VALUE;
	private float threadConsistentCpuPercentage = Float.MIN_VALUE;
	private float gcMaxPauseTime = Float.MIN_VALUE;
	private float gcThroughputPercentage = Float.MIN_VALUE;
	private float socketReadThreadsSize = Float.MIN_VALUE;
	private float blockedThreadsSize = Float.MIN_VALUE;
	/** The response time allowed to each transaction, by its name. */
	private Map<String, Float> transactionResponseTime;
	/**
	 * Starts false, unlike the float limits, which start at the marker.
	 */
	private boolean deviceGenericError;

	public float getCpuPercentage() {
		return cpuPercentage;
	}

	public void setCpuPercentage(float cpuPercentage) {
		this.cpuPercentage = cpuPercentage;
	}

	public float getMemoryPercentage() {
		return memoryPercentage;
	}

	public void setMemoryPercentage(float memoryPercentage) {
		this.memoryPercentage = memoryPercentage;
	}

	public float getSystemCpuPercentage() {
		return systemCpuPercentage;
	}

	public void setSystemCpuPercentage(float systemCpuPercentage) {
		this.systemCpuPercentage = systemCpuPercentage;
	}

	public float getSystemMemoryPercentage() {
		return systemMemoryPercentage;
	}

	public void setSystemMemoryPercentage(float systemMemoryPercentage) {
		this.systemMemoryPercentage = systemMemoryPercentage;
	}

	public float getOverallResponseTime() {
		return overallResponseTime;
	}

	public float getDiskPercentage() {
		return diskPercentage;
	}

	public void setDiskPercentage(float diskPercentage) {
		this.diskPercentage = diskPercentage;
	}

	public float getThreadConsistentCpuPercentage() {
		return threadConsistentCpuPercentage;
	}

	public void setThreadConsistentCpuPercentage(float threadConsistentCpuPercentage) {
		this.threadConsistentCpuPercentage = threadConsistentCpuPercentage;
	}

	public float getGcMaxPauseTime() {
		return gcMaxPauseTime;
	}

	public void setGcMaxPauseTime(float gcMaxPauseTime) {
		this.gcMaxPauseTime = gcMaxPauseTime;
	}

	public float getGcThroughputPercentage() {
		return gcThroughputPercentage;
	}

	public void setGcThroughputPercentage(float gcThroughputPercentage) {
		this.gcThroughputPercentage = gcThroughputPercentage;
	}

	public float getSocketReadThreadsSize() {
		return socketReadThreadsSize;
	}

	public void setSocketReadThreadsSize(float socketReadThreadsSize) {
		this.socketReadThreadsSize = socketReadThreadsSize;
	}

	public float getBlockedThreadsSize() {
		return blockedThreadsSize;
	}

	/**
	 * Null until the map is assigned, so a lookup must allow both for a missing map and for a
	 * transaction name that is not in it.
	 */
	public Map<String, Float> getTransactionResponseTime() {
		return transactionResponseTime;
	}

	public boolean isDeviceGenericError() {
		return deviceGenericError;
	}
}
