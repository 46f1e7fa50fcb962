package com.renvalor.ycrash.report;

import com.renvalor.util.AppOffering;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameters that links inside a report carry on to the pages they open.
 */
public class ReportURL {

	/**
	 * "&yc=true" for a report opened from the root cause analyser, so its links stay there;
	 * otherwise the empty string.
	 */
	public static String ycParam(HttpServletRequest request) {
		if (request == null || !AppOffering.isYCrashReport(request)) {
			return "";
		}
		return "&" + AppOffering.YC_PARAM + "=true";
	}
}
