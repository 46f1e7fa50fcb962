/*
 * Exercises PayloadReaderOne.readPayload over each way a payload arrives. These are a raw body, a
 * multipart Part, a server path set by the program, and a URL fetched with headers, along with
 * each read Mode. Other tests cover appending timed chunks to one file and refusing payloads that
 * are too large, use an unknown encoding or, under tight security, have a disallowed file type.
 * Every test gets its own temporary upload directory, and tearDown clears the system properties
 * and the memory limit so that no setting leaks into later tests.
 */
package com.renvalor.framework.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Part;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

import com.renvalor.framework.api.PayloadReaderOne.Mode;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpUncompressUtilTest;
import com.renvalor.util.MemorySizeValidator;
import com.renvalor.util.SecurityUtil;
import com.sun.net.httpserver.HttpServer;

class PayloadReaderOneTest {

	/**
	 * DATA is the uncompressed sample that HttpUncompressUtilTest compresses; read as text it
	 * gives LINES.
	 */
	private static final byte[] DATA = HttpUncompressUtilTest.DATA;
	/**
	 * The first line appears twice, so these asserts also show that duplicate lines are kept.
	 */
	private static final List<String> LINES = List.of("first line", "second line", "first line");

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() {
		// Files written to disk land under this per-test directory through the FileUtil.UPLOAD_DIR
		// property.
		System.setProperty(FileUtil.UPLOAD_DIR, dir.toString());
	}

	@AfterEach
	void tearDown() {
		System.clearProperty(FileUtil.UPLOAD_DIR);
		System.clearProperty(SecurityUtil.TIGHT_SECURITY);
		MemorySizeValidator.resetMemorySize();
	}

