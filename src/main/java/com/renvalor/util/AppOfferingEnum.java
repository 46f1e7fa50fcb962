package com.renvalor.util;

/**
 * The edition this deployment runs as. It is chosen by the system property 'appOffering'
 * (for example -DappOffering=FREE); without it the deployment is the enterprise edition.
 */
public enum AppOfferingEnum {
	/** The free online edition: users sign up, upload and pay per app. */
	FREE,
	/** The enterprise edition, installed by a customer with its licence file. */
	ENTERPRISE,
	/** The cloud edition of the GC log analyser. */
	GC_CLOUD,
	/** The cloud edition of the thread dump analyser. */
	FT_CLOUD,
	/** The cloud edition of the heap dump analyser. */
	HH_CLOUD,
	/** The cloud edition of the root cause analyser. */
	YC_CLOUD;

	public static final String APP_OFFERING = "appOffering";

	public static AppOfferingEnum current() {
		String offering = System.getProperty(APP_OFFERING);
		if (!StringUtil.isValid(offering)) {
			return ENTERPRISE;
		}
		return valueOf(offering.trim().toUpperCase());
	}

	public static boolean isFree() {
		return current() == FREE;
	}

	public static boolean isEnterprise() {
		return current() == ENTERPRISE;
	}

	public static boolean isYCCloud() {
		return current() == YC_CLOUD;
	}
}
