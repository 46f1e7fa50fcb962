package com.renvalor.framework.entity;

import java.util.List;

/**
 * Where an uploaded payload is stored, and its lines when it was read into memory.
 */
public class FileIdentifier {

	/** Returned when the payload is not to be read. */
	public static final FileIdentifier NONE = new FileIdentifier(null, null);

	private final String fileName;
	private final String path;
	private List<String> content;

	public FileIdentifier(String fileName, String path) {
		this.fileName = fileName;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "FileIdentifier [fileName=" + fileName + ", path=" + path + "]";
	}
}
