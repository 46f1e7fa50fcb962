package com.renvalor.fastthread.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Links to the program's own pages.
 */
public class ShareURLUtil {

	/**
	 * Where the request reached the program: scheme://server:port followed by the context path,
	 * e.g. "http://127.0.0.1:8080/app".
	 */
	public static String urlPrefix(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}
}
