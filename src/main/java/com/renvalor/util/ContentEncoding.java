/*
 * Lists the supported compression and archive formats, each holding a file extension, a MIME type
 * and an upload error message. fromType resolves a name or MIME type through a static map that is
 * built on first use. isFileType tests a file name against one format through
 * FileUtil.stringMacher. getMessage turns a decompressor's exception message into the format's
 * upload message.
 */
package com.renvalor.util;

import java.util.HashMap;
import java.util.Map;

public enum ContentEncoding {
	/**
	 * The three arguments are read by position: index 0 is the extension, 1 the MIME type and 2
	 * the error text, so every constant must pass all three.
	 */
	ZIP("zip", "application/zip", "Please upload a file in valid zip format."),
	GZ("gz", "application/gzip", "Please upload a file in valid GZip format."),
	PIGZ("pigz", "application/gzip", "Please upload a file in valid pigzip format."),
	SEVEN_ZIP("7z", "application/x-7z-compressed", "Please upload a file in valid 7Zip format."),
	XZ("xz", "application/x-xz", "Please upload a file in valid xz format."),
	Z("z", "application/x-compress", "Please upload a file in valid z format."),
	LZMA("lzma", "application/x-lzma", "Please upload a file in valid lzma format."),
	DEFLATE("deflate", "application/x-deflate", "Please upload a file in valid deflate format."),
	SNAPPY("sz", "application/x-snappy-framed", "Please upload a file in valid sz format."),
	LZ4("lz4", "application/x-lz4", "Please upload a file in valid lz4 format."),
	ZSTD("zstd", "application/zstd", "Please upload a file in valid zstd format."),
	BZ2("bz2", "application/x-bzip2", "Please upload a file in valid bz2 format."),
	TGZ("tgz", "application/gzip", "Please upload a file in valid tgz format."),
	TAR("tar", "application/x-tar", "Please upload a file in valid tar format."),
	TAR_GZ("tar.gz", "application/gzip", "Please upload a file in valid tar.gz format.");
	
	private String[] extensionTypes ;
	
	/**
	 * Left null until the first fromType call fills it, and reused after that.
	 */
	static private Map<String, ContentEncoding> contentEncodingMap;
	
	ContentEncoding(String...extensionTypes) {
		this.extensionTypes = extensionTypes;
	}
	
	public String fileExtension() {
		return extensionTypes[0];
	}
	
	public String mimeType() {
		return extensionTypes[1];
	}
	
	public String error() {
		return extensionTypes[2];
	}
	
	/**
	 * Appends each extension in declaration order followed by ", ", then asks
	 * StringUtil.removeLastChars to drop 2 characters, the length of that separator, giving "zip,
	 * gz, …, tar.gz".
	 */
	public static String getSupportedEncodings() {
		StringBuilder content = new StringBuilder();
		for(ContentEncoding ce : ContentEncoding.values()) {
			content.append(ce.extensionTypes[0]).append(", ");
		}
		return StringUtil.removeLastChars(content.toString(), 2);
	}
	
	/**
	 * Returns null when StringUtil.isValid rejects the input or no key matches. Lower-casing lets
	 * "ZIP", ".Zip" and "zip" resolve alike, since the map holds lower-case bare and dotted keys.
	 */
	public static ContentEncoding fromType(String fileType) {
		if(!StringUtil.isValid(fileType)) {
			return null;
		}
		String input = fileType.toLowerCase();
		Map<String, ContentEncoding> fileExtensionMap = getFileExtensionMap();
		return fileExtensionMap.get(input);
	}
	
	/**
	 * Tries the extension first, then the MIME type with a dot in front (skipped for ZSTD), and
	 * for ZSTD also ".zst". So "data.zst" is accepted by ZSTD as well as "data.zstd".
	 */
	public boolean  isFileType(String input) {
		if(!StringUtil.isValid(input)) {
			return Boolean.FALSE;
		}
		input = input.toLowerCase();
		
		if(FileUtil.stringMacher(input, "."+ extensionTypes[0])) {
			return Boolean.TRUE;
		} else if(this != ContentEncoding.ZSTD && StringUtil.isValid(extensionTypes[1])  &&  FileUtil.stringMacher(input, "."+ extensionTypes[1])) {
			return Boolean.TRUE;
		}
		else if(this == ContentEncoding.ZSTD && FileUtil.stringMacher(input, ".zst")) {
			return Boolean.TRUE;
		}
		
			
		return Boolean.FALSE;
		
	}
	
