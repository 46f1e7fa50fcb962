package io.cyrizo.detective;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells whether a text starts with a timestamp, and in which form.
 */
public class TimestampDetective {

	private static final Pattern DATE = Pattern.compile("(?<ymd>\\d{4}(?<sep>[-/])\\d{2}\\k<sep>\\d{2})|(?<dmy>\\d{2}-[A-Z][a-z]{2}-\\d{4})|(?<md>[A-Z][a-z]{2} [ \\d]\\d)");
	private static final Pattern TIME = Pattern.compile("[T ]?\\d{2}:\\d{2}:\\d{2}(?<frac>[.,]\\d{1,9})?(?<zone>Z|[+-]\\d{2}:\\d{2}|[+-]\\d{4})?");

	/**
	 * The java.time DateTimeFormatter pattern of the timestamp that the text starts with (after an
	 * optional "["), or null when it starts with none. Dates alone and times alone count; a month
	 * and day without year ("Jan  5", syslog) only with a time. Examples: "2024-01-15 10:20:30,123
	 * INFO" gives "yyyy-MM-dd HH:mm:ss,SSS", "2024-01-15T10:20:30.5+01:00" gives
	 * "yyyy-MM-dd'T'HH:mm:ss.SXXX", "15-Jan-2024 10:20:30" gives "dd-MMM-yyyy HH:mm:ss", "Jan  5
	 * 10:20:30 host" gives "MMM ppd HH:mm:ss", "10:20:30" gives "HH:mm:ss".
	 */
	public static String doDetect(String text) {
		if (text == null) {
			return null;
		}
		String rest = text.startsWith("[") ? text.substring(1) : text;
		StringBuilder format = new StringBuilder();
		Matcher date = DATE.matcher(rest);
		if (date.lookingAt()) {
			format.append(date.group("ymd") != null ? "yyyy" + date.group("sep") + "MM" + date.group("sep") + "dd"
					: date.group("dmy") != null ? "dd-MMM-yyyy" : "MMM ppd");
			rest = rest.substring(date.end());
		}
		Matcher time = TIME.matcher(rest);
		boolean hasTime = time.lookingAt() && (format.length() > 0 || !rest.startsWith(" ") && !rest.startsWith("T"));
		if (!hasTime) {
			return format.length() == 0 || date.group("md") != null ? null : format.toString();
		}
		String separator = time.group().substring(0, 1);
		format.append(separator.equals("T") ? "'T'" : separator.equals(" ") ? " " : "").append("HH:mm:ss");
		if (time.group("frac") != null) {
			format.append(time.group("frac").charAt(0)).append("S".repeat(time.group("frac").length() - 1));
		}
		if (time.group("zone") != null) {
			format.append(time.group("zone").equals("Z") ? "X" : time.group("zone").contains(":") ? "XXX" : "XX");
		}
		return format.toString();
	}
}
