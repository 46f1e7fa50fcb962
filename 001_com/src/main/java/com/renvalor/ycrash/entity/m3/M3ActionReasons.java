package com.renvalor.ycrash.entity.m3;

/**
 * Each constant carries a display label. contains matches tag text against these labels, so
 * changing a label changes what it recognises.
 */
public enum M3ActionReasons {

    GC("GC Problems"),
    LONG_GC_PAUSE("Long GC Pause"),
    POOR_GC_THROUGHPUT("Poor GC Throughput"),
    MEMORY_LEAK("Memory Leak"),
    CONSECUTIVE_FULL_GC("Consecutive Full GC"),
    ALLOCATION_STALL("Allocation Stall"),
    THREAD_DUMP("Thread Problems"),
    STUCK_THREADS("Threads Stuck"),
    BLOCKED_THREADS("BLOCKED Threads"),
    RECRUSIVE_THREADS("Recrusive Threads"),
    WAITING_THREADS("Waiting Threads"),
    THREADS_LOOPING("Threads Looping"),
    THREADS_PAUSED("Threads Paused"),
    DEAD_LOCK("Deadlock"),
    SEVERAL_GC_THREADS("Several GC Threads"),
    LENGTHY_THREADS("Lengthy Threads"),
    JVM_THREAD_STUCK("JVM Thread Stuck"),
    EXCEPTION_IN_THREADS("Exception in Threads"),
    CPU_UTILIZATION("CPU Spike"),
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

    M3ActionReasons(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    /**
     * The label lives on the shared constant, so this changes getReason and contains for every
     * caller in the process.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Maps a problem text to a reason by substring. The first phrase found wins, and no match or a
     * null text gives TOP.
     */
    public static M3ActionReasons getActionReason(String problemDescription) {
        try {

            if (problemDescription.contains("CPU usage is greater than ")) {
                return M3ActionReasons.CPU_UTILIZATION;
            }
            if (problemDescription.contains("Memory usage is greater than ")) {
                return M3ActionReasons.MEMORY_UTILIZATION;
            }
            // Most phrases end in a period and a space, so a text that ends right after "high."
            // with no space falls through to TOP.
            if (problemDescription.contains("System(sys) time is very high. ")) {
                return M3ActionReasons.SYSTEM_TIME;
            }
            if (problemDescription.contains("Waiting(wa) time is very high. ")) {
                return M3ActionReasons.WAITING_TIME;
            }
            if (problemDescription.contains("Stolen (st) CPU time is very high. ")) {
                return M3ActionReasons.STOLEN_CPU_TIME;
            }
            if (problemDescription.contains("Software Interrupts(si) time is very high. ")) {
                return M3ActionReasons.SOFTWARE_INTERRUPT;
            }
            if (problemDescription.contains("Hardware Interrupts(hi) time is very high. ")) {
                return M3ActionReasons.HARDWARE_INTERRUPT;
            }
            if (problemDescription.contains("Nice(ni) value is very high. ")) {
                return M3ActionReasons.NICE;
            }
            if (problemDescription.contains("System(sys) time is greater than User(us) time. ")) {
                return M3ActionReasons.SYS_GREATERTHAN_USER_TIME;
            }
            // If a text holds both the 10% and the 5% phrase, this check runs first and
            // MEMORY_WARNING wins.
            if (problemDescription.contains("Free memory is less than 10% of total memory. ")) {
                return M3ActionReasons.MEMORY_WARNING;
            }
            if (problemDescription.contains("Free memory is less than 5% of total memory. ")) {
                return M3ActionReasons.MEMORY_DANGER;
            }
            if (problemDescription.contains("Used swap memory is more than 10% of total memory. ")) {
                return M3ActionReasons.SWAP_MEMORY;
            }
        } catch (Exception e) {
        }

        return M3ActionReasons.TOP;
    }

    /**
     * True if any label appears inside tags, e.g. "... Deadlock ..." matches DEAD_LOCK. A null
     * tags gives false.
     */
    public static boolean contains(String tags) {
        try {
            for (M3ActionReasons reason : M3ActionReasons.values()) {
                if (tags.contains(reason.getReason())) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
        }
        return Boolean.FALSE;
    }
}
