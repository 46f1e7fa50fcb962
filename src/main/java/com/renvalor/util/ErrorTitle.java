package com.renvalor.util;

/**
 * Titles of the error messages that the pages show above the message, which follows "_@_".
 */
public enum ErrorTitle {
	LIMIT_EXCEEDED("Limit Exceeded");

	private final String title;

	ErrorTitle(String title) {
		this.title = title;
	}

	public String title() {
		return title;
	}
}
