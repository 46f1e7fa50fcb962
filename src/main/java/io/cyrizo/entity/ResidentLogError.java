/*
 * Lists fixed error texts to look for in log lines, each paired with the MatchCriteria mode used
 * to match it. The setters change the shared enum constant itself, so every holder of that
 * constant sees the change.
 */
package io.cyrizo.entity;

import io.cyrizo.search.MatchCriteria;

public enum ResidentLogError {
	STACKOVERFLOWERROR("StackOverFlowError", MatchCriteria.NONE), 
	/**
	 * Matched as an exact-case substring, trailing colon and space included; the NONE entries
	 * match ignoring case.
	 */
	OUTOFMEMORYERROR("OutOfMemoryError: ", MatchCriteria.CASE_SENSITIVE),
	IS_BLOCKED_CONNECTION("is blocked because of many connection errors", MatchCriteria.NONE),
	TOO_MANY_OPEN_FILES("Too many open files", MatchCriteria.NONE),
	TOO_MANY_CONNECTIONS("Too many connections", MatchCriteria.NONE);

	private String matchPattern;
	
	private MatchCriteria matchCriteria;

	private ResidentLogError(String matchPattern, MatchCriteria matchCriteria) {
		this.matchPattern = matchPattern;
		this.matchCriteria = matchCriteria;
	}

	public MatchCriteria getMatchCriteria() {
		return matchCriteria;
	}

	public void setMatchCriteria(MatchCriteria matchCriteria) {
		this.matchCriteria = matchCriteria;
	}

	public String getMatchPattern() {
		return matchPattern;
	}

	public void setMatchPattern(String matchPattern) {
		this.matchPattern = matchPattern;
	}
}
