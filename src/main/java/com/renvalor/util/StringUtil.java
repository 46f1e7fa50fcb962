package com.renvalor.util;

/**
 * String helpers used all over the program.
 */
public class StringUtil {

	/**
	 * True when the text holds something other than white space.
	 */
	public static boolean isValid(String text) {
		return text != null && !text.trim().isEmpty();
	}

	/**
	 * Drops the last count characters; a shorter text gives the empty string.
	 */
	public static String removeLastChars(String text, int count) {
		if (text == null) {
			return null;
		}
		return text.length() <= count ? "" : text.substring(0, text.length() - count);
	}
}