	private static Map<String, ContentEncoding> getFileExtensionMap() {
		if(contentEncodingMap == null) {
			contentEncodingMap = initializeFileExtensionMap();
		}
		return contentEncodingMap;
	}
	
	private static Map<String, ContentEncoding> initializeFileExtensionMap() {
		Map<String, ContentEncoding> map = new HashMap<>();
		for(ContentEncoding contentEncoding : ContentEncoding.values()) {
			map.put(contentEncoding.extensionTypes[0], contentEncoding);
			map.put("."+contentEncoding.extensionTypes[0], contentEncoding);
			// Keys are put in declaration order and a later put replaces an earlier one. GZ, PIGZ,
			// TGZ and TAR_GZ all use "application/gzip", so fromType("application/gzip") returns
			// TAR_GZ. ZSTD gets no MIME key, so "application/zstd" returns null.
			if(contentEncoding != ZSTD && StringUtil.isValid(contentEncoding.extensionTypes[1])) {
				map.put(contentEncoding.extensionTypes[1], contentEncoding);
				map.put("."+contentEncoding.extensionTypes[1], contentEncoding);
			}
		}
		// "zst" is accepted as an alias for zstd
		map.put("zst", ContentEncoding.ZSTD);
		map.put(".zst", ContentEncoding.ZSTD);
		return map;
	}
	
	/**
	 * These texts are compared ignoring case with a decompressor's exception message. Only an
	 * exact match, apart from case, is translated.
	 */
	public static final String ZIP_FORMAT_ERROR = "Not in ZIP format";
	public static final String GZIP_FORMAT_ERROR = "Not in GZIP format";
	public static final String SEVEN_ZIP_FORMAT_ERROR = "Bad 7z signature";
	public static final String XZ_FORMAT_ERROR = "Input is not in the XZ format";
	public static final String Z_FORMAT_ERROR = "Input is not in .Z format";
	public static final String LZMA_FORMAT_ERROR = "Compressed data is corrupt";
	public static final String DEFLATE_FORMAT_ERROR = "incorrect header check";
	public static final String SZ_FORMAT_ERROR = "Not a framed Snappy stream";
	public static final String LZ4_FORMAT_ERROR = "Not a LZ4 frame stream";
	public static final String ZSTD_FORMAT_ERROR = "Unknown frame descriptor";
	public static final String BZ2_FORMAT_ERROR = "Stream is not in the BZip2 format";
	public static final String TGZ_FORMAT_ERROR = "Input is not in the .gz format.";
	public static final String TAR_FORMAT_ERROR = "Corrupted TAR archive.";
	
	
	/**
	 * Returns the friendly message only when ce is the matching constant and the text equals that
	 * constant's expected text. Otherwise errorMessage comes back unchanged, including for a null
	 * ce, a null message or PIGZ, which has no branch. For example, (GZ, "not in gzip format")
	 * gives GZ.error().
	 */
	public static String getMessage(ContentEncoding ce, String errorMessage) {
		try {
			if(ZIP == ce && ZIP_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return ZIP.error();
			}
			if(GZ == ce && GZIP_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return GZ.error();
			}
			if(SEVEN_ZIP == ce && SEVEN_ZIP_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return SEVEN_ZIP.error();
			}
			if(XZ == ce && XZ_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return XZ.error();
			}
			if(Z == ce && Z_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return Z.error();
			}
			if(LZMA == ce && LZMA_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return LZMA.error();
			}
			if(DEFLATE == ce && DEFLATE_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return DEFLATE.error();
			}
			if(SNAPPY == ce && SZ_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return SNAPPY.error();
			}
			if(LZ4 == ce && LZ4_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return LZ4.error();
			}
			if(ZSTD == ce && ZSTD_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return ZSTD.error();
			}
			if(BZ2 == ce && BZ2_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return BZ2.error();
			}
			// TAR_GZ shares the TGZ text and gets TGZ's message, which names "tgz" rather than
			// "tar.gz".
			if((TGZ == ce || TAR_GZ == ce) && TGZ_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return TGZ.error();
			}
			if(TAR == ce && TAR_FORMAT_ERROR.equalsIgnoreCase(errorMessage)) {
				return TAR.error();
			}
			return errorMessage;
		} catch (Exception e) {}
		return errorMessage;
	}
}
