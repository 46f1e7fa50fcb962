/*
 * Packs a short text in each ContentEncoding format and checks that the upload reading code
 * unpacks it again, into memory through HttpUncompressUtilMemory and onto disk through
 * HttpUncompressUtilFile, using either PayloadReaderOne.readBinaryPayload or
 * openDecompressedStream. compress and pack build the inputs with Commons Compress and
 * java.util.zip. Archives read back as the texts of their file entries joined in archive order.
 * Each test points FileUtil.UPLOAD_DIR into its own temp folder, and tearDown clears that property
 * and the memory limit so nothing carries over to the next test.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.renvalor.framework.api.PayloadReaderOne;

public class HttpUncompressUtilTest {

	/**
	 * Public so other tests can reuse it. It is 34 bytes in UTF-8, and its first and third lines
	 * are equal.
	 */
	public static final byte[] DATA = "first line\nsecond line\nfirst line\n".getBytes(StandardCharsets.UTF_8);

	/**
	 * Gives the CompressorStreamFactory name that writes each encoding with no archive layer. PIGZ
	 * is written as plain gzip. Z, ZIP and the tar and 7z formats are handled by their own cases
	 * in compress before the map is used.
	 */
	private static final Map<ContentEncoding, String> COMPRESSORS = Map.of(ContentEncoding.GZ, "gz", ContentEncoding.PIGZ, "gz",
			ContentEncoding.XZ, "xz", ContentEncoding.LZMA, "lzma", ContentEncoding.DEFLATE, "deflate", ContentEncoding.SNAPPY, "snappy-framed",
			ContentEncoding.LZ4, "lz4-framed", ContentEncoding.BZ2, "bzip2", ContentEncoding.ZSTD, "zstd");

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() {
		// Set before each test because tearDown clears it. The upload subfolder is only named
		// here, not created.
		System.setProperty(FileUtil.UPLOAD_DIR, dir.resolve("upload").toString());
	}

	@AfterEach
	void tearDown() {
		System.clearProperty(FileUtil.UPLOAD_DIR);
		// Undoes initMemorySize(40) from refusesToHoldMoreThanTheMemoryLimit, so the small limit
		// does not carry into later tests in the same JVM.
		MemorySizeValidator.resetMemorySize();
	}

	@ParameterizedTest
	@EnumSource(ContentEncoding.class)
	void decompressesToMemoryAndToFile(ContentEncoding ce) throws Exception {
		byte[] packed = compress(ce, DATA);
		HttpUncompressUtilMemory memory = new HttpUncompressUtilMemory();
		// The same packed bytes are read three ways: readBinaryPayload into memory, a stream from
		// openDecompressedStream, and readBinaryPayload into a file.
		assertArrayEquals(DATA, PayloadReaderOne.readBinaryPayload(ce, new ByteArrayInputStream(packed), memory, false));
		try (InputStream iStream = memory.openDecompressedStream(ce, new ByteArrayInputStream(packed), false)) {
			assertArrayEquals(DATA, iStream.readAllBytes());
		}
		// The test never creates dir/<ENCODING>, so the file reader has to create the parent
		// folder for the check below to pass.
		Path file = dir.resolve(ce.name()).resolve("gc.log");
		PayloadReaderOne.readBinaryPayload(ce, new ByteArrayInputStream(packed), new HttpUncompressUtilFile(file.toString()), false);
		assertArrayEquals(DATA, Files.readAllBytes(file));
	}

	@ParameterizedTest
	@EnumSource(names = { "ZIP", "SEVEN_ZIP", "TGZ" })
	void readsEveryFilePastFoldersAndEmptyFiles(ContentEncoding ce) throws Exception {
		// Entries are a file, a folder (null text), an empty file and a file in a subfolder. The
		// expected text is "first line\n" + "" + "second line\n", so folders and empty files add
		// nothing.
		byte[] packed = pack(ce, "logs/gc.log", "first line\n", "logs/old/", null, "logs/empty.log", "", "logs/old/app.log", "second line\n");
		try (InputStream iStream = new HttpUncompressUtilMemory().openDecompressedStream(ce, new ByteArrayInputStream(packed), false)) {
			assertEquals("first line\nsecond line\n", new String(iStream.readAllBytes(), StandardCharsets.UTF_8));
		}
		byte[] bytes = PayloadReaderOne.readBinaryPayload(ce, new ByteArrayInputStream(packed), new HttpUncompressUtilMemory(), false);
		assertEquals("first line\nsecond line\n", new String(bytes, StandardCharsets.UTF_8));
	}

	@ParameterizedTest
	@EnumSource(ContentEncoding.class)
	void refusesToHoldMoreThanTheMemoryLimit(ContentEncoding ce) throws Exception {
		byte[] packed = compress(ce, DATA);
		// With the limit set to 40, every encoding's read of the 34-byte DATA is expected to fail
		// with IllegalStateException.
		MemorySizeValidator.initMemorySize(40);
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> PayloadReaderOne.readBinaryPayload(ce, new ByteArrayInputStream(packed), new HttpUncompressUtilMemory(), false));
		// Only the start of the message is checked. The second argument shows the full message if
		// the check fails.
		assertTrue(e.getMessage().startsWith(MemorySizeValidator.INSUFFICIENT_MEMORY), e.getMessage());
	}

	/**
	 * Lists the encodings whose reader must reject input that is not in its format.
	 */
	@ParameterizedTest
	@EnumSource(names = { "ZIP", "GZ", "SEVEN_ZIP", "XZ", "Z", "LZMA", "DEFLATE", "SNAPPY", "LZ4", "ZSTD", "BZ2", "TGZ" })
	void givesFriendlyErrorForBrokenInput(ContentEncoding ce) {
		HttpUncompressUtil util = new HttpUncompressUtilFile(dir.resolve("broken.log").toString());
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> PayloadReaderOne.readBinaryPayload(ce, new ByteArrayInputStream("plain text, not compressed\n".repeat(20).getBytes()), util, false));
		// The message must equal the encoding's own error(), not the text of the library's
		// exception.
		assertEquals(ce.error(), e.getMessage());
	}

	/**
	 * Packs the data in the format with the libraries the program reads it with.
	 */
	public static byte[] compress(ContentEncoding ce, byte[] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		switch (ce) {
		case Z:
			// No Java library writes .Z: gc.log.Z holds DATA, made once with the ncompress tool's compress
			return HttpUncompressUtilTest.class.getResourceAsStream("/uploads/gc.log.Z").readAllBytes();
		case ZIP:
			// A folder entry is put ahead of the file, so the round-trip test also sends a folder
			// through the ZIP reader.
			return pack(ce, "logs/", null, "logs/gc.log", new String(data, StandardCharsets.UTF_8));
		case SEVEN_ZIP:
		case TAR:
		case TGZ:
		case TAR_GZ:
			// pack writes a single gc.log entry and decides from ce whether the tar is gzipped.
			return pack(ce, "gc.log", new String(data, StandardCharsets.UTF_8));
		default:
			// The compressor is closed inside the try before toByteArray, so the stream's trailer
			// is already in bytes. Reading bytes while the compressor is still open would give a
			// cut-off stream.
			try (OutputStream compressor = new CompressorStreamFactory().createCompressorOutputStream(COMPRESSORS.get(ce), bytes)) {
				compressor.write(data);
			}
			return bytes.toByteArray();
		}
	}

	/**
	 * An archive in the format of the entries, given as name and text (null for a folder).
	 */
	private static byte[] pack(ContentEncoding ce, String... namesAndTexts) throws Exception {
		// The arguments alternate name, text, name, text. An odd count throws
		// ArrayIndexOutOfBoundsException at namesAndTexts[i + 1].
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (ce == ContentEncoding.SEVEN_ZIP) {
			// SevenZOutputFile writes to a seekable channel rather than a stream, so the archive
			// is built in an in-memory channel.
			SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel();
			try (SevenZOutputFile sevenZ = new SevenZOutputFile(channel)) {
				for (int i = 0; i < namesAndTexts.length; i += 2) {
					SevenZArchiveEntry entry = new SevenZArchiveEntry();
					entry.setName(namesAndTexts[i]);
					entry.setDirectory(namesAndTexts[i + 1] == null);
					sevenZ.putArchiveEntry(entry);
					if (namesAndTexts[i + 1] != null) {
						sevenZ.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
					}
					sevenZ.closeArchiveEntry();
				}
			}
			// The channel's backing array can be longer than what was written, so only size()
			// bytes are copied.
			return Arrays.copyOf(channel.array(), (int) channel.size());
		}
		if (ce == ContentEncoding.ZIP) {
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (int i = 0; i < namesAndTexts.length; i += 2) {
					// A name ending in "/" marks a ZIP folder. A null text writes no bytes for
					// that entry.
					zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
					if (namesAndTexts[i + 1] != null) {
						zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
					}
				}
			}
			return bytes.toByteArray();
		}
		// Only TAR writes the tar straight into bytes. Every other encoding that reaches this line
		// (TGZ, TAR_GZ) wraps the tar in gzip.
		OutputStream out = ce == ContentEncoding.TAR ? bytes : new GzipCompressorOutputStream(bytes);
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				// A folder gets zero bytes. TarArchiveEntry treats a name ending in "/" as a
				// directory.
				byte[] text = namesAndTexts[i + 1] == null ? new byte[0] : namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
				TarArchiveEntry entry = new TarArchiveEntry(namesAndTexts[i]);
				// The size goes into the tar header, so it must be set before putArchiveEntry and
				// match the bytes written.
				entry.setSize(text.length);
				tar.putArchiveEntry(entry);
				tar.write(text);
				tar.closeArchiveEntry();
			}
		}
		// Closing the tar stream also closes out, so the gzip trailer is already written when the
		// bytes are taken.
		return bytes.toByteArray();
	}
}
