/*
 * Parses the problem dump built by JstackText, stores its analysis in a mock session and lets
 * PatternsHTMLBuilder render it. The asserts check each section buffer the builder fills
 * (deadlock, traffic jam, exception, CPU, blocked-lock summary, lines of code) and the ordered
 * problem list that getPc().toHTML() returns.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.reporter.SessionReportManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

class PatternsHTMLBuilderTest {

	@Test
	void reportsDeadlockTrafficJamExceptionAndCpu() {
		// Only the first dump and the file's top data go into the AnalysisResult stored below.
		ThreadDumps dumps = new ThreadDumpParserOrchestrator().parse(JstackText.problemDump().lines(), "td.txt");
		MockHttpSession session = new MockHttpSession();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		request.setParameter("ts", "42");
		// The key joins the "ts" parameter 42, a fixed name and the report index 1; that is where
		// getAnalysisResultFromSession(request, 1) on the next line finds the result.
		session.setAttribute("42-fastThreadAnalysisResult1", new AnalysisResult(dumps.get(0), dumps.getTopDatas()));
		AnalysisResult result = SessionReportManager.getAnalysisResultFromSession(request, 1);
		assertEquals(List.of("t1", "t2"), result.getDeadLocks().get(0).stream().map(FThread::getName).sorted().collect(Collectors.toList()));

		PatternsHTMLBuilder builder = new PatternsHTMLBuilder();
		// The builder reads the same session entry, so the session and the "ts" parameter must be
		// set before this call.
		builder.buildContent(session, 1, request);

		assertTrue(builder.deadlockContent.toString().contains("suffering from deadlock"));
		assertTrue(builder.deadlockContent.toString().contains(">t1</u></a>") && builder.deadlockContent.toString().contains(">t2</u></a>"));
		// The map's key is the lock holder's name, and its value lists the six threads blocked
		// behind it, in name order.
		assertEquals(List.of("worker-1", "worker-2", "worker-3", "worker-4", "worker-5", "worker-6"), builder.trafficJamContent.get("holder"));
		assertTrue(builder.exceptionContent.toString().contains("'thrower' thread is throwing java.lang.IllegalStateException."));
		assertTrue(builder.resourceConsumptionContent.toString().contains("85%"));
		assertTrue(builder.rsiContent.toString().contains("6 threads are BLOCKED on com.acme.Cache.get()"));
		assertTrue(builder.executionStatsLOCContent.toString().contains("at com.acme.Worker.run(Worker.java:10)"));

		String problems = builder.getPc().toHTML();
		assertTrue(problems.contains("'holder' thread is stuck on java.lang.Thread.sleep()."), problems);
		assertTrue(problems.contains("<b>6 threads are</b> BLOCKED"));
		// The deadlock must come before the stuck holder in the problem list.
		assertTrue(problems.indexOf("suffering from deadlock") < problems.indexOf("'holder'"), "fatal problems come first");
		assertTrue(problems.contains("thrower</u></a> thread is throwing an error."));
		assertTrue(problems.contains("thrower</b> thread is consuming high CPU (85.0%)"));
	}
}
