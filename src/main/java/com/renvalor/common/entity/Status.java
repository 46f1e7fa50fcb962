package com.renvalor.common.entity;

/**
 * Where a quote request stands: NEW until a daily sales report has carried it.
 */
public enum Status {
	NEW,
	REPORTED;

	/**
	 * The status of this name in any case; null for a name that matches none.
	 */
	public static Status lineantValueOf(String status) {
		for (Status value : values()) {
			if (value.name().equalsIgnoreCase(status)) {
				return value;
			}
		}
		return null;
	}
}
