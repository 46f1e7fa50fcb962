package com.renvalor.fastthread.parser;

import com.renvalor.diamondgc.entity.JVMHeapStats;

import com.google.common.collect.PeekingIterator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the "Heap" summary that a SIGQUIT dump ends with, e.g.
 * <pre>
 * Heap
 *  garbage-first heap   total 262144K, used 20480K [...)
 *   region size 1024K, 21 young (21504K), 0 survivors (0K)
 *  Metaspace       used 1200K, committed 1344K, reserved 1114112K
 * </pre>
 * Lines indented by one space are areas (generations, or the whole heap); deeper ones are their
 * parts and are skipped.
 */
public class HeapStatsParser {

	private static final Pattern SIZE = Pattern.compile("(total|capacity|committed|used) (\\d+)([KMG])");

	public static boolean isHeapStatsStart(String line) {
		return line.trim().equals("Heap");
	}

	/**
	 * Consumes the indented lines after "Heap".
	 */
	public static JVMHeapStats parseHeapStats(PeekingIterator<String> iterator) {
		JVMHeapStats heapStats = new JVMHeapStats();
		while (iterator.hasNext() && iterator.peek().startsWith(" ")) {
			String line = iterator.next();
			if (line.startsWith("  ")) {
				continue;
			}
			boolean metaspace = line.trim().startsWith("Metaspace");
			long size = 0;
			long used = 0;
			Matcher matcher = SIZE.matcher(line);
			while (matcher.find()) {
				long kb = Long.parseLong(matcher.group(2)) << (10 * "KMG".indexOf(matcher.group(3)));
				if (matcher.group(1).equals("used")) {
					used = kb;
				} else if (size == 0 && (metaspace == matcher.group(1).equals("committed"))) {
					size = kb;
				}
			}
			if (metaspace) {
				heapStats.setMetaspaceSize(size);
				heapStats.setMetaspaceUsed(used);
			} else {
				heapStats.setAllocatedHeapSize(heapStats.getAllocatedHeapSize() + size);
				heapStats.setHeapUsed(heapStats.getHeapUsed() + used);
			}
		}
		return heapStats;
	}
}
