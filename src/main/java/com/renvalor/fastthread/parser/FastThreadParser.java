package com.renvalor.fastthread.parser;

import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.ycrash.entity.top.TopData;

import com.google.common.collect.PeekingIterator;

import java.util.List;

/**
 * Reads the threads of one dump format. The orchestrator hands each line in turn; a parser may
 * take further lines from the iterator.
 */
public interface FastThreadParser {

	void parse(String line, PeekingIterator<String> iterator, ThreadDump threadDump);

	/**
	 * Top snapshots embedded in the format; none of the formats read here carries any.
	 */
	default List<TopData> getTopDatas() {
		return null;
	}
}
