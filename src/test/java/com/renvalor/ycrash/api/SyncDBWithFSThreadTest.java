/*
 * Checks that SyncDBWithFSThread inserts rows in the embedded H2 database for incidents already
 * stored on disk for the default OU, does not insert them a second time, and removes its progress
 * file. Incidents are made with CalendarIncidentBuilder.create and tagged "synced", and COUNT_SQL
 * counts only those rows. reset runs before and after each test: it resets the database creators
 * and the host port, deletes the incidents folder, and clears the default OU's rows in key_value
 * and yc_incidents_info, so one test's sync leaves nothing behind for the next.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renvalor.framework.db.H2DBCreator;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.test.TestDatabases;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The incidents stored before the database kept them get their rows once (enterprise, H2).
 */
class SyncDBWithFSThreadTest {

	/**
	 * tags = 'synced' matches the tag given in createIncidents, so only rows from these tests are
	 * counted.
	 */
	private static final String COUNT_SQL = "SELECT COUNT(*) FROM yc_incidents_info WHERE ou = 'default' AND tags = 'synced'";

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		LCFilter.setHostPort(null);
		FileUtils.deleteDirectory(TestDatabases.UPLOAD_DIR.resolve(StoreMan.INCIDENTS_DIR).toFile());
		// After TestDatabases.reset the enterprise edition runs on embedded H2, whose database
		// lasts for the whole test run. Old rows are removed here rather than relying on a fresh
		// database.
		try (Connection connection = H2DBCreator.getInstance().getConnection()) {
			connection.createStatement().executeUpdate("DELETE FROM key_value WHERE ou = 'default'");
			connection.createStatement().executeUpdate("DELETE FROM yc_incidents_info WHERE ou = 'default'");
		}
	}

	@Test
	void storedIncidentsAreInsertedOnce() throws Exception {
		createIncidents();
		SyncDBWithFSThread sync = new SyncDBWithFSThread(new MockHttpServletRequest());
		sync.run();
		try (Connection connection = H2DBCreator.getInstance().getConnection()) {
			// Two incidents were created, so two rows are expected.
			assertEquals(2, count(connection));
			// The rows are removed but the incident files stay on disk. The 0 below therefore
			// shows that the second run skips the OU, not that it found nothing.
			connection.createStatement().executeUpdate("DELETE FROM yc_incidents_info WHERE ou = 'default'");
			// The OU is marked as synced: a second run stores nothing.
			sync.run();
			assertEquals(0, count(connection));
		}
	}

	@Test
	void aProgressFileLeftByThisServerBeforeItRestartedStopsNoSync() throws Exception {
		createIncidents();
		// The host port here names this server, and the progress file below holds the same name.
		LCFilter.setHostPort("10.0.0.1-8080");
		// The folder for this path exists only after createIncidents has run, so that call must
		// come first or writeString fails.
		Path progressFile = TestDatabases.UPLOAD_DIR.resolve(Paths.get(StoreMan.INCIDENTS_DIR, StoreMan.DEFAULT_OU, SyncDBWithFSThread.SYNC_DB_WITH_FS_PROGRESS_FILE));
		Files.writeString(progressFile, "10.0.0.1-8080\n");

		// The leftover progress file names this same server, and the sync is still expected to run
		// in full.
		new SyncDBWithFSThread(new MockHttpServletRequest()).run();

		try (Connection connection = H2DBCreator.getInstance().getConnection()) {
			assertEquals(2, count(connection));
		}
		// The sync is over: no later start takes it for one in progress.
		assertFalse(Files.exists(progressFile));
	}

	private static void createIncidents() throws Exception {
		// Two incidents on the same device, web01, each with its own ts value.
		for (String ts : new String[] { "2024-03-05T10-15-30", "2024-04-01T08-00-01" }) {
			MockHttpServletRequest upload = new MockHttpServletRequest();
			upload.setParameter("ts", ts);
			upload.setParameter("de", "web01");
			CalendarIncidentBuilder.create(upload, new MockHttpServletResponse(), "synced");
		}
	}

	private static int count(Connection connection) throws Exception {
		ResultSet resultSet = connection.createStatement().executeQuery(COUNT_SQL);
		// COUNT(*) always returns exactly one row, so the result of next() is not checked.
		resultSet.next();
		return resultSet.getInt(1);
	}
}
