/*
 * Lists and adds rows of the role table, picking PostgreSQL or H2 through getConnection on each
 * call. selectAll walks the result through map, which moves the cursor itself, so the loop stops
 * at the first null. Every SQLException goes to the caller unchanged.
 */
package com.renvalor.dao;

import com.renvalor.entity.Role;
import com.renvalor.framework.connector.H2DBCreator;
import com.renvalor.framework.connector.PostgresDBCreator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The role table in the enterprise database in use: PostgreSQL when connector-postgres.xml is
 * present, else the embedded H2. Errors reach the caller.
 */
public class RoleResidentDAO implements RoleDAO {

	private static final String SELECT_ALL_SQL = "SELECT role_id, role FROM role ORDER BY role_id";
	private static final String INSERT_SQL = "INSERT INTO role (role) VALUES (?)";

	/**
	 * The choice is made on every call, so each connection follows whichever database is
	 * configured at that moment.
	 */
	private static Connection getConnection() throws SQLException {
		return PostgresDBCreator.isPostGresConfigured() ? PostgresDBCreator.getInstance().getConnection()
				: H2DBCreator.getInstance().getConnection();
	}

	/**
	 * Reads the next row of the result; null when there is none.
	 */
	public static Role map(ResultSet resultSet) throws SQLException {
		// map calls next() itself, so a caller must not advance the cursor first, or a row is
		// skipped.
		if (!resultSet.next()) {
			return null;
		}
		Role role = new Role();
		role.setRoleId(resultSet.getInt("role_id"));
		role.setRole(resultSet.getString("role"));
		return role;
	}

	@Override
	public List<Role> selectAll() throws SQLException {
		List<Role> roles = new ArrayList<>();
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement(SELECT_ALL_SQL);
				ResultSet resultSet = statement.executeQuery()) {
			// Rows arrive in role_id order; an empty table gives an empty list, not null.
			for (Role role = map(resultSet); role != null; role = map(resultSet)) {
				roles.add(role);
			}
		}
		return roles;
	}

	@Override
	public void insert(Role role) throws SQLException {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
			// Only the name is bound; role_id is left to the database, and the id on the passed
			// Role is neither read nor set.
			statement.setString(1, role.getRole());
			statement.executeUpdate();
		}
	}
}
