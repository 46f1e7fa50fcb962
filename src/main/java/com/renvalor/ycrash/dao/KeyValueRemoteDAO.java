/*
 * Supplies the main database's connection to KeyValueDAO, whose shared SQL then reads and writes
 * key_value there.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * KeyValueDAO on the main database.
 */
public class KeyValueRemoteDAO extends KeyValueDAO {

	@Override
	protected Connection getConnection() throws SQLException {
		return JDBCConnector.getConnection();
	}
}
