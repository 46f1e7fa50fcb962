/*
 * Serves enterprise settings for GET and POST through one handler. Tight security forwards to
 * yc-error.jsp, while the free edition and an invalid accept value throw IllegalStateException,
 * which the outer catch forwards to the same page with its message. A "type" parameter ending in
 * "xml" writes raw XML; any other type fetches JSON and forwards it pretty-printed to
 * debug-info.jsp. Without a type, an HTML list links every settings type that has non-empty
 * content.
 */
package com.renvalor.framework.servlet;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.EE.settings.EESettingsJson;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YcrashSettingsEEServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YcrashSettingsEEServlet.class);
    public static final String TYPE = "type";
	/**
	 * A single instance per servlet, shared by all concurrent requests.
	 */
	private EESettingsJson settings = new EESettingsJson();

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		handleRequest(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		handleRequest(request, response);
	}

	private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		boolean isJSON = Boolean.FALSE;
		try {
			String acceptType = request.getParameter("accept");
			String queryParams = request.getQueryString();

			if (SecurityUtil.isTightSecure(request)) {
				s_logger.info("Tight security enabled. Request will not be serviced");
				UserErrorUtil.setErrorMsgInRequest("Sorry! This page is disabled for security reasons.", request);
				request.getRequestDispatcher("/yc-error.jsp").forward(request, response);
				return;
			}

			// A case-insensitive substring match on the whole query string, so any name or value
			// containing "accept", such as "x=acceptance", turns on JSON mode.
			if (StringUtil.isValid(queryParams) && queryParams.toLowerCase().contains("accept".toLowerCase())) {
				isJSON = Boolean.TRUE;
			}
			
			if (AppOffering.isFree()) {
				s_logger.info("Public edition. Request will not be serviced");
				throw new IllegalStateException("IllegalAccessError! This feature is only supported in Enterprise Edition.");
			}

			// The accept value is validated only in JSON mode, and the check is delegated to
			// DebugServlet.isValidParam.
			if (isJSON && (!DebugServlet.isValidParam(request, acceptType))) {
				s_logger.info("acceptType not JSON. Request will not be serviced");
				throw new IllegalStateException("Sorry! 'accept' parameter is invalid. Please pass 'accept=json' in request.");
			}

			// Failures in this inner block are only logged, so the client gets no error page and
			// sees only what was written before the failure.
			try {
				String type = request.getParameter(TYPE);
				if (StringUtil.isValid(type)) {
					processJsonRequest(type, request, response);
					
				} else {
					// Render HTML-style settings
					renderHtmlSettings(request, response);
				}
			}catch(Exception e) {
				s_logger.error("Failed in handleRequest() " + ExceptionUtil.getBriefDetails(e));
			}

		} catch (Exception e) {
			s_logger.error("Error processing request: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInRequest(e.getMessage(), request);
			request.getRequestDispatcher("/yc-error.jsp").forward(request, response);
		}
	}

	private void processJsonRequest(String type, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try{
			// The suffix alone picks the format: a type ending in "xml" is served raw, and
			// everything else goes through the JSON path.
			if (type.endsWith("xml")) {
				String xml = (String)EESettingsJson.getXmlSettings(type);
				buildXMLOutput(response, xml);
				
			} else {
				String settingsContent = settings.getSettingsJson(type, request);
				if (settingsContent == null || settingsContent.trim().isEmpty()) {
					// For example, type "db" with blank content produces "No db Settings
					// configured", which is then passed to the pretty-JSON conversion like any
					// other content.
					settingsContent = String.format("No %s Settings configured", type);
				}
				buildJsonOutput(response, settingsContent, request);
				
			}
		}catch(Exception e) {
			s_logger.error("Failed in processJsonRequest " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	
	private static void buildXMLOutput(HttpServletResponse response, String xmlContent) throws IOException {
		response.setContentType("application/xml");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(xmlContent);
	}


	private void renderHtmlSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuilder htmlContent = new StringBuilder("<html><body><h1>Settings</h1><ul>");
		// Iterate over settings types and generate links or content
		for (String type : settings.getSettingsTypes()) {
			String settingJson = settings.getSettingsJson(type, request);
			if (!type.endsWith("xml")) {
				appendLinkIfValid(htmlContent, settingJson, type,  capitalize(type) + " Settings");
			}else {
				if (FileUtil.loadProperties(type) != null){
					appendLinkIfValid(htmlContent, settingJson, type, capitalize(type) + " Settings");
				}
			}
			
		}

		htmlContent.append("</ul></body></html>");
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(htmlContent.toString());
	}

	private void appendLinkIfValid(StringBuilder htmlContent, String settingJson, String type, String label) {
		// A literal "{}" counts as empty, so types with no settings get no link.
		if (StringUtil.isValid(settingJson) && !settingJson.equals("{}")) {
			htmlContent.append(String.format("<li><a href=\"settings?type=%s\" style='text-decoration:none;'>%s</a></li>", type, label));
		}
	}

	/**
	 * Content type and encoding are set before forwarding, and the relative "debug-info.jsp" path
	 * is resolved against the current request's path.
	 */
	private static void buildJsonOutput(HttpServletResponse response, String resp, HttpServletRequest request) throws IOException, ServletException {
		try{
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			String convertToPrettyJson = DebugServlet.convertToPrettyJson(resp);
			request.setAttribute("JSON_STRING", convertToPrettyJson);
			request.getRequestDispatcher("debug-info.jsp").forward(request, response);
		}catch(Exception e) {
			s_logger.error("Failed in buildJsonOutput " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * This three-argument overload writes pretty-printed JSON directly with a JSON content type;
	 * processJsonRequest calls the two-argument form.
	 */
	private static void buildXMLOutput(HttpServletResponse response, String resp, HttpServletRequest request) throws IOException, ServletException {
		try{
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			String convertToPrettyJson = DebugServlet.convertToPrettyJson(resp);
			response.getWriter().print(convertToPrettyJson);
		}catch(Exception e) {
			s_logger.error("Failed in buildJsonOutput " + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Upper-cases only the first character, so "db" becomes "Db"; null or empty input is returned
	 * unchanged.
	 */
	private String capitalize(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
}
