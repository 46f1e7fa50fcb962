package com.renvalor.util;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Messages for the error page, and the way to it.
 */
public class UserErrorUtil {

	public static final String ERROR_MSG = "errorMsg";

	public static void setErrorMsgInRequest(String errorMsg, HttpServletRequest request) {
		request.setAttribute(ERROR_MSG, errorMsg);
	}

	/**
	 * Shows the message on the app's error page, through the web app's own dispatcher.
	 */
	public static void routeToErrorPage(String errorMsg, ServletContext context, HttpServletRequest request,
			HttpServletResponse response, App app) throws ServletException, IOException {
		setErrorMsgInRequest(errorMsg, request);
		context.getRequestDispatcher(app.errorPage()).forward(request, response);
	}

	/**
	 * Shows the message on the app's error page; the message also stays in the request attribute
	 * 'errorMsg', where tests read it.
	 */
	public static void routeToTestFriendlyErrorPage(String errorMsg, HttpServletRequest request,
			HttpServletResponse response, App app) throws ServletException, IOException {
		setErrorMsgInRequest(errorMsg, request);
		request.getRequestDispatcher(app.errorPage()).forward(request, response);
	}
}
