/*
 * Exercises StoreMan on local disk and on S3 (the s3rver) with one test body: appending to a file,
 * reading it, listing leaf folders, finding the lowest folder name, deleting a file and deleting a
 * folder. It also checks that copying a missing disk file throws, and that a settings file in the
 * upload folder is used before one in the bucket.
 */
package com.renvalor.ycrash.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvalor.test.TestDatabases;
import com.renvalor.util.StorageUtil;
import com.renvalor.ycrash.json.LoadJsonFile;
import com.renvalor.ycrash.orchestrator.delete.AutoDeleteSettingsData;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * StoreMan on the local disk and on S3 (the s3rver that .ci/run starts), and settings files from
 * the upload folder or the bucket.
 */
class StoreManTest {

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
	}

	/**
	 * The test runs twice, first on local disk and then with the s3rver selected.
	 */
	@ParameterizedTest(name = "on S3: {0}")
	@ValueSource(booleans = { false, true })
	void writesReadsListsAndDeletes(boolean onS3) throws Exception {
		if (onS3) {
			TestDatabases.useS3rver();
		}
		StoreMan storeMan = StoreMan.getInstance(new MockHttpServletRequest());
		assertEquals(onS3, storeMan.isRemoteStorage());
		// The whole root is deleted first, so the leaf listing finds only the folder this test
		// creates.
		storeMan.deleteFolder(storeMan.rootDir());
		// Paths are joined with storeMan.separator(), so the same code builds them on disk and on
		// S3.
		String separator = storeMan.separator();
		String ouDir = storeMan.rootDir() + separator + storeMan.defaultOU(null);
		String incidentDir = String.join(separator, ouDir, "2024", "05", "07");
		String file = incidentDir + separator + "yc-server.txt";

		storeMan.createOrAppend(file, List.of("host-8080"));
		// The second call appends to the existing file, so both lines are read back in order.
		storeMan.createOrAppend(file, List.of("other-8080"));
		assertEquals(List.of("host-8080", "other-8080"), storeMan.read(file));
		List<String> leaves = new ArrayList<>();
		storeMan.getLeafDirectories(storeMan.rootDir(), leaves);
		assertEquals(List.of(incidentDir), leaves);
		// 2024 is the only folder under the ou, so minFolderName returns it.
		assertEquals(2024, storeMan.minFolderName(ouDir, 3));

		storeMan.delete(file);
		assertFalse(storeMan.doesFileExist(file));
		// read returns null for a file that no longer exists.
		assertNull(storeMan.read(file));
		storeMan.create(file, new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)));
		// A file is created first, so deleteFolder must remove a folder that is not empty.
		storeMan.deleteFolder(ouDir);
		assertFalse(storeMan.getStorageHandler().doesFolderExist(ouDir));
	}

	@Test
	void copyingAMissingFileOnDiskFails() {
		String missing = TestDatabases.UPLOAD_DIR.resolve("missing.log").toString();
		assertThrows(IllegalStateException.class, () -> StorageUtil.getReader().copyFile(null, missing, missing + ".copy"));
	}

	@Test
	void loadsSettingsFromTheUploadFolderElseTheBucket() throws Exception {
		TestDatabases.useS3rver();
		String name = "auto-delete-settings.json";
		// The settings are put in the bucket first, while the upload folder has no copy yet.
		StoreMan.getInstance(null).create(name, new ByteArrayInputStream("{\"runJobAt\": \"02:30\"}".getBytes(StandardCharsets.UTF_8)));
		try {
			assertEquals("02:30", LoadJsonFile.loadSettings(name, AutoDeleteSettingsData.class).getRunJobAt());
			// Once the upload folder has a copy, loadSettings returns its value, 90min, instead of
			// the bucket's 02:30.
			Files.writeString(TestDatabases.UPLOAD_DIR.resolve(name), "{\"runJobAt\": \"90min\"}");
			assertEquals("90min", LoadJsonFile.loadSettings(name, AutoDeleteSettingsData.class).getRunJobAt());
		} finally {
			StoreMan.getInstance(null).delete(name);
			Files.deleteIfExists(TestDatabases.UPLOAD_DIR.resolve(name));
		}
	}
}
