/*
 * Holds one discard rule: a match pattern string and optional MatchCriteria, both settable after
 * construction.
 */
package com.renvalor.ycrash.entity.discard;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.cyrizo.search.MatchCriteria;

public class DiscardRule {

	private String matchPattern;
	
	/**
	 * Jackson leaves this field out of serialized JSON while it is null, as it is after the
	 * one-argument constructor.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private MatchCriteria matchCriteria;
	
	public DiscardRule(String matchPattern) {
		this.matchPattern = matchPattern;
	}

	public DiscardRule(String matchPattern,MatchCriteria matchCriteria) {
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
