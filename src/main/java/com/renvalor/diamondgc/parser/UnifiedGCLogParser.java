/*
 * Turns a unified-logging GC log into a GCLog in one pass. Each line's leading bracketed
 * decorations give its timestamp and tags, and the rest of the line is matched against the
 * collector, metaspace, CPU-time and event patterns. Events are added in line order. Metaspace
 * sizes and CPU times are kept by GC id and joined to that id's pause only after the whole input
 * is read, so their lines may come before or after the pause line.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a GC log in the JVM's unified logging format (-Xlog:gc or -Xlog:gc*), e.g.
 * "[1.234s][info][gc] GC(3) Pause Young (Normal) (G1 Evacuation Pause) 24M->4M(256M) 3.456ms".
 * Each line needs an uptime or time decoration; lines without one are skipped.
 */
public class UnifiedGCLogParser {

	/**
	 * \G anchors each match at the end of the previous one, so only brackets that follow one
	 * another from the start of the line count as decorations; a bracket inside the message is
	 * never read as one.
	 */
	private static final Pattern DECORATION = Pattern.compile("\\G\\[([^\\]]*)\\]");
	private static final Pattern UPTIME = Pattern.compile("(\\d+(?:\\.\\d+)?)(s|ms)");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private static final Pattern USING = Pattern.compile("Using (.+)");
	private static final Pattern EVENT = Pattern.compile(
			"GC\\((\\d+)\\) (Pause|Concurrent) (.+?)(?: (\\d+)([KMG])->(\\d+)([KMG])\\((\\d+)([KMG])\\))? (\\d+(?:\\.\\d+)?)ms");
	// The last parenthesis of an event's name is its cause; "System.gc()" has parentheses inside.
	private static final Pattern CAUSE = Pattern.compile(" \\(((?:[^()]|\\(\\))*)\\)$");
	private static final Pattern METASPACE = Pattern.compile(
			"GC\\((\\d+)\\) Metaspace: (\\d+)([KMG])(?:\\(\\d+[KMG]\\))?->(\\d+)([KMG])\\((\\d+)([KMG])\\).*");
	private static final Pattern CPU = Pattern.compile("GC\\((\\d+)\\) User=([\\d.]+)s Sys=([\\d.]+)s Real=([\\d.]+)s");

	public static GCLog parse(Reader reader) throws IOException {
		GCLog gcLog = new GCLog();
		// Metaspace and CPU times come on lines of their own; they belong to their GC's pause.
		Map<Integer, GCEvent> pauses = new HashMap<Integer, GCEvent>();
		Map<Integer, EventHeapSize> metaspaces = new HashMap<Integer, EventHeapSize>();
		Map<Integer, float[]> cpuTimes = new HashMap<Integer, float[]>();
		// The first line that carries a timestamp, whatever its message, sets the log's start
		// time.
		boolean first = true;
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			long uptime = -1;
			long time = -1;
			String tags = "gc";
			Matcher decoration = DECORATION.matcher(line);
			int end = 0;
			while (decoration.find()) {
				String value = decoration.group(1).trim();
				// Remembers where the last decoration ends, so the message is the text after it.
				end = decoration.end();
				Matcher up = UPTIME.matcher(value);
				if (up.matches()) {
					// Scales seconds to ms and rounds: "1.234s" gives 1234 and "850ms" gives 850.
					uptime = Math.round(Double.parseDouble(up.group(1)) * ("s".equals(up.group(2)) ? 1000 : 1));
				} else if (value.startsWith("gc")) {
					tags = value;
				} else if (value.length() > 10 && value.charAt(10) == 'T') {
					time = OffsetDateTime.parse(value, TIME).toInstant().toEpochMilli();
				}
			}
			// Uptime wins when a line has both; a line with neither stays at -1 and is skipped.
			long timeStamp = uptime >= 0 ? uptime : time;
			if (timeStamp < 0) {
				continue;
			}
			if (first) {
				gcLog.setStartTime(timeStamp);
				first = false;
			}
			// Any line whose tags are more than plain gc marks the whole log as multi-line.
			if (!"gc".equals(tags)) {
				gcLog.setMultiLine(true);
			}
			String message = line.substring(end).trim();
			Matcher m;
			if ((m = USING.matcher(message)).matches()) {
				gcLog.setCollector(m.group(1));
			} else if ((m = METASPACE.matcher(message)).matches()) {
				metaspaces.put(Integer.valueOf(m.group(1)), new EventHeapSize(kb(m.group(2), m.group(3)), kb(m.group(4), m.group(5)), kb(m.group(6), m.group(7))));
			} else if ((m = CPU.matcher(message)).matches()) {
				cpuTimes.put(Integer.valueOf(m.group(1)), new float[] {Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))});
			} else if (("gc".equals(tags) || "gc,phases".equals(tags)) && (m = EVENT.matcher(message)).matches()) {
				GCEvent gcEvent = event(timeStamp, m);
				gcLog.getGcEvents().add(gcEvent);
				if (!gcEvent.isConcurrent()) {
					// A later pause with the same GC id replaces the earlier one, so metaspace and
					// CPU figures go to the last pause of that GC.
					pauses.put(Integer.valueOf(m.group(1)), gcEvent);
				}
			}
		}
		for (Map.Entry<Integer, GCEvent> pause : pauses.entrySet()) {
			// A pause without a Metaspace line gets null.
			pause.getValue().setMetaSpaceSize(metaspaces.get(pause.getKey()));
			float[] cpu = cpuTimes.get(pause.getKey());
			if (cpu != null) {
				pause.getValue().setCpuTimes(cpu[0], cpu[1], cpu[2]);
			}
		}
		return gcLog;
	}

	private static GCEvent event(long timeStamp, Matcher m) {
		String kind = m.group(2);
		String name = m.group(3);
		String cause = null;
		// For "Young (Normal) (G1 Evacuation Pause)" the cause is "G1 Evacuation Pause" and the
		// name becomes "Young (Normal)", giving the phase "Pause Young (Normal)".
		Matcher causeMatcher = CAUSE.matcher(name);
		if (causeMatcher.find()) {
			cause = causeMatcher.group(1);
			name = name.substring(0, causeMatcher.start());
		}
		String phase = kind + " " + name;
		GCEventType type;
		if ("Concurrent".equals(kind)) {
			type = GCEventType.CONCURRENT;
		} else if (phase.contains("Full")) {
			type = GCEventType.FULL;
		} else if (phase.contains("(Mixed)")) {
			type = GCEventType.MIXED;
		} else if (phase.contains("Young")) {
			type = GCEventType.YOUNG;
		} else {
			type = GCEventType.PAUSE;
		}
		// No heap-size part in the line leaves the event without a size.
		EventHeapSize size = m.group(4) == null ? null
				: new EventHeapSize(kb(m.group(4), m.group(5)), kb(m.group(6), m.group(7)), kb(m.group(8), m.group(9)));
		return new GCEvent(timeStamp, phase, type, cause, size, Float.parseFloat(m.group(10)));
	}

	private static long kb(String number, String unit) {
		// Shifts by 0, 10 or 20 bits for K, M or G, so the result is in KB: "24M" gives 24 << 10 =
		// 24576.
		return Long.parseLong(number) << (10 * "KMG".indexOf(unit));
	}
}
