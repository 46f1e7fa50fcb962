package com.renvalor.ycrash.parser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renvalor.ycrash.entity.notes.Notes;

import java.util.List;

/**
 * Reads an incident's notes.txt.
 */
public class NotesParser {

	/** The types of error whose counts notes keep. */
	public enum ErrorType {
		HEAP_ERROR
	}

	/**
	 * The notes that the lines hold; null when they hold none.
	 */
	public static Notes parse(List<String> lines) {
		try {
			return new Gson().fromJson(String.join("\n", lines), Notes.class);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
