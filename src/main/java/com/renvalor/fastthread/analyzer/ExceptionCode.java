package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

/**
 * What a thread caught in the dump is doing with an exception, read from its top frames.
 */
public enum ExceptionCode {
	/** Building a Throwable: its constructors or fillInStackTrace are on top of the stack. */
	THROWABLE,
	/** Printing a Throwable's stack trace. */
	PRINT_STACK_TRACE;

	/**
	 * Null for a thread doing neither.
	 */
	public static ExceptionCode of(FThread thread) {
		for (String line : thread.getStackTrace().getStackLines()) {
			String method = ThreadUtil.getMethodName(line, thread.isForcedFormatted());
			if (method == null) {
				continue;
			}
			if (method.equals("java.lang.Throwable.printStackTrace")) {
				return PRINT_STACK_TRACE;
			}
			if (method.equals("java.lang.Throwable.<init>") || method.equals("java.lang.Throwable.fillInStackTrace")) {
				return THROWABLE;
			}
		}
		return null;
	}

	/**
	 * The text after the thread's name, e.g. "thread is throwing java.lang.IllegalStateException."
	 */
	public String errorMsg(FThread thread) {
		if (this == PRINT_STACK_TRACE) {
			return "thread is printing an exception's stack trace.";
		}
		return "thread is throwing " + thrownClass(thread) + ".";
	}

	/**
	 * The class of the last constructor in the run of Throwable frames at the top: the one thrown.
	 */
	private static String thrownClass(FThread thread) {
		String thrown = "java.lang.Throwable";
		List<String> lines = thread.getStackTrace().getStackLines();
		for (String line : lines) {
			String method = ThreadUtil.getMethodName(line, thread.isForcedFormatted());
			if (method == null || !(method.endsWith(".<init>") || method.endsWith(".fillInStackTrace"))) {
				break;
			}
			if (method.endsWith(".<init>")) {
				thrown = method.substring(0, method.length() - ".<init>".length());
			}
		}
		return thrown;
	}
}
