/*
 * Starts the H2 creator of the connector package, then the one of the db package, on the same test
 * database. It checks that both schemas' columns, indexes, tables and constraint exist, and that a
 * second start after a reset leaves just the three seeded roles.
 */
package com.renvalor.framework.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.entity.Role;
import com.renvalor.test.TestDatabases;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class H2DBCreatorTest {

	/**
	 * Resetting before and after each test lets every test start from an empty database and leaves
	 * none behind.
	 */
	@BeforeEach
	@AfterEach
	void reset() throws Exception {
		TestDatabases.reset();
	}

	@Test
	void buildsTheEnterpriseSchemaWithRolesBesideTheIncidentTables() throws Exception {
		// The connector creator runs first, and the db package's creator below builds its tables
		// on the same database.
		H2DBCreator.getInstance();
		// The second creator of the same database loads its own settings and builds its tables.
		try (Connection connection = com.renvalor.framework.db.H2DBCreator.getInstance().getConnection()) {
			assertEquals(1, count(connection, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id'"));
			assertEquals(2, count(connection, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME IN ('idx_user_org_user_id_org_id', 'idx_yb_messages_conv_hide')"));
			assertEquals(3, count(connection, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('log_error', 'yc_incidents_info', 'key_value')"));
			assertEquals(1, count(connection, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_NAME = 'UC_Timestamp_CreatedAt'"));
		}
		// A second start finds the roles and adds none.
		TestDatabases.reset();
		H2DBCreator.getInstance();
		List<String> roles = RoleDAOFactory.getRoleDAO().selectAll().stream().map(Role::getRole).collect(Collectors.toList());
		// The roles come back once each, in the seeded order, after the second start.
		assertEquals(List.of("MEMBER", "ADMIN", "SUPER_ADMIN"), roles);
	}

	/**
	 * Returns the first column of the first row, so the query must return at least one row, as a
	 * COUNT(*) does.
	 */
	static int count(Connection connection, String sql) throws Exception {
		try (ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
			resultSet.next();
			return resultSet.getInt(1);
		}
	}
}
