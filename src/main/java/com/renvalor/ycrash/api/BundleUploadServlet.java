package com.renvalor.ycrash.api;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The upload of an incident's artifacts, as far as the program uses it: an incident is named by
 * its timestamp, the parameter ts.
 */
public class BundleUploadServlet {

	public static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");

	/**
	 * The timestamp of an incident captured now, e.g. "2024-03-05T10-15-30".
	 */
	public static String getTimeStamp() {
		return LocalDateTime.now().format(TIMESTAMP_FORMAT);
	}
}
