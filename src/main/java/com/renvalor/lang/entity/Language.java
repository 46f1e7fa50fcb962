package com.renvalor.lang.entity;

import com.renvalor.util.StringUtil;

/**
 * The languages of the i18n CSV files, each with its column (column 0 holds the key).
 */
public enum Language {
	EN(1),
	CN(2);

	private final int columnNumber;

	Language(int columnNumber) {
		this.columnNumber = columnNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	/**
	 * The language of that name, in any case; null for an unknown name, and no name throws.
	 */
	public static Language lineantValueOf(String name) {
		if (!StringUtil.isValid(name)) {
			throw new IllegalArgumentException("Invalid language - " + name);
		}
		for (Language language : values()) {
			if (language.name().equalsIgnoreCase(name.trim())) {
				return language;
			}
		}
		return null;
	}
}
