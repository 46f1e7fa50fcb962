package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of one thread, most recent first, as the dump prints them ("at ..."); lock lines are
 * kept on the thread instead.
 */
public class StackTrace {

	private final List<String> stackLines = new ArrayList<>();

	public List<String> getStackLines() {
		return stackLines;
	}
}
