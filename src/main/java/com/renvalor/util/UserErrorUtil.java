package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Messages for the error page.
 */
public class UserErrorUtil {

	public static final String ERROR_MSG = "errorMsg";

	public static void setErrorMsgInRequest(String errorMsg, HttpServletRequest request) {
		request.setAttribute(ERROR_MSG, errorMsg);
	}
}
