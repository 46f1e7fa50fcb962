package com.renvalor.ycrash.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the root cause analyser.
 */
public class YCUtil {

	/**
	 * The application that the request is about (parameter "app"); null without a request.
	 */
	public static String appName(HttpServletRequest request) {
		return request == null ? null : request.getParameter("app");
	}

	/**
	 * The number with at least two digits, as months and days are written in storage paths: 3
	 * gives "03".
	 */
	public static String getObsoluteValue(int value) {
		return String.format("%02d", value);
	}
}
