package com.renvalor.ycrash.parser;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the batch output of Unix top ("top -b", "top -H -b"): a summary ("top - ...", "Tasks:"
 * or "Threads:", "%Cpu(s):", memory lines), a column header with PID and %CPU, one row a process.
 */
public class TopUnixParser {

	public static boolean isTopData(List<String> lines) {
		return lines.stream().filter(StringUtil::isValid).findFirst().map(line -> line.startsWith("top - ")).orElse(false);
	}

	public static boolean isTopDataStart(String line, String nextLine) {
		return line.startsWith("top - ") && nextLine != null && (nextLine.startsWith("Tasks:") || nextLine.startsWith("Threads:"));
	}

	/**
	 * Every snapshot in the lines.
	 */
	public List<TopData> parse(List<String> lines) {
		List<TopData> topDatas = new ArrayList<>();
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
		while (iterator.hasNext()) {
			String line = iterator.next();
			if (line.startsWith("top - ")) {
				topDatas.addAll(parse(line, iterator));
			}
		}
		return topDatas;
	}

	/**
	 * The snapshot that starts at the given "top - " line (its uptime and load are not kept);
	 * consumes the snapshot's lines up to the first that is no row.
	 */
	public static List<TopData> parse(String firstLine, PeekingIterator<String> iterator) {
		TopData topData = new TopData();
		int pidColumn = -1;
		int cpuColumn = -1;
		while (iterator.hasNext()) {
			String line = iterator.peek();
			List<String> columns = Arrays.asList(line.trim().split("\\s+"));
			if (pidColumn < 0) {
				// Summary lines are blank or "name: values" until the column header.
				if (columns.contains("PID") && columns.contains("%CPU")) {
					pidColumn = columns.indexOf("PID");
					cpuColumn = columns.indexOf("%CPU");
				} else if (StringUtil.isValid(line) && !line.contains(":")) {
					break;
				}
			} else if (columns.size() > Math.max(pidColumn, cpuColumn) && columns.get(pidColumn).matches("\\d+")) {
				topData.addCPU(Long.parseLong(columns.get(pidColumn)), Float.parseFloat(columns.get(cpuColumn).replace(',', '.')));
			} else {
				break;
			}
			iterator.next();
		}
		return List.of(topData);
	}
}
