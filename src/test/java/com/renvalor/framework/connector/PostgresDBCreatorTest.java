package com.renvalor.framework.connector;

import static com.renvalor.framework.connector.H2DBCreatorTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.test.TestDatabases;

import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PostgresDBCreatorTest {

	private static final String DATABASE = "renvalor_ddl_test_" + ProcessHandle.current().pid();

	@BeforeEach
	void createDatabase() throws Exception {
		TestDatabases.reset();
		TestDatabases.usePostgres(DATABASE);
	}

	@AfterEach
	void dropDatabase() throws Exception {
		TestDatabases.dropPostgres(DATABASE);
		TestDatabases.reset();
	}

	@Test
	void runsTheShippedDdlFileThenSeedsTheRoles() throws Exception {
		PostgresDBCreator.getInstance();
		try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
			assertEquals(17, count(connection, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'public'"));
			assertEquals(12, count(connection, "SELECT COUNT(*) FROM pg_indexes WHERE indexname LIKE 'idx_%'"));
			assertTrue(PostgresDBCreator.columnExists(connection, "user_org", "role_id"));
			// A second start finds everything in place and adds nothing.
			PostgresDBCreator.reset();
			PostgresDBCreator.getInstance();
			assertEquals(3, count(connection, "SELECT COUNT(*) FROM role"));
		}
	}
}
