package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Security checks on requests.
 */
public class SecurityUtil {

	/** System property that turns on tight security for the deployment: -DtightSecurity=true */
	public static final String TIGHT_SECURITY = "tightSecurity";

	/**
	 * Under tight security, pages that show settings are disabled and only known file types may be
	 * uploaded.
	 */
	public static boolean isTightSecure(HttpServletRequest request) {
		return Boolean.parseBoolean(System.getProperty(TIGHT_SECURITY));
	}
}
