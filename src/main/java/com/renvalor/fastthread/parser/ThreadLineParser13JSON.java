package com.renvalor.fastthread.parser;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.PeekingIterator;

import java.util.List;

/**
 * Reads JSON dumps made of java.lang.management.ThreadInfo objects, as Spring Boot's
 * threaddump endpoint gives them: {"threads":[{"threadName":..,"threadId":..,"threadState":..,
 * "stackTrace":[{"className":..,"methodName":..,"fileName":..,"lineNumber":..,"nativeMethod":..}],
 * "lockedMonitors":[..],"lockedSynchronizers":[..],"lockInfo":{..},"lockOwnerName":..}]}, or the
 * bare array.
 */
public class ThreadLineParser13JSON implements FastThreadParser {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static boolean isJsonDump(List<String> lines) {
		return threadInfos(readJson(String.join("\n", lines))) != null;
	}

	@Override
	public void parse(String line, PeekingIterator<String> iterator, ThreadDump threadDump) {
		threadInfos(readJson(rest(line, iterator))).forEach(info -> threadDump.addThread(toThread(info)));
	}

	private static JsonNode threadInfos(JsonNode root) {
		JsonNode threads = root != null && root.isObject() ? root.path("threads") : root;
		return threads != null && threads.path(0).has("threadName") ? threads : null;
	}

	/**
	 * The JSON text, null when it is not JSON.
	 */
	static JsonNode readJson(String text) {
		String start = text.trim();
		if (!start.startsWith("{") && !start.startsWith("[")) {
			return null;
		}
		try {
			return MAPPER.readTree(start);
		} catch (Exception e) {
			// A text dump may start with "[" (a log prefix) too: not JSON is an answer, not a failure.
			return null;
		}
	}

	/**
	 * The line with all lines after it: a JSON dump is read whole.
	 */
	static String rest(String line, PeekingIterator<String> iterator) {
		StringBuilder text = new StringBuilder(line);
		iterator.forEachRemaining(next -> text.append('\n').append(next));
		return text.toString();
	}

	static FThread toThread(JsonNode info) {
		FThread thread = new FThread(info.path("threadName").asText(), info.path("threadId").asText());
		thread.setState(Thread.State.valueOf(info.path("threadState").asText()));
		for (JsonNode frame : info.path("stackTrace")) {
			String location = frame.path("nativeMethod").asBoolean() ? "Native Method"
					: frame.hasNonNull("fileName") ? frame.path("fileName").asText() + (frame.path("lineNumber").asInt() >= 0 ? ":" + frame.path("lineNumber").asInt() : "")
					: "Unknown Source";
			thread.getStackTrace().getStackLines().add("at " + frame.path("className").asText() + "." + frame.path("methodName").asText() + "(" + location + ")");
		}
		info.path("lockedMonitors").forEach(lock -> thread.getHeldLocks().add(toLock(lock)));
		info.path("lockedSynchronizers").forEach(lock -> thread.getHeldLocks().add(toLock(lock)));
		// A waiting thread's lock blocks it only when someone owns it (a parked lock() call); an
		// Object.wait() or Condition lock has no owner.
		if (info.hasNonNull("lockInfo") && (thread.getState() == Thread.State.BLOCKED || info.hasNonNull("lockOwnerName"))) {
			thread.setBlockedOnLock(toLock(info.path("lockInfo")));
		}
		return thread;
	}

	private static Lock toLock(JsonNode lock) {
		return new Lock("0x" + Integer.toHexString(lock.path("identityHashCode").asInt()), lock.path("className").asText());
	}
}
