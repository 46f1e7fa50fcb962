/*
 * Checks that the MSSQL creator, started after the H2 creator, loads its own connection settings
 * rather than the ones already in use. The test settings point it at an in-memory H2 database
 * named mssql, and starting it registers the SQL Server JDBC driver.
 */
package com.renvalor.framework.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.renvalor.test.TestDatabases;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MSSQLDBCreaterTest {

	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
	}

	@Test
	void loadsItsOwnSettingsAfterAnotherCreatorInitialized() throws Exception {
		// Initialising H2 first leaves other settings in place that MSSQL must not reuse.
		H2DBCreator.getInstance();
		TestDatabases.useMSSQL();
		assertTrue(MSSQLDBCreater.isMSSQLConfigured());
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection()) {
			// The URL is the MSSQL test setting's in-memory H2 database, not the one opened by
			// H2DBCreator.
			assertEquals("jdbc:h2:mem:mssql", connection.getMetaData().getURL());
		}
		assertTrue(DriverManager.drivers().anyMatch(driver -> driver instanceof SQLServerDriver));
	}
}
