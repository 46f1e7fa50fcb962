package com.renvalor.framework.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the pages that show settings and debug information as JSON.
 */
public class DebugServlet {

	/**
	 * True when the 'accept' value asks for JSON.
	 */
	public static boolean isValidParam(HttpServletRequest request, String acceptType) {
		return "json".equalsIgnoreCase(acceptType);
	}

	/**
	 * The JSON text indented; text that is not JSON, such as a message, comes back as it is.
	 */
	public static String convertToPrettyJson(String json) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mapper.readTree(json));
		} catch (Exception e) {
			return json;
		}
	}
}
