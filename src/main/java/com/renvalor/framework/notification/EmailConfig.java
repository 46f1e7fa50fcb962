package com.renvalor.framework.notification;

/**
 * Addresses the program's messages point users to.
 */
public class EmailConfig {

	public static final String SUPPORT_EMAIL = "support@vendor.example";

	public static String supportEmail() {
		return SUPPORT_EMAIL;
	}
}
