/*
 * Turns the raw s3.authMode text into one of two modes by comparing it, trimmed, with each
 * constant's stored text, ignoring case.
 */
package com.renvalor.util;

/**
 * Supported authentication modes for S3 access (storage.xml -> s3.authMode).
 */
public enum S3AuthMode {
	STATIC("static"),
	INSTANCE_PROFILE("instanceProfile");

	private final String value;

	S3AuthMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Input that StringUtil.isValid rejects returns null instead of throwing; for example " Static
	 * " yields STATIC, while "iam" throws.
	 */
	public static S3AuthMode parse(String raw) {
		if (!StringUtil.isValid(raw)) {
			return null;
		}
		String normalized = raw.trim();
		for (S3AuthMode mode : values()) {
			if (mode.value.equalsIgnoreCase(normalized)) {
				return mode;
			}
		}
		throw new IllegalArgumentException("Unsupported s3.authMode: " + raw
				+ ". Supported values: static, instanceProfile");
	}
}
