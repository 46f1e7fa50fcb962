package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.OverAllocatedMemoryStats;

import javax.servlet.http.HttpServletRequest;

/**
 * The heap is over-allocated when its peak use stays under half the allocated heap; a leaking
 * heap never is. Returns null when it is not.
 */
public class OverAllocatedMemoryDetector extends BaseDiamondGCAnalyzer {

	private static final int MAX_PEAK_PERCENTAGE = 50;

	private GCAnalysisResult result;

	@Override
	public OverAllocatedMemoryStats doAnalyze(GCLog gcLog, HttpServletRequest request) {
		JVMHeapStats heapStats = result.getJVMHeapStats();
		long allocated = heapStats.getAllocatedHeapSize();
		if (result.isMemoryLeak() || allocated == 0 || heapStats.getPeakHeapSize() * 100 >= MAX_PEAK_PERCENTAGE * allocated) {
			return null;
		}
		return new OverAllocatedMemoryStats(allocated, heapStats.getPeakHeapSize());
	}

	public void setResult(GCAnalysisResult result) {
		this.result = result;
	}
}
