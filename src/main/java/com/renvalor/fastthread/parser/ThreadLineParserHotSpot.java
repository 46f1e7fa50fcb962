package com.renvalor.fastthread.parser;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;

import com.google.common.collect.PeekingIterator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads HotSpot's text dumps (jstack, jcmd Thread.print, SIGQUIT), one line at a time:
 * <pre>
 * "worker-1" #21 prio=5 os_prio=0 cpu=1.20ms elapsed=5.01s tid=0x00007f... nid=0x5d03 waiting for monitor entry [0x...]
 *    java.lang.Thread.State: BLOCKED (on object monitor)
 * 	at com.acme.Cache.get(Cache.java:20)
 * 	- waiting to lock &lt;0x000000071a3c8b90&gt; (a com.acme.Cache)
 *
 *    Locked ownable synchronizers:
 * 	- None
 * </pre>
 * Other "- " lines ("- eliminated ...") are skipped; any other line ends the current thread, so the repeated stacks of the JVM's own deadlock report
 * ("Java stack information for the threads listed above") are not taken for threads.
 */
public class ThreadLineParserHotSpot implements FastThreadParser {

	private static final Pattern TID = Pattern.compile("\\btid=(0x\\p{XDigit}+)");
	private static final Pattern NID = Pattern.compile("\\bnid=(?:0x(\\p{XDigit}+)|(\\d+))");
	private static final Pattern LOCK = Pattern.compile("- (locked|waiting to lock|waiting to re-lock in wait\\(\\)|parking to wait for|waiting on|) *<(0x\\p{XDigit}+)> \\(a (.+)\\)");

	private FThread current;
	/** The monitor the current thread waits on in Object.wait(): jstack lists it as locked too. */
	private String waitingOnId;

	@Override
	public void parse(String line, PeekingIterator<String> iterator, ThreadDump threadDump) {
		// A bracketed prefix ("[app-1] ...") leaves its "]" behind.
		String text = StackTraceCleaner.removeCommonPrefix(line, threadDump.getCommonPrefix()).replaceFirst("^\\]", "").trim();
		Matcher header = ParserFactory.THREAD_HEADER.matcher(text);
		if (header.lookingAt()) {
			current = newThread(text, header.group(1), threadDump);
		} else if (current == null || text.isEmpty() || text.equals("Locked ownable synchronizers:") || text.equals("- None")) {
			return;
		} else if (text.startsWith("at ")) {
			current.getStackTrace().getStackLines().add(text);
		} else if (text.startsWith("java.lang.Thread.State: ")) {
			current.setState(Thread.State.valueOf(text.substring(24).split(" ")[0]));
		} else if (!addLock(text) && !text.startsWith("- ")) {
			current = null;
		}
	}

	private FThread newThread(String text, String name, ThreadDump threadDump) {
		Matcher tid = TID.matcher(text);
		FThread thread = new FThread(name, tid.find() ? tid.group(1) : name);
		Matcher nid = NID.matcher(text);
		if (nid.find()) {
			thread.setNid(nid.group(1) != null ? Long.parseLong(nid.group(1), 16) : Long.parseLong(nid.group(2)));
		}
		// JVM threads print no state line; their header ends in what they do.
		String doing = text.substring(text.lastIndexOf('"'));
		thread.setState(doing.contains(" runnable") ? Thread.State.RUNNABLE
				: doing.contains("waiting for monitor entry") ? Thread.State.BLOCKED : Thread.State.WAITING);
		waitingOnId = null;
		threadDump.addThread(thread);
		return thread;
	}

	private boolean addLock(String text) {
		Matcher matcher = LOCK.matcher(text);
		if (!matcher.matches()) {
			return false;
		}
		Lock lock = new Lock(matcher.group(2), matcher.group(3));
		switch (matcher.group(1)) {
			case "waiting on":
				waitingOnId = lock.getId();
				break;
			case "locked":
			case "":
				// "" is a line of the ownable synchronizers list.
				if (!lock.getId().equals(waitingOnId)) {
					current.getHeldLocks().add(lock);
				}
				break;
			default:
				current.setBlockedOnLock(lock);
		}
		return true;
	}
}
