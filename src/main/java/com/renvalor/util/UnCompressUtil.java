package com.renvalor.util;

public class UnCompressUtil {

	/**
	 * True when the file name ends with the extension of a format the program decompresses, e.g.
	 * "gc.log.gz".
	 */
	public static boolean isSupportedCompressedFormat(String fileName) {
		for (ContentEncoding contentEncoding : ContentEncoding.values()) {
			if (contentEncoding.isFileType(fileName)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
