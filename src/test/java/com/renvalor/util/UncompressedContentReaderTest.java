/*
 * Checks the line readers. FileUtil.readFileContents and UncompressedContentReader read UTF-16 and
 * ISO-8859-1 text with no charset given, and hand back one String instance for equal lines,
 * including across files that share a cache. LazyFileLineList lists a file's lines from disk and
 * leaves no file open.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renvalor.framework.entity.LazyFileLineList;

class UncompressedContentReaderTest {

	private static final List<String> LINES = List.of("\"main\" prio=5 état=RUNNABLE", "at App.run", "\"main\" prio=5 état=RUNNABLE");

	@TempDir
	Path dir;

	@Test
	void readsLinesInTheirCharsetSharingDuplicates() throws Exception {
		// StandardCharsets.UTF_16 writes a byte-order mark ahead of the lines.
		Path utf16 = Files.write(dir.resolve("td.txt"), LINES, StandardCharsets.UTF_16);
		List<String> lines = FileUtil.readFileContents(utf16.toString(), true);
		assertEquals(LINES, lines);
		// assertSame checks that both lines are the same object, not just equal text.
		assertSame(lines.get(0), lines.get(2));

		byte[] latin = String.join("\n", LINES).getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(LINES, UncompressedContentReader.read(new ByteArrayInputStream(latin), false));

		// Both calls share one map, so "at App.run" from the UTF-16 file (index 1) and from the
		// UTF-8 file (index 0) must be the same object.
		Map<String, String> cache = new HashMap<>();
		Path utf8 = Files.write(dir.resolve("td2.txt"), LINES.subList(1, 2));
		assertSame(UncompressedContentReader.readContentOptimized(utf16.toString(), "UTF-16", cache).get(1),
				UncompressedContentReader.readContentOptimized(utf8.toString(), "UTF-8", cache).get(0));
	}

	@Test
	void listsFileLinesFromDisk() throws Exception {
		// Mixes \r\n and \n endings and has no final newline, yet it still gives three lines.
		Path file = Files.writeString(dir.resolve("gc.log"), "first\r\nsecond\nthird");
		LazyFileLineList lines = new LazyFileLineList(file.toFile(), null);
		assertEquals(List.of("first", "second", "third"), lines);
		assertEquals("second", lines.get(1));

		// An iteration left after its first line keeps no file open (Linux lists open files in /proc).
		assertEquals("first", lines.iterator().next());
		// /proc/self/fd exists only on Linux. Elsewhere Files.list throws and the test fails.
		try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
			// Compared with the real path, because the fd links point to resolved paths.
			String real = file.toRealPath().toString();
			assertFalse(open.anyMatch(fd -> real.equals(link(fd))));
		}
	}

	private static String link(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch (Exception e) {
			// An fd whose link can't be read gives null and so never matches.
			return null;
		}
	}
}
