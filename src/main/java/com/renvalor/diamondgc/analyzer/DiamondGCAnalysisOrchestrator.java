/*
 * Runs a parsed GC log through a fixed sequence of analyzers and gathers their outputs into one
 * GCAnalysisResult. It returns null when the log has no events. The log is first narrowed by the
 * time filter, and every later step sees only that filtered log. Heap stats are computed early
 * because later steps read and add to the JVMHeapStats stored on the result. Consecutive full GC
 * stats feed both the frequent-full-GC decision and the two memory leak analyzers.
 * Collector-specific computers, picked by the log's collector flags, fill phase, pause and
 * concurrent stats before the long-pause, GC-cause, JVM-settings and duration summary steps that
 * read them.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCSubTypeStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.OverAllocatedMemoryStats;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.filter.TimeFilter;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider;
import com.renvalor.diamondgc.solution.FrequentFullGCSolutionProvider;
import com.renvalor.entity.GCThreshold;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no fields; each call builds fresh analyzer instances, so nothing carries over between
 * calls.
 */
public class DiamondGCAnalysisOrchestrator {

	/**
	 * threshold reaches only the long-pause analyzer, tfInput only the time filter and
	 * originalFileName only the result, while request is handed to every analyzer.
	 */
	public GCAnalysisResult orchestrate(GCLog gcLog, String originalFileName
			, GCThreshold threshold  , TimeFilterInput tfInput, HttpServletRequest request) {

		// A null log, a null event list or an empty event list ends the analysis with null, not an
		// empty result, so callers must check for null.
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0)
		{
			return null;
		}
		
		// The reassigned log replaces the caller's log for every later step and is the one stored
		// on the result.
		gcLog = TimeFilter.filter(gcLog  , tfInput);
		
		GCAnalysisResult result = new GCAnalysisResult();
		
		result.setGcLog(gcLog);
		result.setOriginalFileName(originalFileName);

		HeapStatsComputer computer = new HeapStatsComputer();
		// Must run before anything below reads result.getJVMHeapStats(); later steps put their
		// cpu, phase, pause, Android and long-pause stats into this same object.
		result.setJVMHeapStats((JVMHeapStats) computer.analyze(gcLog  , request));

		ConsecutiveFullGCAnalyzer repeatedFullGCAnalyzer = new ConsecutiveFullGCAnalyzer();
		// These stats are reused by the frequent-full-GC check and injected into both leak
		// analyzers, so this step must stay ahead of them.
		ConsecutiveFullGCStats consecutiveFullGCStats = (ConsecutiveFullGCStats) repeatedFullGCAnalyzer.analyze(gcLog  , request);
		result.setConsecutiveFullGCStats(consecutiveFullGCStats);

		FrequentFullGCAnalyzer frequentFullGCAnalyzer = new FrequentFullGCAnalyzer();
		Boolean isFrequentFullGC = (Boolean) frequentFullGCAnalyzer.analyze(gcLog  , request);
		result.setIsFrequentFullGC(isFrequentFullGC);
		
		//Skip analysing for frequent full GCs if repeated full GC has happened
		if (isFrequentFullGC && !isRepeatedFullGCHappening(consecutiveFullGCStats.getConsecutiveGCEvents()))
		{
			// Solutions are attached only when full GCs are frequent and no consecutive full GC
			// run was found; otherwise the frequent-full-GC solution stays unset.
			FrequentFullGCSolutionProvider sp = new FrequentFullGCSolutionProvider();
			List<DiamondSolutionProvider.Solution> frequentFullGCSolution = sp.solution(gcLog);
			result.setFrequentFullGCSolution(frequentFullGCSolution);
		}
		
		MemoryLeakAnalyzer memoryLeakAnalyzer =  new MemoryLeakAnalyzer();
		// The heap leak analyzer needs the consecutive full GC stats and heap stats set before
		// analyze is called.
		memoryLeakAnalyzer.setConsecutiveFullGCStats(consecutiveFullGCStats);
		memoryLeakAnalyzer.setHeapStats(result.getJVMHeapStats());
		result.setIsMemoryLeak((Boolean) memoryLeakAnalyzer.analyze(gcLog  , request));

