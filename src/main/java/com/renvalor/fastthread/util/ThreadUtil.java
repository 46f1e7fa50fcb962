package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.FThread;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads class and method names out of stack frame lines.
 */
public class ThreadUtil {

	/** The "java.base@17.0.9/" or "app//" part that StackTraceElement texts put before a class. */
	private static final Pattern MODULE_PREFIX = Pattern.compile("^[\\w.]+(@[^/]*)?/+");

	/**
	 * The method of a frame line without its location: "at a.B.c(B.java:1)" or, for bare frames,
	 * "java.base/a.B.c(B.java:1)" give "a.B.c". Null for a line that is no frame.
	 */
	private static String frameMethod(String line) {
		String frame = line.trim();
		if (frame.startsWith("at ")) {
			frame = frame.substring(3).trim();
		}
		int bracket = frame.indexOf('(');
		if (bracket <= 0 || frame.substring(0, bracket).contains(" ")) {
			return null;
		}
		return MODULE_PREFIX.matcher(frame.substring(0, bracket)).replaceFirst("");
	}

	/**
	 * The class of a frame line, null for a line that is no frame.
	 */
	public static String getClassName(String line) {
		String method = frameMethod(line);
		int dot = method == null ? -1 : method.lastIndexOf('.');
		return dot > 0 ? method.substring(0, dot) : null;
	}

	/**
	 * The method of a frame line, e.g. "a.B.c"; null for a line that is no frame. Lines of a
	 * forced-format thread are bare frames; the others must be jstack's "at ..." lines.
	 */
	public static String getMethodName(String line, boolean isForcedFormat) {
		if (line == null || !isForcedFormat && !line.trim().startsWith("at ")) {
			return null;
		}
		return frameMethod(line);
	}

	/**
	 * A method as the report texts show it: "a.B.c()"; "" for none.
	 */
	public static String getUIMethodName(String method) {
		return method == null ? "" : method + "()";
	}

	/**
	 * True when the thread is loading a class (class loading holds a lock per class name).
	 */
	public static boolean isClassLoaderThread(FThread thread) {
		return hasFrame(thread, "java.lang.ClassLoader.loadClass");
	}

	/**
	 * True when the thread is inside a (synchronized) java.util.Hashtable method.
	 */
	public static boolean isHashTableThread(FThread thread) {
		String method = thread.getCurrentMethodName();
		return method != null && method.startsWith("java.util.Hashtable.");
	}

	public static boolean hasFrame(FThread thread, String method) {
		List<String> lines = thread.getStackTrace().getStackLines();
		return lines.stream().anyMatch(line -> method.equals(getMethodName(line, thread.isForcedFormatted())));
	}
}
