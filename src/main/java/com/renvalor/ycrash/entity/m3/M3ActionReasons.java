/*
 * Lists the problem categories behind a recommended action, each with a display reason string.
 * getActionReason picks a resource category by finding fixed phrases in a problem description, and
 * contains reports whether a tag string mentions any category's reason text.
 */
package com.renvalor.ycrash.entity.m3;

public enum M3ActionReasons {

	GC("GC Problems"),

	LONG_GC_PAUSE("Long GC Pause"),
	POOR_GC_THROUGHPUT("Poor GC Throughput"),
	MEMORY_LEAK("Memory Leak"),
	CONSECUTIVE_FULL_GC("Consecutive Full GC"),
	ALLOCATION_STALL("Allocation Stall"),

	THREAD_DUMP("Thread Problems"),

	

	STUCK_THREADS("Unresponsive Threads"),
	BACKEND_SLOWDOWN("Backend Slowdown"),
	BLOCKED_THREADS("Resource Blocking"),


	RECRUSIVE_THREADS("Recursive Threads"),
	WAITING_THREADS("Waiting Threads"),
	THREADS_LOOPING("Looping Threads"),
	THREADS_PAUSED("Paused Threads"),
	IDLE_THREADS("Idle Threads"),
	DEAD_LOCK("Deadlock"),
	SEVERAL_GC_THREADS("Several GC Threads"),

	LENGTHY_THREADS("Threads with Deep Call Stacks"),

	JVM_THREAD_STUCK("JVM Threads Stuck"),

	EXCEPTION_IN_THREADS("Threads Encountering Exceptions"),
	
	
	CPU_UTILIZATION("High CPU Consumption"),	
	Log_ERROR("Log Error"),


	MEMORY_UTILIZATION("High Memory Consumption"),

	SYSTEM_TIME("System time is very high"),
	WAITING_TIME("Waiting time is very high"),
	STOLEN_CPU_TIME("Stolen CPU time is high"),
	SOFTWARE_INTERRUPT("Software Interrupt is high"),
	HARDWARE_INTERRUPT("Hardware Interrupt is high"),
	NICE("Nice value is high"),
	SYS_GREATERTHAN_USER_TIME("System time is > user time"),
	MEMORY_WARNING("Free memory is less than 10%"),
	MEMORY_DANGER("Free memory is less than 5%"),
	SWAP_MEMORY("Used SWAP more than 10%"),
	TOP("Top unknown reason");

	private String reason;
	private M3ActionReasons(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * The reason lives on a shared enum constant, so changing it affects every caller in the JVM,
	 * including the matching in contains.
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}


	/**
	 * Phrases are tested in order and the first hit wins, so a description holding both the 10%
	 * and the 5% free-memory phrases returns MEMORY_WARNING. Anything unmatched, or any exception
	 * such as a null description, returns TOP.
	 */
	public static M3ActionReasons getActionReason(String problemDescription) {
		try {
			if(problemDescription.contains("CPU usage is greater than ")) {
				return CPU_UTILIZATION;
			}
			if(problemDescription.contains("Memory usage is greater than ")) {
				return MEMORY_UTILIZATION;
			}
			if(problemDescription.contains("System(sys) time is very high. ")) {
				return SYSTEM_TIME;
			}
			if(problemDescription.contains("Waiting(wa) time is very high. ")) {
				return WAITING_TIME;
			}
			if(problemDescription.contains("Stolen (st) CPU time is very high. ")) {
				return STOLEN_CPU_TIME;
			}
			if(problemDescription.contains("Software Interrupts(si) time is very high. ")) {
				return SOFTWARE_INTERRUPT;
			}
			if(problemDescription.contains("Hardware Interrupts(hi) time is very high. ")) {
				return HARDWARE_INTERRUPT;
			}
			if(problemDescription.contains("Nice(ni) value is very high. ")) {
				return NICE;
			}
			if(problemDescription.contains("System(sys) time is greater than User(us) time. ")) {
				return SYS_GREATERTHAN_USER_TIME;
			}
			if(problemDescription.contains("Free memory is less than 10% of total memory. ")) {
				return MEMORY_WARNING;
			}
			if(problemDescription.contains("Free memory is less than 5% of total memory. ")) {
				return MEMORY_DANGER;
			}
			if(problemDescription.contains("Used swap memory is more than 10% of total memory. ")) {
				return SWAP_MEMORY;
			}
			return TOP;
		}catch(Exception e) {
			return TOP;
		}
	}

	/**
	 * Substring test against each reason text: tags "Deadlock,Web Upload" returns true through
	 * DEAD_LOCK. A null tags value throws inside the try and returns false.
	 */
	public static boolean contains(String tags) {
		try {
			for (M3ActionReasons actionReason : M3ActionReasons.values()) {
				if (tags.contains(actionReason.getReason())) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		} catch (Exception e) {
			return false;
		}
	}
}
