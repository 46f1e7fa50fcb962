package io.cyrizo.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.cyrizo.entity.ResidentLogError;

import org.junit.jupiter.api.Test;

class MatchCriteriaTest {

	@Test
	void matchesByEachCriterion() {
		String line = "ERROR Connection refused by db-1";
		assertTrue(MatchCriteria.isMatch(line, "connection REFUSED", MatchCriteria.NONE));
		assertTrue(MatchCriteria.isMatch(line, "'refused'", MatchCriteria.NONE));
		assertFalse(MatchCriteria.isMatch(line, "\"refuse\"", MatchCriteria.NONE));
		assertTrue(MatchCriteria.isMatch(line, "Connection", MatchCriteria.CASE_SENSITIVE));
		assertFalse(MatchCriteria.isMatch(line, "connection", MatchCriteria.CASE_SENSITIVE));
		assertTrue(MatchCriteria.isMatch(line, "db-\\d", MatchCriteria.REGEX));
		assertTrue(MatchCriteria.isMatch(line, "timeout|refused", MatchCriteria.REGEX));
		assertTrue(MatchCriteria.isMatch(line, "db-1", MatchCriteria.WHOLE_WORD));
		assertFalse(MatchCriteria.isMatch(line, "refuse", MatchCriteria.WHOLE_WORD));
		assertFalse(MatchCriteria.isMatch(line, "refused", null));
	}

	@Test
	void residentErrorsMatchTheirLines() {
		assertTrue(isResidentMatch(ResidentLogError.OUTOFMEMORYERROR, "java.lang.OutOfMemoryError: Java heap space"));
		assertFalse(isResidentMatch(ResidentLogError.OUTOFMEMORYERROR, "java.lang.outofmemoryerror: Java heap space"));
		assertTrue(isResidentMatch(ResidentLogError.STACKOVERFLOWERROR, "java.lang.StackOverflowError"));
		assertTrue(isResidentMatch(ResidentLogError.TOO_MANY_OPEN_FILES, "java.io.IOException: Too many open files"));
	}

	private static boolean isResidentMatch(ResidentLogError error, String line) {
		return MatchCriteria.isMatch(line, error.getMatchPattern(), error.getMatchCriteria());
	}
}
