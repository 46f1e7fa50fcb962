package com.renvalor.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the charset of text content from a sample of its first bytes (juniversalchardet).
 */
public class CharsetDetector {

	private static final int SAMPLE_SIZE = 8192;

	public static String detect(String filePath) throws IOException {
		try (InputStream iStream = new FileInputStream(filePath)) {
			return detect(new ByteArrayInputStream(iStream.readNBytes(SAMPLE_SIZE)));
		}
	}

	public static String detect(InputStream iStream) throws IOException {
		String charset = UniversalDetector.detectCharset(iStream);
		// An ASCII sample (or none found) may still be followed by UTF-8 text further on
		if (charset == null || "US-ASCII".equals(charset)) {
			return "UTF-8";
		}
		// Found from the byte order mark: "UTF-16" reads either order and drops the mark
		if (charset.startsWith("UTF-16")) {
			return "UTF-16";
		}
		return charset;
	}
}
