package com.renvalor.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * The channel a report was reached through (its request's "channel" parameter), carried on to the
 * links built from the report.
 */
public class Channel {

	public static final String CHANNEL = "channel";

	/**
	 * "channel=" and the request's channel, URL-encoded; empty when the request has none.
	 */
	public static String buildChannelAttribute(HttpServletRequest request) {
		String channel = request.getParameter(CHANNEL);
		return CHANNEL + "=" + (StringUtil.isValid(channel) ? URLEncoder.encode(channel, StandardCharsets.UTF_8) : "");
	}
}
