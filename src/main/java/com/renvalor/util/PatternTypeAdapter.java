package com.renvalor.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Reads and writes a Pattern as its regular expression text: Gson cannot reach Pattern's fields.
 */
public class PatternTypeAdapter extends TypeAdapter<Pattern> {

	@Override
	public void write(JsonWriter out, Pattern pattern) throws IOException {
		out.value(pattern == null ? null : pattern.pattern());
	}

	@Override
	public Pattern read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return Pattern.compile(in.nextString());
	}
}
