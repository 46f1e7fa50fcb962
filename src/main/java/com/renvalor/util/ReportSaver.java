package com.renvalor.util;

import com.renvalor.diamondgc.entity.ReportType;

import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;

/**
 * Which upload count of report_upload_tracker a report falls under: GC logs or thread dumps, on
 * the web page or through the API.
 */
public class ReportSaver {

	public static boolean getGcWebReportType(App app, ReportType reportType) {
		return App.GC_EASY == app && ReportType.WEB == reportType;
	}

	public static boolean getGcApiReportType(App app, ReportType reportType) {
		return App.GC_EASY == app && ReportType.API == reportType;
	}

	public static boolean getFtWebReportType(App app, ReportType reportType) {
		return App.FAST_THREAD == app && ReportType.WEB == reportType;
	}

	public static boolean getFtApiReportType(App app, ReportType reportType) {
		return App.FAST_THREAD == app && ReportType.API == reportType;
	}

	/**
	 * A basic user's query: the count and its last update of the kind of report that is true; its
	 * one parameter is the user id.
	 */
	public static String buildSelectQuery(boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport) {
		String kind = isGCWebReport ? "gc_web" : isGCApiReport ? "gc_api" : isFtWebReport ? "ft_web" : isFtApiReport ? "ft_api" : null;
		if (kind == null) {
			throw new IllegalArgumentException("No upload count is kept for this kind of report");
		}
		return "SELECT " + kind + "_upload_count, " + kind + "_last_updated FROM report_upload_tracker WHERE user_id = ?";
	}

	public static boolean isCurrentMonthUpload(Date lastUpdatedDate) {
		return YearMonth.now().equals(YearMonth.from(lastUpdatedDate.toInstant().atZone(ZoneId.systemDefault())));
	}
}
