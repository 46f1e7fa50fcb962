package com.renvalor.fastthread.parser;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.PeekingIterator;

import java.util.List;

/**
 * Reads "jcmd PID Thread.dump_to_file -format=json" (JDK 21+), which lists virtual threads too:
 * {"threadDump":{"threadContainers":[{"container":"&lt;root&gt;","threads":[{"tid":"1","name":"main",
 * "stack":["java.base/java.lang.Thread.sleep0(Native Method)", ..]}]}, ..]}}. Frames stay in that
 * bare form; a state, the monitor a thread is blocked on ("blockedOn") and the monitors it holds
 * ("monitorsOwned":[{"locks":[..]}]) are read where the JDK writes them, each lock by its
 * "java.lang.Object@6e4de19b" text.
 */
public class ThreadLineParser17VirtualJCmdJson implements FastThreadParser {

	public static boolean isJcmdJsonDump(List<String> lines) {
		return containers(ThreadLineParser13JSON.readJson(String.join("\n", lines))) != null;
	}

	@Override
	public void parse(String line, PeekingIterator<String> iterator, ThreadDump threadDump) {
		for (JsonNode container : containers(ThreadLineParser13JSON.readJson(ThreadLineParser13JSON.rest(line, iterator)))) {
			for (JsonNode node : container.path("threads")) {
				FThread thread = new FThread(node.path("name").asText(), node.path("tid").asText());
				thread.setForcedFormatted(true);
				if (node.hasNonNull("state")) {
					thread.setState(Thread.State.valueOf(node.path("state").asText()));
				}
				if (node.hasNonNull("blockedOn")) {
					thread.setBlockedOnLock(lock(node.path("blockedOn").asText()));
				}
				node.path("monitorsOwned").forEach(monitor -> monitor.path("locks").forEach(lock -> thread.getHeldLocks().add(lock(lock.asText()))));
				node.path("stack").forEach(frame -> thread.getStackTrace().getStackLines().add(frame.asText()));
				threadDump.addThread(thread);
			}
		}
	}

	private static Lock lock(String text) {
		int at = text.lastIndexOf('@');
		return new Lock(text, at < 0 ? text : text.substring(0, at));
	}

	private static JsonNode containers(JsonNode root) {
		JsonNode containers = root == null ? null : root.path("threadDump").path("threadContainers");
		return containers != null && containers.isArray() ? containers : null;
	}
}
