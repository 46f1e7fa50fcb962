package com.renvalor.util;

import java.util.Map;

/**
 * Fills the @{name} place holders of a message template with the values of a map.
 */
public class TextBuilder {

	public static String buildText(String template, Map<String, Object> inputMap) {
		if (template == null || inputMap == null) {
			return template;
		}
		String text = template;
		for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
			text = text.replace("@{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
		}
		return text;
	}
}
