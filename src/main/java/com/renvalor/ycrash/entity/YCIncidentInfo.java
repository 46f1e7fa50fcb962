/*
 * Immutable holder for one yc_incidents_info row, filled once through the constructor and read by
 * YCIncidentsDAO.insertIncidentInfo, which binds each getter to its column.
 */
package com.renvalor.ycrash.entity;

import java.time.LocalDateTime;

/**
 * One incident's row in yc_incidents_info: where its files are stored and what the incident list
 * shows for it.
 */
public class YCIncidentInfo {

	private final String ou;
	/** "yyyy-MM" of the incident, e.g. "2024-03". */
	private final String incidentYearMonth;
	/**
	 * Kept as text and bound as a string; together with createdAt it is the pair the table's
	 * unique constraint checks.
	 */
	private final String timestamp;
	private final String appName;
	private final String hostName;
	private final String tags;
	private final boolean hideIncident;
	private final String filePath;
	private final String summary;
	/**
	 * Converted with Timestamp.valueOf on insert, which throws on null, so a null here ends in a
	 * logged failure and no row.
	 */
	private final LocalDateTime createdAt;
	private final String timezone;
	private final boolean problematicIncident;

	/**
	 * Parameters follow the column order of the insert statement; swapping two String arguments
	 * still compiles but stores values in the wrong columns.
	 */
	public YCIncidentInfo(String ou, String incidentYearMonth, String timestamp, String appName, String hostName,
			String tags, boolean hideIncident, String filePath, String summary, LocalDateTime createdAt,
			String timezone, boolean problematicIncident) {
		this.ou = ou;
		this.incidentYearMonth = incidentYearMonth;
		this.timestamp = timestamp;
		this.appName = appName;
		this.hostName = hostName;
		this.tags = tags;
		this.hideIncident = hideIncident;
		this.filePath = filePath;
		this.summary = summary;
		this.createdAt = createdAt;
		this.timezone = timezone;
		this.problematicIncident = problematicIncident;
	}

	public String getOu() {
		return ou;
	}

	public String getIncidentYearMonth() {
		return incidentYearMonth;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getAppName() {
		return appName;
	}

	public String getHostName() {
		return hostName;
	}

	public String getTags() {
		return tags;
	}

	public boolean isHideIncident() {
		return hideIncident;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getSummary() {
		return summary;
	}

	public LocalDateTime getCreatedAt() {
		return createdAt;
	}

	public String getTimezone() {
		return timezone;
	}

	public boolean isProblematicIncident() {
		return problematicIncident;
	}
}
