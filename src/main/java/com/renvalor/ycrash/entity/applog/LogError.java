/*
 * Immutable record of one matched log entry, carrying the six constructor values unchanged; no
 * field can be reassigned after construction.
 */
package com.renvalor.ycrash.entity.applog;

import java.time.LocalDateTime;

/**
 * One application-log line (or joined window of lines) that matched an error rule's pattern.
 */
public class LogError {

	private final String org;
	private final String app;
	private final String logFile;
	private final String matchPattern;
	private final String rawLogLine;
	/**
	 * A LocalDateTime carries no zone, so this time is in whatever zone its creator used.
	 */
	private final LocalDateTime occurredAt;

	public LogError(String org, String app, String logFile, String matchPattern, String rawLogLine, LocalDateTime occurredAt) {
		this.org = org;
		this.app = app;
		this.logFile = logFile;
		this.matchPattern = matchPattern;
		this.rawLogLine = rawLogLine;
		this.occurredAt = occurredAt;
	}

	public String getOrg() {
		return org;
	}

	public String getApp() {
		return app;
	}

	public String getLogFile() {
		return logFile;
	}

	public String getMatchPattern() {
		return matchPattern;
	}

	public String getRawLogLine() {
		return rawLogLine;
	}

	public LocalDateTime getOccurredAt() {
		return occurredAt;
	}
}
