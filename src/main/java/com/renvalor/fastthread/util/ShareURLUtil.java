package com.renvalor.fastthread.util;

import com.renvalor.util.URLBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Links to reports that users share with others.
 */
public class ShareURLUtil {

	/**
	 * The application's address as others reach it (URLBuilder's prefix, a loopback host replaced
	 * by this machine's address), without a trailing slash.
	 */
	public static String urlPrefix(HttpServletRequest request) {
		return URLBuilder.urlPrefix(request);
	}
}
