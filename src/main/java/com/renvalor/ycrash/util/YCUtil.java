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
}
