/*
 * Renders an org's app settings as an HTML table with one row per setting: its label, On or Off,
 * and an optional text. appSettings appends to the caller's builder and returns that builder's
 * whole content, so anything appended to it earlier is part of the result.
 */
package com.renvalor.ycrash.report;

import com.google.common.html.HtmlEscapers;
import com.renvalor.yccloud.entity.YCAppsettings;

import javax.servlet.http.HttpServletRequest;

/**
 * The table of an org's app settings on the settings page.
 */
public class AppSettingsHTMLBuilder {

	public static String appSettings(StringBuilder builder, HttpServletRequest request, YCAppsettings settings) {
		builder.append("<table class=\"app-settings\">");
		row(builder, "Mask heap data", settings.getMaskHeapData(), settings.getMaskHeapText());
		row(builder, "Headline", settings.getHeadlineStatus(), settings.getHeadlineText());
		row(builder, "Download dump", settings.getDownloadDump(), null);
		row(builder, "Delete reports", settings.getDeleteReportStatus(), settings.getDeleteAccess());
		row(builder, "Parallel processing", settings.getParallelProcessing(), null);
		row(builder, "Only troubleshooting", settings.getOnlyTroubleShoot(), null);
		row(builder, "Only performance report", settings.getOnlyPerformanceReport(), null);
		return builder.append("</table>").toString();
	}

	private static void row(StringBuilder builder, String label, Boolean status, String text) {
		// A null status shows Off, as false does; only the free text is HTML-escaped, the labels
		// being fixed strings.
		builder.append("<tr><td>").append(label).append("</td><td>").append(Boolean.TRUE.equals(status) ? "On" : "Off")
				.append("</td><td>").append(text == null ? "" : HtmlEscapers.htmlEscaper().escape(text)).append("</td></tr>");
	}
}
