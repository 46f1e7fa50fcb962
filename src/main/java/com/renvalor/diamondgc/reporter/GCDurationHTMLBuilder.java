/*
 * Renders the GC pause-duration histogram in three forms: an HTML table, chart data (JSON object
 * literals or comma-separated values) and an HTML notice about long pauses. process() is the
 * instance entry point. It reads the duration groups from the heap stats, stores the table in
 * summaryContent and, when long pauses were recorded, fills the icon and long-pause fields that
 * the getters return. Until process succeeds, the getters return the field defaults ("" or
 * "None."). The static helpers can also be called on their own with a group list and time unit.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.analyzer.LongPauseAnalyzer;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCDurationGroup;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.util.YCUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCDurationHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(GCDurationHTMLBuilder.class);

	/**
	 * Stays empty until process builds a table, so isGCDurationSummaryPresent is false whenever
	 * the log had no duration groups or process failed early.
	 */
	private String summaryContent = "";
	/**
	 * "None." is kept for both long-pause fields when no long pauses were recorded.
	 */
	private String longPauseContent = "None.";
	private String textLongPauseContent = "None.";
	private String longPauseIcon = "";
	int gcsMoreThanThreshold;

	public boolean isGCDurationSummaryPresent () {

		return StringUtil.isValid(summaryContent);
	}

	/**
	 * Gives the suffix for the "No. of GCs" header, so ZGC and Shenandoah logs read "No. of GCs
	 * phases". Any exception while reading the log yields "" so the header still renders.
	 */
	public static String isGCPhases(GCAnalysisResult result) {
		try {
			if (result.getGcLog().isZGCLog() || result.getGcLog().isShenandoahGCLog()) {
				return " phases";
			}
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * A null or empty list gives 0, as does any exception, which is logged.
	 */
	public static int GCDurationGroupCount(JVMHeapStats heapStats) {
		try {
			List<GCDurationGroup> gcDurationGroups = heapStats.getGCStats().getGcDurationGroups();
			if (gcDurationGroups == null || gcDurationGroups.size() == 0) {
				return 0;
			} else {
				return gcDurationGroups.size();
			}
		} catch (Exception e) {
			s_logger.error("toGCDurationGroupCount computation failed: " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}

	/**
	 * Always requests the JSON form. Any failure, such as null stats, gives "".
	 */
	public static String toGCDurationSummaryJSON(JVMHeapStats heapStats, TimeUnitType tu) {
		try {
			return toGCDurationSummaryJSON(heapStats.getGCStats().getGcDurationGroups(), tu, true);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * In JSON form each group becomes an object literal with y, indexLabel and label. Otherwise it
	 * becomes a percentage,label pair. Every entry ends with a comma, including the last.
	 */
	public static String toGCDurationSummaryJSON(List<GCDurationGroup> gcDurationGroups, TimeUnitType tu, boolean isJson) {
		try {
			if (gcDurationGroups == null || gcDurationGroups.size() == 0) {
				return "";
			}
			StringBuilder builder = new StringBuilder();
			Iterator<GCDurationGroup> iterator;
			// The first pass totals the counts so that each group's percentage is its share of all
			// GCs. For example, counts 3 and 1 give a total of 4 and shares of 75 and 25.
			long total = 0;
			iterator = gcDurationGroups.iterator();
			while (iterator.hasNext()) {
				GCDurationGroup gcDurationGroup = iterator.next();
				total += gcDurationGroup.getCount();
			}

			iterator = gcDurationGroups.iterator();
			while (iterator.hasNext()) {
				GCDurationGroup gcDurationGroup = iterator.next();
				float percentage = DataFormatter.decimalFormat(gcDurationGroup.getCount() * 100f / total);
				float startTime = TimeUnitType.normalize(gcDurationGroup.getStart(), tu);
				float endTime = TimeUnitType.normalize(gcDurationGroup.getEnd(), tu);

				// The label is the two normalized bounds joined by " - ", with tu's string form
				// appended directly and no space before it.
				String label = DataFormatter.decimalFormatAsString(startTime) + " - " + DataFormatter.decimalFormatAsString(endTime) + tu;
				if (isJson) {
					builder.append("{")
							.append("y: " + percentage + ", ")
							.append("indexLabel: \"" + percentage + "%\",")
							.append("label: \"" + label + "\"")
							.append("},");
				} else {
					// Commas are stripped from the label because commas also separate the values
					// in this flat form.
					builder.append(percentage + ","  + label.replace(",","") + ",");
				}
			}
			return builder.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The first group's width, end minus start in tu, becomes the placeholder of the duration
	 * input. Needs at least one group; process only calls this after checking the list is not
	 * empty.
	 */
	public static String buildGCDurationSummary(GCAnalysisResult result, List<GCDurationGroup> gcDurationGroups, TimeUnitType tu) {
		if (gcDurationGroups == null) {
			return "";
		}
		GCDurationGroup group = gcDurationGroups.get(0);
		float interval = group.getEnd() - group.getStart();
		String intervalAsString = DataFormatter.decimalFormatAsString(TimeUnitType.normalize(interval, tu));

		// The header row holds a client-side control: the option matching tu is preselected and
		// Change calls getGCTimeDuration. The hidden "rolling" row carries a loading spinner.
		StringBuilder builder = new StringBuilder()
				.append("<div class='table-responsive'><table class='table' id='customers'>")
				.append("<tr>")
				.append("<th style='text-align: center'><b>Duration (").append(tu).append(")</b>")
				.append("<div class='gc_compute'>")
				.append("<input class='form-control' type='number' style='text-align: center' name='duration' onKeyPress=\"return numberValidation(event, this.value);\" id='duration' placeholder='" + intervalAsString + "'>")
				.append("<select class='form-control' name='timeUnit' id='timeUnits'>")
				.append("<option "+(tu == TimeUnitType.MILLISECOND? "selected":"")+">ms</option>")
				.append("<option "+(tu == TimeUnitType.SECOND? "selected":"")+">sec</option>")
				.append("</select>")
				.append("<button type='button' id='loads' class='btn btn-danger' onclick='getGCTimeDuration();' style='padding: 0px 3px;'>Change</button>")
				.append("</div>")
				.append("</th>")
				.append("<th><b>No. of GCs " + isGCPhases(result) + "</b></th>")
				.append("<th><b>Percentage</b></th>")
				.append("</tr>")
				.append("<tr id=\"rolling\" style=\"display: none; background-color: #FAFAFA\">")
				.append("<td colspan=\"3\" align=\"center\"><i class=\"fa fa-spinner fa-pulse fa-3x fa-fw\" style=\"color: #3bc3ff;\"></i></br><span style=\"color:#1a1a1a;\">Loading...</span></td>")
				.append("</tr>");


		Iterator<GCDurationGroup> iterator = gcDurationGroups.iterator();
		// Rows are computed as count / totalGCCount * 100, with 2 passed as the decimal count. For
		// example, 1 of 3 GCs gives 33.333… before formatting.
		int totalGCCount = 0;
		while (iterator.hasNext()) {
            GCDurationGroup gcDurationGroup = iterator.next();
			totalGCCount += gcDurationGroup.getCount();
		}

		iterator = gcDurationGroups.iterator();
		while (iterator.hasNext()) {
			GCDurationGroup gcDurationGroup = iterator.next();
			float startTime = TimeUnitType.normalize(gcDurationGroup.getStart(), tu);
			float endTime = TimeUnitType.normalize(gcDurationGroup.getEnd(), tu);

			builder.append("<tr>")
            .append("<td align=\"center\">" + DataFormatter.decimalFormatAsString(startTime) + " - " +DataFormatter.decimalFormatAsString(endTime) +"</td>")
            .append("<td align=\"center\">" + gcDurationGroup.getCount() + "</td>")
            .append("<td align=\"center\">" + DataFormatter.decimalFormat(((float)gcDurationGroup.getCount())/totalGCCount*100,2) + "% </td>")
            .append("</tr>");
		}
		builder.append("</table></div>");
		return builder.toString();
	}

	/**
	 * Opens a div and a span that textContent leaves open. process closes them with
	 * LONG_PAUSE_DIV_END after appending the widget.
	 */
	public static String LONG_PAUSE_DIV_START = "<div id=\"long-pause-gc\">"
			+ "<span class='iconImage'><img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\"  style=\"height:40px; display:inline;\"></span>"
			+ "<span class='iconText'>";

	public static String LONG_PAUSE_DIV_END = "</span></div>";

	public static String LONG_PAUSE_MSG_START = "Our analysis indicates that your application is experiencing prolonged GC events:<br/>";
	public static String LONG_PAUSE_MSG_END = "Long running GCs are unfavourable for application's performance.";
	public static final String LONG_PAUSE_MSG_1 = "Our analysis tells that your application is suffering from long running GC events. <b>";

	/**
	 * The pause limit from LongPauseAnalyzer is normalized to tu so that it compares with the
	 * normalized bucket bounds. The result lacks LONG_PAUSE_DIV_END, so callers must close it.
	 */
	public static String textContent(GCLog gcLog, List<GCDurationGroup> gcDurationGroups,
	                                 GCThreshold threshold, String appName, HttpServletRequest request, TimeUnitType tu) {
		float pauseTimeLimit = TimeUnitType.normalize(LongPauseAnalyzer.getPauseTimeLimit(gcLog, threshold, appName, request), tu);
		Map<String, Integer> pauseTimeMap = getPauseTimeDistribution(gcDurationGroups, tu, pauseTimeLimit);
		StringBuilder pauseDetails = new StringBuilder();
		for (Map.Entry<String, Integer> entry : pauseTimeMap.entrySet()) {
			// A count of exactly 1 takes the singular wording; every other count takes the plural.
			String content = entry.getValue() > 1? " GC events took ":" GC event took ";
			pauseDetails.append("<li>").append(entry.getValue()).append(content).append(entry.getKey()).append("</li>");
		}

		return new StringBuilder()
				.append(LONG_PAUSE_DIV_START)
				.append(LONG_PAUSE_MSG_START)
				.append("<ul style='list-style-type:disc; margin-left: 30px;'>")
				.append(pauseDetails)
				.append("</ul>")
				.append(LONG_PAUSE_MSG_END)
				.toString();
	}

	// Duration buckets reaching the pause limit, keyed by their label, the longest first.
	private static Map<String, Integer> getPauseTimeDistribution(List<GCDurationGroup> gcDurationGroups, TimeUnitType tu, float pauseTimeLimit) {
		Iterator<GCDurationGroup> iterator = gcDurationGroups.iterator();
		// Keys look like "start - end unit", so split(" ") puts start at index 0 and end at index
		// 2. The map sorts by start, then end, reversed so the longest buckets come first. Both
		// bounds must parse with Float.valueOf. Groups with the same label keep only the later
		// count.
		Map<String, Integer> pauseTimeMap = new TreeMap<>(Comparator.comparing((String bucket) -> Float.valueOf(bucket.split(" ")[0]))
				.thenComparing(bucket -> Float.valueOf(bucket.split(" ")[2])).reversed());
		while (iterator.hasNext()) {
			GCDurationGroup gcDurationGroup = iterator.next();
			float startTime = TimeUnitType.normalize(gcDurationGroup.getStart(), tu);
			float endTime = TimeUnitType.normalize(gcDurationGroup.getEnd(), tu);
			// A group qualifies if either bound reaches the limit, so one straddling it counts.
			// For example, with a limit of 500, a 400–600 group is listed.
			if (startTime >= pauseTimeLimit || endTime >= pauseTimeLimit) {
				String bucket = DataFormatter.decimalFormatAsString(startTime) + " - " + DataFormatter.decimalFormatAsString(endTime) + " " + tu;
				pauseTimeMap.put(bucket, gcDurationGroup.getCount());
			}
		}
		return pauseTimeMap;
	}

	/**
	 * Returns early, leaving the defaults, when there are no groups. Exceptions are logged, and
	 * any fields already set keep their values.
	 */
	public void process(GCAnalysisResult result, GCThreshold threshold, TimeUnitType tu, HttpServletRequest request) {
		try {
			GCLog gcLog = result.getGcLog();
			JVMHeapStats heapStats = result.getJVMHeapStats();
			if (heapStats.getGCStats().getGcDurationGroups().size() == 0) {
				return;
			}
			summaryContent = buildGCDurationSummary(result, heapStats.getGCStats().getGcDurationGroups(), tu);

			List<Float> longPauseEvents = heapStats.getGCStats().getLongPauses();
			if (longPauseEvents != null && longPauseEvents.size() > 0) {
				s_logger.info(BusinessOppurtunity.LONG_PAUSE.logMessage());
				longPauseIcon = HTMLGCReporter.danger();
				textLongPauseContent = textContent(gcLog, heapStats.getGCStats().getGcDurationGroups(), threshold, YCUtil.appName(request), request, tu);
				// The full content is the list text, then the widget, then the tags closing the
				// div and span opened by LONG_PAUSE_DIV_START.
				longPauseContent = textLongPauseContent+""+BusinessOppurtunity.LONG_PAUSE.widget(request)+""+LONG_PAUSE_DIV_END;
			}
		} catch (Exception e) {
			s_logger.error("toGCDurationSummary computation failed: " + ExceptionUtil.getDetails(e));
		}
	}

	public String toGCDurationSummary() {
		return summaryContent;
	}

	public String toLongPauseIcon() {
		return longPauseIcon;
	}

	public String toLongPauseContent() {
		return longPauseContent;
	}

	public String getTextLongPauseContent() {
		return textLongPauseContent;
	}
}
