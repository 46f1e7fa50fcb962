/*
 * Saves the settings form for the organisation held in the session and answers with JSON. doGet
 * and doPost both hand off to doProcess, which reads the request parameters, checks that a user
 * and an org are in the session, and passes the values on to insertUpdateAppSettings. That method
 * updates the org's existing settings row or inserts a new one, and records the change through the
 * history DAO. It fills the shared Response with a status, a message and an HTML table of the
 * saved values. Unless the response was marked failed, doProcess then stores the same values in
 * the session under YCAPPSETTINGS_SESSION and writes the Response back as JSON.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.dao.YCAppSettingsDAO;
import com.renvalor.yccloud.dao.YCAppSettingsHistoryDAO;
import com.renvalor.yccloud.entity.YCAppsettings;
import com.renvalor.ycrash.report.AppSettingsHTMLBuilder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAppSettingsServlet extends HttpServlet
{

	private static final Logger s_logger = LogManager.getLogger(YCAppSettingsServlet.class);
	public static final String FAILED_MSG = "Sorry! Failed to insert App Settings data";
	/**
	 * Request parameter names read by doProcess; DELETE_ADMIN, DELETE_MEMBER and ALL below are not
	 * parameters but the stored delete-access values.
	 */
	public static final String MASK_HEAP_DATA = "maskStatus";
	public static final String MASK_HEAP_TEXT = "maskText";
	public static final String HEADLINE_STATUS = "headlineStatus";
	public static final String HEADLINE_STATUS_TEXT = "headlineText";
	public static final String DOWNLOAD_DUMP = "dumpStatus";
	public static final String DELETE_REPORT_STATUS= "deleteStatus";
	public static final String DELETE_ADMIN_ACCESS = "deleteAdmin";
	public static final String DELETE_MEMBER_ACCESS = "deleteMember";
	public static final String DELETE_ADMIN = "Admin";
	public static final String DELETE_MEMBER = "Member";
	public static final String ALL = "All";
	public static final String PARALLEL_PROCESSING = "parallelProcessing";
	public static final String ONLY_TROUBLE_SHOOT = "onlyTroubleShoot";
	public static final String ONLY_PERFORMANCE_REPORT = "onlyPerformanceReport";
	/**
	 * Session attribute key under which the last saved settings are kept.
	 */
	public static final String YCAPPSETTINGS_SESSION = "ycappSettings";

	/**
	 * An exception escaping doProcess is only logged, so the client gets whatever JSON, if any,
	 * was already written.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));

		}
	}


	/**
	 * Saves the app settings submitted from the UI for the logged-in user's org and writes the result as JSON.
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{

		//web response to UI.
		Response res = new Response();

		//Setting up application/json as the response content-type
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

		// Boolean.parseBoolean yields false for a missing parameter or any text other than a
		// case-insensitive "true", so an unchecked box reads as false.
		Boolean maskHeapData = Boolean.parseBoolean(request.getParameter(MASK_HEAP_DATA));
		String maskHeapText = request.getParameter(MASK_HEAP_TEXT);
		Boolean headlineStatus = Boolean.parseBoolean(request.getParameter(HEADLINE_STATUS));
		String headlineStatusText = request.getParameter(HEADLINE_STATUS_TEXT);
		// Download dump is always saved as false, and the two report flags below always as true,
		// whatever the request sends.
		Boolean downloadDump = Boolean.FALSE;
		Boolean deleteReportStatus = Boolean.parseBoolean(request.getParameter(DELETE_REPORT_STATUS));
		Boolean adminDelete = Boolean.parseBoolean(request.getParameter(DELETE_ADMIN_ACCESS));
		Boolean memberDelete = Boolean.parseBoolean(request.getParameter(DELETE_MEMBER_ACCESS));
		Boolean parallelProcessing = Boolean.parseBoolean(request.getParameter(PARALLEL_PROCESSING));
		Boolean onlyTroubleShoot = Boolean.TRUE;
		Boolean onlyPerformanceReport = Boolean.TRUE;
		// Folds the two delete checkboxes into one value: both set gives "All", only admin gives
		// "Admin", only member gives "Member", and neither gives null; e.g. deleteAdmin=true and
		// deleteMember=false stores "Admin".
		String adminMemberAcess = (adminDelete && memberDelete) ? ALL : ((adminDelete) ? DELETE_ADMIN : ((memberDelete) ? DELETE_MEMBER : null));
		s_logger.info("Download dump status:" + downloadDump);
		//get session variable
		HttpSession session = request.getSession();
		User loggedInUser = (User) session.getAttribute("user");
		// Without a logged-in user, or without an org in the session, nothing is saved; a failure
		// JSON is written and the method returns.
		if(loggedInUser == null){
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
			out.print(gson.toJson(res));
			out.flush();
			return;
		}
		Org orgData = (Org) session.getAttribute("org");
		if(orgData == null){
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
			out.print(gson.toJson(res));
			out.flush();
			return;
		}

		// The finally block writes the JSON for every exit from this try, including the early
		// returns, so those paths must not print it themselves.
		try {
			//insert or update app settings in db.
			insertUpdateAppSettings(orgData, maskHeapData, maskHeapText, headlineStatus, headlineStatusText, downloadDump, deleteReportStatus, adminMemberAcess, parallelProcessing, onlyTroubleShoot, onlyPerformanceReport, res, request);
			//settings that were not saved stay out of the session.
			if (Boolean.FALSE.equals(res.getStatus())) {
				// Only an explicit FALSE status skips the session update; finally still writes the
				// JSON carrying the failure message.
				return;
			}
			//set attribute in session.
			YCAppsettings ycAppsettings = new YCAppsettings(orgData.getOrgId(), maskHeapData, maskHeapText, headlineStatus, headlineStatusText, downloadDump, deleteReportStatus, adminMemberAcess, parallelProcessing, onlyTroubleShoot, onlyPerformanceReport);
			session.setAttribute(YCAPPSETTINGS_SESSION, ycAppsettings);

		} catch (Exception e) {
			// An unexpected error becomes a failure status and message, which finally then writes
			// out.
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
			return;
		}
		finally{
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	/**
	 * Insert or update org data in yc_app_settings & yc_app_settings_history.
	 */
	public void insertUpdateAppSettings(Org orgData, Boolean maskHeapDataStatus, String maskHeapPercentage, Boolean headlineStatus, String headlineStatusText, Boolean downloadDump, Boolean deleteReportStatus, String deleteAccess, Boolean parallelProcessing, Boolean onlyTroubleShoot, Boolean onlyPerformanceReport, Response res, HttpServletRequest request){

		// Each branch catches its own DAO errors; this outer catch covers failures before the
		// branch, such as the id lookup.
		try {
			//get session variable
			User user = (User) request.getSession().getAttribute("user");

			//check data is available for org in yc_app_settings , if present update else insert.
			//get yc_app_settings_id from yc_app_settings table.
			int ycAppSettingsId = new YCAppSettingsDAO().getAppSettingsId(orgData.getOrgId());

			// A zero id from getAppSettingsId is taken to mean the org has no settings row yet,
			// which selects the insert branch; any other id selects update.
			if(ycAppSettingsId != 0){	

				try {
					//data available for org hence update the record.
					int update =  new YCAppSettingsDAO().updateByOrgId(maskHeapDataStatus, maskHeapPercentage, headlineStatus, headlineStatusText, downloadDump, deleteReportStatus, deleteAccess, parallelProcessing, onlyTroubleShoot, onlyPerformanceReport, orgData.getOrgId());
					// Success needs exactly one updated row and then exactly one history row; any
					// other count leaves the status as it was, yet the HTML table below is still
					// built and returned.
					if(update == 1){
						//record updated then insert the org data into yc_app_settings_history.
						int appSettingsHistoryUpdate = new YCAppSettingsHistoryDAO().update(user, ycAppSettingsId);
						if(appSettingsHistoryUpdate == 1){
							res.setStatus(Boolean.TRUE);
						}
					}
					//for UI display
					StringBuilder builder = new StringBuilder();		
					// The table shows the submitted values, not a fresh read from the database.
					YCAppsettings ycAppsettings = new YCAppsettings(orgData.getOrgId(), maskHeapDataStatus, maskHeapPercentage, headlineStatus, headlineStatusText, downloadDump, deleteReportStatus, deleteAccess, parallelProcessing, onlyTroubleShoot, onlyPerformanceReport);
					String table = AppSettingsHTMLBuilder.appSettings(builder, request, ycAppsettings);
					res.setResults(table);
					return;
				} catch (Exception e) {
					s_logger.error("Failed to update the yc_app_settings record: " + ExceptionUtil.getDetails(e));
					res.setStatus(Boolean.FALSE);
					res.setMessage(FAILED_MSG);
					return;
				}

			}
			else{

				try {
					//data not available for org hence insert new record.
					int insert = new YCAppSettingsDAO().insert(orgData.getOrgId(), maskHeapDataStatus, maskHeapPercentage, headlineStatus, headlineStatusText, downloadDump, deleteReportStatus, deleteAccess, parallelProcessing, onlyTroubleShoot, onlyPerformanceReport);			
					// A zero insert count means nothing was saved and drops to the failure
					// response below.
					if(insert != 0){

						// Only a count of exactly 1 goes on to the history insert and the success
						// status; other non-zero counts still get the HTML table.
						if(insert == 1){
							//get app_settings_id from yc_app_settings table for new record inserted.
							int appSettingsId = new YCAppSettingsDAO().getAppSettingsId(orgData.getOrgId());
							//new record inserted for org hence add the data in to yc_app_settings_history.
							int appSettingsHistoryInsert = new YCAppSettingsHistoryDAO().insert(appSettingsId, user);
							if(appSettingsHistoryInsert == 1){
								res.setStatus(Boolean.TRUE);
							}
						}
						//for UI display
						StringBuilder builder = new StringBuilder();		
						YCAppsettings ycAppsettings = new YCAppsettings(orgData.getOrgId(), maskHeapDataStatus, maskHeapPercentage, headlineStatus, headlineStatusText, downloadDump, deleteReportStatus, deleteAccess, parallelProcessing, onlyTroubleShoot, onlyPerformanceReport);
						String table = AppSettingsHTMLBuilder.appSettings(builder, request, ycAppsettings);
						res.setResults(table);
						return;
					}
					res.setStatus(Boolean.FALSE);
					res.setMessage(FAILED_MSG);
					return;
				} catch (Exception e) {
					s_logger.error("Failed to insert the yc_app_settings record: " + ExceptionUtil.getDetails(e));
					res.setStatus(Boolean.FALSE);
					res.setMessage(FAILED_MSG);
					return;
				}

			}

		} catch (Exception e) {
			s_logger.error("Failed at insertAppSettings() " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
			return;
		}

	}

}
