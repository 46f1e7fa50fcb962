/*
 * Supplies the GCeasy variant of the follow-up manager: it identifies itself as the GC_EASY app,
 * loads candidate reports through GCReportDAO, and splits each user's reports into high- and
 * low-priority groups. classifyReports walks the map of user id to reports and calls
 * findHighPriorityReport for each list, which looks up every comma-separated problem name in
 * GCProblemType. The result maps each user id to a pair whose first list holds high-priority
 * reports and whose second holds the rest.
 */
package com.renvalor.framework.fm;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.entity.Pair;
import com.renvalor.entity.UserType;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FMGCManager extends FMManager {

	@Override
	public boolean isCloudEdition() {
		return AppOffering.isGCeasyCloudEdition(null);
	}
	
	@Override
	protected App getApp() {
		return App.GC_EASY;
	}
	
	@Override
	public List<UserReportDetail> getUserReports(FMEmailSequence sequence, UserType userType, LocalDateTime startDate, LocalDateTime endDate) {
		// A new DAO is created on every call; all querying and filtering happen there.
		GCReportDAO gcReportDAO = new GCReportDAO();
		return gcReportDAO.getUserReports(sequence, userType, startDate, endDate);
	}
	
	/**
	 * A report is high priority as soon as one of its problem names resolves to a GCProblemType
	 * with priority above -1; names that resolve to nothing are ignored. For example, problems "X,
	 * Y" where X is unknown and Y has priority 0 put the report in the first list. Input order is
	 * kept in both lists.
	 */
	protected Pair<List<UserReportDetail>, List<UserReportDetail>> findHighPriorityReport(List<UserReportDetail> userReports) {
		List<UserReportDetail> highPriorityReports = new ArrayList<UserReportDetail>();
		List<UserReportDetail> lowPriorityReports = new ArrayList<UserReportDetail>();
	    
		for (UserReportDetail report : userReports) {
	    	String problems = report.getProblems();
	    	s_logger.info("Report Problems: " + problems);
	    	
	    	// Reports with null problems land in neither list, so the two lists together can be
	    	// shorter than the input.
	    	if (problems == null) {
	    		continue;
	    	}
	    	
	    	boolean isHighPriority = false;

	    	// Split the problems string by comma and check each problem type
	        List<String> problemList = Arrays.asList(problems.split(","));
	        for (String problem : problemList) {
	            problem = problem.trim(); // Remove any leading or trailing spaces
	            GCProblemType problemType = GCProblemType.fromDisplayText(problem);

	            if (problemType != null && problemType.getPriority() > -1) {
	            	highPriorityReports.add(report);
	            	isHighPriority = true;
	                // The break keeps a report from being added to the high-priority list more
	                // than once.
	                break; // Break out of the loop as soon as we find a high-priority problem
	            }
	        }
	        
	        if (! isHighPriority) {
	        	lowPriorityReports.add(report);
	        }
	    }
		
	    return new Pair<List<UserReportDetail>, List<UserReportDetail>> (highPriorityReports, lowPriorityReports);
	}
	
	
	@Override
	public Map<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> classifyReports(Map<Integer, List<UserReportDetail>> userReportsMap) {
		Map<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> resultMap = new HashMap<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>>();
		// A null map or a null report list throws inside this block; the catch then returns the
		// entries built so far, which is an empty map when the map itself is null.
		try {
			s_logger.info("findHighPriorityReport() invoked: "+userReportsMap.size());
			// Iterate over each entry in the map
			for (Map.Entry<Integer, List<UserReportDetail>> entry : userReportsMap.entrySet()) {
				Integer userId = entry.getKey();
				List<UserReportDetail> userReports = entry.getValue();
				Pair<List<UserReportDetail>, List<UserReportDetail>> priorityReports = findHighPriorityReport(userReports);		
				resultMap.put(userId, priorityReports);	    
			}
		}	catch(Exception e) {
			s_logger.error("Error occurred while processing user reports map: "+ExceptionUtil.getDetails(e));
		}
		return resultMap;
	}
}
