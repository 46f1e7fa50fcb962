package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.framework.db.H2DBCreator;
import com.renvalor.test.TestDatabases;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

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

	private static final String COUNT_SQL = "SELECT COUNT(*) FROM yc_incidents_info WHERE ou = 'default' AND tags = 'synced'";

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
		FileUtils.deleteDirectory(TestDatabases.UPLOAD_DIR.resolve(StoreMan.INCIDENTS_DIR).toFile());
		try (Connection connection = H2DBCreator.getInstance().getConnection()) {
			connection.createStatement().executeUpdate("DELETE FROM key_value WHERE ou = 'default'");
			connection.createStatement().executeUpdate("DELETE FROM yc_incidents_info WHERE ou = 'default'");
		}
	}

	@Test
	void storedIncidentsAreInsertedOnce() throws Exception {
		for (String ts : new String[] { "2024-03-05T10-15-30", "2024-04-01T08-00-01" }) {
			MockHttpServletRequest upload = new MockHttpServletRequest();
			upload.setParameter("ts", ts);
			upload.setParameter("de", "web01");
			CalendarIncidentBuilder.create(upload, new MockHttpServletResponse(), "synced");
		}
		SyncDBWithFSThread sync = new SyncDBWithFSThread(new MockHttpServletRequest());
		sync.run();
		try (Connection connection = H2DBCreator.getInstance().getConnection()) {
			assertEquals(2, count(connection));
			connection.createStatement().executeUpdate("DELETE FROM yc_incidents_info WHERE ou = 'default'");
			// The OU is marked as synced: a second run stores nothing.
			sync.run();
			assertEquals(0, count(connection));
		}
	}

	private static int count(Connection connection) throws Exception {
		ResultSet resultSet = connection.createStatement().executeQuery(COUNT_SQL);
		resultSet.next();
		return resultSet.getInt(1);
	}
}
