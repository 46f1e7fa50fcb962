package com.renvalor.ycrash.entity.top;

import java.util.HashMap;
import java.util.Map;

/**
 * One snapshot of top's output: the CPU share of each process or thread listed.
 */
public class TopData {

	private final Map<Long, Float> cpuByPid = new HashMap<>();

	public void addCPU(long pid, float cpu) {
		cpuByPid.put(pid, cpu);
	}

	/**
	 * The %CPU of the given PID (with "top -H", a thread id); null when it is not listed.
	 */
	public Float getCPU(long pid) {
		return cpuByPid.get(pid);
	}
}
