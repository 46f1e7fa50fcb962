/*
 * Recognises and reads a Jolokia reply. The text is parsed with ThreadLineParser13JSON.readJson,
 * then checked for a "request" member and a "value" array whose first element has a "threadName".
 * Each element becomes a thread through ThreadLineParser13JSON.toThread.
 */
package com.renvalor.fastthread.parser;

import com.renvalor.fastthread.entity.ThreadDump;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.PeekingIterator;

import java.util.List;

/**
 * Reads the Jolokia response to the Threading MBean's dumpAllThreads operation:
 * {"request":{"mbean":"java.lang:type=Threading","operation":"dumpAllThreads",..},
 * "value":[ThreadInfo, ..],"status":200}; each ThreadInfo as ThreadLineParser13JSON reads it.
 */
public class ThreadLineParser15Jolokia implements FastThreadParser {

	public static boolean isJolokiaDump(List<String> lines) {
		return threadInfos(ThreadLineParser13JSON.readJson(String.join("\n", lines))) != null;
	}

	@Override
	public void parse(String line, PeekingIterator<String> iterator, ThreadDump threadDump) {
		JsonNode root = ThreadLineParser13JSON.readJson(ThreadLineParser13JSON.rest(line, iterator));
		threadInfos(root).forEach(info -> threadDump.addThread(ThreadLineParser13JSON.toThread(info)));
	}

	/**
	 * A bare ThreadInfo array, or a Spring Boot object, fails this check, since neither has
	 * "request".
	 */
	private static JsonNode threadInfos(JsonNode root) {
		return root != null && root.has("request") && root.path("value").path(0).has("threadName") ? root.path("value") : null;
	}
}
