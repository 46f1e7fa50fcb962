/*
 * Runs PostgresDBCreator against a throwaway PostgreSQL database. It checks the table and index
 * counts the shipped DDL produces, that a restart seeds the roles once, and how postgresDbCreate
 * applies IF EXISTS, index methods, constraints and defaults from a script.
 */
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

	/**
	 * The process id in the name keeps test JVMs running at the same time from sharing a database.
	 */
	private static final String DATABASE = "renvalor_ddl_test_" + ProcessHandle.current().pid();

	@BeforeEach
	void createDatabase() throws Exception {
		TestDatabases.reset();
		// Points the creator's settings at the new database before any getInstance call.
		TestDatabases.usePostgres(DATABASE);
	}

	@AfterEach
	void dropDatabase() throws Exception {
		// Drops the database first, then resets the shared settings.
		TestDatabases.dropPostgres(DATABASE);
		TestDatabases.reset();
	}

	@Test
	void runsTheShippedDdlFileThenSeedsTheRoles() throws Exception {
		PostgresDBCreator.getInstance();
		try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
			// The shipped DDL yields 17 public tables and 12 indexes named with "idx_".
			assertEquals(17, count(connection, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'public'"));
			assertEquals(12, count(connection, "SELECT COUNT(*) FROM pg_indexes WHERE indexname LIKE 'idx_%'"));
			assertTrue(PostgresDBCreator.columnExists(connection, "user_org", "role_id"));
			// A second start finds everything in place and adds nothing.
			PostgresDBCreator.reset();
			PostgresDBCreator.getInstance();
			// The roles table still holds three rows: none were added twice.
			assertEquals(3, count(connection, "SELECT COUNT(*) FROM role"));
		}
	}

	@Test
	void appliesIfExistsIndexMethodsConstraintsAndDefaults() throws Exception {
		// Each statement in the joined script is applied in order; the asserts below check what
		// each one left.
		PostgresDBCreator.getInstance().postgresDbCreate(String.join("\n",
				"CREATE TABLE ddl_probe (id INT CONSTRAINT ddl_probe_positive CHECK (id > 0), note VARCHAR(10) DEFAULT 'x', old INT);",
				"CREATE TABLE ddl_old (id INT);",
				"CREATE INDEX IF NOT EXISTS idx_ddl_probe_id ON ddl_probe (id);",
				"CREATE INDEX idx_ddl_probe_note ON ddl_probe USING btree (note);",
				"ALTER TABLE ddl_probe ADD CONSTRAINT ddl_probe_unique UNIQUE (id);",
				"ALTER TABLE ddl_probe DROP CONSTRAINT ddl_probe_positive;",
				"ALTER TABLE ddl_probe ALTER COLUMN note DROP DEFAULT;",
				"ALTER TABLE ddl_probe DROP COLUMN IF EXISTS old;",
				"DROP TABLE IF EXISTS ddl_old;"));
		try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
			// Both indexes exist, the IF NOT EXISTS one and the USING btree one.
			assertEquals(2, count(connection, "SELECT COUNT(*) FROM pg_indexes WHERE indexname LIKE 'idx_ddl_probe_%'"));
			// Only one ddl_probe_ constraint remains, because the CHECK was dropped after the
			// UNIQUE was added.
			assertEquals(1, count(connection, "SELECT COUNT(*) FROM pg_constraint WHERE conname LIKE 'ddl_probe_%'"));
			assertEquals(1, count(connection, "SELECT COUNT(*) FROM pg_constraint WHERE conname = 'ddl_probe_unique'"));
			// The default on note is gone, and so is the column old.
			assertEquals(0, count(connection, "SELECT COUNT(*) FROM information_schema.columns WHERE table_name = 'ddl_probe' AND (column_name = 'old' OR column_default IS NOT NULL)"));
			assertEquals(0, count(connection, "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'ddl_old'"));
		}
	}
}
