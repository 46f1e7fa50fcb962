package com.renvalor.util;

/**
 * Plain files that may be uploaded under tight security (compressed ones are the ContentEncoding
 * formats): GC logs, thread dumps, command outputs, JSON dumps and heap dumps.
 */
public enum SupportedFileType {
	TXT("txt"),
	LOG("log"),
	OUT("out"),
	JSON("json"),
	HPROF("hprof");

	private final String extension;

	SupportedFileType(String extension) {
		this.extension = extension;
	}

	public static boolean isFileTypeSupported(String fileName) {
		for (SupportedFileType type : values()) {
			if (FileUtil.stringMacher(fileName, "." + type.extension)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Each extension is followed by ", ": callers append ContentEncoding's list to it.
	 */
	public static String getSupportedEncodings() {
		StringBuilder content = new StringBuilder();
		for (SupportedFileType type : values()) {
			content.append(type.extension).append(", ");
		}
		return content.toString();
	}
}
