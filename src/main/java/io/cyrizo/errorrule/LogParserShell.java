package io.cyrizo.errorrule;

import io.cyrizo.detective.TimestampDetective;
import io.cyrizo.parser.ILogParser;

import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Locale;

/**
 * Holds the parser of one log, built on first use from the timestamp form of its first line that
 * starts with one, and kept for later calls (also when no line has a timestamp).
 */
public class LogParserShell {

	private ILogParser logParser;
	private boolean detected;

	/**
	 * Null when no line starts with a timestamp.
	 */
	public ILogParser getCachedLogParser(List<String> logLines) {
		if (!detected) {
			detected = true;
			for (String line : logLines) {
				String format = TimestampDetective.doDetect(line);
				if (format != null) {
					logParser = timestampParser(format);
					break;
				}
			}
		}
		return logParser;
	}

	/**
	 * Parts the form lacks are taken from today at midnight: the year of "Jan  5 10:20:30", the
	 * date of "10:20:30", the time of "2024-01-15".
	 */
	private static ILogParser timestampParser(String format) {
		LocalDate today = LocalDate.now();
		DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern(format)
				.parseDefaulting(ChronoField.YEAR_OF_ERA, today.getYear())
				.parseDefaulting(ChronoField.MONTH_OF_YEAR, today.getMonthValue())
				.parseDefaulting(ChronoField.DAY_OF_MONTH, today.getDayOfMonth())
				.parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
				.toFormatter(Locale.ENGLISH);
		return line -> {
			if (line == null) {
				return null;
			}
			try {
				return LocalDateTime.from(formatter.parse(line, new ParsePosition(line.startsWith("[") ? 1 : 0)));
			} catch (RuntimeException e) {
				return null;
			}
		};
	}
}
