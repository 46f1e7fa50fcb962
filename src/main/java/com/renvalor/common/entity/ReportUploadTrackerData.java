package com.renvalor.common.entity;

import java.util.Date;
import java.util.Map;

/**
 * A user's upload counts and when each was last updated (a report_upload_tracker row), as far as
 * the query that read it selected them: an unselected count is 0, an unselected date null.
 */
public class ReportUploadTrackerData {

	private final Map<String, Object> columns;

	public ReportUploadTrackerData(Map<String, Object> columns) {
		this.columns = columns;
	}

	public int getGcWebUploadCount() {
		return count("gc_web_upload_count");
	}

	public int getGcAPIUploadCount() {
		return count("gc_api_upload_count");
	}

	public int getFtWebUploadCount() {
		return count("ft_web_upload_count");
	}

	public int getFtAPIUploadCount() {
		return count("ft_api_upload_count");
	}

	public Date getGcWebLastUpdated() {
		return (Date) columns.get("gc_web_last_updated");
	}

	public Date getGcApiLastUpdated() {
		return (Date) columns.get("gc_api_last_updated");
	}

	public Date getFtWebLastUpdated() {
		return (Date) columns.get("ft_web_last_updated");
	}

	public Date getFtApiLastUpdated() {
		return (Date) columns.get("ft_api_last_updated");
	}

	private int count(String column) {
		Object count = columns.get(column);
		return count == null ? 0 : (Integer) count;
	}
}
