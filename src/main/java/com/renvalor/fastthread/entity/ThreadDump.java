package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.JVMHeapStats;

import java.util.ArrayList;
import java.util.List;

/**
 * One thread dump: its threads in the order printed, and the heap summary printed with it.
 */
public class ThreadDump {

	private final List<FThread> threads = new ArrayList<>();
	private String commonPrefix;
	private JVMHeapStats heapStats;
	private String fileName;

	public List<FThread> getThreads() {
		return threads;
	}

	public void addThread(FThread thread) {
		threads.add(thread);
	}

	public boolean hasAnyContent() {
		return !threads.isEmpty() || heapStats != null;
	}

	/**
	 * The token that every line of the file starts with (e.g. a log prefix), "" when none.
	 */
	public String getCommonPrefix() {
		return commonPrefix;
	}

	public void setCommonPrefix(String commonPrefix) {
		this.commonPrefix = commonPrefix;
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
