/*
 * Decides whether a GC log points to a Metaspace leak by judging how little Metaspace non-young
 * collections reclaim near the end of the log. Callers must set the consecutive full GC stats,
 * heap stats and heap leak flag before analyze. After its guards pass, doAnalyze scans recent
 * events backwards and counts valid points, small-reclaim points and metaspace-triggered
 * collections. When at least 80% of valid points reclaim little, a leak is reported if
 * metaspace-triggered GCs reach a 5% share. Failing that, it is reported when Metaspace grows
 * while the heap shrinks over the whole log. Trend helpers collect end sizes per event and
 * classify them with findTrend.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class MemoryLeakMetaSpaceAnalyzer extends BaseDiamondGCAnalyzer{

	public static final int MAX_REPEATED_FULL_GC_COUNT = 5;
	public static final int G1_MAX_REPEATED_FULL_GC_COUNT = 100;
	/**
	 * Set through setHeapStats and forwarded unchanged into the reclamation analysis.
	 */
	private JVMHeapStats heapStats;
	/**
	 * Only null-checked here: if it was never set, doAnalyze returns false.
	 */
	private ConsecutiveFullGCStats consecutiveFullGCStats;
	/**
	 * True means the heap leak analyzer already reported a leak, and doAnalyze then returns false
	 * without scanning.
	 */
	private boolean isHeapMemoryLeak;

	/**
	 * Used twice: as the minimum share of metaspace-triggered GCs among valid points, and as the
	 * widest min-to-max spread isMetaspaceStable accepts.
	 */
	public static final int METASPACE_PERCENTAGE_DIFFERENCE = 5;
	public static final int THRESHOLD_PERCENTAGE = 5;
	/**
	 * Passed as the reclaim threshold for every event in the scan, whatever the collector.
	 */
	public static final int G1_THRESHOLD_PERCENTAGE = 3;
	// % of datapoints within the threshold should be high for memory leak.
	public static final int BEST_RECLAIMED_PERCENTAGE = 80;

	public static final int TWENTY_PERCENTAGE = 80;
	public static final int TWENTY_FIVE_PERCENTAGE = 75;

	/**
	 * Detects a Metaspace memory leak from the non-young GC events.
	 */
	@Override
	public Boolean doAnalyze(GCLog gcLog  , HttpServletRequest request) {
		
		// Each guard returns false rather than throwing, so missing inputs simply mean no leak is
		// reported.
		if (gcLog == null)
		{
			return Boolean.FALSE;
		}
		
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		
		if (gcEvents == null)
		{
			return Boolean.FALSE;
		}

		
		// 30 minutes is 1,800,000 ms; a run of exactly that length is still skipped.
		long jvmDurationMs = GCUtil.rawJVMDuration(gcLog);
		
		//Run this analysis only if the JVM has more than 30 minutes worth of data.
		if (jvmDurationMs <= (30 * 60 * 1000))
		{
			return Boolean.FALSE;
		}

		//Skip logs with jstat aggregated data
		if (gcLog.getJstatMetrics() != null)
		{
			return Boolean.FALSE;
		}
		
		//if there is heap memory leak then stop there.
		if (isHeapMemoryLeak)
		{
			return Boolean.FALSE;
		}		
		
		if (consecutiveFullGCStats == null)
		{
			return Boolean.FALSE;
		}
		
		return doMetaSpaceReclamationAnalysis(gcEvents , heapStats);
	}

	private static Boolean doMetaSpaceReclamationAnalysis(List<GCEvent> gcEvents , JVMHeapStats heapStats)
	{

			int GCsReclaimedSmallBytesInMetaspace  = 0;
			int metaspaceGC = 0;
			int validatDataPointsCount = 0;
			
			// Only these recent events are scanned for reclaim counts, while the two trend checks
			// further down use the full event list.
			List<GCEvent> lastFewMinutesMetaSpaceGCEvents = MemoryLeakAnalyzer.lastFewMinutesEvents(gcEvents);
			
	        //Start from the end of the list to reduce the iterations
	        for (int counter = lastFewMinutesMetaSpaceGCEvents.size()-1; counter >= 0 && validatDataPointsCount != 100; counter--) {
	        	
	            // The loop condition stops the scan after 100 counted points, so at most the 100
	            // most recent valid events decide the result.
	            try {
					
					GCEvent gcEvent =  lastFewMinutesMetaSpaceGCEvents.get(counter);
	                
	                // Young collections and those caused by ergonomics or System.gc() are skipped
	                // and not counted as data points.
	                if (gcEvent.getGcEventType() == GCEventType.YOUNG || canIgnoreGCCause(gcEvent))
	                {
	                	continue;
	                }

					if (isMetaspaceGC(gcEvent))
					{
						metaspaceGC++;
					}

					// Throws for events without Metaspace start and end sizes; the empty catch
					// then drops the event before the valid-point count is raised.
					if (reclaimedMetaSpaceSizeLessThanThreshold(gcEvent , G1_THRESHOLD_PERCENTAGE))
					{
						GCsReclaimedSmallBytesInMetaspace++;
					}
					
	                // Reached only when the size check did not throw, so this counts events with
	                // usable Metaspace data.
	                validatDataPointsCount++;

	            }
	            catch (IllegalStateException ise)
	            {
	            	
	            }
	        }
	        
	        // small data point, not a real memory leak.
	        if (validatDataPointsCount <= 6)
	        {
	            // Six or fewer valid points are too few to judge.
	            return Boolean.FALSE;
	        }
	        
	        // Example: 9 small-reclaim points out of 10 valid gives 90%, which passes the 80%
	        // check below.
	        float percentage = ((float)GCsReclaimedSmallBytesInMetaspace / validatDataPointsCount) * 100;
	        
	        // most of the datapoints are not reclaiming more than threshold after full GC.
	        if (percentage >= BEST_RECLAIMED_PERCENTAGE)
	        {
	        	// Example: 1 metadata-threshold GC among 10 valid points is 10%, at least 5%, so a
	        	// leak is reported at once.
	        	if (((float)metaspaceGC / validatDataPointsCount) * 100 >= METASPACE_PERCENTAGE_DIFFERENCE)
	        	{
	        		return Boolean.TRUE;
	        	}
	        	else if ( isMetaspaceSizeIncreasing(gcEvents) !=  Trend.INCREASING )
	        	{
	        		// Without an INCREASING Metaspace trend the verdict is false; with one, it is
	        		// true only when the heap trend is DECREASING.
	        		return Boolean.FALSE;
	        	}
	        	else if (isHeapSizeIncreasing(gcEvents) == Trend.DECREASING)
	        	{
	        		return Boolean.TRUE;
	        	}
	        	
	        	return Boolean.FALSE;
	        }
	        else
	        {
	        	return Boolean.FALSE;
	        }
	 }

	private static Trend isMetaspaceSizeIncreasing(List<GCEvent> gcEvents) {
       
        // Events without a Metaspace size are left out, so the trend covers only events that
        // report one.
        List<Long> metaspaceSizes = new ArrayList<Long>(gcEvents.size());
		
        try {
            for (GCEvent gcEvent : gcEvents) {
            	
            	try {
                    
                    // -1 marks a missing size and is filtered out just below.
                    long currentMetaspaceSize = (gcEvent.getMetaSpaceSize() != null) ? gcEvent.getMetaSpaceSize().getEndHeapSize() : -1;

                    if (currentMetaspaceSize != -1)
                    {
                        metaspaceSizes.add(currentMetaspaceSize);
                    }
            		
            	}
                catch (IllegalStateException ise)
                {
                	
                }
            }
        } catch (Exception e) {
            // Any exception other than IllegalStateException ends the loop here, but the trend is
            // still computed from the sizes gathered so far.
            s_logger.error("Failed in getMetasapceSizes(): " + ExceptionUtil.getDetails(e));
        }

        return findTrend(metaspaceSizes) ;
	}

	public static enum Trend {
		INCREASING,
		DECREASING,
		STABLE,
		MIXED,
		UNABLE_TO_DETERMINE};

		/**
		 * The summed step differences telescope to last minus first, so both checks compare the
		 * same value. Example: [100, 120, 110] gives steps +20 and -10, total 10 and overall 10,
		 * so INCREASING; [100, 100] gives STABLE.
		 */
		public static Trend findTrend(List<Long> memorySizes) {
		    if (memorySizes == null || memorySizes.size() < 2) return Trend.UNABLE_TO_DETERMINE; 

		    long initial = memorySizes.get(0);
		    long last = memorySizes.get(memorySizes.size() - 1);
		    long totalDifference = 0;

		    for (int i = 1; i < memorySizes.size(); i++) {
		        totalDifference += memorySizes.get(i) - memorySizes.get(i - 1);
		    }
		    long overallDifference = last - initial;

		    if (totalDifference > 0 && overallDifference > 0) {
		        return Trend.INCREASING;
		    }
		    if (totalDifference < 0 && overallDifference < 0) {
		        return Trend.DECREASING;
		    }
			if (totalDifference == 0 && overallDifference == 0) {
				return Trend.STABLE;
			}
		    return Trend.MIXED;
		}


	/**
	 * Same collection rules as the Metaspace trend, but over each event's overall end size.
	 */
	public static Trend isHeapSizeIncreasing(List<GCEvent> gcEvents) {
       
        List<Long> heapSizes = new ArrayList<Long>(gcEvents.size());
		
        try {
            for (GCEvent gcEvent : gcEvents) {
            	
            	try {
                    
                    long currentHeapSize = (gcEvent.getOverallSize() != null) ? gcEvent.getOverallSize().getEndHeapSize() : -1;

                    if (currentHeapSize != -1)
                    {
                        heapSizes.add(currentHeapSize);
                    }
            		
            	}
                catch (IllegalStateException ise)
                {
                	
                }
            }
        } catch (Exception e) {
            // As in the Metaspace trend, a failure here keeps the sizes gathered before it.
            s_logger.error("Failed in getMetasapceSizes(): " + ExceptionUtil.getDetails(e));
        }

        return findTrend(heapSizes);
	}

	/**
	 * Example: min 100 and max 104 give a 4% spread, within 5%, so true. An empty list makes
	 * Collections.min throw, and the catch then returns true.
	 */
	private static boolean isMetaspaceStable(List<Long> metaspaceSizes)
	{
		try {
            
			long minSize = Collections.min(metaspaceSizes);
            long maxSize = Collections.max(metaspaceSizes);
			
            double difference =  Math.abs(maxSize - minSize);
            
            double percentageDifference = (difference /  minSize) * 100;

            return percentageDifference <= METASPACE_PERCENTAGE_DIFFERENCE;

        }
        catch (Exception e)
		{
			return Boolean.TRUE;
		}

	}
	
    /**
     * Treats ergonomics and System.gc() causes as ignorable. A missing or invalid cause is not
     * ignorable, and an exception is logged and also treated as not ignorable.
     */
    private static boolean canIgnoreGCCause(GCEvent gcEvent)
    {
    	try
    	{
    		String gcCause = gcEvent.getFirstGCCauseType();

    		if (!StringUtil.isValid(gcCause))
    		{
    			return Boolean.FALSE;
    		}

    		if(gcCause.equals(GCCauseType.ERGONOMICS.toString()) 
    				||
    				gcCause.equals(GCCauseType.SYSTEM_GC.toString()))
    		{
    			return Boolean.TRUE;
    		}
    		
    	}
    	catch (Exception e)
    	{
    		s_logger.error("Failed in canIgnoreGCCause: " + ExceptionUtil.getDetails(e));
    	}
    	return Boolean.FALSE;
    }
	

	private static boolean isMetaspaceGC(GCEvent gcEvent)
	{
		try
		{
			// Only the cause string from getFirstGCCauseType is compared with the metadata GC
			// threshold type.
			String gcCause = gcEvent.getFirstGCCauseType();

			if (!StringUtil.isValid(gcCause))
			{
				return Boolean.FALSE;
			}

			
			if (gcCause.equals(GCCauseType.METADATA_GC_THRESHOLD.toString()))
			{
				return Boolean.TRUE;
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed in isMetaspaceGC: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}
    
    // Throws IllegalStateException when the event has no usable metaspace sizes.
    public static boolean reclaimedMetaSpaceSizeLessThanThreshold(GCEvent gcEvent, int thresholdPercentage)
    {
        // Reclaimed size is start minus end, and a negative value means Metaspace grew, which also
        // counts as small reclaim. Example with threshold 3: start 100,000 and end 98,000 reclaim
        // 2,000, at most 2,940, so true.
        Long reclaimedSize = 0L;
        
        EventHeapSize metaSpaceSize = gcEvent.getMetaSpaceSize();
        
        if (metaSpaceSize == null || metaSpaceSize.getStartHeapSize() == null || metaSpaceSize.getEndHeapSize() == null)
        {

            throw new IllegalStateException("Invalid Data point");

        }
        
        reclaimedSize = metaSpaceSize.getStartHeapSize() - metaSpaceSize.getEndHeapSize();
        
        Long endSize = metaSpaceSize.getEndHeapSize();
    		
        if (reclaimedSize < 0 || reclaimedSize <= (((float)thresholdPercentage / 100) * endSize))
    	{
			// The cutoff is 5 * 1024 = 5,120 in whatever unit the sizes are stored in.
			if (endSize < 5 * 1024)
			{
				//Too small don't include this data point.
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
    	}

        return Boolean.FALSE;
    }

    public static boolean reclaimedBytesGreaterThanThreshold (GCEvent gcEvent, int thresholdPercentage , JVMHeapStats heapStats)
    {
        // Unlike the method above, missing Metaspace sizes return false instead of throwing, and
        // there is no minimum-size cutoff. Example with threshold 3: start 100,000 and end 90,000
        // reclaim 10,000, at least 2,700, so true.
        Long reclaimedSize = 0L;
        
        EventHeapSize metaSpaceSize = gcEvent.getMetaSpaceSize();
        
        if (metaSpaceSize == null || metaSpaceSize.getStartHeapSize() == null || metaSpaceSize.getEndHeapSize() == null)
        {
        	return Boolean.FALSE;
        }
        
        reclaimedSize = metaSpaceSize.getStartHeapSize() - metaSpaceSize.getEndHeapSize();
        
        Long endSize = metaSpaceSize.getEndHeapSize();
        
        if (reclaimedSize >= ((float)thresholdPercentage / 100) * endSize)
        {
            return Boolean.TRUE;
        }
        
        return Boolean.FALSE;
    }

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	/**
	 * Must be called before analyze, or doAnalyze returns false.
	 */
	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}

	/**
	 * Must be called before analyze; true makes doAnalyze return false at once.
	 */
	public void setIsHeapMemoryLeak(boolean memoryLeak)
	{
		this.isHeapMemoryLeak = memoryLeak;
	}

}
