/*
 * Checks how ContentEncoding turns a type name into a constant with fromType, and how isFileType
 * matches a file name to that type.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContentEncodingTest {

	@Test
	void resolvesExtensionsAndMimeTypes() {
		// fromType takes an upper-case name, a name with a leading dot, a bare extension or a MIME
		// type.
		assertEquals(ContentEncoding.ZIP, ContentEncoding.fromType("ZIP"));
		assertEquals(ContentEncoding.BZ2, ContentEncoding.fromType(".bz2"));
		assertEquals(ContentEncoding.ZSTD, ContentEncoding.fromType("zst"));
		assertEquals(ContentEncoding.SEVEN_ZIP, ContentEncoding.fromType("application/x-7z-compressed"));
		assertEquals(ContentEncoding.TAR_GZ, ContentEncoding.fromType("application/gzip"));
		// An unknown type and a blank string both give null rather than an exception.
		assertNull(ContentEncoding.fromType("rar"));
		assertNull(ContentEncoding.fromType(" "));
	}

	@Test
	void matchesFileNamesByExtension() {
		// The extension match ignores case, as "GZ" shows, and a null name gives false.
		assertTrue(ContentEncoding.GZ.isFileType("gc.log.GZ"));
		assertTrue(ContentEncoding.ZSTD.isFileType("dump.zst"));
		assertFalse(ContentEncoding.ZIP.isFileType("gc.log"));
		assertFalse(ContentEncoding.ZIP.isFileType(null));
	}
}
