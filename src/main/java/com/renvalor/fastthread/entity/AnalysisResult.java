package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

/**
 * The analysis of one thread dump: who holds which lock, the deadlocks, the threads throwing
 * exceptions, and each thread's CPU share from the top snapshots of the same file.
 */
public class AnalysisResult {

	private final ThreadDump threadDump;
	private final Map<String, FThread> lockOwners = new HashMap<>();
	private final Map<FThread, ExceptionCode> exceptionThreads = new LinkedHashMap<>();
	private final List<List<FThread>> deadLocks = new ArrayList<>();
	private final List<List<FThread>> circularDeadLocks = new ArrayList<>();

	/**
	 * @param topDatas the file's top snapshots, or null
	 */
	public AnalysisResult(ThreadDump threadDump, List<TopData> topDatas) {
		this.threadDump = threadDump;
		for (FThread thread : threadDump.getThreads()) {
			thread.getHeldLocks().forEach(lock -> lockOwners.put(lock.getId(), thread));
			ExceptionCode code = ExceptionCode.of(thread);
			if (code != null) {
				exceptionThreads.put(thread, code);
			}
			if (topDatas != null) {
				thread.setAvgCPU(averageCPU(thread.getNid(), topDatas));
			}
		}
		findDeadLocks();
	}

	private static Float averageCPU(long nid, List<TopData> topDatas) {
		OptionalDouble average = topDatas.stream().map(top -> top.getCPU(nid)).filter(cpu -> cpu != null)
				.mapToDouble(Float::doubleValue).average();
		return average.isPresent() ? (float) average.getAsDouble() : null;
	}

	/**
	 * Every thread follows at most one "waits for the holder of" edge, so each walk ends at a free
	 * thread, at a thread an earlier walk saw, or on a cycle of its own: a deadlock.
	 */
	private void findDeadLocks() {
		Map<FThread, Integer> walkOf = new HashMap<>();
		List<FThread> threads = threadDump.getThreads();
		for (int walk = 0; walk < threads.size(); walk++) {
			List<FThread> path = new ArrayList<>();
			FThread thread = threads.get(walk);
			while (thread != null && !walkOf.containsKey(thread)) {
				walkOf.put(thread, walk);
				path.add(thread);
				thread = getBlockingThread(thread);
			}
			if (thread != null && walkOf.get(thread) == walk) {
				List<FThread> cycle = new ArrayList<>(path.subList(path.indexOf(thread), path.size()));
				(cycle.size() > 2 ? circularDeadLocks : deadLocks).add(cycle);
			}
		}
	}

	public ThreadDump getThreadDump() {
		return threadDump;
	}

	/**
	 * The thread holding the lock that the given thread waits for; null when there is none.
	 */
	public FThread getBlockingThread(FThread thread) {
		Lock lock = thread.getBlockedOnLock();
		return lock == null ? null : lockOwners.get(lock.getId());
	}

	public Map<FThread, ExceptionCode> getExceptionThreads() {
		return exceptionThreads;
	}

	/**
	 * Deadlocks of two threads, each listed in wait order.
	 */
	public List<List<FThread>> getDeadLocks() {
		return deadLocks;
	}

	/**
	 * Deadlocks of three threads or more.
	 */
	public List<List<FThread>> getCircularDeadLocks() {
		return circularDeadLocks;
	}
}
