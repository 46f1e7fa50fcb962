package com.renvalor.academy.entity;

import com.renvalor.util.StringUtil;

/**
 * The page a user lands on after verifying the e-mail address; a URL may hold {trialId}.
 */
public enum VerificationLandingPage {
	GC_DASHBOARD("/gc-dashboard.jsp");

	private final String url;

	VerificationLandingPage(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The page of that name, in any case; null for no name or an unknown one.
	 */
	public static VerificationLandingPage lineantValueOf(String name) {
		if (!StringUtil.isValid(name)) {
			return null;
		}
		for (VerificationLandingPage page : values()) {
			if (page.name().equalsIgnoreCase(name.trim())) {
				return page;
			}
		}
		return null;
	}
}
