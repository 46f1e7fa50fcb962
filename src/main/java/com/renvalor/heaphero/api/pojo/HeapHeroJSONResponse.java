package com.renvalor.heaphero.api.pojo;

/**
 * The answer of the heap dump API: the links to the dump's report.
 */
public class HeapHeroJSONResponse {

	private String graphURL;
	private String webReport;

	public void setGraphURL(String graphURL) {
		this.graphURL = graphURL;
	}

	public void setWebReport(String webReport) {
		this.webReport = webReport;
	}
}
