package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.threshold.Threshold;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.util.YCUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds problems in an incident's device artifacts (the output of top, df, ping and dmesg),
 * against the thresholds of the request's application.
 */
public class DeviceReportAnalyzer {

	/** The idle share in top's summary: "%Cpu(s):  5.9 us, ... 91.2 id," or "Cpu(s): 5.9%us, ... 91.2%id,". */
	private static final Pattern CPU_IDLE = Pattern.compile("([\\d.]+)%?\\s*id");
	/** A df row's use and mount point: "/dev/sda1  50G  47G  3G  95% /data". */
	private static final Pattern DISK_USE = Pattern.compile("\\s(\\d+)%\\s+(\\S+)\\s*$");
	private static final Pattern PACKET_LOSS = Pattern.compile("([\\d.]+)% packet loss");

	/**
	 * The system's CPU use in top's last summary, when above the threshold.
	 */
	public static YCrashResult analyzeTop(List<String> lines, HttpServletRequest request) {
		YCrashResult result = new YCrashResult();
		Float cpuUsed = null;
		for (String line : lines) {
			Matcher matcher = CPU_IDLE.matcher(line);
			if (line.contains("Cpu(s):") && matcher.find()) {
				cpuUsed = 100 - Float.parseFloat(matcher.group(1));
			}
		}
		float limit = Threshold.SYSTEM_CPU_PERCENTAGE.value(YCUtil.appName(request), request);
		if (cpuUsed != null && cpuUsed > limit) {
			result.addProblem("System CPU usage is " + cpuUsed + "%, above the threshold of " + limit + "%");
		}
		return result;
	}

	/**
	 * Each file system whose use is above the threshold.
	 */
	public static YCrashResult analyzeDF(List<String> lines, HttpServletRequest request) {
		YCrashResult result = new YCrashResult();
		float limit = Threshold.DISK_PERCENTAGE.value(YCUtil.appName(request), request);
		for (String line : lines) {
			Matcher matcher = DISK_USE.matcher(line);
			if (matcher.find() && Integer.parseInt(matcher.group(1)) > limit) {
				result.addProblem("File system " + matcher.group(2) + " is " + matcher.group(1) + "% full, above the threshold of " + limit + "%");
			}
		}
		return result;
	}

	/**
	 * Lost packets.
	 */
	public static YCrashResult analyzePing(List<String> lines, HttpServletRequest request) {
		YCrashResult result = new YCrashResult();
		for (String line : lines) {
			Matcher matcher = PACKET_LOSS.matcher(line);
			if (matcher.find() && Float.parseFloat(matcher.group(1)) > 0) {
				result.addProblem(matcher.group(1) + "% of the packets were lost");
			}
		}
		return result;
	}

	/**
	 * Processes that the kernel killed for lack of memory.
	 */
	public static YCrashResult analyzeDmesg(List<String> lines, HttpServletRequest request) {
		YCrashResult result = new YCrashResult();
		for (String line : lines) {
			if (line.toLowerCase().contains("out of memory")) {
				result.addProblem("The kernel ran out of memory: " + line.trim());
			}
		}
		return result;
	}
}
