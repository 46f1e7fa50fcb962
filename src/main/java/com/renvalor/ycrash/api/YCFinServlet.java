package com.renvalor.ycrash.api;

import java.time.LocalDateTime;

/**
 * The end of an incident's upload, as far as the program uses it.
 */
public class YCFinServlet {

	/**
	 * The time of an incident's timestamp (BundleUploadServlet.TIMESTAMP_FORMAT).
	 */
	public static LocalDateTime getCreateAt(String timestamp) {
		return LocalDateTime.parse(timestamp, BundleUploadServlet.TIMESTAMP_FORMAT);
	}
}
