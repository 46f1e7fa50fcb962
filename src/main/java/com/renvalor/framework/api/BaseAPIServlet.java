package com.renvalor.framework.api;

import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Base of the API servlets.
 */
public class BaseAPIServlet extends HttpServlet {

	public static final String ACCEPT = "accept";

	/**
	 * XML when the 'accept' parameter, else the Accept header, asks for it; otherwise JSON.
	 */
	public static AcceptType acceptType(HttpServletRequest request) {
		String accept = request.getParameter(ACCEPT);
		if (!StringUtil.isValid(accept)) {
			accept = request.getHeader("Accept");
		}
		return accept != null && accept.toLowerCase().contains("xml") ? AcceptType.XML : AcceptType.JSON;
	}
}
