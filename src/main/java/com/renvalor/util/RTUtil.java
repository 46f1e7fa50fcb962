/*
 * Holds a fixed, unmodifiable list of two e-mail addresses and returns that same list.
 */
package com.renvalor.util;

import java.util.List;

/**
 * The regression tests' users.
 */
public class RTUtil {

	private static final List<String> TEST_EMAIL_IDS = List.of("testing-team@mail.example", "testuser@mail.example");

	public static List<String> getTestEmailIds() {
		return TEST_EMAIL_IDS;
	}
}