		MemoryLeakMetaSpaceAnalyzer memoryLeakMetaSpaceAnalyzer = new MemoryLeakMetaSpaceAnalyzer();
		memoryLeakMetaSpaceAnalyzer.setConsecutiveFullGCStats(consecutiveFullGCStats);
		memoryLeakMetaSpaceAnalyzer.setHeapStats(result.getJVMHeapStats());
		// Passing the heap leak verdict lets the metaspace analyzer return false at once when a
		// heap leak was already found, so the heap analysis must run first.
		memoryLeakMetaSpaceAnalyzer.setIsHeapMemoryLeak(result.isMemoryLeak());
		result.setIsMetaSpaceMemoryLeak((Boolean) memoryLeakMetaSpaceAnalyzer.analyze(gcLog  , request));

		OverAllocatedMemoryDetector overAllocatedMemoryDetector = new OverAllocatedMemoryDetector();
		// The detector is given the whole result, so it has to run after the values above have
		// been set on it.
		overAllocatedMemoryDetector.setResult(result);
		OverAllocatedMemoryStats oamStats = (OverAllocatedMemoryStats) overAllocatedMemoryDetector.analyze(gcLog  , request);
		result.setOverAllocatedMemoryStats(oamStats);

		TimeAnalyzer timeAnalyzer = new TimeAnalyzer();
		// The return value is ignored; the three outputs are read back through getters after
		// analyze.
		timeAnalyzer.analyze(gcLog, request);
		result.setRealTimeHigherThanUserAndSystem(timeAnalyzer.getRealTimeHigherThanUserAndSystem());
		result.setSysTimeHigherThanUser(timeAnalyzer.getSysTimeHigherThanUser());
		result.getJVMHeapStats().setCpuTimeStats(timeAnalyzer.getCpuTimeStats());
		
		/**
		 * GC Duration graphs
		 */
		if (gcLog.isG1GCLog() && !gcLog.isJava9MultiLineGCLog())
		{			  		
		
			// Only single-line G1 logs take this branch; multi-line G1 logs go to the Java9
			// computer further down, so at most one G1 branch runs.
			G1GCStatsComputer g1StatsComputer = new G1GCStatsComputer();
	        Map<GCEventSubType , GCSubTypeStats> g1GCSubtypesStats  = (Map<GCEventSubType , GCSubTypeStats>) g1StatsComputer.analyze(gcLog  , request);
	        result.getJVMHeapStats().setGcSubTypesStats(g1GCSubtypesStats);
	        result.getJVMHeapStats().setTotalGCSubTypeStats(g1StatsComputer.getTotalStats());
	        result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(g1StatsComputer.getPauseGCTimeStats());
	        result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(g1StatsComputer.getConcurrentGCTimeStats());
		}
		
		if (gcLog.isShenandoahGCLog())
		{
				// The Shenandoah, ZGC and CMS branches each set the same phase, pause and
				// concurrent stats, so when several flags match, the last matching branch's values
				// remain.
				ShenandoahStatsComputer shenandoahStatsComputer = new ShenandoahStatsComputer();
				shenandoahStatsComputer.analyze(gcLog  , request);
				
		        result.getJVMHeapStats().setPhasesStats(shenandoahStatsComputer.getPhasesStats());
		        result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(shenandoahStatsComputer.getPauseGCTimeStats());
		        result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(shenandoahStatsComputer.getConcurrentGCTimeStats());

		        // The static pause-graph step runs here only for Shenandoah logs, after its pause
		        // and concurrent stats are in place.
		        HeapStatsComputer.determinGCDurationPauseGraphs(gcLog, result.getJVMHeapStats());
		}
		
