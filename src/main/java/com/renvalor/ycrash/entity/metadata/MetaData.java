package com.renvalor.ycrash.entity.metadata;

/**
 * An incident's metadata.txt (JSON): where and when it was captured, and from what.
 */
public class MetaData {

	private final String hostName;
	private final String appName;
	private final String timeZone;
	private final String timestamp;
	private final String tags;
	/** The text of the YCrashDataType that the incident was captured from, e.g. "hd". */
	private final String dataType;

	public MetaData(String hostName, String appName, String timeZone, String timestamp, String tags, String dataType) {
		this.hostName = hostName;
		this.appName = appName;
		this.timeZone = timeZone;
		this.timestamp = timestamp;
		this.tags = tags;
		this.dataType = dataType;
	}

	public String getHostName() {
		return hostName;
	}

	public String getAppName() {
		return appName;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public String getTags() {
		return tags;
	}
}
