package com.renvalor.fastthread.parser;

import com.renvalor.fastthread.entity.ThreadDump;

import com.google.common.collect.PeekingIterator;

/**
 * Spots where a new dump starts in a file of several: jstack and SIGQUIT print a timestamp line,
 * then "Full thread dump <JVM>:".
 */
public class NewThreadDumpParser {

	static final String HEADER = "Full thread dump";

	/**
	 * A new, empty dump when the line starts one: it is the timestamp line before the header, or
	 * the header itself when no timestamp precedes it; otherwise null. The caller then skips the
	 * next line (the header, or the blank line after it).
	 */
	public ThreadDump parse(String line, PeekingIterator<String> iterator) {
		boolean header = line.contains(HEADER) || iterator.hasNext() && iterator.peek().contains(HEADER);
		return header ? new ThreadDump() : null;
	}
}
