package com.renvalor.util;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Security checks on requests.
 */
public class SecurityUtil {

	/** System property that turns on tight security for the deployment: -DtightSecurity=true */
	public static final String TIGHT_SECURITY = "tightSecurity";

	/** Letters, digits, spaces and _ . @ + - only: nothing that markup, scripts or SQL need. */
	private static final Pattern SECURE_INPUT = Pattern.compile("[\\p{L}\\p{N} _.@+-]*");

	/**
	 * Under tight security, pages that show settings are disabled and only known file types may be
	 * uploaded.
	 */
	public static boolean isTightSecure(HttpServletRequest request) {
		return Boolean.parseBoolean(System.getProperty(TIGHT_SECURITY));
	}

	public static boolean isSecureInput(String input) {
		return input != null && SECURE_INPUT.matcher(input).matches();
	}
}
