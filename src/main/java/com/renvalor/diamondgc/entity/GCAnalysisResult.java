/*
 * Collects what the analyzers find in one GC log: setters store each figure or flag, and later
 * analyzers and the report read them back. Boolean flags stay null until set, and the two is...
 * methods read null as false. Order matters, because OverAllocatedMemoryDetector reads the heap
 * stats and the leak flag from this object, so both must be set before it runs.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.solution.DiamondSolutionProvider;
import com.renvalor.framework.BusinessOppurtunity;

import java.util.ArrayList;
import java.util.List;

/**
 * What the analysis of one GC log found: its figures, its problems and the advice for them.
 */
public class GCAnalysisResult {

	private GCLog gcLog;
	private String originalFileName;
	private JVMHeapStats jvmHeapStats;
	private ConsecutiveFullGCStats consecutiveFullGCStats;
	private Boolean isFrequentFullGC;
	private List<DiamondSolutionProvider.Solution> frequentFullGCSolution;
	private Boolean isMemoryLeak;
	private Boolean isMetaSpaceMemoryLeak;
	/**
	 * Null unless set; OverAllocatedMemoryDetector returns null rather than stats when the heap is
	 * not over-allocated.
	 */
	private OverAllocatedMemoryStats overAllocatedMemoryStats;
	private Boolean realTimeHigherThanUserAndSystem;
	private Boolean sysTimeHigherThanUser;
	private List<GCCauseStats> gcCauseStats;
	/**
	 * Final and created empty, so it is never null; the two add methods only append, keeping call
	 * order and duplicates.
	 */
	private final List<BusinessOppurtunity> recommendations = new ArrayList<BusinessOppurtunity>();

	public GCLog getGcLog() {
		return gcLog;
	}

	public void setGcLog(GCLog gcLog) {
		this.gcLog = gcLog;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public JVMHeapStats getJVMHeapStats() {
		return jvmHeapStats;
	}

	public void setJVMHeapStats(JVMHeapStats jvmHeapStats) {
		this.jvmHeapStats = jvmHeapStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}

	public void setIsFrequentFullGC(Boolean isFrequentFullGC) {
		this.isFrequentFullGC = isFrequentFullGC;
	}

	public void setFrequentFullGCSolution(List<DiamondSolutionProvider.Solution> frequentFullGCSolution) {
		this.frequentFullGCSolution = frequentFullGCSolution;
	}

	/**
	 * Null reads as false: if this runs before setIsMemoryLeak, OverAllocatedMemoryDetector can
	 * report a leaking heap as over-allocated.
	 */
	public boolean isMemoryLeak() {
		return Boolean.TRUE.equals(isMemoryLeak);
	}

	public void setIsMemoryLeak(Boolean isMemoryLeak) {
		this.isMemoryLeak = isMemoryLeak;
	}

	public boolean isMetaSpaceMemoryLeak() {
		return Boolean.TRUE.equals(isMetaSpaceMemoryLeak);
	}

	public void setIsMetaSpaceMemoryLeak(Boolean isMetaSpaceMemoryLeak) {
		this.isMetaSpaceMemoryLeak = isMetaSpaceMemoryLeak;
	}

	public OverAllocatedMemoryStats getOverAllocatedMemoryStats() {
		return overAllocatedMemoryStats;
	}

	public void setOverAllocatedMemoryStats(OverAllocatedMemoryStats overAllocatedMemoryStats) {
		this.overAllocatedMemoryStats = overAllocatedMemoryStats;
	}

	public void setRealTimeHigherThanUserAndSystem(Boolean realTimeHigherThanUserAndSystem) {
		this.realTimeHigherThanUserAndSystem = realTimeHigherThanUserAndSystem;
	}

	public void setSysTimeHigherThanUser(Boolean sysTimeHigherThanUser) {
		this.sysTimeHigherThanUser = sysTimeHigherThanUser;
	}

	public List<GCCauseStats> getGcCauseStats() {
		return gcCauseStats;
	}

	public void setGcCauseStats(List<GCCauseStats> gcCauseStats) {
		this.gcCauseStats = gcCauseStats;
	}

	/**
	 * The live list, not a copy: changes by the caller show in this result.
	 */
	public List<BusinessOppurtunity> getRecommendations() {
		return recommendations;
	}

	/**
	 * Appends after any earlier entries, e.g. two cause entries then one heap entry gives three,
	 * the causes first.
	 */
	public void addGCCauseRecommendations(List<BusinessOppurtunity> gcCauseRecommendations) {
		recommendations.addAll(gcCauseRecommendations);
	}

	public void addJVMHeapSizeRecommendations(List<BusinessOppurtunity> jvmHeapSizeRecommendations) {
		recommendations.addAll(jvmHeapSizeRecommendations);
	}
}
