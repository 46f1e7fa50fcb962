/*
 * Runs LeakSuspectAsyncProcessor on the test thread by calling run() directly: once with a
 * snapshot holding one problem string, and once with no snapshot. On success, the leak suspects
 * and the problem list are written as Gson JSON into the hd-leak-suspect folder. The
 * remote-storage status then becomes COMPLETED, the snapshot is disposed, and the upload's
 * incident notes flag an app error. On failure the status becomes FAILED. reset wipes that folder
 * and the databases before and after each test.
 */
package com.renvalor.heaphero.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eat.model.leaksuspect.LeakSuspect;
import com.google.gson.Gson;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.test.TestDatabases;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.mat.snapshot.ISnapshot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The leak suspects of an analysed heap dump go to storage, then to the upload's incident.
 */
class LeakSuspectAsyncProcessorTest {

	private static final Path EAT_DIR = TestDatabases.UPLOAD_DIR.resolve("hd-leak-suspect");

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		FileUtils.deleteDirectory(EAT_DIR.toFile());
	}

	@Test
	void leakSuspectAndProblemsAreStored() throws Exception {
		List<String> problems = List.of("One instance of com.shop.Cache occupies 812 MB (81%) of the heap");
		ISnapshot snapshot = new ISnapshot(problems);
		// Both folder strings point at EAT_DIR and end with File.separator; the output files
		// asserted below are read from that folder.
		HDMetaData metaData = new HDMetaData("app.hprof", null, "2024-03-05T10-15-30", EAT_DIR + File.separator,
				EAT_DIR + File.separator, true, true);
		MockHttpServletRequest request = new MockHttpServletRequest();
		// StoreMan and computeStorageDir both take this request, so its de parameter applies to
		// where the notes are written and where they are read back.
		request.setParameter("de", "web01");
		StoreMan storeMan = StoreMan.getInstance(request);

		new LeakSuspectAsyncProcessor(metaData, snapshot, request, storeMan).run();

		// The expected text comes from a default Gson, so content and layout are both compared
		// exactly.
		assertEquals(new Gson().toJson(new LeakSuspect(problems)), Files.readString(EAT_DIR.resolve("leak-suspect.json")));
		assertEquals(new Gson().toJson(problems), Files.readString(EAT_DIR.resolve("hd-eat-problem.json")));
		assertEquals(UploadPosition.COMPLETED, metaData.getHdFilesRemoteStatus().getIsLeakSuspectStoredRemotely());
		assertTrue(snapshot.isDisposed());
		// The incident of the upload counts the problems.
		assertTrue(storeMan.readNotes(storeMan.computeStorageDir(request, Workflow.RCA).toString()).isAppError());
	}

	@Test
	void aFailedAnalysisIsMarkedFailed() {
		HDMetaData metaData = new HDMetaData("app.hprof", null, "2024-03-05T10-15-30", EAT_DIR + File.separator,
				EAT_DIR + File.separator, false, true);
		MockHttpServletRequest request = new MockHttpServletRequest();

		// No snapshot: the analysis throws.
		new LeakSuspectAsyncProcessor(metaData, null, request, StoreMan.getInstance(request)).run();

		// run() reports the failure through the status instead of throwing: the test reaches this
		// line without an exception and finds FAILED.
		assertEquals(UploadPosition.FAILED, metaData.getHdFilesRemoteStatus().getIsLeakSuspectStoredRemotely());
	}
}
