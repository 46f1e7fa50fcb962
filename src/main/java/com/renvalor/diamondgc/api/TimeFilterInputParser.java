package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the time filters that requests and settings give as text.
 */
public class TimeFilterInputParser {

	private static final Pattern PERIOD = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]+)\\s*");

	/**
	 * A period before the end time, e.g. "30m", "2 hours" or "1d"; IllegalArgumentException for
	 * other text.
	 */
	public static TimeFilterInput parseBeforeEndTime(String text) {
		Matcher m = PERIOD.matcher(text);
		if (!m.matches()) {
			throw new IllegalArgumentException("Invalid time period: " + text);
		}
		return new TimeFilterInput(Integer.parseInt(m.group(1)), TimeUnitType.fromText(m.group(2)));
	}
}
