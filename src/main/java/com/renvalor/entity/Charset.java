package com.renvalor.entity;

import java.nio.charset.StandardCharsets;

/**
 * The character sets the program reads its text files in.
 */
public enum Charset {
	UTF_8(StandardCharsets.UTF_8);

	private final java.nio.charset.Charset charset;

	Charset(java.nio.charset.Charset charset) {
		this.charset = charset;
	}

	public java.nio.charset.Charset getCharset() {
		return charset;
	}
}
