/*
 * Immutable holder of one org's app settings, with the same values as the columns that
 * YCAppSettingsDAO writes, without the row id and last_updated. Values are set once in the
 * constructor and only read afterwards. The Boolean fields are boxed and may be null, which
 * YCAppSettingsDAO's write does not accept because it unboxes them.
 */
package com.renvalor.yccloud.entity;

/**
 * The app settings of an org (yc_app_settings).
 */
public class YCAppsettings {

	private final int orgId;
	private final Boolean maskHeapData;
	private final String maskHeapText;
	private final Boolean headlineStatus;
	private final String headlineText;
	private final Boolean downloadDump;
	private final Boolean deleteReportStatus;
	/** Who may delete reports: Admin, Member or All; null for nobody. */
	private final String deleteAccess;
	private final Boolean parallelProcessing;
	private final Boolean onlyTroubleShoot;
	private final Boolean onlyPerformanceReport;

	/**
	 * The argument order is the same as YCAppSettingsDAO.insert's, org id first, so values can be
	 * passed straight through.
	 */
	public YCAppsettings(int orgId, Boolean maskHeapData, String maskHeapText, Boolean headlineStatus, String headlineText,
			Boolean downloadDump, Boolean deleteReportStatus, String deleteAccess, Boolean parallelProcessing,
			Boolean onlyTroubleShoot, Boolean onlyPerformanceReport) {
		this.orgId = orgId;
		this.maskHeapData = maskHeapData;
		this.maskHeapText = maskHeapText;
		this.headlineStatus = headlineStatus;
		this.headlineText = headlineText;
		this.downloadDump = downloadDump;
		this.deleteReportStatus = deleteReportStatus;
		this.deleteAccess = deleteAccess;
		this.parallelProcessing = parallelProcessing;
		this.onlyTroubleShoot = onlyTroubleShoot;
		this.onlyPerformanceReport = onlyPerformanceReport;
	}

	public int getOrgId() {
		return orgId;
	}

	/**
	 * Returns a boxed value; using a null one directly in a condition throws NullPointerException.
	 */
	public Boolean getMaskHeapData() {
		return maskHeapData;
	}

	public String getMaskHeapText() {
		return maskHeapText;
	}

	public Boolean getHeadlineStatus() {
		return headlineStatus;
	}

	public String getHeadlineText() {
		return headlineText;
	}

	public Boolean getDownloadDump() {
		return downloadDump;
	}

	public Boolean getDeleteReportStatus() {
		return deleteReportStatus;
	}

	public String getDeleteAccess() {
		return deleteAccess;
	}

	public Boolean getParallelProcessing() {
		return parallelProcessing;
	}

	public Boolean getOnlyTroubleShoot() {
		return onlyTroubleShoot;
	}

	public Boolean getOnlyPerformanceReport() {
		return onlyPerformanceReport;
	}
}