		if (gcLog.isZGCLog())
		{
			ZStatsComputer zStatsComputer = new ZStatsComputer();
			zStatsComputer.analyze(gcLog  , request);
			
	        result.getJVMHeapStats().setPhasesStats(zStatsComputer.getPhasesStats());
	        result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(zStatsComputer.getPauseGCTimeStats());
	        result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(zStatsComputer.getConcurrentGCTimeStats());
		}
		
		if (gcLog.isCMSGCLog())
		{
			CMSGCStatsComputer cmsGCStatsComputer = new CMSGCStatsComputer();
			cmsGCStatsComputer.analyze(gcLog  , request);
			
	        result.getJVMHeapStats().setPhasesStats(cmsGCStatsComputer.getPhasesStats());
	        result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(cmsGCStatsComputer.getPauseGCTimeStats());
	        result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(cmsGCStatsComputer.getConcurrentGCTimeStats());
		}		
		
		if (gcLog.isJava9MultiLineGCLog() && gcLog.isG1GCLog())
		{
			Java9G1GCStatsComputer java9G1GCStatsComputer = new Java9G1GCStatsComputer();
			java9G1GCStatsComputer.analyze(gcLog  , request);
			
	        result.getJVMHeapStats().setPhasesStats(java9G1GCStatsComputer.getPhasesStats());
	        result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(java9G1GCStatsComputer.getPauseGCTimeStats());
	        result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(java9G1GCStatsComputer.getConcurrentGCTimeStats());
		}		
		
		// Runs for every log whatever the collector, and its map is stored as the Android event
		// stats.
		AndroidStatsComputer androidStatsComputer = new AndroidStatsComputer();
		Map<String , GCTimeStats> androidEventsStats  = (Map<String , GCTimeStats>) androidStatsComputer.analyze(gcLog, request);
        result.getJVMHeapStats().setAndroidEventsStats(androidEventsStats);
		
        
		// Must follow the collector branches because it receives the same GCStats object those
		// branches just filled.
		LongPauseAnalyzer longPauseAnalyzer = new LongPauseAnalyzer(request);
		longPauseAnalyzer.setGCStats(result.getJVMHeapStats().getGCStats());
		longPauseAnalyzer.setThreshold(threshold);
		List<Float> longPauses = (List<Float>)longPauseAnalyzer.analyze(gcLog, request);
		// The long pauses are stored only when both heap stats and GC stats exist.
		if (result.getJVMHeapStats() != null && result.getJVMHeapStats().getGCStats() != null)
		{
			result.getJVMHeapStats().getGCStats().setLongPauses(longPauses);
		}
		
		GCCauseStatsAnalyzer gcCauseStatsAnalyzer = new GCCauseStatsAnalyzer();
		gcCauseStatsAnalyzer.setGCStats(result.getJVMHeapStats().getGCStats());
		result.setGcCauseStats((List) gcCauseStatsAnalyzer.analyze(gcLog, request));
		result.addGCCauseRecommendations(gcCauseStatsAnalyzer.getRecommendations());

		// Reads the GC cause stats stored just above, so the cause analyzer must run first.
		JVMSettingsAnalyzer jvmHeapSizeAnalyzer = new JVMSettingsAnalyzer();
		jvmHeapSizeAnalyzer.setHeapStats(result.getJVMHeapStats());
		jvmHeapSizeAnalyzer.setGCCauseStats(result.getGcCauseStats());
		jvmHeapSizeAnalyzer.setRequest(request);
		result.addJVMHeapSizeRecommendations((List) jvmHeapSizeAnalyzer.analyze(gcLog, request));

		// Runs last, on heap stats that every earlier step has already filled.
		GCDurationAnalyzer.computeGCDurationSummary(result.getJVMHeapStats(), gcLog);
		
		return result;
	}

	protected boolean isRepeatedFullGCHappening(List<ConsecutiveGCEvent> repeatedFullGCEvents ) {
		
		// Returns true for any non-empty list; null and empty both mean no consecutive full GC
		// run.
		if (repeatedFullGCEvents == null || repeatedFullGCEvents.size() == 0)
		{
			return Boolean.FALSE;
		}
		else
		{
			return Boolean.TRUE;
		}
	}


}
