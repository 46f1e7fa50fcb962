package com.renvalor.util;

import com.renvalor.entity.Response;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.servlet.SignupServletInternal;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Shared by sign-up and sign-in.
 */
public class SignupUtil {

	public static final String GENERIC_ERROR = SignupServletInternal.GENERIC_ERROR;
	/** Holds the id that user.cookie_id keeps for "remember me". */
	public static final String COOKIE_NAME = "rememberMe";

	/**
	 * Sets the "remember me" cookie for maxAge seconds; maxAge 0 removes it.
	 */
	public static void addCookie(HttpServletResponse response, String cookieId, int maxAge) {
		Cookie cookie = new Cookie(COOKIE_NAME, cookieId);
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}

	/**
	 * False, with the message in res, when the e-mail address or the password is missing or the
	 * address is malformed.
	 */
	public static boolean isSignInInputValid(String email, String password, App app, ContentProvider cp, Response res) {
		String message = null;
		if (!StringUtil.isValid(email)) {
			message = "Please enter email address";
		} else if (!SignupServletInternal.validateEmail(email)) {
			message = "Please enter a valid email address";
		} else if (!StringUtil.isValid(password)) {
			message = "Please enter password";
		}
		if (message == null) {
			return true;
		}
		res.setMessage(cp.getContent(message));
		res.setStatus(Boolean.FALSE);
		return false;
	}
}
