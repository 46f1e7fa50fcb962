package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for the logs.
 */
public class ExceptionUtil {

	private static final int BRIEF_FRAMES = 5;

	/**
	 * The full stack trace, causes included.
	 */
	public static String getDetails(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The exception's text and its first few frames.
	 */
	public static String getBriefDetails(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder(t.toString());
		StackTraceElement[] frames = t.getStackTrace();
		for (int i = 0; i < frames.length && i < BRIEF_FRAMES; i++) {
			builder.append("\n\tat ").append(frames[i]);
		}
		if (t.getCause() != null && t.getCause() != t) {
			builder.append("\nCaused by: ").append(t.getCause());
		}
		return builder.toString();
	}

	/**
	 * Keeps database errors from leaking credentials into the logs: the values of user and password
	 * settings in a message are masked.
	 */
	public static String dbLogSanitization(String message) {
		if (message == null) {
			return null;
		}
		return message.replaceAll("(?i)(password|pwd|user)(\\s*[=:]\\s*)[^\\s;&,\"']+", "$1$2****");
	}
}
