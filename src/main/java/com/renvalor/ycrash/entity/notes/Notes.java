package com.renvalor.ycrash.entity.notes;

import com.renvalor.ycrash.parser.NotesParser.ErrorType;

import java.util.HashMap;
import java.util.Map;

/**
 * An incident's notes.txt (JSON): its tags, whether it is hidden, and how many errors of each
 * type were found in it.
 */
public class Notes {

	private String tags;
	private boolean hideIncident;
	private Map<ErrorType, Integer> errorCounts = new HashMap<>();

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public boolean isHideIncident() {
		return hideIncident;
	}

	public void setErrorCount(ErrorType errorType, int count) {
		errorCounts.put(errorType, count);
	}

	/**
	 * True when any error was found in the incident.
	 */
	public boolean isAppError() {
		return errorCounts.values().stream().anyMatch(count -> count > 0);
	}
}
