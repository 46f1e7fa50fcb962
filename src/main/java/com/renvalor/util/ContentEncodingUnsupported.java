package com.renvalor.util;

/**
 * Compression formats that the program knows but does not read, by extension and MIME type. A
 * payload named with one of them is refused rather than read as plain text.
 */
public enum ContentEncodingUnsupported {
	RAR("rar", "application/vnd.rar"),
	BROTLI("br", "application/x-brotli"),
	LZIP("lz", "application/x-lzip"),
	LZOP("lzo", "application/x-lzop"),
	ARJ("arj", "application/x-arj"),
	CAB("cab", "application/vnd.ms-cab-compressed");

	private final String extension;
	private final String mimeType;

	ContentEncodingUnsupported(String extension, String mimeType) {
		this.extension = extension;
		this.mimeType = mimeType;
	}

	/**
	 * Looks up an extension (with or without its leading dot) or a MIME type, ignoring case; null
	 * when the type is none of these.
	 */
	public static ContentEncodingUnsupported fromType(String type) {
		if (!StringUtil.isValid(type)) {
			return null;
		}
		String input = type.trim().toLowerCase();
		input = input.startsWith(".") ? input.substring(1) : input;
		for (ContentEncodingUnsupported encoding : values()) {
			if (encoding.extension.equals(input) || encoding.mimeType.equals(input)) {
				return encoding;
			}
		}
		return null;
	}
}
