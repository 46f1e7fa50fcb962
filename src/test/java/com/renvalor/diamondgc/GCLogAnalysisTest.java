/*
 * Parses unified GC log text and runs it through the analysis orchestrator, then checks the
 * statistics, recommendations and HTML report output it yields. Most tests analyse the constant
 * LOG with THRESHOLD and one mock request through analyse. The others vary the threshold source,
 * the time filter or the log itself. The settings-file test writes a file and changes the loader's
 * static flag, and puts both back in finally.
 */
package com.renvalor.diamondgc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.parser.UnifiedGCLogParser;
import com.renvalor.diamondgc.reporter.GCDurationHTMLBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.test.TestDatabases;
import com.renvalor.util.ThresholdLoader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class GCLogAnalysisTest {

	// A G1 JVM's first 10 s: pauses of 10 + 20 + 1500 + 10 ms and one concurrent cycle.
	private static final String LOG = "[0.000s][info][gc] Using G1\n"
			+ "[1.000s][info][gc] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 24M->4M(256M) 10.000ms\n"
			+ "[2.000s][info][gc] GC(1) Pause Young (Normal) (G1 Evacuation Pause) 30M->8M(256M) 20.000ms\n"
			+ "[3.000s][info][gc] GC(2) Concurrent Cycle 300.000ms\n"
			+ "[5.000s][info][gc] GC(3) Pause Full (System.gc()) 40M->10M(256M) 1500.000ms\n"
			+ "[10.000s][info][gc] GC(4) Pause Young (Normal) (G1 Evacuation Pause) 20M->12M(256M) 10.000ms\n";
	// Pauses over 1.2 s are long.
	private static final GCThreshold THRESHOLD = new GCThreshold(1, 1.2f, 95);
	/**
	 * JUnit builds a new instance for each test, so parameters set on this request reach later
	 * calls only within the same test.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest();

	private GCAnalysisResult analyse(String log, TimeFilterInput filter) throws IOException {
		// analyse always reports the file name "gc.log" and THRESHOLD. A null filter keeps the
		// whole log.
		GCLog gcLog = UnifiedGCLogParser.parse(new StringReader(log));
		return new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "gc.log", THRESHOLD, filter, request);
	}

	@Test
	void analysesALogEndToEnd() throws IOException {
		GCAnalysisResult result = analyse(LOG, null);
		GCStats stats = result.getJVMHeapStats().getGCStats();
		// The "Using G1" line is not an event, so the five events are the four pauses and the
		// concurrent cycle.
		assertEquals(5, result.getGcLog().getGcEvents().size());
		assertEquals(1500f, stats.getPauseGCTimeStats().getMaxTime());
		// 1540 ms paused in 10 000 ms
		assertEquals(84.6f, stats.getThroughput(), 0.001f);
		// Only the 1500 ms full pause passes the limit. The 10 and 20 ms pauses stay under it.
		assertEquals(List.of(1500f), stats.getLongPauses());
		// The full pause in LOG has the cause System.gc(), and SYSTEM_GC is the only
		// recommendation expected.
		assertEquals(List.of(BusinessOppurtunity.SYSTEM_GC), result.getRecommendations());
		// A log with no GC event after its header gives a null result, not an empty one.
		assertNull(analyse("[0.000s][info][gc] Using G1\n", null));
	}

	@Test
	void withoutAThresholdTheAppsPauseLimitFromTheSettingsCounts() throws Exception {
		TestDatabases.reset();
		Path settings = TestDatabases.UPLOAD_DIR.resolve(ThresholdLoader.THRESHOLD_SETTINGS_LOCATION);
		// 0.015 s is 15 ms, so the 20 ms and 1500 ms pauses count as long, while both 10 ms pauses
		// do not.
		Files.writeString(settings, "{\"appsSetting\": [{\"app\": \"shop\", \"threshold\": {\"gcMaxPauseTime\": 0.015}}]}");
		// The static init flag is set FALSE here and again in finally, and the file is deleted, so
		// the shared loader state is back as before for other tests.
		ThresholdLoader.isInitComplete = Boolean.FALSE;
		request.setParameter("app", "shop");
		try {
			GCLog gcLog = UnifiedGCLogParser.parse(new StringReader(LOG));
			GCStats stats = new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "gc.log", null, null, request).getJVMHeapStats().getGCStats();
			assertEquals(List.of(20f, 1500f), stats.getLongPauses());
		} finally {
			Files.delete(settings);
			ThresholdLoader.isInitComplete = Boolean.FALSE;
			TestDatabases.reset();
		}
	}

	@Test
	void timeFilterKeepsThePeriodBeforeTheLastEvent() throws IOException {
		// The last event is at 10 s, so five seconds before the end keeps the pauses at 5 s and 10
		// s. The concurrent cycle at 3 s and the earlier pauses fall outside.
		GCStats stats = analyse(LOG, TimeFilterInputParser.parseBeforeEndTime("5 sec")).getJVMHeapStats().getGCStats();
		assertEquals(2, stats.getPauseGCTimeStats().getCount());
		// 1510 ms paused in the last 5000 ms
		assertEquals(69.8f, stats.getThroughput(), 0.001f);
	}

	// A full GC of a Parallel JVM every 4 minutes for 40 minutes, metaspace growing 1000K each time.
	private static String metaspaceLog(int reclaimedKB) {
		// There are eleven full GCs at i times 240 s. For each one, the metaspace use after is
		// 20000K plus 1000K times i, and the use before is that plus reclaimedKB. For i = 3 with 0
		// reclaimed, both sides read 23000K at 720 s.
		StringBuilder log = new StringBuilder("[0.000s][info][gc] Using Parallel\n");
		for (int i = 0; i <= 10; i++) {
			int after = 20000 + i * 1000;
			// The second line's %1$d and %2$d reuse the time and GC number, so both lines of one
			// GC share them.
			log.append(String.format("[%d.000s][info][gc,metaspace] GC(%d) Metaspace: %dK(40000K)->%dK(40000K)\n"
					+ "[%1$d.000s][info][gc] GC(%2$d) Pause Full (Metadata GC Threshold) 100M->90M(256M) 50.000ms\n",
					i * 240, i, after + reclaimedKB, after));
		}
		return log.toString();
	}

	@Test
	void flagsAMetaspaceThatOnlyGrows() throws IOException {
		// With nothing reclaimed, metaspace only rises from GC to GC, which is flagged as a leak.
		// Reclaiming 10000K each time is not flagged.
		assertTrue(analyse(metaspaceLog(0), null).isMetaSpaceMemoryLeak());
		assertFalse(analyse(metaspaceLog(10000), null).isMetaSpaceMemoryLeak());
	}

	@Test
	void buildsTheDurationReport() throws IOException {
		GCAnalysisResult result = analyse(LOG, null);
		GCDurationHTMLBuilder builder = new GCDurationHTMLBuilder();
		builder.process(result, THRESHOLD, TimeUnitType.SECOND, request);
		// Three of the four pauses are under one second and the 1500 ms one is in the 1 to 2 s
		// bucket, so that bucket holds 1 event and 25.0%.
		assertTrue(builder.toGCDurationSummary().contains(
				"<td align=\"center\">1 - 2</td><td align=\"center\">1</td><td align=\"center\">25.0% </td>"));
		assertTrue(builder.toLongPauseContent().contains("<ul style='list-style-type:disc; margin-left: 30px;'><li>1 GC event took 1 - 2 sec</li></ul>"));
		assertTrue(builder.toLongPauseContent().contains("./gc-recommendations/long-pause-solution.jsp"));
		// In milliseconds the same split reads 75.0% for 0 to 1000 ms and 25.0% for 1000 to 2000
		// ms. The concurrent cycle is not among the four pauses counted.
		assertEquals("{y: 75.0, indexLabel: \"75.0%\",label: \"0 - 1000ms\"},{y: 25.0, indexLabel: \"25.0%\",label: \"1000 - 2000ms\"},",
				GCDurationHTMLBuilder.toGCDurationSummaryJSON(result.getJVMHeapStats(), TimeUnitType.MILLISECOND));
	}

	@Test
	void advisesOnTheProblemsFound() throws IOException {
		// Peak use 40M of 256M
		assertNotNull(analyse(LOG, null).getOverAllocatedMemoryStats());
		// The yc parameter set here comes back in the link as "&yc=true".
		request.setParameter("yc", "true");
		assertEquals(" Read our recommendations to " + BusinessOppurtunity.REC_BUTTON_PREFIX
				+ "./gc-recommendations/reduce-heap-size.jsp?&yc=true'>reduce heap size</a>",
				BusinessOppurtunity.findBusinessOpportunity(GCProblemType.OVER_ALLOCATED_MEMORY).widget(request));
		// EVACUATION_FAILURE yields an empty widget, not a link.
		assertEquals("", BusinessOppurtunity.findBusinessOpportunity(GCProblemType.EVACUATION_FAILURE).widget(request));
	}

	@Test
	void joinsTheDetailLinesOfAGCToItsPause() throws IOException {
		// The template fills in the seconds digit, the padded tag list, the GC id and the message,
		// giving multi-line records with wall-clock times.
		String t = "[2024-01-15T10:00:0%d.000+0000][info][%s] GC(%d) %s\n";
		GCLog gcLog = UnifiedGCLogParser.parse(new StringReader("[2024-01-15T10:00:00.000+0000][info][gc] Using G1\n"
				+ String.format(t, 1, "gc,start    ", 0, "Pause Young (Normal) (G1 Evacuation Pause)")
				+ String.format(t, 1, "gc,metaspace", 0, "Metaspace: 6494K(6720K)->6400K(6720K) NonClass: 5822K(5952K)->5822K(5952K)")
				+ String.format(t, 1, "gc          ", 0, "Pause Young (Normal) (G1 Evacuation Pause) 24M->4M(256M) 3.456ms")
				+ String.format(t, 1, "gc,cpu      ", 0, "User=0.01s Sys=0.02s Real=0.03s")
				+ String.format(t, 2, "gc,marking  ", 1, "Concurrent Mark From Roots 2.000ms")
				+ String.format(t, 2, "gc          ", 1, "Concurrent Mark Cycle 5.000ms")));
		assertTrue(gcLog.isG1GCLog() && gcLog.isJava9MultiLineGCLog());
		// The log runs from the header at second 0 to the last line at second 2, which gives 2000.
		assertEquals(2000, GCUtil.rawJVMDuration(gcLog));
		GCEvent pause = gcLog.getGcEvents().get(0);
		assertEquals("Pause Young (Normal)", pause.getPhase());
		assertEquals("G1 Evacuation Pause", pause.getFirstGCCauseType());
		// The heap after the pause, 4M, reads back in kilobytes as 4096.
		assertEquals(4096L, pause.getOverallSize().getEndHeapSize());
		assertEquals(6400L, pause.getMetaSpaceSize().getEndHeapSize());
		assertEquals(0.03f, pause.getRealTime());
		// The GC(0) lines merge into one pause and the GC(1) lines into one concurrent event, so
		// the seven lines give two events.
		assertEquals(2, gcLog.getGcEvents().size());
		assertEquals(GCEventType.CONCURRENT, gcLog.getGcEvents().get(1).getGcEventType());
	}

	@Test
	void readsTimePeriods() {
		TimeFilterInput input = TimeFilterInputParser.parseBeforeEndTime("30 Days");
		// Thirty days normalise to 30 × 86400 seconds.
		assertEquals(30 * 86400d, TimeUnitType.normalizeToSeconds(input.getTimePeriod(), input.getTimeUnit()));
		assertEquals(TimeUnitType.MINUTE, TimeFilterInputParser.parseBeforeEndTime("5m").getTimeUnit());
		// A unit the parser does not know throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> TimeFilterInputParser.parseBeforeEndTime("5 fortnights"));
	}
}
