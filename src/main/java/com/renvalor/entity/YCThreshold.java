/*
 * Holds one set of alert limits keyed by an organisation id and application name, plus a
 * genericError flag, as a plain mutable bean with no logic of its own. Every limit is kept as a
 * String, so parsing, units and validation happen wherever the values are read. Callers either
 * build it empty and fill it through setters, or use one of two positional constructors that
 * differ only in whether socketThreadsSize is supplied. blockedThreadsSize can be set only through
 * its setter.
 */
package com.renvalor.entity;

public class YCThreshold {
    private int orgId;
    private String appName;
    /**
     * Each limit field accepts any String, including null or empty, because nothing in this class
     * checks the value.
     */
    private String gcPauseTimeLimit;
    private String gcThroughputLimit;
    private String cpuPercentageLimit;
    private String memoryPercentageLimit;
    private String diskPercentageLimit;
    private String threadCpuPercentage;
    private String socketThreadsSize;
    private String blockedThreadsSize;
    private String systemCpuPercentage;
    private String systemMemoryPercentage;

    public String getSystemCpuPercentage() {
        return systemCpuPercentage;
    }

    public void setSystemCpuPercentage(String systemCpuPercentage) {
        this.systemCpuPercentage = systemCpuPercentage;
    }

    public String getSystemMemoryPercentage() {
        return systemMemoryPercentage;
    }

    public void setSystemMemoryPercentage(String systemMemoryPercentage) {
        this.systemMemoryPercentage = systemMemoryPercentage;
    }

    /**
     * Returns null unless setBlockedThreadsSize was called, since neither constructor assigns this
     * field.
     */
    public String getBlockedThreadsSize() {
        return blockedThreadsSize;
    }

    public void setBlockedThreadsSize(String blockedThreadsSize) {
        this.blockedThreadsSize = blockedThreadsSize;
    }

    /**
     * Defaults to false; only the two full constructors and setGenericError change it.
     */
    private boolean genericError;

    /**
     * Leaves orgId at 0, genericError false and every String field null, so a caller reading
     * limits must handle null until the setters run.
     */
    public YCThreshold() {
    }

    /**
     * Takes eleven arguments, all but the first and last of them Strings, so a swapped pair still
     * compiles. For example, passing systemCpuPercentage before threadCpuPercentage silently
     * stores each value in the other's field. socketThreadsSize and blockedThreadsSize stay null.
     */
    public YCThreshold(int orgId, String appName, String gcPauseTimeLimit, String gcThroughputLimit,
                       String cpuPercentageLimit, String memoryPercentageLimit, String diskPercentageLimit,
                       String threadCpuPercentage, String systemCpuPercentage, String systemMemoryPercentage, boolean genericError) {
        this.orgId = orgId;
        this.appName = appName;
        this.gcPauseTimeLimit = gcPauseTimeLimit;
        this.gcThroughputLimit = gcThroughputLimit;
        this.cpuPercentageLimit = cpuPercentageLimit;
        this.memoryPercentageLimit = memoryPercentageLimit;
        this.diskPercentageLimit = diskPercentageLimit;
        this.threadCpuPercentage = threadCpuPercentage;
        this.systemCpuPercentage = systemCpuPercentage;
        this.systemMemoryPercentage = systemMemoryPercentage;
        this.genericError = genericError;
    }

    /**
     * Same as the eleven-argument form but with socketThreadsSize inserted after
     * threadCpuPercentage. A call with eleven arguments never binds here, and blockedThreadsSize
     * stays null either way.
     */
    public YCThreshold(int orgId, String appName, String gcPauseTimeLimit, String gcThroughputLimit,
                       String cpuPercentageLimit, String memoryPercentageLimit, String diskPercentageLimit,
                       String threadCpuPercentage, String socketThreadsSize, String systemCpuPercentage, String systemMemoryPercentage, boolean genericError) {
        this.orgId = orgId;
        this.appName = appName;
        this.gcPauseTimeLimit = gcPauseTimeLimit;
        this.gcThroughputLimit = gcThroughputLimit;
        this.cpuPercentageLimit = cpuPercentageLimit;
        this.memoryPercentageLimit = memoryPercentageLimit;
        this.diskPercentageLimit = diskPercentageLimit;
        this.threadCpuPercentage = threadCpuPercentage;
        this.genericError = genericError;
        this.socketThreadsSize = socketThreadsSize;
        this.systemCpuPercentage = systemCpuPercentage;
        this.systemMemoryPercentage = systemMemoryPercentage;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getGcPauseTimeLimit() {
        return gcPauseTimeLimit;
    }

    public void setGcPauseTimeLimit(String gcPauseTimeLimit) {
        this.gcPauseTimeLimit = gcPauseTimeLimit;
    }

    public String getGcThroughputLimit() {
        return gcThroughputLimit;
    }

    public void setGcThroughputLimit(String gcThroughputLimit) {
        this.gcThroughputLimit = gcThroughputLimit;
    }

    public String getCpuPercentageLimit() {
        return cpuPercentageLimit;
    }

    public void setCpuPercentageLimit(String cpuPercentageLimit) {
        this.cpuPercentageLimit = cpuPercentageLimit;
    }

    public String getMemoryPercentageLimit() {
        return memoryPercentageLimit;
    }

    public void setMemoryPercentageLimit(String memoryPercentageLimit) {
        this.memoryPercentageLimit = memoryPercentageLimit;
    }

    public String getDiskPercentageLimit() {
        return diskPercentageLimit;
    }

    public void setDiskPercentageLimit(String diskPercentageLimit) {
        this.diskPercentageLimit = diskPercentageLimit;
    }

    /**
     * Reports only the stored flag; it is not derived from any limit value.
     */
    public boolean isGenericError() {
        return genericError;
    }

    public void setGenericError(boolean genericError) {
        this.genericError = genericError;
    }

    public String getThreadCpuPercentage() {
        return threadCpuPercentage;
    }

    public void setThreadCpuPercentage(String threadCpuPercentage) {
        this.threadCpuPercentage = threadCpuPercentage;
    }

    /**
     * Returns null unless the twelve-argument constructor or setSocketThreadsSize supplied a
     * value.
     */
    public String getSocketThreadsSize() {
        return socketThreadsSize;
    }

    public void setSocketThreadsSize(String socketThreadsSize) {
        this.socketThreadsSize = socketThreadsSize;
    }

}
