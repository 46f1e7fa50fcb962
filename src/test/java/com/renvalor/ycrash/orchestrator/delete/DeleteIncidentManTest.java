/*
 * Covers incident deletion in the enterprise edition on local disk and H2. It checks the scheduled
 * job started by startCRONJob, the HTTP request that asks other servers to delete their files, and
 * two deletions by date range over year, month and day folders. The helpers upload, which stores
 * an incident with its row and returns its folder, and count, which counts the default ou's rows
 * with a given timestamp, supply the data the job test checks.
 */
package com.renvalor.ycrash.orchestrator.delete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.db.H2DBCreator;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.test.TestDatabases;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.delete.AutoDeleteIncidentsServlet;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The scheduled deletion of incidents past their retention (enterprise, local disk and H2), and
 * the request to the other servers to delete theirs.
 */
class DeleteIncidentManTest {

	private static final Path OU_DIR = TestDatabases.UPLOAD_DIR.resolve(Path.of(StoreMan.INCIDENTS_DIR, StoreMan.DEFAULT_OU));
	/**
	 * The retention settings file sits in the upload folder and is removed around every test.
	 */
	private static final Path SETTINGS = TestDatabases.UPLOAD_DIR.resolve(AutoDeleteIncidentsServlet.AUTO_DELETE_SETTINGS_JSON);

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		FileUtils.deleteDirectory(OU_DIR.toFile());
		Files.deleteIfExists(SETTINGS);
	}

	@Test
	void autoDeleteRemovesIncidentsPastTheirRetention() throws Exception {
		// Two years back lies well beyond the 30-day retention written below, while newTs is the
		// current time.
		String oldTs = LocalDateTime.now().minusYears(2).format(BundleUploadServlet.TIMESTAMP_FORMAT);
		String newTs = BundleUploadServlet.getTimeStamp();
		String oldIncident = upload(oldTs);
		String newIncident = upload(newTs);
		// A daily run at 00:00 has passed today, so the job runs once right away.
		Files.writeString(SETTINGS, "{\"incidentRetentionPeriod\":\"30d\",\"runJobAt\":\"00:00\"}");

		StoreMan storeMan = StoreMan.getInstance(null);
		// The job is started with a host-port name, the path of its auto-delete file under the
		// default ou, and the StoreMan that reaches local disk.
		DeleteIncidentMan.startCRONJob("127.0.0.1-8080", OU_DIR.resolve(Path.of("entity", DeleteIncidentMan.YC_AUTO_DELETE_FILE)).toString(), storeMan);

		try (Connection connection = H2DBCreator.getInstance().getConnection()) {
			// The job runs on its own thread, so the test polls up to 600 times every 100 ms,
			// about 60 seconds, until the old row is gone.
			for (int i = 0; i < 600 && count(connection, oldTs) > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(List.of(0, 1), List.of(count(connection, oldTs), count(connection, newTs)));
		}
		assertFalse(new File(oldIncident).exists());
		assertTrue(new File(newIncident).exists());
	}

	@Test
	void otherServersAreAskedToDeleteTheirFiles() throws Exception {
		CompletableFuture<String> received = new CompletableFuture<>();
		// Port 0 lets the system pick a free port; the peer's real port is written into
		// yc-server.txt below.
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler completes the future with the request body, which the test waits for below.
		peer.createContext("/delete", exchange -> {
			received.complete(new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		peer.start();
		try {
			Path servers = OU_DIR.resolve(Path.of("entity", "yc-server.txt"));
			Files.createDirectories(servers.getParent());
			// yc-server.txt lists each server as host-port, one per line; here it holds only the
			// peer.
			Files.writeString(servers, "127.0.0.1-" + peer.getAddress().getPort() + "\n");

			assertTrue(DeleteIncidentMan.deleteLocalFilesFromAllServers("2024-01-01", "2024-02-01", "http"));
			// The wait is limited to 10 seconds, so a request that never arrives fails the test.
			JSONObject request = new JSONObject(received.get(10, TimeUnit.SECONDS));
			assertEquals(List.of("2024-01-01", "2024-02-01"), List.of(request.get("startDate"), request.get("endDate")));
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void aFolderThatFailsToDeleteDoesNotStopTheLaterOnes() throws Exception {
		Path root = OU_DIR.resolve("archived");
		for (String folder : new String[] { "2022", "2023", "2024/01", "2024/03" }) {
			Files.createDirectories(root.resolve(folder));
		}
		// The handler fails with an IOException only for the 2022 folder and deletes all others
		// normally.
		StoreMan storeMan = new StoreMan(new LocalDiskHandler() {
			@Override
			public void deleteFolder(String path) throws IOException {
				if (path.endsWith("2022")) {
					throw new IOException("Permission denied");
				}
				super.deleteFolder(path);
			}
		});

		// The preemptive timeout fails the test if the deletion runs past 20 seconds instead of
		// moving on after the failure.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> DeleteIncidentMan.deleteIncidentsFromStorage(
				LocalDateTime.of(2022, 1, 1, 0, 0), LocalDate.of(2024, 3, 10), null, new StringBuilder(), storeMan, root.toString(), "", false));
		// 2022 remains because its deletion failed, 2023 and 2024/01 are gone, and 2024/03, the
		// month of the end date 2024-03-10, is kept.
		assertEquals(List.of(true, false, false, true), List.of(Files.exists(root.resolve("2022")), Files.exists(root.resolve("2023")),
				Files.exists(root.resolve("2024/01")), Files.exists(root.resolve("2024/03"))));
	}

	@Test
	void sameYearRangesDeleteTheirMonthsAndDays() throws Exception {
		Path root = OU_DIR.resolve("shared");
		for (String folder : new String[] { "2024/03", "2024/05/12", "2024/05/20" }) {
			Files.createDirectories(root.resolve(folder));
		}

		// Over the range 2024-01-01 to 2024-05-20, the month 2024/03 and the day 2024/05/12 are
		// removed, while 2024/05/20, the end day itself, is kept.
		DeleteIncidentMan.deleteArchivedSharedFoldersRemote(root.toString(), StoreMan.getLocalDisk(), LocalDate.of(2024, 1, 1),
				LocalDate.of(2024, 5, 20), "");
		assertEquals(List.of(false, false, true), List.of(Files.exists(root.resolve("2024/03")), Files.exists(root.resolve("2024/05/12")),
				Files.exists(root.resolve("2024/05/20"))));
	}

	/** Stores the incident of a heap dump upload with its row; its folder. */
	private static String upload(String ts) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("ts", ts);
		// The same value is set as both ts and timestamp, so the stored row carries the timestamp
		// that count looks for.
		request.setParameter("timestamp", ts);
		request.setParameter("de", "web01");
		CalendarIncidentBuilder.uploadMetaDataNotes(request, new HDMetaData("app.hprof", null, ts, null, null, false, false), 0,
				StoreMan.getInstance(request));
		// The folder comes from computeStorageDir with the same request, so it is the folder the
		// upload wrote to.
		return StoreMan.getInstance(request).computeStorageDir(request, Workflow.RCA).toString();
	}

	private static int count(Connection connection, String ts) throws Exception {
		ResultSet resultSet = connection.createStatement().executeQuery(
				"SELECT COUNT(*) FROM yc_incidents_info WHERE ou = 'default' AND timestamp = '" + ts + "'");
		resultSet.next();
		return resultSet.getInt(1);
	}
}
