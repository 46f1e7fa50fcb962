/*
 * Ranks the lines of code in one analysed dump by how many threads have them in their stacks, and
 * renders the top ten through FastThreadHTMLReporter.table. The analysis is read from the HTTP
 * session, under a key built from the dump id and an optional "ts" request parameter.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.StringUtil;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jsoup.nodes.Entities;

/**
 * Execution statistics of a dump, from the analysis kept in the session.
 */
public class ExecutionStatsHTMLReporter {

	private static final int TOP_LINES = 10;

	private final HttpSession session;

	public ExecutionStatsHTMLReporter(HttpSession session) {
		this.session = session;
	}

	/**
	 * The lines of code that the most threads pass through, with the share of threads on each.
	 * Adds no problems.
	 */
	public StringBuilder buildLOCContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		// With ts=abc and dump 2 the key is "abc-fastThreadAnalysisResult2"; without ts it is
		// "fastThreadAnalysisResult2".
		String timeStamp = StringUtil.isValid(request.getParameter("ts")) ? request.getParameter("ts") + "-" : "";
		AnalysisResult result = (AnalysisResult) session.getAttribute(timeStamp + "fastThreadAnalysisResult" + threadDumpId);
		List<FThread> threads = result.getThreadDump().getThreads();
		// distinct() counts a thread once for each line, so a frame repeated by recursion still
		// adds one: the counts are threads, not occurrences.
		Map<String, Long> threadsPerLine = threads.stream().flatMap(thread -> thread.getStackTrace().getStackLines().stream().distinct())
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
		// The largest counts come first. The share divides by all threads of the dump, so 3
		// threads out of 12 give 25%; a dump with no frames yields no rows.
		List<String[]> rows = threadsPerLine.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())).limit(TOP_LINES)
				.map(entry -> new String[] {Entities.escape(entry.getKey()), String.valueOf(entry.getValue()),
						DataFormatter.decimalFormatAsString(100f * entry.getValue() / threads.size()) + "%"})
				.collect(Collectors.toList());
		return FastThreadHTMLReporter.table("executionStats", "No stack frames in this dump.", rows, "Line of code", "Threads", "Share of threads");
	}
}
