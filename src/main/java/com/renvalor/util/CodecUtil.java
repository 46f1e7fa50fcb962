/*
 * Converts strings to and from Base64 over their UTF-8 bytes, checks whether text has Base64 form,
 * and hashes text to lowercase hex MD5.
 */
package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Pattern;

/**
 * Base64 and MD5 helpers.
 */
public class CodecUtil {

	/**
	 * The pattern allows only the standard alphabet, in groups of four with an optional padded
	 * tail: "R0M=" matches, but "R0M" does not.
	 */
	private static final Pattern BASE64 = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

	public static String base64Encode(String text) {
		if (text == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String base64Decode(String text) {
		if (text == null) {
			return null;
		}
		// The MIME decoder skips line breaks and any other characters outside the alphabet.
		return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}

	public static boolean isBase64(String text) {
		return StringUtil.isValid(text) && BASE64.matcher(text.trim()).matches();
	}

	public static String md5Hex(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// A null text throws inside the try, so it also comes out as an IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
