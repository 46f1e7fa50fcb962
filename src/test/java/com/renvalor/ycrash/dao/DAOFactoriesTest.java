/*
 * Checks that the incident, key-value and log-error DAO factories each return the DAO class that
 * fits the database settings TestDatabases has applied, and that rows written through those DAOs
 * are found in that database. Each test picks a database, then calls storeAndReadBack with the
 * three classes it expects and a Callable that opens a connection to where the rows should be.
 * storeAndReadBack writes through the factory DAOs, compares their classes, reads the incident row
 * back over that connection and then removes its own rows.
 */
package com.renvalor.ycrash.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.db.H2DBCreator;
import com.renvalor.framework.db.MSSQLDBCreater;
import com.renvalor.test.TestDatabases;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.applog.LogError;

import io.cyrizo.dao.logerror.LogErrorDAO;
import io.cyrizo.dao.logerror.LogErrorDAOFactory;
import io.cyrizo.dao.logerror.LogErrorDBDAO;
import io.cyrizo.dao.logerror.LogErrorRemoteMSSQLDAO;
import io.cyrizo.dao.logerror.LogErrorResidentDBDAO;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each factory's DAOs store and read back rows in the database the factory chooses.
 */
class DAOFactoriesTest {

	/**
	 * Runs both before and after every test, so a database chosen by one test is reset before the
	 * next one runs.
	 */
	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
	}

	@Test
	void enterpriseUsesEmbeddedH2() throws Exception {
		storeAndReadBack(List.of(YCIncidentsResidentDAO.class, KeyValueResidentDAO.class, LogErrorResidentDBDAO.class),
				() -> H2DBCreator.getInstance().getConnection());
	}

	@Test
	void enterpriseWithMSSQLSettingsUsesMSSQL() throws Exception {
		TestDatabases.useMSSQL();
		// MSSQLDBCreater's T-SQL batches do not parse on H2, so its tables come from the script.
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection()) {
			// RUNSCRIPT is an H2 command, so the connection MSSQLDBCreater hands out in this test
			// reaches an H2 database.
			connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/mssql-tables-on-h2.sql'");
		}
		storeAndReadBack(List.of(YCIncidentsRemoteMSSQLDAO.class, KeyValueRemoteMSSQLDAO.class, LogErrorRemoteMSSQLDAO.class),
				() -> MSSQLDBCreater.getInstance().getConnection());
	}

	@Test
	void enterpriseWithPostgresStillKeepsTheseRowsInEmbeddedH2() throws Exception {
		// The nanoTime suffix makes a name no earlier run used; it names both the Postgres
		// database and the in-memory H2 database.
		String database = "factories_" + System.nanoTime();
		TestDatabases.usePostgres(database);
		// a new H2 database, so that only this creator can have made its tables
		Properties h2 = new Properties();
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
		// closes, so rows written by the DAOs are still there when the check opens a new
		// connection.
		h2.setProperty("H2_URL", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
		h2.setProperty("H2_USER", "sa");
		h2.setProperty("H2_PASSWORD", "");
		// The properties are saved as XML at the location H2DBCreator reads its connection
		// settings from, under the upload folder.
		Path h2Settings = TestDatabases.UPLOAD_DIR.resolve(H2DBCreator.CONNECTOR_PROPERTIES_LOCATION);
		try (OutputStream out = Files.newOutputStream(h2Settings)) {
			h2.storeToXML(out, null);
		}
		try {
			storeAndReadBack(List.of(YCIncidentsResidentDAO.class, KeyValueResidentDAO.class, LogErrorResidentDBDAO.class),
					() -> H2DBCreator.getInstance().getConnection());
		} finally {
			// The finally block removes the settings file and the Postgres database even when an
			// assertion fails.
			Files.delete(h2Settings);
			TestDatabases.dropPostgres(database);
		}
	}

	@Test
	void otherEditionsUseTheMainDatabase() throws Exception {
		TestDatabases.useMariaDB();
		storeAndReadBack(List.of(YCIncidentsRemoteDAO.class, KeyValueRemoteDAO.class, LogErrorDBDAO.class),
				JDBCConnector::getConnection);
	}

	/**
	 * Each DAO is taken from its factory, not built directly, so the class check shows which DAO
	 * the factory chose for the current settings.
	 */
	private static void storeAndReadBack(List<Class<?>> expectedDAOs, Callable<Connection> database) throws Exception {
		// A fresh ou per call keeps these rows apart from rows left by other runs; the same value
		// also serves as the incident id and the end of its path.
		String ou = "test-" + System.nanoTime();
		LocalDateTime at = LocalDateTime.of(2024, 3, 5, 10, 15, 30);

		YCIncidentsDAO incidents = YCIncidentsDAOFactory.getYCIncidentsDAO();
		incidents.insertIncidentInfo(new YCIncidentInfo(ou, "2024-03", ou, "shop", "host1", "Web Upload", false, "/incidents/" + ou, "", at, "UTC", true));

		KeyValueDAO keyValues = KeyValueDAOFactory.getDAOInstance();
		// Before the insert there is no row for this new ou, so selectByOU returns null.
		assertNull(keyValues.selectByOU(ou));
		keyValues.insert(ou, true);
		assertEquals(Boolean.TRUE, keyValues.selectByOU(ou));

		LogErrorDAO logErrors = LogErrorDAOFactory.getLogErrorDAO();
		LogError logError = new LogError(ou, "shop", "app.log", "OutOfMemoryError: ", "java.lang.OutOfMemoryError: Java heap space", at);
		logErrors.insertIfNotExist(logError);
		// The same error is inserted twice, and the count over the minute that ends at `at` is 1,
		// so insertIfNotExist stores no second row.
		logErrors.insertIfNotExist(logError);
		assertEquals(1, logErrors.selectCount(ou, "shop", "app.log", "OutOfMemoryError: ", at.minusMinutes(1), at));

		assertEquals(expectedDAOs, List.of(incidents.getClass(), keyValues.getClass(), logErrors.getClass()));
		// The connection comes from the test's Callable, so finding the row proves it was stored
		// in the database the factory was expected to use.
		try (Connection connection = database.call();
				PreparedStatement select = connection.prepareStatement("SELECT appname, is_problematic_incident, created_at FROM yc_incidents_info WHERE ou = ?")) {
			select.setString(1, ou);
			try (ResultSet resultSet = select.executeQuery()) {
				assertTrue(resultSet.next());
				assertEquals("shop", resultSet.getString(1));
				assertTrue(resultSet.getBoolean(2));
				assertEquals(at, resultSet.getTimestamp(3).toLocalDateTime());
			}
			// Only this ou's incident and key-value rows are deleted here; the log errors are
			// cleared through the DAO afterwards.
			for (String table : new String[] { "yc_incidents_info", "key_value" }) {
				connection.createStatement().executeUpdate("DELETE FROM " + table + " WHERE ou = '" + ou + "'");
			}
		}
		logErrors.delete();
		// After delete, a count over the single instant `at` is 0.
		assertEquals(0, logErrors.selectCount(ou, "shop", "app.log", "OutOfMemoryError: ", at, at));
	}
}
