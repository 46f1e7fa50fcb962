/*
 * Maps each app to its account-verification JSP path, its landing page name and its email template
 * file. getHtmlTemplate selects the constant by comparing the string form of App values with the
 * given name.
 */
package com.renvalor.util;

public enum VerificationHTML {

	GC_EASY("/gc-account-verification.jsp", "gcDashboard", "gc-verification-email-template.html"),
	FAST_THREAD("/ft-account-verification.jsp", "ftDashBoard", "ft-verification-email-template.html"),
	JFR("/jfr-account-verification.jsp", "jfrDashboard", "jfr-verification-email-template.html"),
	YC_ANSWERS("/ycanswers-account-verification.jsp", "ycanswersDashBoard", "ycanswers-verification-email-template.html");

	private final String verificationPath;
	private final String landingPage;
	private final String emailTemplate;

	VerificationHTML(String verificationPath, String landingPage, String emailTemplate) {
		this.verificationPath = verificationPath;
		this.landingPage = landingPage;
		this.emailTemplate = emailTemplate;
	}

	public String getVerificationPath() {
		return verificationPath;
	}

	public String getLandingPage() {
		return landingPage;
	}

	public String getEmailTemplate() {
		return emailTemplate;
	}

	public static VerificationHTML getHtmlTemplate(String app) {
		if (App.GC_EASY.toString().equals(app)) {
			return GC_EASY;
		} else if (App.FAST_THREAD.toString().equals(app)) {
			return FAST_THREAD;
		} else if (App.YC_ANSWERS.toString().equals(app)) {
			return YC_ANSWERS;
		} else if (App.JFR.toString().equals(app)) {
			return JFR;
		}
		// A null or unrecognized app name falls back to GC_EASY rather than failing.
		return GC_EASY;
	}
}
