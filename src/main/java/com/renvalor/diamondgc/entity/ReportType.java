package com.renvalor.diamondgc.entity;

/**
 * How a report was asked for: uploaded on the web page or sent to the API. The report tables
 * keep it in their report_type column.
 */
public enum ReportType {
	WEB,
	API
}
