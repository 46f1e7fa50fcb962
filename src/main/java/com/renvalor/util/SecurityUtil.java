package com.renvalor.util;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Security checks on requests.
 */
public class SecurityUtil {

	/** System property that turns on tight security for the deployment: -DtightSecurity=true */
	public static final String TIGHT_SECURITY = "tightSecurity";

	/** Letters, digits, spaces and _ . @ + - only: nothing that markup, scripts or SQL need. */
	private static final Pattern SECURE_INPUT = Pattern.compile("[\\p{L}\\p{N} _.@+-]*");

	/** Script injection and path traversal, in a request's path or parameters. */
	private static final Pattern ATTACK = Pattern.compile("(?i)<\\s*script|javascript:|\\.\\./|\\.\\.\\\\");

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

	/**
	 * False for a request whose path or parameters carry a script or climb out of a folder.
	 */
	public static boolean isRequestSecure(HttpServletRequest request, HttpServletResponse response) {
		if (ATTACK.matcher(String.valueOf(request.getRequestURI())).find()) {
			return Boolean.FALSE;
		}
		for (String[] values : request.getParameterMap().values()) {
			for (String value : values) {
				if (value != null && ATTACK.matcher(value).find()) {
					return Boolean.FALSE;
				}
			}
		}
		return Boolean.TRUE;
	}
}
