package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Text of the pages.
 */
public class TextUtil {

	/**
	 * The web app's root URL path, ending with '/'.
	 */
	public static String getUrlPrefix(HttpServletRequest request) {
		return request.getContextPath() + "/";
	}

	/**
	 * The path, relative ("./logout") or not ("logout"), under the web app's root.
	 */
	public static String getURLWithPrefix(HttpServletRequest request, String url) {
		return getUrlPrefix(request) + (url.startsWith("./") ? url.substring(2) : url);
	}
}
