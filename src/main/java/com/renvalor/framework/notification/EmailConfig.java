package com.renvalor.framework.notification;

import com.renvalor.util.FileUtil;

import java.util.Properties;

/**
 * Addresses the program's messages point users to, and the SMTP server that sends them.
 */
public class EmailConfig {

	public static final String SUPPORT_EMAIL = "support@vendor.example";
	public static final String SALES_EMAIL = "sales@vendor.example";

	/** Settings file (XML properties) of the SMTP server: SMTP_HOST, SMTP_PORT (25 if left out). */
	public static final String EMAIL_PROPERTIES = "email.xml";
	public static final String SMTP_HOST = "SMTP_HOST";
	public static final String SMTP_PORT = "SMTP_PORT";

	public static String supportEmail() {
		return SUPPORT_EMAIL;
	}

	/**
	 * The mail session's properties, read from the settings file on each call.
	 */
	public static Properties smtpProperties() {
		Properties settings = FileUtil.loadProperties(EMAIL_PROPERTIES);
		if (settings == null || settings.getProperty(SMTP_HOST) == null) {
			throw new IllegalStateException("Mail settings " + EMAIL_PROPERTIES + " with " + SMTP_HOST + " not found");
		}
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.host", settings.getProperty(SMTP_HOST));
		properties.setProperty("mail.smtp.port", settings.getProperty(SMTP_PORT, "25"));
		return properties;
	}
}
