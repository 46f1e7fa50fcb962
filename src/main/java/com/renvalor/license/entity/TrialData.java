/*
 * Holds the values of one trial row as a mutable bean. It is filled only through setters, and of
 * its fields only the API key and the country have getters here.
 */
package com.renvalor.license.entity;

import java.sql.Timestamp;

/**
 * A trial of a product (a trial row).
 */
public class TrialData {

	/**
	 * The int fields are primitives, so an unset id, count or duration reads as 0, not null.
	 */
	private int trialId;
	private int userId;
	private String product;
	private String licenseS3Path;
	private int downloadCount;
	/**
	 * java.sql.Timestamp keeps nanoseconds as well as the date and time.
	 */
	private Timestamp trialStart;
	private int duration;
	private String ip;
	private String apiKey;
	private String country;
	private String jobTitle;
	private String utmSource;
	private String utmMedium;
	private String utmTerm;

	public void setTrialId(int trialId) {
		this.trialId = trialId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setLicenseS3Path(String licenseS3Path) {
		this.licenseS3Path = licenseS3Path;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public void setTrialStart(Timestamp trialStart) {
		this.trialStart = trialStart;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * The setter is named setIP, so JavaBeans introspection sees the property as "IP", not "ip".
	 */
	public void setIP(String ip) {
		this.ip = ip;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public void setUtmSource(String utmSource) {
		this.utmSource = utmSource;
	}

	public void setUtmMedium(String utmMedium) {
		this.utmMedium = utmMedium;
	}

	public void setUtmTerm(String utmTerm) {
		this.utmTerm = utmTerm;
	}
}
