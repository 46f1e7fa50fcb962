/*
 * Checks the share-link servlet on disk storage and on an S3 bucket. A test stores a file under an
 * archived path, takes its token from getFilePathToClient and posts it through shareLink. It then
 * decodes the URL-safe Base64 token in the returned link and checks that a copy with the same
 * content sits under the shared area. The refusal tests post tokens for files outside the archived
 * area and expect an error text and no copy.
 */
package com.renvalor.diamondgc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.BaseEncoding;
import com.renvalor.test.TestDatabases;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Share links of archived GC logs, copied to the shared folder on disk or in the S3 bucket (s3rver).
 */
class MyGCReportURLGeneratorServletTest {

	/**
	 * The group allows only word characters, '=' and '-', so a token holding '+' or '/' would fail
	 * to match. The channel "mail+" must come back as mail%2B.
	 */
	private static final Pattern LINK = Pattern.compile("http://gc\\.example/my-gc-report\\.jsp\\?p=([\\w=-]+)&channel=mail%2B");

	/**
	 * The reset runs both before and after each test, so a test never starts on storage another
	 * test changed.
	 */
	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
	}

	@ParameterizedTest(name = "on S3: {0}")
	@ValueSource(booleans = { false, true })
	void copiesTheArchivedFileToTheSharedFolderAndLinksIt(boolean onS3) throws Exception {
		if (onS3) {
			TestDatabases.useS3rver();
		}
		// The instance is taken after the storage switch, so it works on the bucket in the S3
		// case.
		StoreMan storeMan = StoreMan.getInstance(null);
		// a name whose standard Base64 holds '+'
		String archived = (onS3 ? "archived/" : FileUtil.getArchivedDir()) + "2024/05/07/gc-app~1.log";
		storeMan.create(archived, new ByteArrayInputStream("GC log".getBytes(StandardCharsets.UTF_8)));
		String f = MyGCReportURLGeneratorServlet.getFilePathToClient(new MockHttpServletRequest(), archived);

		// The token is the text between the first '=' and the first '&' of the client path.
		String response = shareLink(f.substring(f.indexOf('=') + 1, f.indexOf('&')));

		Matcher link = LINK.matcher(response);
		assertTrue(link.matches(), response);
		// Decoding the link's token gives the path of the shared copy.
		String shared = new String(BaseEncoding.base64Url().decode(link.group(1)), StandardCharsets.UTF_8);
		assertTrue(shared.startsWith(onS3 ? "shared/2024/05/07/" : FileUtil.getSharedDir()), shared);
		assertEquals(List.of("GC log"), storeMan.read(shared));
		// The copy is deleted so it does not remain in the shared area.
		storeMan.delete(shared);
	}

	@Test
	void refusesAFileOutsideTheArchivedFolder() throws Exception {
		// This file sits in the upload folder, outside the archived folder.
		Files.writeString(TestDatabases.UPLOAD_DIR.resolve("secret.txt"), "secret");

		// A token naming "../secret.txt" gets the error text instead of a link.
		assertEquals("Sorry, unable to generate URL", shareLink(BaseEncoding.base64Url().encode("../secret.txt".getBytes(StandardCharsets.UTF_8))));
		assertFalse(Files.exists(Paths.get(FileUtil.createTodaysSharedDir(), "secret.txt")));
	}

	@Test
	void refusesABucketFileOutsideTheArchivedFolder() throws Exception {
		TestDatabases.useS3rver();
		StoreMan storeMan = StoreMan.getInstance(null);
		String shared = "shared/2024/05/07/gc-archived.log";
		storeMan.create(shared, new ByteArrayInputStream("GC log".getBytes(StandardCharsets.UTF_8)));

		// A file already in the shared folder is outside the archived folder too, so its token is
		// refused.
		assertEquals("Sorry, unable to generate URL", shareLink(BaseEncoding.base64Url().encode(shared.getBytes(StandardCharsets.UTF_8))));
		assertFalse(storeMan.doesFileExist("shared/2024/05/07/gc-shared.log"));
		storeMan.delete(shared);
	}

	/**
	 * The server name sets the link's host. The plus in the channel must come back
	 * percent-encoded.
	 */
	private static String shareLink(String f) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("gc.example");
		request.setParameter(MyGCReportURLGeneratorServlet.FILE, f);
		request.setParameter("channel", "mail+");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MyGCReportURLGeneratorServlet().doPost(request, response);
		return response.getContentAsString();
	}
}
