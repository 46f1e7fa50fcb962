package com.renvalor.framework.license;

import com.renvalor.util.ExceptionUtil;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The user limit of the licence. Its feature 'UserLicenseType' says how users are counted; a
 * CONCURRENT licence counts the sessions in use (ConcurrentLicense).
 */
public class UserLicenseLimit {

	private static final Logger s_logger = LogManager.getLogger(UserLicenseLimit.class);

	public static final String USER_LICENSE_TYPE = "UserLicenseType";
	public static final String CONCURRENT = "CONCURRENT";

	private static String s_userLicenseType;
	private static String s_initializationErrMessage;

	/**
	 * Reads the licence's user type; a failure is kept as the message that every request then
	 * gets.
	 */
	public static String getUserLicenseType() {
		try {
			s_userLicenseType = LicenseManager.getInstance().getFeature(USER_LICENSE_TYPE);
			s_initializationErrMessage = null;
		} catch (Exception e) {
			s_initializationErrMessage = "Sorry, failed to read the user limit of the license: " + e.getMessage();
			s_logger.error("Failed to read the user license type: " + ExceptionUtil.getDetails(e));
		}
		return s_userLicenseType;
	}

	public static String getInitializationErrMessage() {
		return s_initializationErrMessage;
	}

	/**
	 * Throws IllegalAccessException, with the message for the user, when the request is over the
	 * licence's user limit.
	 */
	public static boolean accept(HttpServletRequest request, HttpServletResponse response) throws IllegalAccessException {
		if (CONCURRENT.equalsIgnoreCase(s_userLicenseType)) {
			ConcurrentLicense.accept(request);
		}
		return Boolean.TRUE;
	}
}
