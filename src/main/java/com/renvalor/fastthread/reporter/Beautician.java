package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.StackTrace;

import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.nodes.Entities;

/**
 * Renders stack traces as HTML.
 */
public class Beautician {

	private static final int SHORT_LINES = 10;

	/**
	 * The first ten frames, escaped, one a line; "..." marks that more follow.
	 */
	public static String shortVersion(StackTrace stackTrace) {
		List<String> lines = stackTrace == null ? List.of() : stackTrace.getStackLines();
		String html = lines.stream().limit(SHORT_LINES).map(Entities::escape).collect(Collectors.joining("<br/>"));
		return lines.size() > SHORT_LINES ? html + "<br/>..." : html;
	}
}
