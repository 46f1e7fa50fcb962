/*
 * Decides whether a user may create another report on the free offering and builds the
 * limit-exceeded message when they may not. accept skips cases where no limit applies, then takes
 * the user from the session or, for API calls, from the apiKey parameter. It compares
 * getUsageCount with the user's own cloud limit for paid plans or with the fixed basic limit.
 * getUsageCount picks a tracker query, ReportSaver's for basic users or
 * buildSelectQueryForPaidUser's, and totalUsageCount reads the matching counter from the row.
 * getUsage and getLatestSubscriptionDate read counts and dates straight from other DAOs.
 */
package com.renvalor.framework.license;

import com.renvalor.common.dao.ReportUploadTrackerDAO;
import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.dao.UserDAO;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.framework.cache.CacheAPIAccess;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ErrorTitle;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.URLBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserLimitPE {

	private static final Logger s_logger = LogManager.getLogger(UserLimitPE.class);
	/**
	 * Basic users are checked against this constant directly, while paid users are checked against
	 * the per-user limit stored on their record.
	 */
	public static final int BASIC_UPLOAD_LIMIT = 25;
	public static final int PRO_UPLOAD_LIMIT = 50;
	public static final int PRO_PP_UPLOAD_LIMIT = 50;
	public static final int OLD_PRO_UPLOAD_LIMIT = 10;
	public static final String PRICE_URL_STRING = "PRICE_URL";
    /**
     * The message builders replace this placeholder with the pricing URL through
     * TextBuilder.buildText, keyed by PRICE_URL_STRING.
     */
    public static final String PRICE_URL = "@{" + PRICE_URL_STRING + "}";
    
    /**
     * Web messages separate the title from the body with "_@_" and carry an HTML link; the API
     * variants use " - " and a plain URL.
     */
    public static final String BASIC_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" + "You have reached your monthly limit on the Free plan (i.e, "
    		+ "<b>" + BASIC_UPLOAD_LIMIT + " files/month</b>). Please <a href='" + PRICE_URL + "'><u>upgrade to PREMIUM plan</u></a> for additional analyses.";
    
    public static final String BASIC_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title() + " - You have reached your monthly limit on the Free plan (i.e, "
    		+ "<b>" + BASIC_UPLOAD_LIMIT + " files/month</b>). Please visit " + PRICE_URL + " to upgrade to PREMIUM plan for additional analyses.";
    
    
    public static final String PRO_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" + "You have reached your monthly limit on the PRO plan (i.e, "
    		+ "<b>" + OLD_PRO_UPLOAD_LIMIT + " files/month</b>).  Please <a href='" + PRICE_URL + "'><u>upgrade to PREMIUM plan</u></a> for additional analyses.";
    
    public static final String PRO_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title() + " - You have reached your monthly limit on the PRO plan (i.e, "
    		+ "<b>" + OLD_PRO_UPLOAD_LIMIT + " files/month</b>). Please visit " + PRICE_URL + " to upgrade to PREMIUM plan for additional analyses.";
    
    public static final String PRO_PP_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" + "You have reached your monthly limit on the PRO++ plan (i.e, "
    		+ "<b>" + PRO_PP_UPLOAD_LIMIT + " files/month</b>). Please <a href='" + PRICE_URL + "'><u>upgrade to PREMIUM plan</u></a> for additional analyses.";
    
    public static final String PRO_PP_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title() + " - You have reached your monthly limit on the PRO++ plan (i.e, "
    		+ "<b>" + PRO_PP_UPLOAD_LIMIT + " files/month</b>). Please visit " + PRICE_URL + " to upgrade to PREMIUM plan for additional analyses.";
    
    
    /**
     * errorMsgWeb and errorMsgAPI choose the PREMIUM messages when a pro user's own limit equals
     * PRO_UPLOAD_LIMIT.
     */
    public static final String PREMIUM_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" + "You have reached your monthly limit on the PREMIUM plan (i.e, "
    		+ "<b>" + PRO_PP_UPLOAD_LIMIT + " files/month</b>). For additional usage please reach to <a href=\"mailto:support@company.example\"><u>support@company.example.</u></a>";
    
    public static final String PREMIUM_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title() + " - You have reached your monthly limit on the PREMIUM plan (i.e, "
    		+ "<b>" + PRO_PP_UPLOAD_LIMIT + " files/month</b>). For additional usage please reach to <a href=\"mailto:support@company.example\"><u>support@company.example.</u></a>";
    

    /**
     * This method is responsible to validate the upload limits of User Tiers,
     * on the basis of Report Type (Web/API)
     * @param request
     * @param app
     * @param reportType
     * @param isNewReport
     * @return boolean
     */
	public static boolean accept(HttpServletRequest request, App app, ReportType reportType, Boolean isNewReport) throws IllegalAccessException {
		// Selects the API message variants later; it is set only for ReportType.API.
		boolean isAPIRequest = Boolean.FALSE;
		try {
			// Each return before the user lookup lets the upload through without counting
			// anything, and a null or false isNewReport passes as well.
			if( ChinaUtil.isChinese() ) {
				return Boolean.TRUE;
			} else if ( isNewReport == null 
					|| !isNewReport ) {
				return Boolean.TRUE;
			}
			// not the free offering, or a dashboard/receiver instance: no limit applies
			else if( !AppOffering.isFree() 
					|| CloudUtil.isDashboardInstance() 
					|| CloudUtil.isReceiverInstance() ) {
				return Boolean.TRUE;
			}
			
			// user should be login
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			// An anonymous web upload passes. An API request replaces any session user with the
			// owner of the API key, found through the access cache and then the user table.
			if( user == null 
					&& ReportType.WEB == reportType ) {
				return Boolean.TRUE;
			} else if ( ReportType.API == reportType ) {
				isAPIRequest = Boolean.TRUE;
				final String apiKey = request.getParameter("apiKey");
				APIAccessData apiData = CacheAPIAccess.getAPIAccessByAPIKey(apiKey);
				user = new UserDAO().select(apiData.getUserId());
			}
			
			// get usage count, based on App type
			final int usageCount = getUsageCount(user, app, reportType);
			// Web requests read the plan from the request. API requests read the key owner's user
			// type, where PREMIUM counts as pro and PREMIUM_PP as pro++.
			final boolean isProUser = ( !isAPIRequest ? AppOffering.isPro(request) : (AppOffering.getUserType(app, user) == UserType.PREMIUM ? true : false) );
			final boolean isProPPUser = ( !isAPIRequest ? AppOffering.isProPlusPlus(request) : (AppOffering.getUserType(app, user) == UserType.PREMIUM_PP ? true : false) );
			// GC_EASY uses the user's GC cloud limit, and every other app uses the FT cloud limit.
			final int uploadMaxLimit = app.equals(App.GC_EASY)? user.getGcCloudLimit() : user.getFtCloudLimit(); 
						
			// validation of Pro and Pro++ User's upload limit
			if ( (isProUser || isProPPUser)
					&& usageCount >= uploadMaxLimit ) {
				// The test is >=, so a pro user with a limit of 50 and 50 counted uploads is
				// refused here.
				String message = isAPIRequest ? errorMsgAPI(app, isProUser, isProPPUser, Boolean.FALSE, request, uploadMaxLimit) : errorMsgWeb( app, isProUser, isProPPUser, Boolean.FALSE, uploadMaxLimit);
				throw new IllegalAccessException( message );
			// validation of basic user's upload limit
			} else if ( !isProUser 
					&& !isProPPUser 
					&& usageCount >= BASIC_UPLOAD_LIMIT ) {
				// Basic users are measured against BASIC_UPLOAD_LIMIT, so 25 recorded uploads
				// block the next one. uploadMaxLimit is passed along, but the basic message does
				// not use it.
				String message = isAPIRequest ? errorMsgAPI(app, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, request, uploadMaxLimit) : errorMsgWeb( app, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, uploadMaxLimit );
				throw new IllegalAccessException( message );
			} 
			
			return Boolean.TRUE;
		} catch(IllegalAccessException e) {
			// The limit failure is rethrown so the caller receives its message instead of the
			// generic catch below swallowing it.
			throw e;
		} catch ( Exception e ) {
			s_logger.error("Failed in accept():" + ExceptionUtil.getDetails(e));
		}
		
		// Reached only after an unexpected error, which is logged, so such failures let the upload
		// through.
		return Boolean.TRUE;
	}
	
	
	/**
	 * This method is responsible to build the error msg 
	 * in case the user exceeds the upload limit
	 * @param app
	 * @param isProUser
	 * @param isProPPUser
	 * @param isBasic
	 * @param uploadMaxLimit
	 * @return the error message
	 */
	private static String errorMsgWeb( App app, boolean isProUser, boolean isProPPUser, boolean isBasic, int uploadMaxLimit ) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		// Web messages use the pricing page value as given, while errorMsgAPI prefixes it with the
		// request's URL.
		inputMap.put(PRICE_URL_STRING, app.pricingPage());
		
		String message = null;
		if ( isBasic ) {
			message = BASIC_LIMIT_MSG;
		} else if ( isProUser ) {
			// A pro user whose own limit equals PRO_UPLOAD_LIMIT (50) gets the PREMIUM message,
			// and any other limit gets the PRO message.
			if ( uploadMaxLimit == PRO_UPLOAD_LIMIT ) {
				message = PREMIUM_LIMIT_MSG;	
			} else {
				message = PRO_LIMIT_MSG;	
			}
		} else if ( isProPPUser ) {
			// accept always sets at least one of the three flags, so from there the message is
			// never left null.
			message = PRO_PP_LIMIT_MSG;
		}
				
		return TextBuilder.buildText(message, inputMap);
	}
	
	
	/**
	 * This method is responsible to build the error msg 
	 * in case the user exceeds the upload limit in API
	 * @param app
	 * @param isProUser
	 * @param isProPPUser
	 * @param isBasic
	 * @param request
	 * @param uploadMaxLimit
	 * @return the error message
	 */
	private static String errorMsgAPI( App app, boolean isProUser, boolean isProPPUser, boolean isBasic, HttpServletRequest request, int uploadMaxLimit ) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		// API callers get an absolute link: the request's URL prefix joined to the pricing page
		// with a slash.
		String url = URLBuilder.urlPrefix(request) + "/" + app.pricingPage();
		
		inputMap.put(PRICE_URL_STRING, url);
		
		String message = null;
		if ( isBasic ) {
			message = BASIC_LIMIT_MSG_API;
		} else if ( isProUser ) {
			if ( uploadMaxLimit == PRO_UPLOAD_LIMIT ) {
				message = PREMIUM_LIMIT_MSG_API;	
			} else {
				message = PRO_LIMIT_MSG_API;	
			}
		} else if ( isProPPUser ) {
			message = PRO_PP_LIMIT_MSG_API;
		}
		
		return TextBuilder.buildText(message, inputMap);
	}
	

	
	/**
	 * This method is responsible to get the usage count of 
	 * paid and basic users, based on the report type (Web or API)
	 * @param user
	 * @param app
	 * @param reportType
	 * @return integer value
	 */
	protected static int getUsageCount( User user, App app, ReportType reportType) {
		
		int usageCount = 0;
		
		try {
			
			if( TContext.isUsageCount() ) {
				// A count already stored in the thread context is returned before any flag or
				// query work is done.
				return (Integer) TContext.getTContext().get("fileUploadcount");
			}
			
		
			// validate request for Web or API 
			boolean isGCWebReport = ReportSaver.getGcWebReportType(app, reportType);
			boolean isGCApiReport = ReportSaver.getGcApiReportType(app, reportType);
			boolean isFtWebReport = ReportSaver.getFtWebReportType(app, reportType);
			boolean isFtApiReport = ReportSaver.getFtApiReportType(app, reportType);
			
			// select query
			String selectQuery = null;
			
			// basic users
			if(UserType.BASIC == AppOffering.getUserType(app, user) ) {
				
				// get select query
				selectQuery = ReportSaver.buildSelectQuery(isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport);
			
			} else { // paid users
				
				// get select query
				selectQuery = buildSelectQueryForPaidUser(app, isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport);	
			}
			
			// The query was chosen above by user type, basic from ReportSaver and paid from the
			// latest paid billing month, and the DAO receives it with the user id.
			ReportUploadTrackerData reportTrackerData	=	new ReportUploadTrackerDAO().selectReportsByLastUpdatedDate(selectQuery, user.getUserId());
			
			// Without a tracker row no uploads are counted, so the result is 0.
			if( reportTrackerData == null )
				return usageCount;
			
			usageCount	= totalUsageCount( reportTrackerData, isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport, user, app);
			
		} catch ( Exception e ) {
			s_logger.error("Failed in get UsageCount:" + ExceptionUtil.getDetails(e));
		}
		
		// Any exception is logged and yields 0, which accept then treats as being under the limit.
		return usageCount;
	}
	
	

	/**
	 * This method is responsible to get report count 
	 * based on Report upload tracker
	 * @param reportTrackerData
	 * @param isGCWebReport
	 * @param isGCApiReport
	 * @param isFtWebReport
	 * @param isFtApiReport
	 * @param user
	 * @param app
	 * @return the upload count
	 */
	public static int totalUsageCount( ReportUploadTrackerData reportTrackerData, boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport, User user, App app) {
		int uploadCount = 0;
		try {
			boolean isCurrentMonthUpload = false;
			Date lastUpdatedDate = null;
		
			// The flags are checked in order and each true one overwrites the values read before
			// it, so the last true flag decides which counter and date are used.
			if(isGCWebReport) {
				uploadCount = reportTrackerData.getGcWebUploadCount();
				// A missing last-updated date is replaced by now, so the stored count is treated
				// as belonging to the current month.
				lastUpdatedDate	= ( reportTrackerData.getGcWebLastUpdated() != null ? reportTrackerData.getGcWebLastUpdated() : new Date() );
			}
			
			if(isGCApiReport) {
				uploadCount	= reportTrackerData.getGcAPIUploadCount();
				lastUpdatedDate	= ( reportTrackerData.getGcApiLastUpdated() != null ? reportTrackerData.getGcApiLastUpdated() : new Date() );
			}
			
			if(isFtWebReport) {
				uploadCount	= reportTrackerData.getFtWebUploadCount();
				lastUpdatedDate	= ( reportTrackerData.getFtWebLastUpdated() != null ? reportTrackerData.getFtWebLastUpdated() : new Date() );
			}
			
			if(isFtApiReport) {
				uploadCount	= reportTrackerData.getFtAPIUploadCount();
				lastUpdatedDate	= ( reportTrackerData.getFtApiLastUpdated() != null ? reportTrackerData.getFtApiLastUpdated() : new Date() );
			}
			
			isCurrentMonthUpload = ReportSaver.isCurrentMonthUpload(lastUpdatedDate);
			
			// for basic users, uploads outside the current month
			// do not count, so uploadCount is set to ZERO
			if( UserType.BASIC == AppOffering.getUserType(app, user) ) {
				// Paid counts are kept whatever their date, because the paid query already
				// restricts rows to the billing window. A basic count from an earlier month
				// becomes 0, so 12 uploads last month read as 0 now.
				uploadCount = ( isCurrentMonthUpload ) ? uploadCount : 0;
			}
			
		} catch( Exception e ) {
			s_logger.error("Failed to update report upload count: " + ExceptionUtil.getDetails(e));
		}
		// After an error this returns whatever count was read before the failure, or 0 if none
		// was.
		return uploadCount;
	}
	
	
	/**
	 * This method is responsible to build the select query
	 * to fetch the report upload trackers counts for paid users
	 * @param app
	 * @param isGCWebReport
	 * @param isGCApiReport
	 * @param isFtWebReport
	 * @param isFtApiReport
	 * @return the select query
	 */
	public static String buildSelectQueryForPaidUser( App app, boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport ) {
		
		StringBuilder builder = new StringBuilder();
		
		// The query is well formed only when exactly one flag is set, because two would run column
		// names together with no comma. The same flag picks the counter column and both date
		// columns.
		builder.append("SELECT ");
				
		if( isGCWebReport )
			builder.append("gc_web_upload_count");
		
		if( isGCApiReport )
			builder.append("gc_api_upload_count");
		
		if( isFtWebReport )
			builder.append("ft_web_upload_count");
		
		if( isFtApiReport )
			builder.append("ft_api_upload_count");
		
		// The subquery finds the user's latest billing date among PAID bills for this product, and
		// its single placeholder is the user id.
		builder.append(" FROM report_upload_tracker r ")
			   .append("JOIN ( SELECT user_id, MAX(billing_date) AS max_billing_date FROM bill ")
			   .append("WHERE user_id = ? ")
			   .append("AND STATUS = ").append("'").append(PaymentStatus.PAID.toString()).append("'").append(" AND ")
			   .append("product = ").append("'").append(app.toString()).append("'")
			   .append(" GROUP BY user_id ) b ON r.user_id = b.user_id WHERE ");
		
		if( isGCWebReport )
			builder.append("r.gc_web_last_updated ");
		
		if( isGCApiReport )
			builder.append("r.gc_api_last_updated ");
		
		if( isFtWebReport )
			builder.append("r.ft_web_last_updated ");
		
		if( isFtApiReport )
			builder.append("r.ft_api_last_updated ");
		
		// With the upper bound appended below, this keeps rows updated from the latest paid
		// billing date up to one month later. For example, a bill on 10 March covers updates from
		// 10 March until just before 10 April.
		builder.append(">= b.max_billing_date AND ");
		
		if( isGCWebReport )
			builder.append("r.gc_web_last_updated ");
		
		if( isGCApiReport )
			builder.append("r.gc_api_last_updated ");
		
		if( isFtWebReport )
			builder.append("r.ft_web_last_updated ");
		
		if( isFtApiReport )
			builder.append("r.ft_api_last_updated ");
		
		builder.append("< DATE_ADD(b.max_billing_date, INTERVAL 1 MONTH); ");
		
		return builder.toString();
	}
	
	
	
	/**
	 * Counts reports from the GC or FT report DAOs instead of the tracker. Basic users get the
	 * current-month count and paid users the count since their latest PAID billing date. There is
	 * no try block, so DAO errors reach the caller, and apps other than GC_EASY and FAST_THREAD
	 * give 0.
	 */
	public static int getUsage( User user, App app, ReportType reportType ) {
		int usageCount = 0;
		
		if( TContext.isUsageCount() ) {
			return (Integer) TContext.getTContext().get("fileUploadcount");
		}
		
		if( App.GC_EASY == app ) {
			usageCount = ( UserType.BASIC == user.getUserType() ? 
						   new GCReportDAO().getCurrentMonthReportCountByUserId(user.getUserId(), reportType) :
					       new GCReportDAO().getReportCountByBillingDate(user.getUserId(), reportType, PaymentStatus.PAID.toString(), app.toString())    );
		
		} else if( App.FAST_THREAD == app ) {
			// FastThread decides between basic and paid by the user's separate FT user type, not
			// the one GC_EASY reads.
			usageCount = ( UserType.BASIC == user.getFtUserType() ? 
						   new FTReportDAO().getCurrentMonthReportCountByUserId(user.getUserId(), reportType) :
					       new FTReportDAO().getReportCountByBillingDate(user.getUserId(), reportType, PaymentStatus.PAID.toString(), app.toString())    );
		}
		
		return usageCount;
	}
	
	
	
	/**
	 * Returns the date the subscription trail DAO finds for this user type, user and product, or
	 * null when the lookup throws.
	 */
	public static Date getLatestSubscriptionDate( User user, App product, String userType ) {
		Date date = null;
		try {
			date = new StripeSubscriptionStatusTrailDAO().selectUserSubscriptionDate( userType, user.getUserId(), product.toString());	
		} catch(Exception e) {
			s_logger.error("Failed to get the subscription data of user - " + user.getUserId() + ", due to " + ExceptionUtil.getDetails(e) );
		}
		
		return date;
	}
}
