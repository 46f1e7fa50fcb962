package com.renvalor.framework.api;

import com.renvalor.util.StringUtil;

import java.util.List;

/**
 * Spots uploads that lost their line breaks on the way.
 */
public class NoLineBreaksValidator {

	/**
	 * True when the lines hold at most one non-blank line.
	 */
	public static boolean isNoLineBreaks(List<String> lines) {
		return lines.stream().filter(StringUtil::isValid).count() <= 1;
	}
}
