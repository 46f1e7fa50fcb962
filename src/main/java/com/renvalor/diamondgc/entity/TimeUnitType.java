package com.renvalor.diamondgc.entity;

/**
 * Units of time, each with its length in ms and the names it is written with; the first name is
 * the one shown.
 */
public enum TimeUnitType {
	MILLISECOND(1L, "ms"),
	SECOND(1000L, "sec", "s", "second"),
	MINUTE(60 * 1000L, "min", "m", "minute"),
	HOUR(60 * 60 * 1000L, "hr", "h", "hour"),
	DAY(24 * 60 * 60 * 1000L, "day", "d"),
	MONTH(30 * 24 * 60 * 60 * 1000L, "month", "mon"),
	YEAR(365 * 24 * 60 * 60 * 1000L, "year", "yr", "y");

	private final long millis;
	private final String[] names;

	TimeUnitType(long millis, String... names) {
		this.millis = millis;
		this.names = names;
	}

	@Override
	public String toString() {
		return names[0];
	}

	/**
	 * The given ms in the given unit.
	 */
	public static float normalize(float millis, TimeUnitType tu) {
		return millis / tu.millis;
	}

	public static double normalizeToSeconds(int timePeriod, TimeUnitType tu) {
		return timePeriod * (double) tu.millis / 1000;
	}

	/**
	 * The unit of a name, any case, singular or plural ("ms", "s", "mins", "Hours", "d", "years").
	 */
	public static TimeUnitType fromText(String text) {
		String name = text.toLowerCase();
		if (name.length() > 2 && name.endsWith("s")) {
			name = name.substring(0, name.length() - 1);
		}
		for (TimeUnitType tu : values()) {
			for (String unitName : tu.names) {
				if (unitName.equals(name)) {
					return tu;
				}
			}
		}
		throw new IllegalArgumentException("Unknown time unit: " + text);
	}
}