	private static MockHttpServletRequest body(byte[] content) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/receiver");
		request.setContent(content);
		return request;
	}

	private static FileIdentifier read(MockHttpServletRequest request, Mode mode) throws Exception {
		// Fixes the last three arguments; the third, false here, is set to true in
		// appendsChunksToTheIncidentsFile, where a second chunk is appended to the file.
		return PayloadReaderOne.readPayload(request, mode, false, "gc", true);
	}

	@Test
	void readsBodyPartAndServerPathToMemoryAndDisk() throws Exception {
		// DO_NOT_READ returns the shared FileIdentifier.NONE instance without reading the body.
		assertSame(FileIdentifier.NONE, read(body(DATA), Mode.DO_NOT_READ));
		assertEquals(LINES, read(body(DATA), Mode.READ_TO_MEMORY).getContent());

		MockHttpServletRequest named = body(DATA);
		named.setParameter(PayloadReaderOne.FILE_NAME, "gc.log");
		FileIdentifier fid = read(named, Mode.WRITE_TO_DISK_THEN_READ_TO_MEMORY);
		assertEquals(LINES, fid.getContent());
		// The stored name starts with the client's file name plus "--", and the file sits in
		// today's shared directory.
		assertTrue(Path.of(fid.getPath()).getFileName().toString().startsWith("gc.log--"));
		assertTrue(fid.getPath().startsWith(FileUtil.createTodaysSharedDir()));

		MockHttpServletRequest multipart = new MockHttpServletRequest("POST", "/receiver");
		// the container's Part of a multipart upload: only its stream is read
		multipart.setAttribute(PayloadReaderOne.PART, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Part.class },
				(proxy, method, args) -> "getInputStream".equals(method.getName()) ? new ByteArrayInputStream(DATA) : null));
		assertEquals(LINES, read(multipart, Mode.READ_TO_MEMORY).getContent());

		// a server file is read when the program names it, not when the client's parameter does
		Path gz = Files.write(dir.resolve("gc.log.gz"), HttpUncompressUtilTest.compress(ContentEncoding.GZ, DATA));
		MockHttpServletRequest local = new MockHttpServletRequest();
		// LOCATION is set as a request attribute, which only server code can do, not as a client
		// parameter.
		local.setAttribute(PayloadReaderOne.LOCATION, gz.toString());
		// WRITE_TO_DISK stores the gzip file's uncompressed lines, not its compressed bytes.
		assertEquals(LINES, Files.readAllLines(Path.of(read(local, Mode.WRITE_TO_DISK).getPath())));

		// A tar.gz archive holding the same data reads to the same three lines.
		local.setAttribute(PayloadReaderOne.LOCATION, Files.write(dir.resolve("logs.tar.gz"), HttpUncompressUtilTest.compress(ContentEncoding.TAR_GZ, DATA)).toString());
		assertEquals(LINES, read(local, Mode.READ_TO_MEMORY).getContent());

		MockHttpServletRequest client = new MockHttpServletRequest();
		client.setParameter(PayloadReaderOne.LOCATION, gz.toString());
		// The same path sent as a client parameter is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> read(client, Mode.READ_TO_MEMORY));
	}

	@Test
	void appendsChunksToTheIncidentsFile() throws Exception {
		MockHttpServletRequest first = body(DATA);
		first.setParameter(PayloadReaderOne.FILE_NAME, "gc.log");
		first.setParameter(PayloadReaderOne.TIME_STAMP, "2024-05-01T10-20-30");
		String path = read(first, Mode.WRITE_TO_DISK).getPath();
		// The time part after the "T" in TIME_STAMP names the directory that holds gc.log.
		assertTrue(Path.of(path).endsWith(Path.of("10-20-30", "gc.log")));

		MockHttpServletRequest second = body(DATA);
		second.setParameters(first.getParameterMap());
		// With the same file name and time stamp and the append flag set, the second chunk goes to
		// the same path.
		PayloadReaderOne.readPayload(second, Mode.WRITE_TO_DISK, true, "gc", true);
		// The file now holds both chunks in order: six lines.
		assertEquals(List.of("first line", "second line", "first line", "first line", "second line", "first line"), Files.readAllLines(Path.of(path)));
	}

	@Test
	void readsLocationURLWithItsHeaders() throws Exception {
		byte[] gz = HttpUncompressUtilTest.compress(ContentEncoding.GZ, DATA);
		List<String> tokens = new ArrayList<>();
		// A local HTTP server on a free port records each request's X-Token header; it serves the
		// gzip bytes for paths ending in ".gz" and DATA otherwise.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			tokens.add(exchange.getRequestHeaders().getFirst("X-Token"));
			byte[] answer = exchange.getRequestURI().getPath().endsWith(".gz") ? gz : DATA;
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.setParameter(PayloadReaderOne.LOCATION, url + "/gc.log.gz");
			// A parameter named "location-" plus a header name is sent as that header on the fetch
			// of the location.
			request.setParameter("location-X-Token", "t1");
			assertEquals(LINES, read(request, Mode.READ_TO_MEMORY).getContent());

			request.setParameter(PayloadReaderOne.LOCATION, url + "/gc.log");
			assertEquals(LINES, Files.readAllLines(Path.of(read(request, Mode.WRITE_TO_DISK).getPath())));
			// Both fetches, gzip and plain, carried the header.
			assertEquals(List.of("t1", "t1"), tokens);

			// Nothing listens on port 1, and the failed fetch surfaces as
			// IllegalArgumentException.
			request.setParameter(PayloadReaderOne.LOCATION, "http://127.0.0.1:1/gc.log");
			assertThrows(IllegalArgumentException.class, () -> read(request, Mode.READ_TO_MEMORY));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void refusesOversizedPayload() throws Exception {
		// Sets a limit of 40 bytes against the 34-byte DATA.
		MemorySizeValidator.initMemorySize(40);
		MockHttpServletRequest request = body(DATA);
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> read(request, Mode.READ_TO_MEMORY));
		// The message carries both sizes: 34b for the file and 40b for the tool.
		assertTrue(e.getMessage().startsWith("Insufficient Memory_@_Your file size is 34b, whereas this tool's allocated memory is only 40b."));
		// After the refusal, the request body stream is at its end.
		assertEquals(-1, request.getInputStream().read());

		// a location's own size is checked, plain or compressed, not the request's
		MockHttpServletRequest local = new MockHttpServletRequest();
		local.setAttribute(PayloadReaderOne.LOCATION, Files.write(dir.resolve("gc.log"), DATA).toString());
		// The plain file on disk is refused under the same limit.
		assertThrows(IllegalStateException.class, () -> read(local, Mode.READ_TO_MEMORY));
		local.setAttribute(PayloadReaderOne.LOCATION, Files.write(dir.resolve("gc.log.gz"), HttpUncompressUtilTest.compress(ContentEncoding.GZ, DATA)).toString());
		// The gzip file is refused as well.
		assertThrows(IllegalStateException.class, () -> read(local, Mode.READ_TO_MEMORY));
	}

	@Test
	void refusesUnsupportedEncodingAndFileTypeUnderTightSecurity() throws Exception {
		MockHttpServletRequest rar = body(DATA);
		// An unknown Content-Encoding value is refused with IllegalArgumentException.
		rar.addHeader(PayloadReaderOne.CONTENT_ENCODING, "rar");
		assertThrows(IllegalArgumentException.class, () -> read(rar, Mode.READ_TO_MEMORY));

		// With tight security on, the file type is checked from RAW_FILE_NAME.
		System.setProperty(SecurityUtil.TIGHT_SECURITY, "true");
		MockHttpServletRequest exe = body(DATA);
		exe.setParameter(PayloadReaderOne.RAW_FILE_NAME, "setup.exe");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> read(exe, Mode.READ_TO_MEMORY));
		assertTrue(e.getMessage().startsWith("setup.exe format not supported yet. We support only txt, log, out, json, hprof, zip, gz,"));

		MockHttpServletRequest log = body(DATA);
		log.setParameter(PayloadReaderOne.RAW_FILE_NAME, "gc.log");
		// A .log name passes under tight security, and the body reads as usual.
		assertEquals(LINES, read(log, Mode.READ_TO_MEMORY).getContent());
	}
}
