package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One thread of a dump.
 */
public class FThread {

	private final String name;
	private final String id;
	private long nid = -1;
	private Thread.State state;
	private final StackTrace stackTrace = new StackTrace();
	private final List<Lock> heldLocks = new ArrayList<>();
	private Lock blockedOnLock;
	private boolean forcedFormatted;
	private Float avgCPU;

	/**
	 * @param id the thread's identity inside its dump (the tid address of a text dump, the thread
	 *           id of a JSON one)
	 */
	public FThread(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name, or "#id" for an unnamed thread (virtual threads have none).
	 */
	public String getSmartName() {
		return StringUtil.isValid(name) ? name : "#" + id;
	}

	public String uniqueId() {
		return id;
	}

	/**
	 * The operating system's id of the thread (top's PID column), -1 when the dump has none.
	 */
	public long getNid() {
		return nid;
	}

	public void setNid(long nid) {
		this.nid = nid;
	}

	public Thread.State getState() {
		return state;
	}

	public void setState(Thread.State state) {
		this.state = state;
	}

	public StackTrace getStackTrace() {
		return stackTrace;
	}

	public List<Lock> getHeldLocks() {
		return heldLocks;
	}

	/**
	 * The lock that the thread waits to enter or parks for; null when it waits for none.
	 */
	public Lock getBlockedOnLock() {
		return blockedOnLock;
	}

	public void setBlockedOnLock(Lock blockedOnLock) {
		this.blockedOnLock = blockedOnLock;
	}

	/**
	 * True when the frames are bare StackTraceElement texts ("pkg.Class.method(File.java:1)",
	 * maybe with a "module/" prefix) rather than jstack's "at ..." lines.
	 */
	public boolean isForcedFormatted() {
		return forcedFormatted;
	}

	public void setForcedFormatted(boolean forcedFormatted) {
		this.forcedFormatted = forcedFormatted;
	}

	/**
	 * The thread's CPU share in percent, averaged over the top snapshots; null without top data.
	 */
	public Float getAvgCPU() {
		return avgCPU;
	}

	public void setAvgCPU(Float avgCPU) {
		this.avgCPU = avgCPU;
	}

	/**
	 * The method of the top frame, e.g. "java.lang.Thread.sleep"; null for a thread without frames.
	 */
	public String getCurrentMethodName() {
		List<String> lines = stackTrace.getStackLines();
		return lines.isEmpty() ? null : ThreadUtil.getMethodName(lines.get(0), forcedFormatted);
	}

	public String getUICurrentMethodName() {
		return ThreadUtil.getUIMethodName(getCurrentMethodName());
	}
}
