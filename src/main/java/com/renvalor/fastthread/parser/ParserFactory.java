package com.renvalor.fastthread.parser;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Picks the parser for the format of an upload.
 */
public class ParserFactory {

	public static final IllegalArgumentException TD_NOT_RECOGNIZED = new IllegalArgumentException("The thread dump format is not recognized");

	/** A HotSpot thread header: "name" followed by its tid or nid. */
	static final Pattern THREAD_HEADER = Pattern.compile("\"(.*)\"\\s.*\\b(?:tid|nid)=");

	/**
	 * The flags are the JSON checks the caller already made for single-line input; without any,
	 * the lines are checked for each JSON form (multi-line JSON) and then for HotSpot text.
	 *
	 * @throws IllegalArgumentException when no parser reads these lines
	 */
	public static FastThreadParser chooseRightParser(List<String> lines, boolean isParser13JSON, boolean isParser15Jolokia,
			boolean isParser17JcmdJSON) {
		boolean unchecked = !isParser13JSON && !isParser15Jolokia && !isParser17JcmdJSON;
		if (isParser13JSON || unchecked && ThreadLineParser13JSON.isJsonDump(lines)) {
			return new ThreadLineParser13JSON();
		}
		if (isParser15Jolokia || unchecked && ThreadLineParser15Jolokia.isJolokiaDump(lines)) {
			return new ThreadLineParser15Jolokia();
		}
		if (isParser17JcmdJSON || unchecked && ThreadLineParser17VirtualJCmdJson.isJcmdJsonDump(lines)) {
			return new ThreadLineParser17VirtualJCmdJson();
		}
		if (lines.stream().anyMatch(line -> line.contains(NewThreadDumpParser.HEADER) || THREAD_HEADER.matcher(line).find())) {
			return new ThreadLineParserHotSpot();
		}
		throw new IllegalArgumentException("No thread dump parser reads these lines");
	}
}
