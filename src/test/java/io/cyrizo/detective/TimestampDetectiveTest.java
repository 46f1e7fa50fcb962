/*
 * Calls TimestampDetective.doDetect on sample log lines and checks the date pattern it returns, or
 * null when the line does not start with a timestamp.
 */
package io.cyrizo.detective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TimestampDetectiveTest {

	@Test
	void detectsTimestampFormsAtLineStart() {
		assertEquals("yyyy-MM-dd HH:mm:ss,SSS", TimestampDetective.doDetect("2024-01-15 10:20:30,123 INFO started"));
		// A leading bracket is allowed, and a one-digit fraction with an offset gives S and XXX.
		assertEquals("yyyy-MM-dd'T'HH:mm:ss.SXXX", TimestampDetective.doDetect("[2024-01-15T10:20:30.5+01:00] x"));
		assertEquals("dd-MMM-yyyy HH:mm:ss.SSS", TimestampDetective.doDetect("15-Jan-2024 10:20:30.123 INFO"));
		// A one-digit day padded with a space before it gives ppd.
		assertEquals("MMM ppd HH:mm:ss", TimestampDetective.doDetect("Jan  5 10:20:30 host app"));
		assertEquals("yyyy/MM/dd", TimestampDetective.doDetect("2024/01/15"));
		assertEquals("HH:mm:ssX", TimestampDetective.doDetect("10:20:30Z"));
		// A month name without a time after it is no timestamp.
		assertNull(TimestampDetective.doDetect("Jan 15 was cold"));
		// Text before the date means no match, as does the leading space below.
		assertNull(TimestampDetective.doDetect("app-1 2024-01-15"));
		assertNull(TimestampDetective.doDetect(" 10:20:30"));
	}
}
