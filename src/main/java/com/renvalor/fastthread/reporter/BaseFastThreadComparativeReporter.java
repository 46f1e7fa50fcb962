package com.renvalor.fastthread.reporter;

import com.renvalor.ycrash.report.ReportURL;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Shared by the reports that compare several dumps of one JVM.
 */
public class BaseFastThreadComparativeReporter {

	/**
	 * An opening link (the caller closes it) to the threads that stay in one state on one method
	 * across the dumps, e.g. type "BAD" (blocked across dumps) or "RAD" (running across dumps).
	 */
	public static String sameStateThreadsHyperlink(String type, String method, int problemCounter, HttpServletRequest request) {
		return "<a href='same-state-threads.jsp?state=" + type + "&method=" + URLEncoder.encode(String.valueOf(method), StandardCharsets.UTF_8)
				+ "&pc=" + problemCounter + ReportURL.ycParam(request) + "' target='_blank'>";
	}
}
