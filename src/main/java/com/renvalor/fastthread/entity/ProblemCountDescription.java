/*
 * Carries one problem found in a dump from the code that detects it to the pages that show it.
 * Severity, pattern and counter are fixed when the object is built. The five texts start out null
 * and are filled through their setters, one for each place the problem is shown, so any text no
 * one has set reads as null.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.framework.entity.Severity;

/**
 * One problem found in a dump, with its texts for each place it is shown (see PCDescriptionFactory).
 */
public class ProblemCountDescription {

	private final Severity severity;
	private final Pattern pattern;
	private final int counter;
	/**
	 * The texts are independent of one another: setting one leaves the other four as they were.
	 */
	private String description;
	private String detailedDescription;
	private String headerDescription;
	private String ycHeaderDescription;
	private String apiDescription;

	/**
	 * @param counter the problem's number in its report (the anchor links point to), -1 for none
	 */
	public ProblemCountDescription(Severity severity, Pattern pattern, int counter) {
		this.severity = severity;
		this.pattern = pattern;
		this.counter = counter;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public int getCounter() {
		return counter;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetailedDescription() {
		return detailedDescription;
	}

	public void setDetailedDescription(String detailedDescription) {
		this.detailedDescription = detailedDescription;
	}

	public String getHeaderDescription() {
		return headerDescription;
	}

	public void setHeaderDescription(String headerDescription) {
		this.headerDescription = headerDescription;
	}

	public String getYCHeaderDescription() {
		return ycHeaderDescription;
	}

	public void setYCHeaderDescription(String ycHeaderDescription) {
		this.ycHeaderDescription = ycHeaderDescription;
	}

	public String getApiDescription() {
		return apiDescription;
	}

	public void setApiDescription(String apiDescription) {
		this.apiDescription = apiDescription;
	}
}
